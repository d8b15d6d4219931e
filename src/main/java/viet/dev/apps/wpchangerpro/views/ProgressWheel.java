/*
 * Draws a full faint ring and a 100-degree arc inside the padding, sized to the smaller content
 * side. The arc's start angle comes from the uptime clock, so the spin speed does not depend on
 * how often frames arrive. Each draw asks for the next animation frame while the view's own
 * visibility is VISIBLE.
 */
package viet.dev.apps.wpchangerpro.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * A busy indicator: an arc spinning once a second over a faint ring. It keeps redrawing only
 * while it is visible, so hiding it stops the animation.
 */
public class ProgressWheel extends View {
    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF wheelBounds = new RectF();
    private final int defaultSize;

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        // 48dp in pixels, the size used when the parent leaves the choice to the view.
        defaultSize = (int) (48 * density);
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setStrokeWidth(4 * density);
        rimPaint.setColor(0x332196F3);
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeWidth(4 * density);
        barPaint.setStrokeCap(Paint.Cap.ROUND);
        barPaint.setColor(0xFF2196F3);
    }

    /**
     * resolveSize takes an exact size as given and caps 48dp at an upper limit.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // wrap_content gets a 48dp wheel instead of the whole parent.
        setMeasuredDimension(resolveSize(defaultSize, widthMeasureSpec), resolveSize(defaultSize, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        try {
            float stroke = barPaint.getStrokeWidth();
            float width = getWidth() - getPaddingLeft() - getPaddingRight();
            float height = getHeight() - getPaddingTop() - getPaddingBottom();
            // The stroke is centred on the circle, so half of it is taken from each side. At
            // density 2 a 96 px square gives a radius of (96 - 8) / 2 = 44, and the stroke reaches
            // 48.
            float radius = (Math.min(width, height) - stroke) / 2f;
            if (radius <= 0) {
                // This return also skips the frame request below, so a wheel with no room stops
                // animating until something else redraws it.
                return;
            }
            float centerX = getPaddingLeft() + width / 2f;
            float centerY = getPaddingTop() + height / 2f;
            wheelBounds.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);

            // For example, an uptime of 12250 ms leaves 250, which gives a start angle of 90
            // degrees.
            float startAngle = (SystemClock.uptimeMillis() % 1000L) * 360f / 1000f;
            canvas.drawArc(wheelBounds, 0f, 360f, false, rimPaint);
            canvas.drawArc(wheelBounds, startAngle, 100f, false, barPaint);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only this view's own flag is checked; a hidden parent does not stop the loop.
        if (getVisibility() == VISIBLE) {
            postInvalidateOnAnimation();
        }
    }
}
