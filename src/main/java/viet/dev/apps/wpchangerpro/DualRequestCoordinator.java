/*
 * Runs a thumbnail request alongside a full request under one shared lock, and answers permission
 * queries from both for an optional parent. begin starts the thumbnail first and then the full
 * request. The success and failure callbacks update the per-request states, and only the full
 * request's outcome is forwarded to the parent. The coordinator's own cleared, running and
 * complete answers reflect the full request alone. begin, clear, pause and isAnyResourceSet
 * dereference both requests, so setRequests must run before them.
 */
package viet.dev.apps.wpchangerpro;

/**
 * Coordinates a full request and a thumbnail request that share one lock.
 */
public class DualRequestCoordinator implements Request, RequestLike {
    /**
     * Supplied by the caller and used for every synchronized block here, so callers holding the
     * same object are serialized with this coordinator.
     */
    public final Object lock;
    public final Request parent;
    public volatile RequestLike fullRequest;
    public volatile RequestLike thumbRequest;
    /**
     * The coordinator's view of each child's state. Both start CLEARED and are read or written
     * only while holding lock.
     */
    public Request.RequestState fullStatus;
    public Request.RequestState thumbStatus;
    /**
     * True only while begin runs. If thumbRequest.begin calls clear re-entrantly on the same
     * thread, the flag becomes false and the full request is not started.
     */
    public boolean isStarting;

    public DualRequestCoordinator(Object lock, Request parent) {
        fullStatus = Request.RequestState.CLEARED;
        thumbStatus = Request.RequestState.CLEARED;
        this.lock = lock;
        this.parent = parent;
    }

    public void setRequests(RequestLike full, RequestLike thumb) {
        fullRequest = full;
        thumbRequest = thumb;
    }

    /**
     * Starts the thumbnail request unless the full request already succeeded, then starts the
     * full request if it is not running.
     */
    @Override
    public void begin() {
        synchronized (lock) {
            isStarting = true;
            try {
                Request.RequestState fullState = fullStatus;
                Request.RequestState thumbState = thumbStatus;
                // The thumbnail is skipped when the full request has already succeeded or the
                // thumbnail is already running.
                if (fullState != Request.RequestState.SUCCESS && thumbState != Request.RequestState.RUNNING) {
                    thumbStatus = Request.RequestState.RUNNING;
                    thumbRequest.begin();
                }

                // Read again because thumbRequest.begin may call back into this coordinator on the
                // same thread and change fullStatus.
                fullState = fullStatus;
                if (isStarting && fullState != Request.RequestState.RUNNING) {
                    fullStatus = Request.RequestState.RUNNING;
                    fullRequest.begin();
                }
            } finally {
                isStarting = false;
            }
        }
    }

    @Override
    public void clear() {
        synchronized (lock) {
            isStarting = false;
            fullStatus = Request.RequestState.CLEARED;
            thumbStatus = Request.RequestState.CLEARED;
            thumbRequest.clear();
            fullRequest.clear();
        }
    }

    @Override
    public void pause() {
        synchronized (lock) {
            // A request whose state reports complete keeps that state and is not paused.
            if (!thumbStatus.isComplete()) {
                thumbStatus = Request.RequestState.PAUSED;
                thumbRequest.pause();
            }
            if (!fullStatus.isComplete()) {
                fullStatus = Request.RequestState.PAUSED;
                fullRequest.pause();
            }
        }
    }

    /** Returns true if either the thumb or full request has a resource set. */
    @Override
    public boolean isAnyResourceSet() {
        synchronized (lock) {
            return thumbRequest.isAnyResourceSet() || fullRequest.isAnyResourceSet();
        }
    }

    @Override
    public boolean isCleared() {
        synchronized (lock) {
            // Cleared, running and complete are judged from the full request only; thumbnail state
            // is ignored.
            Request.RequestState requestState = fullStatus;
            return requestState == Request.RequestState.CLEARED;
        }
    }

    @Override
    public boolean isRunning() {
        synchronized (lock) {
            Request.RequestState requestState = fullStatus;
            return requestState == Request.RequestState.RUNNING;
        }
    }

    @Override
    public boolean isComplete() {
        synchronized (lock) {
            Request.RequestState requestState = fullStatus;
            return requestState == Request.RequestState.SUCCESS;
        }
    }

    @Override
    public Request getRoot() {
        synchronized (lock) {
            // Delegates to the parent's root when there is a parent; a coordinator without a
            // parent is its own root.
            return parent != null ? parent.getRoot() : this;
        }
    }

    @Override
    public boolean isEquivalentTo(RequestLike other) {
        // Compares the two children pairwise without taking the lock; a null child matches only a
        // null child.
        if (!(other instanceof DualRequestCoordinator)) {
            return false;
        } else {
            DualRequestCoordinator that = (DualRequestCoordinator) other;
            boolean equivalent = (fullRequest == null ? that.fullRequest == null : fullRequest.isEquivalentTo(that.fullRequest)) && (thumbRequest == null ? that.thumbRequest == null : thumbRequest.isEquivalentTo(that.thumbRequest));
            return equivalent;
        }
    }

    @Override
    public boolean canSetImage(RequestLike caller) {
        synchronized (lock) {
            // Only the full request may set an image, and not while paused. A thumbnail caller
            // gets false unless it equals the full request.
            return parentCanSetImage() && caller.equals(fullRequest) && fullStatus != Request.RequestState.PAUSED;
        }
    }

    @Override
    public boolean canNotifyCompleted(RequestLike caller) {
        synchronized (lock) {
            // Completion is reported only for the full request, and only while neither child has a
            // resource set.
            return parentCanNotifyCompleted() && caller.equals(fullRequest) && !isAnyResourceSet();
        }
    }

    @Override
    public boolean canNotifyRequest(RequestLike caller) {
        synchronized (lock) {
            // The full request may always report, subject to the parent; any other caller may
            // report only until the full request has succeeded.
            return parentCanNotifyStatus() && (caller.equals(fullRequest) || fullStatus != Request.RequestState.SUCCESS);
        }
    }

    @Override
    public void onRequestSucceeded(RequestLike sender) {
        synchronized (lock) {
            // Thumbnail success is recorded but not passed to the parent.
            if (sender.equals(thumbRequest)) {
                thumbStatus = Request.RequestState.SUCCESS;
                return;
            }
            fullStatus = Request.RequestState.SUCCESS;
            if (parent != null) {
                parent.onRequestSucceeded(this);
            }
            // After the full request succeeds, an unfinished thumbnail is cleared, while its
            // recorded state stays as it was.
            if (!thumbStatus.isComplete()) {
                thumbRequest.clear();
            }
        }
    }

    @Override
    public void onRequestFailed(RequestLike sender) {
        synchronized (lock) {
            // Any sender other than the full request is treated as the thumbnail; its failure is
            // recorded and not forwarded.
            if (!sender.equals(fullRequest)) {
                thumbStatus = Request.RequestState.FAILED;
                return;
            }
            fullStatus = Request.RequestState.FAILED;
            if (parent != null) {
                parent.onRequestFailed(this);
            }
        }
    }

    /**
     * With no parent, each permission defaults to true; otherwise the parent decides, with this
     * coordinator passed as the caller.
     */
    public final boolean parentCanSetImage() {
        Request root = parent;
        return root == null || root.canSetImage(this);
    }

    public final boolean parentCanNotifyCompleted() {
        Request root = parent;
        return root == null || root.canNotifyCompleted(this);
    }

    public final boolean parentCanNotifyStatus() {
        Request root = parent;
        return root == null || root.canNotifyRequest(this);
    }
}
