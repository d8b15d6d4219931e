package viet.dev.apps.wpchangerpro;

/**
 * The double- and triple-tap actions (0 none, 1 next, 2 previous, 3 next album, 4 previous album).
 */
public class TapActionEvent {
    public final int doubleTapAction;
    public final int tripleTapAction;

    public TapActionEvent(int doubleTapAction, int tripleTapAction) {
        this.doubleTapAction = doubleTapAction;
        this.tripleTapAction = tripleTapAction;
    }
}
