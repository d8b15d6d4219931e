package viet.dev.apps.wpchangerpro.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import viet.dev.apps.wpchangerpro.AspectRatio;

/**
 * Shows a bitmap under a crop frame. The frame has the ratio of the AspectRatio it is given and
 * sits centred in the view; the user drags the image to move the crop and pinches to zoom it. The
 * image always covers the frame, so the crop never leaves the bitmap. getCroppedData reads the
 * framed area back in bitmap pixels.
 */
public class CropView extends View {
    private static final float MAX_ZOOM = 5f;

    public interface OnInitializedListener {
        void onInitialized();
    }

    private OnInitializedListener onInitializedListener;
    private boolean initialized = false;
    private Bitmap bitmap;
    // The crop to show; kept so it can be applied once both the bitmap and the view size are known.
    private AspectRatio aspectRatio;
    // The frame in view pixels, and the bitmap-to-view mapping: viewX = bitmapX * scale + offsetX.
    private final RectF frame = new RectF();
    private float scale = 1f, minScale = 1f, offsetX, offsetY;
    private final float frameMargin;
    private final Matrix drawMatrix = new Matrix();
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint dimPaint = new Paint();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public CropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        frameMargin = 24 * density;
        dimPaint.setColor(0x99000000);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2 * density);
        framePaint.setColor(0xFFFFFFFF);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float newScale = Math.max(minScale, Math.min(minScale * MAX_ZOOM, scale * detector.getScaleFactor()));
                // The bitmap point under the pinch focus stays under it.
                offsetX = detector.getFocusX() - (detector.getFocusX() - offsetX) * newScale / scale;
                offsetY = detector.getFocusY() - (detector.getFocusY() - offsetY) * newScale / scale;
                scale = newScale;
                keepFrameCovered();
                invalidate();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                offsetX -= distanceX;
                offsetY -= distanceY;
                keepFrameCovered();
                invalidate();
                return true;
            }
        });
    }

    /**
     * The listener is called once, after the view first gets its size.
     */
    public void setOnInitializedListener(OnInitializedListener listener) {
        onInitializedListener = listener;
    }

    public void setImage(Bitmap bitmap, AspectRatio aspectRatio) {
        this.bitmap = bitmap;
        setAspectRatio(aspectRatio);
    }

    /**
     * Shows the given crop: the frame takes its width:height ratio and the image is placed so the
     * frame covers its area, moved or scaled as little as needed to stay inside the bitmap.
     */
    public void setAspectRatio(AspectRatio aspectRatio) {
        this.aspectRatio = aspectRatio;
        applyAspectRatio();
        invalidate();
    }

    /**
     * The framed area in bitmap pixels, or null while there is no bitmap or no size.
     */
    public AspectRatio getCroppedData() {
        if (bitmap == null || frame.isEmpty()) {
            return null;
        }
        AspectRatio cropped = new AspectRatio(
                Math.min(bitmap.getWidth(), Math.round(frame.width() / scale)),
                Math.min(bitmap.getHeight(), Math.round(frame.height() / scale)));
        cropped.left = Math.max(0, Math.min(bitmap.getWidth() - cropped.width, Math.round((frame.left - offsetX) / scale)));
        cropped.top = Math.max(0, Math.min(bitmap.getHeight() - cropped.height, Math.round((frame.top - offsetY) / scale)));
        return cropped;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        try {
            // The crop shown under the old size is shown again under the new one.
            AspectRatio current = getCroppedData();
            if (current != null) {
                aspectRatio = current;
            }
            applyAspectRatio();
            if (!initialized && w > 0 && h > 0) {
                initialized = true;
                if (onInitializedListener != null) {
                    // Posted, so the listener's work does not run inside the layout pass.
                    post(() -> onInitializedListener.onInitialized());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null || frame.isEmpty()) {
            return false;
        }
        try {
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            scaleDetector.onTouchEvent(event);
            gestureDetector.onTouchEvent(event);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null || frame.isEmpty()) {
            return;
        }
        drawMatrix.setScale(scale, scale);
        drawMatrix.postTranslate(offsetX, offsetY);
        canvas.drawBitmap(bitmap, drawMatrix, bitmapPaint);
        // Everything outside the frame is dimmed.
        canvas.drawRect(0, 0, getWidth(), frame.top, dimPaint);
        canvas.drawRect(0, frame.bottom, getWidth(), getHeight(), dimPaint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, dimPaint);
        canvas.drawRect(frame.right, frame.top, getWidth(), frame.bottom, dimPaint);
        canvas.drawRect(frame, framePaint);
    }

    private void applyAspectRatio() {
        if (bitmap == null || aspectRatio == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        // A crop without area falls back to the whole bitmap.
        AspectRatio crop = aspectRatio.width > 0 && aspectRatio.height > 0
                ? aspectRatio : new AspectRatio(bitmapWidth, bitmapHeight);

        float ratio = (float) crop.width / crop.height;
        float availableWidth = getWidth() - 2 * frameMargin;
        float availableHeight = getHeight() - 2 * frameMargin;
        float frameWidth = Math.min(availableWidth, availableHeight * ratio);
        float frameHeight = frameWidth / ratio;
        float frameLeft = (getWidth() - frameWidth) / 2f;
        float frameTop = (getHeight() - frameHeight) / 2f;
        frame.set(frameLeft, frameTop, frameLeft + frameWidth, frameTop + frameHeight);

        minScale = Math.max(frameWidth / bitmapWidth, frameHeight / bitmapHeight);
        scale = Math.max(minScale, Math.min(minScale * MAX_ZOOM, frameWidth / crop.width));
        offsetX = frame.left - crop.left * scale;
        offsetY = frame.top - crop.top * scale;
        keepFrameCovered();
    }

    /**
     * Moves the image the least needed so that it covers the whole frame.
     */
    private void keepFrameCovered() {
        if (bitmap == null) {
            return;
        }
        offsetX = Math.max(frame.right - bitmap.getWidth() * scale, Math.min(frame.left, offsetX));
        offsetY = Math.max(frame.bottom - bitmap.getHeight() * scale, Math.min(frame.top, offsetY));
    }
}
