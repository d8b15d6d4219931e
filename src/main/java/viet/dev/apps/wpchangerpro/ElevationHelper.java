package viet.dev.apps.wpchangerpro;

import android.animation.AnimatorInflater;
import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;

public class ElevationHelper {
    public static final int[] STATE_LIST_ANIMATOR_ATTRS = {android.R.attr.stateListAnimator};

    public static void setBoundsOutline(View view) {
        view.setOutlineProvider(ViewOutlineProvider.BOUNDS);
    }

    public static void applyElevationState(View view, float restingZ) {
        int duration = view.getResources().getInteger(AnimationResources.elevationAnimDuration);
        StateListAnimator stateListAnimator = new StateListAnimator();
        long animDuration = duration;
        // The first matching state set wins. Enabled, liftable and not lifted animates to 0. A
        // negative id means that state must be absent.
        stateListAnimator.addState(new int[]{android.R.attr.enabled, AttrIds.stateLiftable, -AttrIds.stateLifted}, ObjectAnimator.ofFloat(view, "elevation", 0.0f).setDuration(animDuration));
        // Any other enabled state animates to restingZ.
        stateListAnimator.addState(new int[]{android.R.attr.enabled}, ObjectAnimator.ofFloat(view, "elevation", restingZ).setDuration(animDuration));
        // The empty set matches everything left, such as disabled, and drops elevation to 0 at
        // once.
        stateListAnimator.addState(new int[0], ObjectAnimator.ofFloat(view, "elevation", 0.0f).setDuration(0L));
        view.setStateListAnimator(stateListAnimator);
    }

    public static void applyStateListAnimator(View view, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        Context context = view.getContext();
        TypedArray array = ThemeUtils.obtainStyledAttributes(context, attrs, STATE_LIST_ANIMATOR_ATTRS, defStyleAttr, defStyleRes);
        try {
            // With no attribute value, the view keeps its current animator.
            if (array.hasValue(0)) {
                view.setStateListAnimator(AnimatorInflater.loadStateListAnimator(context, array.getResourceId(0, 0)));
            }
        } finally {
            // Recycled even if inflation throws.
            array.recycle();
        }
    }
}
