/*
 * Runs background loads for a presenter and hands their results over when the controller can show
 * them. dispatchUpdate runs the abstract onUpdate through the scheduler and keeps busy set until
 * the task completes. Subclasses pass results to requestResource, which keeps them in
 * pendingResource and posts applyResource; a hidden controller keeps the result until
 * updateVisibility presents it. The constructor registers with the default EventBus and release
 * unregisters, so the two must be paired. Fit, background-fit and photo events reload at once,
 * while dim changes reload after a delay through scheduleRefresh.
 */
package viet.dev.apps.wpchangerpro;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import android.content.Context;

public abstract class BaseLoadController {
    public final PhotoChanger scheduler;
    public Context context;
    /**
     * Set by updateVisibility; applyResource returns early while false, unless the result came
     * from the network or is the first load.
     */
    public boolean visible;
    public ParallaxHelper presenter;
    /**
     * True from dispatchUpdate until the task's onPostExecute, or until execute fails;
     * updateVisibility skips its refresh while set.
     */
    public boolean busy = false;
    /**
     * Starts true and is cleared by the first completed update, so at most one completion can post
     * FirstRenderEvent.
     */
    public boolean active = true;
    /**
     * True until a resource is first applied; it decides between onFirstLoaded and onUpdated.
     */
    public boolean firstLoad = true;
    /**
     * Set by initialize, so that later calls only notify onUpdated and do not load again.
     */
    public boolean requested;
    /**
     * While true, becoming visible does not refresh and a first completion posts no event;
     * updateVisibility overwrites it.
     */
    public boolean silent;
    public boolean cacheable;
    public boolean retainable;
    /**
     * A result from requestResource that the presenter has not taken yet; release frees it if it
     * is still held.
     */
    public LoadedResource pendingResource;
    public ScheduledTask pendingTimer;
    public LoadCallbacks callbacks;

    public interface LoadCallbacks {
        void onUpdated();
        void post(Runnable event);
        int getSurfaceSize();
        void onFirstLoaded();
    }

    public BaseLoadController(Context context, PhotoChanger scheduler, ParallaxHelper presenter,
                              LoadCallbacks callbacks, boolean silent, boolean cacheable, boolean retainable) {
        this.presenter = presenter;
        this.context = context;
        this.scheduler = scheduler;
        this.callbacks = callbacks;
        this.silent = silent;
        this.cacheable = cacheable;
        this.retainable = retainable;

        // The bus keeps this instance registered until release; the @Subscribe methods below
        // depend on it.
        EventBus.getDefault().register(this);
    }

    public void initialize() {
        if (this.requested) {
            this.callbacks.onUpdated();
            return;
        }
        this.requested = true;

        // keepPhoto is false here, unlike at every other call site.
        dispatchUpdate(false, true, true);
    }

    public void updateVisibility(boolean visible, boolean silent) {
        this.visible = visible;
        this.silent = silent;

        if (visible) {
            // A result that applyResource held back while the controller was hidden is presented
            // now, through a posted task.
            if (pendingResource != null) {
                callbacks.post(()  -> {
                    presentPendingResource();
                });
            }

            this.callbacks.onUpdated();

            // Refreshes on becoming visible only when not silent, PreferenceHelper allows it and
            // idle. The size is recorded even while a load runs (the first showing comes during
            // the initial load), so the next showing does not reload the same photo again.
            if (!this.silent && PreferenceHelper.shouldRefresh(context, callbacks.getSurfaceSize()) && !busy) {
                dispatchUpdate(true, true, true);
            }
        }
    }

    public void dispatchUpdate(boolean keepPhoto, boolean force, boolean showWhenHidden) {
        // Set before execute, so a visibility change that arrives in the meantime already sees the
        // controller as busy.
        busy = true;

        try {
            scheduler.execute(new BackgroundTask() {
                @Override
                public Object doInBackground() {
                    onUpdate(keepPhoto, force, showWhenHidden);
                    return null;
                }

                @Override
                public void onPostExecute(Object result) {
                    setBusy(BaseLoadController.this, false);

                    // isVisibleFlag reads active, which only the first completion finds true. For
                    // example, the first update finishes, active is cleared and the event is
                    // posted; later completions skip this block.
                    if (isVisibleFlag(BaseLoadController.this)) {
                        setActive(BaseLoadController.this, false);

                        // Reads the silent field at completion time, not the value it had at
                        // dispatch.
                        if (!silent) {
                            try {
                                EventBus.getDefault().post(new FirstRenderEvent());
                            } catch (Throwable throwable) {
                                throwable.printStackTrace();
                            }
                        }
                    }
                }
            });
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            // No onPostExecute will run, so busy is reset here; otherwise it would block the
            // refresh in updateVisibility until another update completes.
            busy = false;
        }
    }

    /**
     * Called from the task's doInBackground with the arguments given to dispatchUpdate; results go
     * back through requestResource.
     */
    public abstract void onUpdate(boolean keepPhoto, boolean force, boolean showWhenHidden);

    public boolean isBusy() {
        return busy;
    }

    /**
     * Returns true once applyResource is posted, and false for null or if posting throws;
     * isNetwork becomes sendEvent, so a network result is applied even while hidden.
     */
    public boolean requestResource(LoadedResource resource, boolean isNetwork) {
        if (resource == null) return false;

        try {
            pendingResource = resource;

            callbacks.post(() -> {
                applyResource(isNetwork);
            });

            return true;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            return false;
        }
    }

    private void applyResource(boolean sendEvent) {
        // Example: hidden, not from the network, not the first load, so it returns and the
        // resource stays pending until the controller is shown.
        if (!visible && !sendEvent && !firstLoad) return;

        try {
            if (this.pendingResource != null) {
                presenter.setResource(this.pendingResource);
                // Cleared after the hand-off, so presentPendingResource and release do not act on
                // it again.
                this.pendingResource = null;
            }

            if (firstLoad) {
                firstLoad = false;
                callbacks.onFirstLoaded();
            } else {
                callbacks.onUpdated();
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    private void presentPendingResource() {
        try {
            if (pendingResource != null) {
                presenter.setResource(pendingResource);
                this.pendingResource = null;
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    public final void cancelTimer() {
        try {
            if (pendingTimer != null) {
                pendingTimer.setCallback(null);
                pendingTimer = null;
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    public void release() {
        try {
            if (pendingResource != null) {
                pendingResource.release();
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        EventBus.getDefault().unregister(this);
    }

    public final void scheduleRefresh() {
        try {
            // Cancelling first debounces: three dim changes in quick succession leave one timer,
            // so one update runs.
            cancelTimer();

            pendingTimer = scheduler.schedule(250L, () -> {
                onDelayedRefresh();
            });
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    private void onDelayedRefresh() {
        // showWhenHidden is false here, unlike the event-driven updates.
        dispatchUpdate(true, true, false);
    }

    public void refresh() {
        presenter.invalidate();
        cancelTimer();

        dispatchUpdate(true, true, false);
    }
    /**
     * Any pending delayed refresh is dropped, because this immediate update replaces it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(FitTypeChangedEvent event) {
        cancelTimer();
        dispatchUpdate(true, true, true);
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(BackgroundFitChangedEvent event) {
        cancelTimer();
        dispatchUpdate(true, true, true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CurrentPhotoChangedEvent event) {
        cancelTimer();
        dispatchUpdate(true, true, true);
    }

    /**
     * The presenter is invalidated at once, but the reload is deferred and merged through
     * scheduleRefresh.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(DimAmountChangedEvent event) {
        presenter.invalidate();
        scheduleRefresh();
    }

    /**
     * Used by the anonymous task in dispatchUpdate; note that it returns active, not visible.
     */
    public static boolean isVisibleFlag(BaseLoadController controller) {
        return controller.active;
    }

    public static void setActive(BaseLoadController controller, boolean value) {
        controller.active = value;
    }

    public static void setBusy(BaseLoadController controller, boolean value) {
        controller.busy = value;
    }
}
