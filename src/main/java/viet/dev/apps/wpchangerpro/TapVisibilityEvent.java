package viet.dev.apps.wpchangerpro;

import org.json.JSONArray;

/**
 * Whether the wallpaper handles becoming visible and the lock screen, read from a JSON array of two
 * booleans such as [true,false]. An empty or unreadable value turns both off.
 */
public class TapVisibilityEvent {
    public boolean handleVisible;
    public boolean handleLockScreen;

    public TapVisibilityEvent(String json) {
        try {
            JSONArray array = new JSONArray(json);
            handleVisible = array.optBoolean(0, false);
            handleLockScreen = array.optBoolean(1, false);
        } catch (Throwable e) {
            handleVisible = false;
            handleLockScreen = false;
        }
    }
}
