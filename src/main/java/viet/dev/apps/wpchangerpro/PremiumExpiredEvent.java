package viet.dev.apps.wpchangerpro;

/**
 * The wallpaper found no owned subscription while premium features were on.
 */
public class PremiumExpiredEvent {}
