/*
 * Shows a ListPopupWindow of PopupItem rows anchored to a view and reports the clicked item to a
 * listener. show stores the current value and the listener before opening. The adapter reads
 * selectedValue whenever it builds a row, to mark the matching item. A click dismisses the popup,
 * then calls the listener.
 */
package viet.dev.apps.wpchangerpro;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;
import android.widget.TextView;

public class SelectPopup {
    public final Context context;
    public final PopupItem[] items;
    public final boolean multiLine;
    public final ListPopupWindow popupWindow;
    public int selectedValue;
    public OnItemChosenListener listener;

    public SelectPopup(Context context, PopupItem[] items, int widthDpRes) {
        // Converts the dimension resource to pixels and uses single-line rows.
        this(
                context,
                items,
                context.getResources().getDimensionPixelSize(widthDpRes),
                false
        );
    }

    public SelectPopup(Context context, PopupItem[] items, int widthPx, boolean multiLine) {
        this.context = context;
        this.items = items;
        this.multiLine = multiLine;
        this.popupWindow = new ListPopupWindow(context);

        popupWindow.setContentWidth(widthPx);
        popupWindow.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                // A null items array gives an empty list instead of throwing.
                return items != null ? items.length : 0;
            }

            @Override
            public Object getItem(int position) {
                return items[position];
            }

            @Override
            public long getItemId(int position) {
                // Ids are position plus one, so the first row has id 1.
                return position + 1;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses recycled rows; item_popup_select must contain tvTitle, vLine and
                // imgCurrentSelect for the lookups below.
                if (convertView == null) {
                    convertView = LayoutInflater.from(context).inflate(R.layout.item_popup_select, parent, false);
                }
                PopupItem item = items[position];
                boolean selected = item.matches(selectedValue);

                TextView tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);

                if (multiLine) {
                    tvTitle.setSingleLine(false);
                    tvTitle.setTextSize(15f);
                    tvTitle.setEllipsize(TextUtils.TruncateAt.START);
                    // Hides the divider on the last row only: with 4 items, only position 3 hides
                    // vLine.
                    convertView.findViewById(R.id.vLine).setVisibility(position == getCount() - 1 ? View.GONE : View.VISIBLE);
                }

                // A titleRes of 0 means there is no string resource, so the plain title is shown.
                if (item.titleRes == 0) {
                    tvTitle.setText(item.title);
                } else {
                    tvTitle.setText(item.titleRes);
                }
                tvTitle.setSelected(selected);
                // INVISIBLE keeps the marker's layout space, so rows line up whether they are
                // selected or not.
                convertView.findViewById(R.id.imgCurrentSelect).setVisibility(selected ? View.VISIBLE : View.INVISIBLE);

                return convertView;
            }
        });
        popupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Dismisses before notifying; the listener is null if show was never called, so
                // the null check is needed.
                dismiss();
                if (listener != null) listener.onItemChosen(items[position]);
            }
        });
    }

    public void dismiss() {
        try {
            if (popupWindow != null) {
                popupWindow.dismiss();
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    public void setOnDismissListener(PopupWindow.OnDismissListener onDismissListener) {
        try {
            popupWindow.setOnDismissListener(onDismissListener);
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Sets the value that marks the selected row and the listener that clicks report to;
     * exceptions from showing are only printed.
     */
    public void show(View anchor, int currentSelectedValue, OnItemChosenListener listener) {
        try {
            this.selectedValue = currentSelectedValue;
            this.listener = listener;

            popupWindow.setAnchorView(anchor);
            popupWindow.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface OnItemChosenListener {
        void onItemChosen(PopupItem item);
    }
}
