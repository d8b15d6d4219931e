package viet.dev.apps.wpchangerpro;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import java.io.File;

/**
 * Static helpers: network, app restart and store pages, photo read permission, display paths,
 * and photo orientation and sampling.
 */
public final class FolderUtils {
    public static final String ACTION_RESTART_APP = "viet.dev.apps.wpchangerpro.ACTION_RESTART_APP";

    /**
     * True when a network connection is up.
     */
    public static boolean isAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Restarts the app: clears its task and starts SplashActivity with ACTION_RESTART_APP.
     */
    public static void resetSession(Context context) {
        Intent intent = new Intent(ACTION_RESTART_APP).setPackage(context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * The app's launcher intent; the launcher activity then opens the main screen.
     */
    public static Intent getMainIntent(Context context) {
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    public static void openStorePage(Activity activity, String packageName) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
    }

    public static void openSubscriptions(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/account/subscriptions?package=" + activity.getPackageName())));
    }

    /**
     * The permissions that give access to the device's photos on this API level.
     */
    public static String[] getReadPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED};
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return new String[]{Manifest.permission.READ_MEDIA_IMAGES};
        }
        return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
    }

    /**
     * True when the app may read photos, fully or (API 34+) only the ones the user selected.
     */
    public static boolean hasReadPermission(Context context) {
        for (String permission : getReadPermissions()) {
            if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the user let the app read only the photos they selected (API 34+).
     */
    public static boolean hasPartialReadPermission(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Whether the wallpaper engine should skip a change. Without read permission an automatic
     * change is skipped silently; a change the user asked for goes ahead, so its failure is
     * reported.
     */
    public static boolean shouldSkip(Context context, boolean userInitiated) {
        return !userInitiated && !hasReadPermission(context);
    }

    /**
     * The part after the last '/', or the whole path when it has none.
     */
    public static String getFileName(String path) {
        if (TextUtils.isEmpty(path)) {
            return "";
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * A folder path as shown to the user: relative to basePath when it lies inside it.
     */
    public static String formatTitle(String path, String basePath) {
        if (TextUtils.isEmpty(path)) {
            return "";
        }
        if (!TextUtils.isEmpty(basePath) && path.startsWith(basePath + "/")) {
            return path.substring(basePath.length() + 1);
        }
        return path;
    }

    /**
     * A photo's path as shown to the user, by the same rule as formatTitle.
     */
    public static String buildDisplayPath(String folder, String fileName, String basePath) {
        return formatTitle(folder + "/" + fileName, basePath);
    }

    public static String formatTwoDigits(int value) {
        return value < 10 ? "0" + value : String.valueOf(value);
    }

    /**
     * True for a non-empty path of an existing file or folder.
     */
    public static boolean isValidPath(String path) {
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    /**
     * The clockwise rotation, in degrees, that the file's EXIF orientation asks for; 0 when it has
     * none or cannot be read.
     */
    public static int getRotation(String path) {
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                return 90;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                return 180;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                return 270;
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
        return 0;
    }

    /**
     * True when the photo is shown turned by a quarter, so its width and height swap.
     */
    public static boolean isRotated(String path) {
        int rotation = getRotation(path);
        return rotation == 90 || rotation == 270;
    }

    /**
     * Returns the bitmap turned clockwise by degrees; the original is recycled when a new one is
     * made.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        if (bitmap == null || degrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (rotated != bitmap) {
            bitmap.recycle();
        }
        return rotated;
    }

    /**
     * The smallest power of two that brings width down to maxWidth or less; 1 when maxWidth is 0
     * or less (no limit). For example, 4000 with a limit of 2048 gives 2.
     */
    public static int calculateInSampleSize(int width, int maxWidth) {
        int sampleSize = 1;
        if (maxWidth > 0) {
            while (width / sampleSize > maxWidth) {
                sampleSize *= 2;
            }
        }
        return sampleSize;
    }
}
