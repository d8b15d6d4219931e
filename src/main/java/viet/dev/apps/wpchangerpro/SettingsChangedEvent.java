package viet.dev.apps.wpchangerpro;

/**
 * When to change the wallpaper: back on the home screen, screen off, unlock.
 */
public class SettingsChangedEvent {
    public final boolean changeWhenBackHome;
    public final boolean changeWhenScreenOff;
    public final boolean changeWhenUnlock;

    public SettingsChangedEvent(boolean changeWhenBackHome, boolean changeWhenScreenOff, boolean changeWhenUnlock) {
        this.changeWhenBackHome = changeWhenBackHome;
        this.changeWhenScreenOff = changeWhenScreenOff;
        this.changeWhenUnlock = changeWhenUnlock;
    }
}
