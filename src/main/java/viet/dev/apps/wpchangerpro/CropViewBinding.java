/*
 * Holds typed references to the child views of a crop layout whose root is a FrameLayout. The
 * static bind method looks up each required child by ID in a fixed order. It builds the binding
 * only when all five children are found; otherwise it throws an exception naming the first ID that
 * was not found.
 */
package viet.dev.apps.wpchangerpro;

import android.view.View;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import android.widget.FrameLayout;
import android.widget.ImageView;

import viet.dev.apps.wpchangerpro.views.SquaredImageView;

public final class CropViewBinding implements ViewBinding {
    public final FrameLayout rootView;

    public final ImageView clearCropButton;

    public final ImageView cropButton;

    public final ImageView startNowButton;

    public final ImageView flagCurrent;

    public final SquaredImageView cropImage;

    public CropViewBinding(FrameLayout rootView,
                           ImageView clearCropButton, ImageView cropButton,
                           ImageView startNowButton, ImageView flagCurrent,
                           SquaredImageView cropImage) {
        this.rootView = rootView;
        this.clearCropButton = clearCropButton;
        this.cropButton = cropButton;
        this.startNowButton = startNowButton;
        this.flagCurrent = flagCurrent;
        this.cropImage = cropImage;
    }

    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * Requires rootView to be a FrameLayout: the cast at the end throws ClassCastException
     * otherwise, even when every child exists.
     */
    public static CropViewBinding bind(View rootView) {
        // Declared outside the block so that it still holds the last ID tried when a lookup breaks
        // out.
        int id;
        // Each break leaves this labeled block early, skipping the constructor call and falling
        // through to the exception below.
        missingId: {
            id = R.id.btnClearCrop;
            ImageView clearCropButton = ViewBindings.findChildViewById(rootView, id);
            if (clearCropButton == null) {
                break missingId;
            }

            id = R.id.btnCrop;
            ImageView cropButton = ViewBindings.findChildViewById(rootView, id);
            if (cropButton == null) {
                break missingId;
            }

            id = R.id.btnStartNow;
            ImageView startNowButton = ViewBindings.findChildViewById(rootView, id);
            if (startNowButton == null) {
                break missingId;
            }

            id = R.id.flagCurrent;
            ImageView flagCurrent = ViewBindings.findChildViewById(rootView, id);
            if (flagCurrent == null) {
                break missingId;
            }

            id = R.id.image;
            SquaredImageView cropImage = ViewBindings.findChildViewById(rootView, id);
            if (cropImage == null) {
                break missingId;
            }

            return new CropViewBinding((FrameLayout) rootView, clearCropButton, cropButton,
                    startNowButton, flagCurrent, cropImage);
        }
        // Turns the numeric ID into its resource name, such as package:id/btnCrop, so the message
        // says which view is absent.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
