/*
 * Keeps direct references to the child views of one item_album row, so callers can reach them
 * without repeated lookups. inflate builds the row from the layout, attaches it to the parent
 * itself when asked, and passes the row's root to bind. bind finds the eight children by id and
 * calls the constructor, or throws NullPointerException with the resource name when one is absent.
 * Every field is final and set once, so a binding stays tied to the same views for its lifetime.
 */
package viet.dev.apps.wpchangerpro;

import android.view.View;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Binding of item_album, the album row of AlbumListFragment and OneFolderFragment.
 */
public final class ItemAlbumBinding implements ViewBinding {
    /**
     * The row's outermost view, returned by getRoot; bind casts whatever root it is given to this
     * type.
     */
    public final FrameLayout rootView;

    public final ImageView background;

    public final ImageView thumbnail;

    public final TextView titleText;

    public final TextView countText;

    public final Button deleteButton;

    public final Button startButton;

    public final Button loadButton;

    /**
     * Declared as a plain View, so a widget of any class under this id binds without a type check.
     */
    public final View lastItemBadge;

    /**
     * Performs no checks of its own; only bind ensures that every argument is non-null.
     */
    public ItemAlbumBinding(FrameLayout rootView, ImageView background, ImageView thumbnail,
                            TextView titleText, TextView countText, Button deleteButton,
                            Button startButton, Button loadButton, View lastItemBadge) {
        this.rootView = rootView;
        this.background = background;
        this.thumbnail = thumbnail;
        this.titleText = titleText;
        this.countText = countText;
        this.deleteButton = deleteButton;
        this.startButton = startButton;
        this.loadButton = loadButton;
        this.lastItemBadge = lastItemBadge;
    }

    /**
     * Narrows ViewBinding's View return type to FrameLayout, so callers need no cast.
     */
    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * With attachToParent true the parent must be non-null, since addView is called on it.
     */
    public static ItemAlbumBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // Inflating unattached makes inflate return the row itself rather than the parent, which
        // is the view bind expects; attaching is then done by hand.
        View root = inflater.inflate(R.layout.item_album, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Binds eight required children of item_album in a fixed order; the first absent one
     * aborts with its resource name.
     */
    public static ItemAlbumBinding bind(View rootView) {
        // Declared outside the labeled block so its last value is still readable after a break.
        int id;
        // Each lookup sets id before searching, so on break id names the first missing view.
        missingId: {
            id = R.id.background;
            // The generic lookup takes its type from this variable, so a view of another class
            // under this id throws ClassCastException here instead of reaching the break.
            ImageView background = ViewBindings.findChildViewById(rootView, id);
            if (background == null) {
                break missingId;
            }

            id = R.id.thumbnail;
            ImageView thumbnail = ViewBindings.findChildViewById(rootView, id);
            if (thumbnail == null) {
                break missingId;
            }

            id = R.id.titleText;
            TextView titleText = ViewBindings.findChildViewById(rootView, id);
            if (titleText == null) {
                break missingId;
            }

            id = R.id.countText;
            TextView countText = ViewBindings.findChildViewById(rootView, id);
            if (countText == null) {
                break missingId;
            }

            id = R.id.deleteButton;
            Button deleteButton = ViewBindings.findChildViewById(rootView, id);
            if (deleteButton == null) {
                break missingId;
            }

            id = R.id.startButton;
            Button startButton = ViewBindings.findChildViewById(rootView, id);
            if (startButton == null) {
                break missingId;
            }

            id = R.id.loadButton;
            Button loadButton = ViewBindings.findChildViewById(rootView, id);
            if (loadButton == null) {
                break missingId;
            }

            id = R.id.lastItemBadge;
            View lastItemBadge = ViewBindings.findChildViewById(rootView, id);
            if (lastItemBadge == null) {
                break missingId;
            }

            // The root is cast, so a root other than a FrameLayout throws ClassCastException.
            return new ItemAlbumBinding((FrameLayout) rootView, background, thumbnail, titleText,
                    countText, deleteButton, startButton, loadButton, lastItemBadge);
        }
        // Only reached by a break, when id holds the view that was not found.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
