package viet.dev.apps.wpchangerpro;

/**
 * One image request that a coordinator starts, pauses and clears.
 */
public interface RequestLike {
    void begin();

    void clear();

    void pause();

    boolean isRunning();

    boolean isComplete();

    boolean isCleared();

    boolean isAnyResourceSet();

    boolean isEquivalentTo(RequestLike other);
}
