/*
 * Declares how a coordinating request works with its child requests: a child asks it before
 * setting an image, notifying or reporting completion, then reports success or failure back.
 */
package viet.dev.apps.wpchangerpro;

/**
 * The side of an image request that coordinates child requests (DualRequestCoordinator).
 */
public interface Request {
    enum RequestState {
        CLEARED, RUNNING, PAUSED, SUCCESS, FAILED;

        /**
         * Only SUCCESS and FAILED are complete; PAUSED and CLEARED are not.
         */
        public boolean isComplete() {
            return this == SUCCESS || this == FAILED;
        }
    }

    Request getRoot();

    boolean canSetImage(RequestLike caller);

    boolean canNotifyCompleted(RequestLike caller);

    boolean canNotifyRequest(RequestLike caller);

    void onRequestSucceeded(RequestLike sender);

    void onRequestFailed(RequestLike sender);

    boolean isAnyResourceSet();
}
