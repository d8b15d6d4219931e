package viet.dev.apps.wpchangerpro;

import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A row of item_album, in AlbumListFragment (custom albums) and OneFolderFragment (one-folder
 * albums).
 */
public class AlbumViewHolder extends RecyclerView.ViewHolder {
    public final ItemAlbumBinding binding;

    /**
     * Each button is at least maxThumb wide, so a short word still makes a button that is easy to
     * tap, and at most columnWidth wide, so three fit in the row. A one-folder album shows a
     * device folder, so its row shows no photo count.
     */
    public AlbumViewHolder(ItemAlbumBinding binding, int columnWidth, int maxThumb, boolean oneFolder) {
        super(binding.getRoot());
        this.binding = binding;
        for (Button button : new Button[]{binding.deleteButton, binding.startButton, binding.loadButton}) {
            button.setMinWidth(maxThumb);
            button.setMaxWidth(columnWidth);
        }
        binding.countText.setVisibility(oneFolder ? View.GONE : View.VISIBLE);
    }
}
