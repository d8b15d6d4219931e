/*
 * Works as both an item decoration and a touch listener on one RecyclerView and shares visible,
 * dragging, dragFraction and thumbRect between the two roles. A vertical scroll calls show(),
 * which draws the thumb and restarts a delayed hide. onDrawOver places and paints the thumb
 * through updateThumb. A touch down on the thumb starts a drag, then dragTo moves the thumb and
 * the list. Releasing or cancelling ends the drag and starts the hide countdown again.
 */
package viet.dev.apps.wpchangerpro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A thumb on the right edge of a RecyclerView that shows while the list scrolls and hides 1.5 s
 * after it stops. Dragging the thumb scrolls the list to the item at the same fraction of
 * getItemCount(). The thumb is drawn over the RecyclerView itself, so the root view is not
 * changed and the layouts need nothing for it.
 */
public class FastScroller extends RecyclerView.ItemDecoration implements RecyclerView.OnItemTouchListener {
    /**
     * Milliseconds from the last show() until hideRunnable runs.
     */
    private static final long HIDE_DELAY = 1500L;

    public interface FastScrollCallback {
        int getItemCount();

        void onScrollStarted();

        void onScrollStopped();
    }

    public final RecyclerView recyclerView;
    public final FastScrollCallback callback;
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF thumbRect = new RectF();
    /**
     * Set in dp and turned into pixels in the constructor; touchWidth is the grab zone's width
     * from the right edge and also the extra height it adds around the thumb.
     */
    private final float thumbWidth, thumbHeight, thumbMargin, touchWidth;
    private boolean visible = false, dragging = false;
    // Thumb position while dragging, as a fraction of the track.
    private float dragFraction;
    /**
     * One shared instance, so removeCallbacks can cancel a hide that is still pending.
     */
    private final Runnable hideRunnable = this::hide;

    public FastScroller(Context context, View root, RecyclerView recyclerView, FastScrollCallback callback) {
        this.recyclerView = recyclerView;
        this.callback = callback;
        float density = context.getResources().getDisplayMetrics().density;
        thumbWidth = 6 * density;
        thumbHeight = 48 * density;
        thumbMargin = 2 * density;
        touchWidth = 40 * density;
        // Gray with alpha 0xCC, so the thumb is about 80% opaque.
        thumbPaint.setColor(0xCC808080);

        recyclerView.addItemDecoration(this);
        recyclerView.addOnItemTouchListener(this);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                // Only vertical movement shows the thumb; during a drag the thumb is already
                // visible and its hide timer is stopped.
                if (dy != 0 && !dragging) {
                    show();
                }
            }
        });
    }

    public void hide() {
        try {
            // hide is public, so it also clears any pending delayed run.
            recyclerView.removeCallbacks(hideRunnable);
            // The thumb stays while dragging; releasing calls show(), which arms a new hide.
            if (!dragging && visible) {
                visible = false;
                recyclerView.invalidate();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void show() {
        visible = true;
        recyclerView.removeCallbacks(hideRunnable);
        recyclerView.postDelayed(hideRunnable, HIDE_DELAY);
        recyclerView.invalidate();
    }

    /**
     * Places thumbRect for the current scroll; false when the list does not scroll at all.
     */
    private boolean updateThumb() {
        // Example: scroll range 3000 and extent 1000 give a range of 2000; an offset of 500 gives
        // a fraction of 0.25.
        int range = recyclerView.computeVerticalScrollRange() - recyclerView.computeVerticalScrollExtent();
        if (range <= 0) {
            return false;
        }
        float fraction = dragging ? dragFraction
                : Math.min(1f, (float) recyclerView.computeVerticalScrollOffset() / range);
        // The track is the view height minus the thumb, so at fraction 1 the thumb's bottom meets
        // the view's bottom. Example: height 1000 and thumbHeight 48 give top = 0.25 × 952 = 238.
        float top = fraction * (recyclerView.getHeight() - thumbHeight);
        float right = recyclerView.getWidth() - thumbMargin;
        thumbRect.set(right - thumbWidth, top, right, top + thumbHeight);
        return true;
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        if (visible && updateThumb()) {
            canvas.drawRoundRect(thumbRect, thumbWidth / 2f, thumbWidth / 2f, thumbPaint);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        // A drag starts only on a down while the thumb is showing, near the right edge, and within
        // half of touchWidth above or below the thumb.
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN && visible && updateThumb()
                && e.getX() >= rv.getWidth() - touchWidth
                && e.getY() >= thumbRect.top - touchWidth / 2f && e.getY() <= thumbRect.bottom + touchWidth / 2f) {
            dragging = true;
            rv.removeCallbacks(hideRunnable);
            if (rv.getParent() != null) {
                // Keeps parent views from taking over the drag.
                rv.getParent().requestDisallowInterceptTouchEvent(true);
            }
            callback.onScrollStarted();
            dragTo(e.getY());
            return true;
        }
        // Returning true while dragging sends the later events to onTouchEvent instead of the
        // list.
        return dragging;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        try {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    dragTo(e.getY());
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // A cancel ends the drag like a release does.
                    dragging = false;
                    callback.onScrollStopped();
                    show();
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    /**
     * Moves the thumb under the finger and scrolls the list to the item at the same fraction.
     */
    private void dragTo(float y) {
        float track = recyclerView.getHeight() - thumbHeight;
        // The finger is kept at the thumb's centre and the result is clamped to 0 to 1. Example:
        // track 952, y = 500 gives (500 − 24) / 952 = 0.5.
        dragFraction = track <= 0 ? 0f : Math.max(0f, Math.min(1f, (y - thumbHeight / 2f) / track));
        int count = callback.getItemCount();
        if (count > 0) {
            // Example: 100 items at 0.5 go to item 50; at fraction 1 the index 100 is clamped to
            // 99.
            int position = Math.min(count - 1, (int) (dragFraction * count));
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            // With a LinearLayoutManager the item is pinned to the top; other managers only bring
            // it into view.
            if (layoutManager instanceof LinearLayoutManager) {
                ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(position, 0);
            } else {
                recyclerView.scrollToPosition(position);
            }
        }
        recyclerView.invalidate();
    }
}
