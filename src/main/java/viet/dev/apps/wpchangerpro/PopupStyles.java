package viet.dev.apps.wpchangerpro;

/**
 * The fixed item lists shown in SelectPopups.
 */
public final class PopupStyles {
    /**
     * Page transformers; the ids are CustomViewPager's preset ids.
     */
    public static final PopupItem[] TRANSFORMERS = new PopupItem[]{
            new PopupItem(0, R.string.transformer_default),
            new PopupItem(1, R.string.transformer_depth),
            new PopupItem(2, R.string.transformer_zoom_in),
            new PopupItem(3, R.string.transformer_cube_in),
            new PopupItem(4, R.string.transformer_cube_out),
            new PopupItem(5, R.string.transformer_flip_horizontal),
            new PopupItem(6, R.string.transformer_zoom_out),
            new PopupItem(7, R.string.transformer_rotate_down),
            new PopupItem(8, R.string.transformer_stack),
            new PopupItem(9, R.string.transformer_accordion)
    };
}
