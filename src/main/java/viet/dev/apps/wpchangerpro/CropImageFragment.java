/*
 * Lets the user set two crop rectangles for one photo, a fixed one and a scrollable one, and
 * writes them back to the photo. onViewCreated finds the photo from the arguments and wires the
 * buttons. When the CropView reports it is ready, loadBitmap decodes the file in the background,
 * records bitmapScale and converts any stored crop into bitmap pixels. savedCropData holds both
 * rectangles between mode switches: storeCropData copies the view's rectangle into the active
 * mode, and saveCrop scales the result back to photo pixels for the activity. firstLoad keeps
 * onPause and onResume away from cropView until the first load succeeds.
 */
package viet.dev.apps.wpchangerpro;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import java.io.File;

import viet.dev.apps.wpchangerpro.crop.CropView;

public class CropImageFragment extends BaseFragment implements View.OnClickListener {
    public File sourceFile;
    public String sourceName, sourceFolder,imageSize;
    public CropView cropView;
    public int photoPos, fromFragment;
    public View fixedLine, scrollableLine;
    /**
     * savedCropData starts in photo pixels when copied from the photo and is in bitmap pixels once
     * loadBitmap has run. defaultCropData is built once and cached by getDefaultCropData.
     */
    public CropData savedCropData = null, defaultCropData = null;
    public boolean fixedAspect = true;
    /**
     * Set false after a successful load, or when starting the load throws. While it is true,
     * onPause and onResume leave cropView alone.
     */
    public boolean firstLoad = true;
    /**
     * Rectangle read from the view in onPause and pushed back by applyAspectRatio after resume, so
     * an edit that was never stored is not lost.
     */
    public AspectRatio savedCroppedData = null;
    /**
     * Full-size photo pixels per pixel of the loaded bitmap, which getMaxImageSize may have scaled
     * down. The view works in bitmap pixels; saved crops are in full-size upright photo pixels,
     * which the wallpaper (DefaultRenderer) crops by for its fixed or scrollable size.
     */
    public float bitmapScale = 1f;

    public static CropImageFragment newInstance(Bundle newArgs) {
        CropImageFragment fragment = new CropImageFragment();
        fragment.setArguments(newArgs);
        return fragment;
    }

    /**
     * The position and the caller are always recorded; a null savedState only means the main
     * screen is shown when the crop ends.
     */
    public static CropImageFragment newInstanceWithState(Bundle savedState, int fromFragment, int photoPos, String folderPath) {
        CropImageFragment cropFragment = new CropImageFragment();
        Bundle newArgs = new Bundle();
        newArgs.putInt("EXTRA_POS_PHOTO_LIVE", photoPos);
        if (!TextUtils.isEmpty(folderPath)) {
            newArgs.putString("EXTRA_FOLDER_PATH", folderPath);
        }
        newArgs.putInt("EXTRA_FROM_FRAGMENT", fromFragment);
        if (savedState != null) {
            newArgs.putBundle("EXTRA_SAVE_INSTANCE_STATE", savedState);
        }
        cropFragment.setArguments(newArgs);

        return cropFragment;
    }

    /**
     * A null photo leaves every field unset, and the identity check in onViewCreated then closes the screen.
     * Stored crop data is taken only when isValid(), through copy().
     */
    public final void applyMediaItem(Photo photo) {
        if (photo != null) {
            sourceFile = photo.getFile();
            sourceName = photo.fileName;
            sourceFolder = photo.folder;
            if(photo.hasCropData()){
                if(photo.cropData.isValid()){
                    savedCropData = photo.cropData.copy();
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            if(!firstLoad){
                savedCroppedData = cropView.getCroppedData();
            }
        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without a photo position the screen closes at once. A missing caller id reads as -1,
        // which matches no case below and also closes the screen.
        if (getArguments() != null && getArguments().containsKey("EXTRA_POS_PHOTO_LIVE")) {
            photoPos = getArguments().getInt("EXTRA_POS_PHOTO_LIVE", -1);
            fromFragment = getArguments().getInt("EXTRA_FROM_FRAGMENT", -1);
            // the calling fragment decides where the photo is looked up
            switch (fromFragment) {
                case 2:
                case 4:
                    // Callers 2 and 4 look the photo up by position alone; callers 6 and 7 also
                    // pass the folder path stored by newInstanceWithState.
                    applyMediaItem(activity.getPhotoAt(photoPos));
                    break;
                case 6:
                case 7:
                    applyMediaItem(activity.getPhotoInAlbum(getArguments().getString("EXTRA_FOLDER_PATH"), photoPos));
                    break;
                default:
                    finishCrop();
                    return;
            }

            // A missing file, name or folder, or a file that no longer exists, closes the screen
            // before any view is wired. Code after this point relies on all four being present.
            if (sourceFile == null || TextUtils.isEmpty(sourceName)
                    || TextUtils.isEmpty(sourceFolder) || !sourceFile.exists()) {
                finishCrop();
                return;
            }

            cropView = view.findViewById(R.id.cropView);
            // The bitmap is loaded only once the view reports it is initialized, not directly from
            // onViewCreated.
            cropView.setOnInitializedListener(new CropView.OnInitializedListener() {
                @Override
                public void onInitialized() {
                    loadBitmap();
                }
            });

            fixedLine = view.findViewById(R.id.lineFixed);
            scrollableLine = view.findViewById(R.id.lineScrollable);


            view.findViewById(R.id.buttonDone).setOnClickListener(this);
            view.findViewById(R.id.buttonCancel).setOnClickListener(this);
            view.findViewById(R.id.buttonScrollable).setOnClickListener(this);
            view.findViewById(R.id.buttonFixed).setOnClickListener(this);
            view.findViewById(R.id.buttonRestore).setOnClickListener(this);

        } else {
            finishCrop();
        }
    }

    @Override
    public int getFragmentId() {
        return 8;
    }

    @Override
    public String getScreenName() {
        return "CropImage";
    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_crop_image;
    }

    /**
     * With no saved data the whole default set is copied in. Otherwise only the active mode's
     * rectangle is reset and the other mode keeps its edits. Copies keep the cached defaults from
     * being changed through savedCropData.
     */
    public final void restoreDefaultCrop() {
        if (savedCropData == null) {
            savedCropData = getDefaultCropData(null).copy();
        } else {
            if (fixedAspect) {
                savedCropData.fixed = getDefaultCropData(null).fixed.copy();
            } else {
                savedCropData.scrollable = getDefaultCropData(null).scrollable.copy();
            }
        }
        cropView.setAspectRatio(getAspectRatio());
    }

    /**
     * Tapping the button of the mode already shown returns early, so the view's rectangle is not
     * pushed back in.
     */
    public final void setFixedMode(boolean fixed) {
        try {
            if (fixedAspect == fixed) {
                return;
            }
            // The rectangle must be stored before fixedAspect flips, so it lands under the mode
            // being left. Example: in fixed mode, tapping scrollable saves the view into fixed and
            // then shows the scrollable rectangle.
            storeCropData();
            fixedAspect = fixed;
            cropView.setAspectRatio(getAspectRatio());
            fixedLine.setVisibility(fixed ? View.VISIBLE : View.INVISIBLE);
            scrollableLine.setVisibility(fixed ? View.INVISIBLE : View.VISIBLE);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the active mode's saved rectangle when it is valid, otherwise the default for that
     * mode. The object itself is returned, not a copy.
     */
    public final AspectRatio getAspectRatio() {
        if (fixedAspect) {
            if (savedCropData != null && savedCropData.isFixedValid()) {
                return savedCropData.fixed;
            } else {
                return getDefaultCropData(null).fixed;
            }
        } else {
            if (savedCropData != null && savedCropData.isScrollableValid()) {
                return savedCropData.scrollable;
            } else {
                return getDefaultCropData(null).scrollable;
            }
        }
    }

    /**
     * The first call fixes the defaults and later bitmap arguments are ignored. The fixed default
     * takes the screen's width and height; the scrollable default is a square whose side is the
     * screen height. Both are passed through fitTo when a bitmap is given. loadBitmap passes its
     * bitmap, but any call made earlier with null has already built the defaults without it.
     */
    public final CropData getDefaultCropData(Bitmap bitmap) {
        if (defaultCropData == null) {
            Point point = PreferenceHelper.getInstance().getScreenSize(activity);
            AspectRatio aspectRatio = new AspectRatio(point.x, point.y);
            AspectRatio deviceRatio = new AspectRatio(point.y, point.y);
            if(bitmap!=null){
                aspectRatio = aspectRatio.fitTo(bitmap.getWidth(),bitmap.getHeight());
                deviceRatio = deviceRatio.fitTo(bitmap.getWidth(),bitmap.getHeight());
            }
            defaultCropData = new CropData(-1, sourceFolder, sourceName, aspectRatio, deviceRatio);
        }
        return defaultCropData;
    }

    public final void loadBitmap() {
        try {
            showLoading(getString(R.string.msg_loading), false);
            executeTask(new BackgroundTask<Bitmap>() {
                @Override
                public Bitmap doInBackground() {
                    try {
                        boolean isRotated;
                        int imageWidth, imageHeight, maxImageSize;
                        BitmapFactory.Options decoderOptions = new BitmapFactory.Options();
                        // Reads only the image bounds, which gives the full size without decoding
                        // any pixels.
                        decoderOptions.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(sourceFile.getAbsolutePath(), decoderOptions);

                        isRotated = FolderUtils.isRotated(sourceFile.getAbsolutePath());
                        // When the file is marked rotated, width and height are swapped so that
                        // imageWidth, imageHeight and imageSize describe the upright photo.
                        if (isRotated) {
                            imageWidth = decoderOptions.outHeight;
                            imageHeight = decoderOptions.outWidth;
                        } else {
                            imageWidth = decoderOptions.outWidth;
                            imageHeight = decoderOptions.outHeight;
                        }
                        maxImageSize = activity.getMaxImageSize();
                        imageSize = imageWidth + "x" + imageHeight;
                        Bitmap bitmap = null;
                        // A photo whose width fits the limit is loaded with 0 as the size; a wider
                        // one keeps the limit.
                        maxImageSize = (imageWidth <= maxImageSize) ? 0 : maxImageSize;
                        try {
                            bitmap = ImageLoader.loadBitmap(sourceFile, maxImageSize, 0);
                        }catch (Throwable e){
                            e.printStackTrace();
                        }
                        // Fallback decode when ImageLoader fails or returns null: sampled down
                        // when a limit applies, otherwise full size, and then rotated to the
                        // file's orientation.
                        if (bitmap == null) {
                            try {
                                if (maxImageSize > 0) {
                                    BitmapFactory.Options decoder = new BitmapFactory.Options();
                                    decoder.inSampleSize = FolderUtils.calculateInSampleSize(imageWidth, maxImageSize);
                                    bitmap = BitmapFactory.decodeFile(sourceFile.getAbsolutePath(), decoder);
                                } else {
                                    bitmap = BitmapFactory.decodeFile(sourceFile.getAbsolutePath());
                                }
                                bitmap = FolderUtils.rotateBitmap(bitmap, FolderUtils.getRotation(sourceFile.getAbsolutePath()));
                            }catch (Throwable e){
                                e.printStackTrace();
                            }
                        }
                        if (bitmap != null) {
                            // Ratio of the longer sides. Example: an upright 4000x3000 photo
                            // decoded to 2000x1500 gives 4000 / 2000 = 2, so one bitmap pixel
                            // stands for two photo pixels.
                            bitmapScale = (float) Math.max(imageWidth, imageHeight) / Math.max(bitmap.getWidth(), bitmap.getHeight());
                        }
                        return bitmap;
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                public void onPostExecute(Bitmap bitmap) {
                    if (bitmap == null) {
                        showErrorAndClose();
                    } else {
                        try {
                            // With no stored crop the defaults, already fitted to the bitmap, are
                            // used as they are. A stored crop is in photo pixels and is divided by
                            // bitmapScale, e.g. left 800 with scale 2 becomes 400.
                            // getDefaultCropData is still called with the bitmap so the defaults
                            // can fit it.
                            if(savedCropData==null){
                                savedCropData = getDefaultCropData(bitmap).copy();
                            }else{
                                savedCropData = scaleCrop(savedCropData, 1f / bitmapScale);
                                getDefaultCropData(bitmap);
                            }
                            // The view always opens in fixed mode, whatever mode was last used.
                            fixedAspect = true;
                            cropView.setImage(bitmap, getAspectRatio());
                        }catch (Throwable e){
                            e.printStackTrace();
                        }
                        hideLoading();
                        // Reached only with a bitmap. A null bitmap leaves firstLoad true and
                        // closes the screen through showErrorAndClose.
                        firstLoad = false;
                    }
                }
            });
        } catch (Throwable e) {
            // Reached when starting the task throws. The screen is closed and firstLoad is
            // cleared.
            e.printStackTrace();
            showErrorAndClose();
            firstLoad = false;
        }
    }

    /**
     * Hides the loading view and shows the error toast before leaving. Any exception is only
     * logged.
     */
    public final void showErrorAndClose() {
        try {
            hideLoading();
            showToast(R.string.msg_has_error);
            finishCrop();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds savedCropData from the defaults when absent, stores the view's current rectangle
     * under the active mode, then replaces either half that fails its validity check with a copy
     * of the default. A null rectangle from the view leaves the stored one in place. An exception
     * stops the steps where it occurs.
     */
    public final void storeCropData() {
        try{
            if(savedCropData==null){
                savedCropData = getDefaultCropData(null).copy();
            }
            AspectRatio currentCrop = cropView.getCroppedData();
            if(currentCrop!=null){
                if(fixedAspect){
                    savedCropData.fixed = currentCrop;
                }else{
                    savedCropData.scrollable = currentCrop;
                }
            }
            if(!savedCropData.isFixedValid()){
                savedCropData.fixed = getDefaultCropData(null).fixed.copy();
            }
            if(!savedCropData.isScrollableValid()){
                savedCropData.scrollable = getDefaultCropData(null).scrollable.copy();
            }
        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.buttonFixed:
                setFixedMode(true);
                break;
            case R.id.buttonScrollable:
                setFixedMode(false);
                break;
            case R.id.buttonCancel:
                finishCrop();
                break;
            case R.id.buttonDone:
                try {
                    // The loading view stays up until saveCrop's onPostExecute hides it; it is
                    // hidden here only if starting the save throws.
                    showLoading(getString(R.string.msg_saving_crop_data), false);
                    saveCrop();
                } catch (Throwable e) {
                    e.printStackTrace();
                    hideLoading();
                }
                break;
            case R.id.buttonRestore:
                restoreDefaultCrop();
                break;
        }
    }

    /**
     * storeCropData runs inside doInBackground and reads cropView there. Only valid data plus a
     * true result from updatePhoto closes the screen. Any other outcome, including an exception,
     * shows the error toast and stays open.
     */
    public final void saveCrop() {
        try{
            executeTask(new BackgroundTask<Boolean>() {
                @Override
                public Boolean doInBackground() {
                    try {
                        storeCropData();
                        if(savedCropData!=null && savedCropData.isValid()){
                            // Only the scaled copy is sent, so savedCropData stays in bitmap
                            // pixels and the view can go on using it if the save fails. Example:
                            // width 540 with bitmapScale 2 is saved as 1080.
                            if(activity.updatePhoto(scaleCrop(savedCropData, bitmapScale),photoPos, fromFragment)){
                                return true;
                            }
                        }
                    }catch (Throwable e){
                        e.printStackTrace();
                    }
                    return false;
                }

                @Override
                public void onPostExecute(Boolean result) {
                    try {
                        hideLoading();
                        // A null result counts as a failure and falls through to the error toast.
                        if(result!=null) {
                            try {
                                if(result) {
                                    showToast(R.string.msg_save_crop_data_success);
                                    finishCrop();
                                    return;
                                }
                            }catch (Throwable e){
                                e.printStackTrace();
                            }
                        }
                        showToast(R.string.msg_has_error);
                    }catch (Throwable e){
                        e.printStackTrace();
                    }
                }
            });
        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    /**
     * A copy with both areas multiplied by factor, e.g. bitmapScale to go from bitmap pixels to
     * full-size photo pixels.
     */
    public static CropData scaleCrop(CropData data, float factor) {
        CropData scaled = data.copy();
        scaled.fixed = scaleArea(data.fixed, factor);
        scaled.scrollable = scaleArea(data.scrollable, factor);
        return scaled;
    }

    /**
     * Each value is rounded on its own with Math.round, so a round trip can drift by one pixel.
     * Example: width 1081 times 0.5 is 540.5, which rounds to 541, and 541 times 2 gives 1082. A
     * null area stays null.
     */
    private static AspectRatio scaleArea(AspectRatio area, float factor) {
        if (area == null) {
            return null;
        }
        AspectRatio scaled = new AspectRatio(Math.round(area.width * factor), Math.round(area.height * factor));
        scaled.left = Math.round(area.left * factor);
        scaled.top = Math.round(area.top * factor);
        return scaled;
    }

    /**
     * Both cancel and success leave through returnToParent.
     */
    public void finishCrop() {
        returnToParent();
    }

    /**
     * With a saved state the caller is restored from it. Otherwise, or with no arguments, the main
     * screen is shown. Nothing happens when activity is null.
     */
    public void returnToParent() {
        if (activity != null) {
            if (getArguments() != null) {
                int fromFragment = getArguments().getInt("EXTRA_FROM_FRAGMENT", -1);
                Bundle savedState = getArguments().getBundle("EXTRA_SAVE_INSTANCE_STATE");
                if (savedState != null) {
                    activity.showFragmentForType(savedState, fromFragment);
                    return;
                }
            }
            activity.restoreHomeFragment();
        }
    }

    /**
     * Returns null when there are no arguments or when reading them throws.
     */
    public Bundle getSafeArguments() {
        try {
            if (getArguments() != null) {
                return getArguments();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            if(!firstLoad){
                // Runs only after a successful first load, and applies the rectangle 500 ms later
                // through the activity's task runner rather than directly.
                activity.getTaskRunner().startDelay(500L, () -> applyAspectRatio());
            }
        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    public final void applyAspectRatio() {
        try {
            // The crop captured in onPause wins, so an unsaved rectangle survives. Otherwise the saved
            // or default ratio for the active mode is used.
            cropView.setAspectRatio(savedCroppedData==null? getAspectRatio() : savedCroppedData);
        }catch (Throwable e){
            e.printStackTrace();
        }
    }

}
