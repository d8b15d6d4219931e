package viet.dev.apps.wpchangerpro;

/**
 * One row of a SelectPopup. The row shows titleRes, or title when titleRes is 0; id is the value
 * the row stands for.
 */
public class PopupItem {
    public int id;
    public int titleRes;
    public String title;

    public PopupItem(int id, int titleRes) {
        this.id = id;
        this.titleRes = titleRes;
    }

    public boolean matches(int value) {
        return id == value;
    }
}
