package viet.dev.apps.wpchangerpro.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

/**
 * A ViewPager with preset page transitions and an adjustable scroll speed.
 * <p>
 * Preset ids for setPresetTransformer (the transformer menu items must use these ids):
 * 0 Default (plain slide), 1 Depth, 2 Zoom in, 3 Cube in, 4 Cube out, 5 Flip horizontal,
 * 6 Zoom out (the default when no preference is stored), 7 Rotate down, 8 Stack, 9 Accordion.
 * Any other id gives the plain slide.
 */
public class CustomViewPager extends ViewPager {
    private DurationScroller scroller;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // ViewPager has no setter for its Scroller, so its private field is replaced.
        try {
            scroller = new DurationScroller(context);
            Field field = ViewPager.class.getDeclaredField("mScroller");
            field.setAccessible(true);
            field.set(this, scroller);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Multiplies the duration of page scrolls; 1 is the normal speed, 4 is four times slower.
     */
    public void setScrollDurationFactor(double factor) {
        if (scroller != null) {
            scroller.durationFactor = factor;
        }
    }

    public void setPresetTransformer(int id) {
        try {
            // Pages keep whatever the previous transformer set, so they start clean.
            for (int i = 0; i < getChildCount(); i++) {
                resetPage(getChildAt(i));
            }
            switch (id) {
                case 1:
                    setPageTransformer(true, (page, position) -> {
                        if (position <= 0f) {
                            page.setTranslationX(0f);
                            page.setScaleX(1f);
                            page.setScaleY(1f);
                            page.setAlpha(1f);
                        } else if (position <= 1f) {
                            // The next page fades in from behind, growing to full size.
                            float scale = 0.75f + 0.25f * (1f - position);
                            page.setTranslationX(-page.getWidth() * position);
                            page.setScaleX(scale);
                            page.setScaleY(scale);
                            page.setAlpha(1f - position);
                        }
                    });
                    break;
                case 2:
                    setPageTransformer(true, (page, position) -> {
                        // The page grows to full size as it comes in and shrinks as it leaves.
                        float scale = Math.max(0f, 1f - Math.abs(position));
                        page.setScaleX(scale);
                        page.setScaleY(scale);
                    });
                    break;
                case 3:
                    setPageTransformer(true, (page, position) -> {
                        page.setCameraDistance(page.getWidth() * 20f);
                        page.setPivotX(position > 0f ? 0f : page.getWidth());
                        page.setPivotY(0f);
                        page.setRotationY(-90f * position);
                    });
                    break;
                case 4:
                    setPageTransformer(true, (page, position) -> {
                        page.setCameraDistance(page.getWidth() * 20f);
                        page.setPivotX(position < 0f ? page.getWidth() : 0f);
                        page.setPivotY(page.getHeight() * 0.5f);
                        page.setRotationY(90f * position);
                    });
                    break;
                case 5:
                    setPageTransformer(true, (page, position) -> {
                        // Each page stays in place and turns over; only the front half shows.
                        page.setCameraDistance(page.getWidth() * 20f);
                        page.setTranslationX(-page.getWidth() * position);
                        page.setRotationY(180f * position);
                        // Hidden rather than transparent, so a stacked page takes no touches.
                        page.setVisibility(Math.abs(position) < 0.5f ? VISIBLE : INVISIBLE);
                    });
                    break;
                case 6:
                    setPageTransformer(true, (page, position) -> {
                        if (position < -1f || position > 1f) {
                            page.setAlpha(0f);
                            return;
                        }
                        float scale = Math.max(0.85f, 1f - Math.abs(position));
                        float verticalMargin = page.getHeight() * (1f - scale) / 2f;
                        float horizontalMargin = page.getWidth() * (1f - scale) / 2f;
                        page.setTranslationX(position < 0f
                                ? horizontalMargin - verticalMargin / 2f
                                : -horizontalMargin + verticalMargin / 2f);
                        page.setScaleX(scale);
                        page.setScaleY(scale);
                        page.setAlpha(0.5f + (scale - 0.85f) / 0.15f * 0.5f);
                    });
                    break;
                case 7:
                    setPageTransformer(true, (page, position) -> {
                        // Pages at rest beside the shown one (-1 and 1) are hidden, as in case 6.
                        page.setAlpha(Math.abs(position) < 1f ? 1f : 0f);
                        page.setPivotX(page.getWidth() * 0.5f);
                        page.setPivotY(page.getHeight());
                        page.setRotation(-15f * position);
                    });
                    break;
                case 8:
                    setPageTransformer(true, (page, position) -> {
                        // The outgoing page stays put while the next one slides over it.
                        page.setTranslationX(position < 0f ? 0f : -page.getWidth() * position);
                    });
                    break;
                case 9:
                    setPageTransformer(true, (page, position) -> {
                        page.setPivotX(position < 0f ? 0f : page.getWidth());
                        page.setScaleX(position < 0f ? 1f + position : 1f - position);
                    });
                    break;
                default:
                    setPageTransformer(false, null);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void resetPage(View page) {
        page.setVisibility(VISIBLE);
        page.setAlpha(1f);
        page.setTranslationX(0f);
        page.setScaleX(1f);
        page.setScaleY(1f);
        page.setRotation(0f);
        page.setRotationY(0f);
        page.setPivotX(page.getWidth() * 0.5f);
        page.setPivotY(page.getHeight() * 0.5f);
    }

    /**
     * The pager's Scroller with every scroll duration multiplied by durationFactor. It keeps the
     * pager's own quintic ease-out curve.
     */
    private static class DurationScroller extends Scroller {
        private static final Interpolator EASE_OUT = t -> {
            t -= 1f;
            return t * t * t * t * t + 1f;
        };
        public double durationFactor = 1;

        DurationScroller(Context context) {
            super(context, EASE_OUT);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            super.startScroll(startX, startY, dx, dy, (int) (duration * durationFactor));
        }
    }
}
