package viet.dev.apps.wpchangerpro;

/**
 * Sticky: whether the live wallpaper is running (posted by the wallpaper service, not for previews).
 */
public class ActiveStateEvent {
    private final boolean active;

    public ActiveStateEvent(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }
}
