package viet.dev.apps.wpchangerpro;

/**
 * Pairs the code a screen gives its gate (premium or permission) with the code the gate hands back
 * once the action may go on.
 */
public class ActionItem {
    public final int requestCode;
    public final int resultCode;

    public ActionItem(int requestCode, int resultCode) {
        this.requestCode = requestCode;
        this.resultCode = resultCode;
    }
}
