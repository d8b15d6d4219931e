package viet.dev.apps.wpchangerpro;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.ActionBarContextView;

import java.lang.ref.WeakReference;

/**
 * Action mode drawn in an ActionBarContextView. Menu and lifecycle events are forwarded to the
 * callback.
 */
public class ContextualActionMode extends BaseActionMode implements MenuBuilder.Callback {

    public Context context;
    public BaseActionMode.Callback callback;
    public ActionBarContextView contextView;
    public WeakReference<View> customViewRef ;
    public boolean finished;
    public MenuBuilder menu;
    public boolean titleOptional;

    public ContextualActionMode(
            Context context, ActionBarContextView contextView, BaseActionMode.Callback callback,
            boolean isFloating
    ) {
        this.context = context;
        this.contextView = contextView;
        this.callback = callback;
        this.menu = new MenuBuilder(contextView.getContext()).S(1);
        this.menu.setCallback(this);
        this.titleOptional = isFloating;
    }

    @Override
    public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) { return callback.onActionItemClicked(this, item); }

    @Override
    public void onMenuModeChange(MenuBuilder menu) {
        // A menu mode change re-runs the prepare callback before updating the context view.
        invalidate();
        contextView.l();
    }

    @Override
    public void finish() {
        // finish runs only once, so onDestroyActionMode is called at most once.
        if (finished) return;
        finished = true;
        contextView.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        callback.onDestroyActionMode(this);
    }

    @Override
    public View getCustomView() {
        // Returns null once the weakly held view has been collected or was never set.
        return customViewRef != null ? customViewRef.get() : null;
    }

    @Override
    public Menu getMenu() { return menu; }

    /**
     * A new inflater is built on each call, using the context view's themed context.
     */
    @Override
    public MenuInflater getMenuInflater() { return new AppMenuInflater(contextView.getContext()); }

    @Override
    public CharSequence getSubtitle() { return contextView.getSubtitle(); }

    @Override
    public CharSequence getTitle() { return contextView.getTitle(); }

    @Override
    public void invalidate() { callback.onPrepareActionMode(this, menu); }

    @Override
    public boolean isTitleOptional() { return contextView.j(); }

    @Override
    public void setCustomView(View view) {
        contextView.setCustomView(view);
        // Held weakly so the mode does not keep the view alive. Passing null clears it.
        customViewRef = view != null ? new WeakReference<>(view) : null;
    }

    @Override
    public void setSubtitle(int subtitleId) { setSubtitle(context.getString(subtitleId)); }

    @Override
    public void setSubtitle(CharSequence subtitle) { contextView.setSubtitle(subtitle); }

    @Override
    public void setTitle(int titleId) { setTitle(context.getString(titleId)); }

    @Override
    public void setTitle(CharSequence title) { contextView.setTitle(title); }

    @Override
    public void setTitleOptional(boolean titleOptional) {
        // Keeps the base flag and the context view in step.
        super.setTitleOptional(titleOptional);
        contextView.setTitleOptional(titleOptional);
    }
}
