package viet.dev.apps.wpchangerpro;

/**
 * Keys of remote-config values cached in the preferences. There is no remote-config server here:
 * a key that was never stored reads as the default the caller gives.
 */
public enum PrefKey {
    ERC_HANDLE_VISIBLE_AND_LS_JS_ARR("erc_handle_visible_and_ls_js_arr"),
    ERC_DIS_IN_APP_REVIEW_BOOL("erc_dis_in_app_review_bool"),
    ERC_TIME_DELAY_IN_APP_REVIEW_INT("erc_time_delay_in_app_review_int");

    public final String key;

    PrefKey(String key) {
        this.key = key;
    }
}
