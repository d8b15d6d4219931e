package viet.dev.apps.wpchangerpro;

import android.content.Context;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;

/**
 * The wallpaper's worker: one background thread that runs jobs in order, and finds the photo to
 * show next. Answers and scheduled tasks run on the main thread. After release nothing more is
 * answered.
 */
public class PhotoChanger {
    /** Comma-separated names already shown from the one-folder album, in random mode. */
    private static final String SHOWN_IN_FOLDER_KEY = "live_wp_list_photo_one_folder_installed";

    private final HandlerThread thread = new HandlerThread("PhotoChanger");
    private final LooperHandler worker;
    private final LooperHandler main = new LooperHandler(Looper.getMainLooper());
    private volatile boolean released;

    public PhotoChanger() {
        thread.start();
        worker = new LooperHandler(thread.getLooper());
    }

    /**
     * Runs the task on the main thread after delayMs, unless the returned handle cancels it.
     */
    public ScheduledTask schedule(long delayMs, Runnable task) {
        ScheduledTask scheduled = new ScheduledTask(main, task);
        main.postDelayed(scheduled, delayMs);
        return scheduled;
    }

    /**
     * doInBackground on the worker, then onPostExecute on the main thread with its result (null
     * when it threw).
     */
    public <T> void execute(BackgroundTask<T> task) {
        worker.post(() -> {
            T result = null;
            try {
                result = task.doInBackground();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            final T value = result;
            postToMain(() -> task.onPostExecute(value));
        });
    }

    /**
     * Same as execute: onPostExecute runs once the jobs queued before have finished.
     */
    public void prepare(VoidTask callback) {
        worker.post(() -> {
            try {
                callback.doInBackground();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            postToMain(callback::onPostExecute);
        });
    }

    /**
     * Finds the photo to show when the album becomes the wallpaper's album: its current photo, or
     * in random mode (preference randomKey) a random one. Random mode in a one-folder album starts
     * a new round of shown names, since the list belonged to the album before.
     */
    public void loadAlbumPhoto(Context context, long albumId, FolderData current, String randomKey, ChangeCallback callback) {
        worker.post(() -> {
            FolderData data = null;
            PathResult result = null;
            try {
                PreferencesProvider prefs = PreferencesProvider.getInstance(context);
                DatabaseManager.getInstance(context);
                Album2 album = DatabaseManager.AlbumDao.loadAlbum(albumId);
                if (album != null) {
                    boolean random = prefs.getBoolean(randomKey);
                    if (album.isTyped()) {
                        data = listFolder(album, current);
                        if (random) {
                            prefs.putString(SHOWN_IN_FOLDER_KEY, "");
                            result = pickRandomFile(data, prefs, -1);
                        } else {
                            int index = indexOf(data, album.coverPath, album.currentIndex);
                            result = fileAt(data, Math.max(0, index));
                        }
                    } else if (random) {
                        result = DatabaseManager.PhotoDao.pickRandomWallpaper(albumId, album.currentIndex);
                    } else {
                        result = DatabaseManager.PhotoDao.getWallpaperAt(albumId, Math.max(0, album.currentIndex));
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
                result = null;
            }
            deliver(callback, data, result);
        });
    }

    /**
     * Finds the photo after (forward) or before the current one of the album, wrapping around, or
     * a random one in random mode. The current photo is read from the preferences idKey (its place
     * in the album) and pathKey (its path; for one-folder albums it wins over the place, since the
     * folder may have changed).
     */
    public void loadNextPhoto(Context context, long albumId, FolderData current, PreferencesProvider prefs, String idKey,
                              String pathKey, String randomKey, boolean forward, ChangeCallback callback) {
        worker.post(() -> {
            FolderData data = null;
            PathResult result = null;
            try {
                DatabaseManager.getInstance(context);
                Album2 album = DatabaseManager.AlbumDao.loadAlbum(albumId);
                if (album != null) {
                    boolean random = prefs.getBoolean(randomKey);
                    int index = prefs.getIntOrDefault(idKey, -1);
                    if (album.isTyped()) {
                        data = listFolder(album, current);
                        index = indexOf(data, Photo.extractPath(prefs.getString(pathKey)), index);
                        result = random ? pickRandomFile(data, prefs, index) : fileAt(data, step(index, forward, data.listFile.size()));
                    } else if (random) {
                        result = DatabaseManager.PhotoDao.pickRandomWallpaper(albumId, index);
                    } else {
                        result = nextWallpaper(albumId, index, forward, album.photoCount);
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
                result = null;
            }
            deliver(callback, data, result);
        });
    }

    public void release() {
        released = true;
        main.removeCallbacksAndMessages(null);
        thread.quit();
    }

    private void deliver(ChangeCallback callback, FolderData data, PathResult result) {
        postToMain(() -> {
            if (data != null) callback.onDataLoaded(data);
            callback.onFinished(result);
        });
    }

    private void postToMain(Runnable task) {
        main.post(() -> {
            if (released) return;
            try {
                task.run();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * The photo files of the album's folder in the album's sort order. The listing given is kept
     * when it is of the same folder and the folder has not changed since; only its order follows
     * the album's sort type.
     */
    private static FolderData listFolder(Album2 album, FolderData current) {
        File folder = new File(album.title);
        if (current != null && current.path.equals(album.title) && current.lastModified == folder.lastModified()) {
            current.setTypeSort(album.sortType);
            return current;
        }
        ArrayList<DataFile> files = new ArrayList<>();
        File[] entries = folder.listFiles();
        if (entries != null) {
            for (int i = 0; i < entries.length; i++) {
                File file = entries[i];
                if (file.isFile() && TimeFormatter.isSupportedImage(file.getName())) {
                    files.add(new DataFile(file.getName(), i, file.length(), file.lastModified()));
                }
            }
        }
        FolderData data = new FolderData(album.title, folder.lastModified(), album.sortType, files);
        data.sort();
        return data;
    }

    /**
     * The place of the file at path in the listing, else fallback when it is a place in the
     * listing, else -1.
     */
    private static int indexOf(FolderData data, String path, int fallback) {
        if (!TextUtils.isEmpty(path)) {
            File file = new File(path);
            if (new File(data.path).getPath().equals(file.getParent())) {
                String name = file.getName();
                for (int i = 0; i < data.listFile.size(); i++) {
                    if (data.listFile.get(i).name.equals(name)) return i;
                }
            }
        }
        return fallback >= 0 && fallback < data.listFile.size() ? fallback : -1;
    }

    /**
     * The next place in a list of count, wrapping around. From -1 (no current photo) forward gives
     * the first, backward the last. -1 for an empty list.
     */
    private static int step(int index, boolean forward, int count) {
        if (count <= 0) return -1;
        if (forward) return index < 0 || index >= count - 1 ? 0 : index + 1;
        return index <= 0 || index >= count ? count - 1 : index - 1;
    }

    /**
     * The photo at that place of the listing, or its crop when the cropped file exists.
     */
    private static PathResult fileAt(FolderData data, int index) {
        if (index < 0 || index >= data.listFile.size()) return null;
        return DatabaseManager.PhotoDao.getWallpaperPath(data.path, data.listFile.get(index).name, index);
    }

    /**
     * A random photo of the listing other than the current one, not yet shown in this round (the
     * names in SHOWN_IN_FOLDER_KEY). When every one was shown a new round starts with an empty
     * list. The photo picked is added to the list by the caller once it is shown.
     */
    private static PathResult pickRandomFile(FolderData data, PreferencesProvider prefs, int currentIndex) {
        int count = data.listFile.size();
        if (count == 0) return null;
        HashSet<String> shown = new HashSet<>(Arrays.asList(prefs.getStringOrDefault(SHOWN_IN_FOLDER_KEY, "").split(",")));
        ArrayList<Integer> candidates = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            if (i != currentIndex && !shown.contains(data.listFile.get(i).name)) candidates.add(i);
        }
        if (candidates.isEmpty()) {
            prefs.putString(SHOWN_IN_FOLDER_KEY, "");
            for (int i = 0; i < count; i++) {
                if (i != currentIndex || count == 1) candidates.add(i);
            }
        }
        return fileAt(data, candidates.get(new Random().nextInt(candidates.size())));
    }

    /**
     * The photo after or before the given place of a custom album, wrapping around. Missing files
     * are skipped by getWallpaperNear; a place past the real end (count is stored with the album
     * and may be stale) starts over from the first photo.
     */
    private static PathResult nextWallpaper(long albumId, int index, boolean forward, int count) {
        int position = forward ? index + 1 : index - 1;
        if (position < 0) position = Math.max(0, count - 1);
        if (count > 0 && position >= count) position = 0;
        PathResult result = DatabaseManager.PhotoDao.getWallpaperNear(albumId, position, forward);
        if (TextUtils.isEmpty(result.path) && position != 0) {
            result = DatabaseManager.PhotoDao.getWallpaperNear(albumId, 0, forward);
        }
        return result;
    }
}
