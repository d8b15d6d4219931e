package viet.dev.apps.wpchangerpro.views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that fits its image to the view, then zooms with a pinch or a double tap and pans
 * while zoomed. Inside a ViewPager it reports horizontal scrollability only while it can still pan,
 * so a swipe at an edge (or on an unzoomed image) turns the page.
 */
public class TouchImageView extends ImageView {
    private static final float MAX_ZOOM = 4f;
    private static final float DOUBLE_TAP_ZOOM = 2.5f;

    // Zoom over the fitted image, and the top-left corner of the shown image in view pixels.
    private float zoom = 1f, imageLeft, imageTop;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomTo(zoom * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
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
                if (zoom > 1f) {
                    imageLeft -= distanceX;
                    imageTop -= distanceY;
                    updateMatrix();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // A zoomed image goes back to fit; a fitted one zooms in around the tap.
                zoomTo(zoom > 1f ? 1f : DOUBLE_TAP_ZOOM, e.getX(), e.getY());
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        resetZoom();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        resetZoom();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetZoom();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            // A pinch belongs to this view, so the pager must not take it as a swipe.
            if (event.getPointerCount() > 1 && getParent() != null) {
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
    public boolean canScrollHorizontally(int direction) {
        if (zoom <= 1f) {
            return false;
        }
        if (direction > 0) {
            return imageLeft + getImageWidth() > getWidth() + 0.5f;
        }
        return imageLeft < -0.5f;
    }

    private void resetZoom() {
        zoom = 1f;
        imageLeft = (getWidth() - getImageWidth()) / 2f;
        imageTop = (getHeight() - getImageHeight()) / 2f;
        updateMatrix();
    }

    private void zoomTo(float newZoom, float focusX, float focusY) {
        newZoom = Math.max(1f, Math.min(MAX_ZOOM, newZoom));
        // The image point under the focus stays under it.
        imageLeft = focusX - (focusX - imageLeft) * newZoom / zoom;
        imageTop = focusY - (focusY - imageTop) * newZoom / zoom;
        zoom = newZoom;
        updateMatrix();
    }

    /** Scale that fits the drawable inside the view, before zoom. */
    private float getFitScale() {
        Drawable drawable = getDrawable();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0
                || getWidth() == 0 || getHeight() == 0) {
            return 0f;
        }
        return Math.min((float) getWidth() / drawable.getIntrinsicWidth(),
                (float) getHeight() / drawable.getIntrinsicHeight());
    }

    private float getImageWidth() {
        Drawable drawable = getDrawable();
        return drawable == null ? 0f : drawable.getIntrinsicWidth() * getFitScale() * zoom;
    }

    private float getImageHeight() {
        Drawable drawable = getDrawable();
        return drawable == null ? 0f : drawable.getIntrinsicHeight() * getFitScale() * zoom;
    }

    /**
     * Keeps the image centred on an axis where it is smaller than the view, and otherwise keeps
     * the view covered, then applies the result.
     */
    private void updateMatrix() {
        float scale = getFitScale();
        if (scale == 0f) {
            return;
        }
        float imageWidth = getImageWidth();
        float imageHeight = getImageHeight();
        if (imageWidth <= getWidth()) {
            imageLeft = (getWidth() - imageWidth) / 2f;
        } else {
            imageLeft = Math.max(getWidth() - imageWidth, Math.min(0f, imageLeft));
        }
        if (imageHeight <= getHeight()) {
            imageTop = (getHeight() - imageHeight) / 2f;
        } else {
            imageTop = Math.max(getHeight() - imageHeight, Math.min(0f, imageTop));
        }
        Matrix matrix = new Matrix();
        matrix.setScale(scale * zoom, scale * zoom);
        matrix.postTranslate(imageLeft, imageTop);
        setImageMatrix(matrix);
    }
}
