/*
 * Keeps direct references to the child views of one inflated item_select_image cell. bind is the
 * only factory here: it takes a root inflated elsewhere and finds the ten children by id in a
 * fixed order. It then passes them with the root to the constructor, or throws
 * NullPointerException naming the first absent resource. Every field is final and set once, so
 * each binding stays tied to the views of a single cell.
 */
package viet.dev.apps.wpchangerpro;

import android.view.View;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import viet.dev.apps.wpchangerpro.views.SquaredImageView;

/**
 * Binding of item_select_image, the photo cell of EditAlbumFragment.
 */
public final class ItemPhotoBinding implements ViewBinding {
    /**
     * The cell's outermost view, returned by getRoot; bind casts its argument to FrameLayout to
     * fill it.
     */
    public final FrameLayout rootView;

    /**
     * Typed as the app's SquaredImageView, so the view under R.id.imageView must be that class or
     * a subclass.
     */
    public final SquaredImageView imageView;

    /**
     * A plain View, so a widget of any class under this id is accepted.
     */
    public final View selectOverlay;

    public final ImageView currentIndicator;

    public final ImageView cropIndicator;

    public final ImageView btnDelete;

    public final ImageView btnClearCrop;

    /**
     * Typed as FrameLayout, so the layout must use a FrameLayout or a subclass under this id.
     */
    public final FrameLayout positionContainer;

    public final TextView tvPosition;

    public final Button btnStart;

    public final Button btnCrop;

    /**
     * Takes the views as given, without checks; only bind ensures they are all non-null.
     */
    public ItemPhotoBinding(FrameLayout rootView, SquaredImageView imageView, View selectOverlay,
                            ImageView currentIndicator, ImageView cropIndicator,
                            ImageView btnDelete, ImageView btnClearCrop,
                            FrameLayout positionContainer, TextView tvPosition, Button btnStart,
                            Button btnCrop) {
        this.rootView = rootView;
        this.imageView = imageView;
        this.selectOverlay = selectOverlay;
        this.currentIndicator = currentIndicator;
        this.cropIndicator = cropIndicator;
        this.btnDelete = btnDelete;
        this.btnClearCrop = btnClearCrop;
        this.positionContainer = positionContainer;
        this.tvPosition = tvPosition;
        this.btnStart = btnStart;
        this.btnCrop = btnCrop;
    }

    /**
     * Narrows ViewBinding's View return type to FrameLayout, so callers need no cast.
     */
    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * Binds ten required children of item_select_image in a fixed order; the first absent one
     * aborts with its resource name.
     */
    public static ItemPhotoBinding bind(View rootView) {
        // Declared before the labeled block so the value set by the failing lookup survives the
        // break.
        int id;
        // Each lookup sets id before searching, so on break id names the first missing view.
        missingId: {
            id = R.id.imageView;
            // The generic lookup takes its type from this variable, so a view of another class
            // under the id throws ClassCastException here rather than breaking out.
            SquaredImageView imageView = ViewBindings.findChildViewById(rootView, id);
            if (imageView == null) {
                break missingId;
            }

            id = R.id.selectOverlay;
            View selectOverlay = ViewBindings.findChildViewById(rootView, id);
            if (selectOverlay == null) {
                break missingId;
            }

            id = R.id.currentIndicator;
            ImageView currentIndicator = ViewBindings.findChildViewById(rootView, id);
            if (currentIndicator == null) {
                break missingId;
            }

            id = R.id.cropIndicator;
            ImageView cropIndicator = ViewBindings.findChildViewById(rootView, id);
            if (cropIndicator == null) {
                break missingId;
            }

            id = R.id.btnDelete;
            ImageView btnDelete = ViewBindings.findChildViewById(rootView, id);
            if (btnDelete == null) {
                break missingId;
            }

            id = R.id.btnClearCrop;
            ImageView btnClearCrop = ViewBindings.findChildViewById(rootView, id);
            if (btnClearCrop == null) {
                break missingId;
            }

            id = R.id.positionContainer;
            // The same inferred cast applies here: anything but a FrameLayout under
            // R.id.positionContainer fails with ClassCastException.
            FrameLayout positionContainer = ViewBindings.findChildViewById(rootView, id);
            if (positionContainer == null) {
                break missingId;
            }

            id = R.id.tvPosition;
            TextView tvPosition = ViewBindings.findChildViewById(rootView, id);
            if (tvPosition == null) {
                break missingId;
            }

            id = R.id.btnStart;
            Button btnStart = ViewBindings.findChildViewById(rootView, id);
            if (btnStart == null) {
                break missingId;
            }

            id = R.id.btnCrop;
            Button btnCrop = ViewBindings.findChildViewById(rootView, id);
            if (btnCrop == null) {
                break missingId;
            }

            // The root is cast, so a root other than a FrameLayout throws ClassCastException.
            return new ItemPhotoBinding((FrameLayout) rootView, imageView, selectOverlay,
                    currentIndicator, cropIndicator, btnDelete, btnClearCrop, positionContainer,
                    tvPosition, btnStart, btnCrop);
        }
        // Only reached by a break, when id holds the view that was not found.
        String missingId = rootView.getResources().getResourceName(id);
        // The exception is a NullPointerException even though the cause is a layout without the
        // view; the message carries the full resource name from getResourceName.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
