/*
 * Stores wallpaper albums, their photos, per-image crop data and change schedules in one SQLite
 * database, reached through a static handle that open() sets. getInstance creates the singleton
 * once and calls open on every call, which reopens the database when it is closed or when a
 * different application context asks for it. Four nested DAO classes with static methods read and
 * write the four tables. CropDataDao.save and deleteById keep PhotoDao's idCrop column in step,
 * and successful ScheduleDao changes report through touchLastModified. getInstance must have run
 * before any DAO call, because every query goes through getDatabase.
 */
package viet.dev.apps.wpchangerpro;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Random;

import viet.dev.apps.wpchangerpro.activities.MainActivity;

public class DatabaseManager {
    /**
     * Shared handle used by every DAO through getDatabase; it stays null until open runs and is
     * replaced each time open reopens.
     */
    public static SQLiteDatabase database;
    /**
     * Volatile so the double-checked creation in getInstance never hands another thread a partly
     * built object.
     */
    public static volatile DatabaseManager instance;
    /** The application the open database belongs to; a new one (a fresh test) gets its own. */
    public static Context openedFor;

    // The DAOs hold only static methods; callers reach them through these fields.
    public static final AlbumDao albumDao = new AlbumDao();
    public static final PhotoDao photoDao = new PhotoDao();
    public static final CropDataDao cropDataDao = new CropDataDao();
    public static final ScheduleDao scheduleDao = new ScheduleDao();

    /**
     * Returns the static handle as it is, without opening anything, so it is null if getInstance
     * or open has not run yet.
     */
    public static SQLiteDatabase getDatabase() {
        return database;
    }

    /**
     * Used by ScheduleDao.toValues so that text columns in tblSchedule get "" rather than NULL.
     */
    public static String nonNullText(String str) {
        return emptyIfNull(str);
    }

    /**
     * Gives the same handle as getDatabase.
     */
    public static SQLiteDatabase getDatabaseInstance() {
        return database;
    }

    /**
     * Creates the singleton under a class lock only when it is missing, then calls open on every
     * call, so each call also makes sure the database is open for this application.
     */
    public static DatabaseManager getInstance(Context context) {
        if (instance == null) {
            synchronized (DatabaseManager.class) {
                if (instance == null) {
                    instance = new DatabaseManager();
                }
            }
        }
        // open does nothing when the database is already open for the same application context, so
        // repeated calls are cheap.
        instance.open(context);
        return instance;
    }

    /**
     * TextUtils.isEmpty is true for both null and "", so both become ""; any other string is
     * returned unchanged.
     */
    public static String emptyIfNull(String str) {
        return TextUtils.isEmpty(str) ? "" : str;
    }

    /**
     * Errors are printed, not thrown. A null handle ends up here as a caught NullPointerException.
     * The field keeps the closed object, so isOpen reports false afterwards.
     */
    public void close() {
        try {
            database.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * True only when a handle exists and SQLite still reports it open; open uses this to decide
     * whether to reopen.
     */
    public boolean isOpen() {
        return database != null && database.isOpen();
    }

    /**
     * Reopens when the database is closed or was opened for a different application context.
     * Example: the first call finds database null and opens it; a second call from another
     * activity of the same app passes the same application context and changes nothing.
     */
    public final void open(Context context) {
        if (!this.isOpen() || openedFor != context.getApplicationContext()) {
            // An open handle for another context is closed first, so only one connection is held
            // through the static field.
            if (this.isOpen()) {
                this.close();
            }
            // The application context is stored, not the caller's, so the comparison above matches
            // for all components of one app.
            openedFor = context.getApplicationContext();
            // getWritableDatabase creates the file on first use and then runs onCreate; version 1
            // means onUpgrade is not reached while the version stays at 1.
            database = (new DatabaseManager.DatabaseHelper(openedFor, "db_sqlite_wpchangerpro", null, 1)).getWritableDatabase();
        }

    }

    /**
     * Builds the four tables. Every statement uses IF NOT EXISTS, so running onCreate again leaves
     * existing tables and their rows untouched.
     */
    public static class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context, String DB_FULL_PATH, SQLiteDatabase.CursorFactory cursorFactory, int DB_VERSION) {
            super(context, DB_FULL_PATH, cursorFactory, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // One row per album. typeAlbum is 1 for typed albums and 0 for the others, as
            // AlbumDao.toValues writes it, and that choice decides whether typeSort or numPhoto is
            // used.
            db.execSQL("CREATE TABLE IF NOT EXISTS tblAlbumLiveWallpaper ("
                    + "id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
                    + "current_photo INT, "
                    + "title TEXT, "
                    + "url_cover TEXT, "
                    + "numPhoto INT, "
                    + "typeAlbum INT, "
                    + "typeSort INT, "
                    + "int1 INT, "
                    + "int2 INT, "
                    + "int3 INT, "
                    + "txt1 TEXT, "
                    + "txt2 TEXT, "
                    + "txt3 TEXT"
                    + ");");
            // One row per photo in an album. idAlbum holds the album row id, pos gives the display
            // order, installed holds "1" or ""/NULL, and idCrop points at tblCropData.id with 0
            // meaning no crop.
            db.execSQL("CREATE TABLE IF NOT EXISTS tblPhotoLiveWallpaper ("
                    + "id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
                    + "idAlbum INT, "
                    + "fileName TEXT, "
                    + "folderPath TEXT, "
                    + "pos INT, "
                    + "installed TEXT, "
                    + "idCrop INT, "
                    + "int1 INT, "
                    + "int2 INT, "
                    + "int3 INT, "
                    + "txt1 TEXT, "
                    + "txt2 TEXT, "
                    + "txt3 TEXT"
                    + ");");

            // One row per cropped image. The crop details are stored as the JSON text from
            // CropData.getJson, and fileName plus folderPath identify the source image.
            db.execSQL("CREATE TABLE IF NOT EXISTS tblCropData ("
                    + "id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
                    + "cropData TEXT, "
                    + "fileName TEXT, "
                    + "folderPath TEXT, "
                    + "int1 INT, "
                    + "int2 INT, "
                    + "int3 INT, "
                    + "txt1 TEXT, "
                    + "txt2 TEXT, "
                    + "txt3 TEXT"
                    + ");");

            // Booleans (active, repeatEveryYear, autoDel) are stored as 0 or 1, and weekday is
            // stored as text.
            db.execSQL("CREATE TABLE IF NOT EXISTS tblSchedule ("
                    + "id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
                    + "name TEXT, "
                    + "type INT, "
                    + "albumId INT, "
                    + "albumNameOrUrl TEXT, "
                    + "data TEXT, "
                    + "active INT, "
                    + "repeatEveryYear INT, "
                    + "autoDel INT, "
                    + "minute INT, "
                    + "hour INT, "
                    + "day INT, "
                    + "month INT, "
                    + "year INT, "
                    + "weekday TEXT, "
                    + "int1 INT, "
                    + "int2 INT, "
                    + "int3 INT, "
                    + "int4 INT, "
                    + "int5 INT, "
                    + "txt1 TEXT, "
                    + "txt2 TEXT, "
                    + "txt3 TEXT, "
                    + "txt4 TEXT, "
                    + "txt5 TEXT"
                    + ");"
            );
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Rerunning the IF NOT EXISTS statements only adds tables that are missing. Columns
            // are never added to tables that already exist.
            this.onCreate(db);
        }
    }

    /**
     * Reads and writes tblCropData. save and deleteById also update the idCrop links in
     * tblPhotoLiveWallpaper.
     */
    public static class CropDataDao {
        public static String[] CROP_DATA_PROJECTION = new String[]{"id", "cropData", "fileName", "folderPath", "int1", "int2", "int3", "txt1", "txt2", "txt3"};

        /**
         * Builds a cache with two indexes: folderPath to a map of fileName to CropData, and row id
         * to CropData. A failure partway through is printed, and the rows read so far are
         * returned.
         */
        public static CropDataCache loadAll() {
            CropDataCache cropDataCache = new CropDataCache();

            try {
                // No ordering is given, so rows come in SQLite's own order; for duplicate files
                // this decides which entry ends up in the folder map.
                Cursor c = DatabaseManager.getDatabase().query("tblCropData", CROP_DATA_PROJECTION, null, null, null, null, null);

                try {
                    if (c.moveToFirst()) {
                        do {
                            // The CropData is rebuilt from the stored JSON, so folderPath and
                            // fileName come from that JSON rather than from the table's own
                            // columns.
                            CropData cropData = new CropData(c.getString(c.getColumnIndex("cropData")));
                            cropData.id = c.getInt(c.getColumnIndex("id"));
                            // Finds or creates the inner map for the folder. If two rows name the
                            // same file in one folder, the later one replaces the earlier in this
                            // map, but both stay in cropDataById.
                            HashMap<String, CropData> folderCrops = cropDataCache.cropDataMap.get(cropData.folderPath);
                            if (folderCrops == null) {
                                folderCrops = new HashMap<>();
                            }

                            folderCrops.put(cropData.fileName, cropData);
                            cropDataCache.cropDataMap.put(cropData.folderPath, folderCrops);
                            cropDataCache.cropDataById.put(cropData.id, cropData);
                        } while (c.moveToNext());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (c != null) {
                        try {
                            c.close();
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }

                }
            } catch (Throwable t) {
                // Also catches a failing query, for example when the database handle is null, so
                // the caller still gets an empty cache.
                t.printStackTrace();
            }

            return cropDataCache;
        }

        /**
         * Returns the raw crop JSON for one row id, or null when no row matches or reading fails;
         * callers parse it with the CropData constructor.
         */
        public static String getCropDataById(int id) {
            SQLiteDatabase db = DatabaseManager.getDatabase();
            Cursor cursor = db.query("tblCropData", new String[]{"cropData"}, "id=?", new String[]{String.valueOf(id)}, null, null, "id DESC");

            try {
                if (cursor.moveToFirst()) {
                    String cropData = cursor.getString(cursor.getColumnIndex("cropData"));
                    return cropData;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }

            }

            return null;
        }

        /**
         * Uses the newest crop row (highest id) for the file and returns its cropped path only
         * when that cropped file exists. Otherwise it returns null, which getWallpaperPath turns
         * into the original path.
         */
        public static String getCroppedPathByFile(String fileName, String folderPath) {
            SQLiteDatabase db = DatabaseManager.getDatabase();
            Cursor cursor = db.query("tblCropData", new String[]{"cropData"}, "fileName=? AND folderPath=?", new String[]{fileName, folderPath}, null, null, "id DESC");

            try {
                if (cursor.moveToFirst()) {
                    CropData cropData = new CropData(cursor.getString(cursor.getColumnIndex("cropData")));
                    if (cropData.isExists()) {
                        return cropData.path;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }

            }

            return null;
        }

        /**
         * Returns the newest matching row id, or -1 when the file has no crop row or the query
         * fails; save uses -1 to decide whether to insert.
         */
        public static int findIdByFile(String fileName, String folderPath) {
            SQLiteDatabase db = DatabaseManager.getDatabase();
            Cursor cursor = db.query("tblCropData", CROP_DATA_PROJECTION, "fileName=? AND folderPath=?", new String[]{fileName, folderPath}, null, null, "id DESC");

            try {
                if (cursor.moveToFirst()) {
                    int id = cursor.getInt(cursor.getColumnIndex("id"));
                    return id;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }

            }

            return -1;
        }

        /**
         * Inserts or updates a crop. An id of -1 means the object has no row yet, so the row is
         * first looked up by file. Example: a new crop of b.jpg in /a with no row is inserted,
         * gets say id 7, and every photo row for that file then gets idCrop 7. Returns the id, or
         * -1 if an exception is thrown.
         */
        public static int save(CropData cropData) {
            try {
                SQLiteDatabase db = DatabaseManager.getDatabase();
                ContentValues values = new ContentValues();
                values.put("cropData", cropData.getJson());
                int id = cropData.id;
                if (id == -1) {
                    id = findIdByFile(cropData.fileName, cropData.folderPath);
                }

                // Only a new row gets fileName and folderPath; updates rewrite the JSON and keep
                // the file columns as they were.
                if (id == -1) {
                    values.put("fileName", cropData.fileName);
                    values.put("folderPath", cropData.folderPath);
                    id = (int) db.insert("tblCropData", null, values);
                    // Links every photo row for this file, in every album, to the new crop, so
                    // photos can find it through idCrop.
                    DatabaseManager.PhotoDao.updateCropIdByFile(cropData.fileName, cropData.folderPath, id);
                } else {
                    // The int id is joined into the clause directly; as a number it needs no
                    // quoting.
                    db.update("tblCropData", values, "id=" + id, null);
                }

                return id;
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
        }

        /**
         * Deletes the crop row and, only if a row was really removed, resets idCrop to 0 on every
         * photo that pointed at it. Returns true in that case and false for no match or an error.
         */
        public static boolean deleteById(int cropId) {
            try {
                int c = DatabaseManager.getDatabase().delete("tblCropData", "id=" + cropId, null);
                if (c > 0) {
                    DatabaseManager.PhotoDao.clearCropId(cropId);
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return false;
        }
    }

    /**
     * Reads and writes tblSchedule as AlbumInfo objects. Successful inserts, updates and deletes
     * call touchLastModified.
     */
    public static class ScheduleDao {
        /**
         * readSchedule looks columns up by name, so the order here does not matter. The spare int
         * and txt columns are fetched but not read.
         */
        public static final String[] SCHEDULE_PROJECTION = new String[]{
                "id",
                "name",
                "type",
                "albumId",
                "albumNameOrUrl",
                "data",
                "active",
                "repeatEveryYear",
                "autoDel",
                "minute",
                "hour",
                "day",
                "month",
                "year",
                "weekday",
                "int1",
                "int2",
                "int3",
                "int4",
                "int5",
                "txt1",
                "txt2",
                "txt3",
                "txt4",
                "txt5"
        };

        /**
         * Adds one inactive default schedule the first time it runs, guarded by a boolean
         * preference. If the insert throws, the flag stays unset and the next call tries again.
         * After the insert call returns, the flag and a last-modified time are written together.
         */
        public static void insertDefaultSchedule(Context context) {
            try {
                PrefsStore pref = PreferencesProvider.getInstance(context);
                boolean isAdded = pref.getBoolean("live_wp_is_added_df_schedule");
                if (!isAdded) {
                    AlbumInfo schedule = new AlbumInfo();
                    schedule.active = false;
                    schedule.applyDefaults();
                    SQLiteDatabase db = DatabaseManager.getDatabase();
                    db.insert("tblSchedule", null, toValues(schedule));
                    pref.putValues(new BooleanPref("live_wp_is_added_df_schedule", true), new LongEntry("live_wp_schedule_last_modified", System.currentTimeMillis()));
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        /**
         * Maps the cursor's current row into a new AlbumInfo. The cursor must already be
         * positioned on a row that has these columns. An integer flag counts as true only when it
         * equals 1.
         */
        public static AlbumInfo readSchedule(Cursor c) {
            AlbumInfo schedule = new AlbumInfo();
            schedule.id = c.getInt(c.getColumnIndex("id"));
            schedule.name = c.getString(c.getColumnIndex("name"));
            schedule.type = c.getInt(c.getColumnIndex("type"));
            schedule.albumId = c.getInt(c.getColumnIndex("albumId"));
            schedule.albumNameOrUrl = c.getString(c.getColumnIndex("albumNameOrUrl"));
            schedule.data = c.getString(c.getColumnIndex("data"));
            schedule.active = c.getInt(c.getColumnIndex("active")) == 1;
            schedule.repeatEveryYear = c.getInt(c.getColumnIndex("repeatEveryYear")) == 1;
            schedule.autoDel = c.getInt(c.getColumnIndex("autoDel")) == 1;
            schedule.minute = c.getInt(c.getColumnIndex("minute"));
            schedule.hour = c.getInt(c.getColumnIndex("hour"));
            schedule.day = c.getInt(c.getColumnIndex("day"));
            schedule.month = c.getInt(c.getColumnIndex("month"));
            schedule.year = c.getInt(c.getColumnIndex("year"));
            schedule.weekday = c.getString(c.getColumnIndex("weekday"));
            return schedule;
        }

        /**
         * Leaves out id, so the same values fit both insert and update. null or empty text columns
         * are stored as "".
         */
        public static ContentValues toValues(AlbumInfo schedule) {
            ContentValues cv = new ContentValues();
            cv.put("name", DatabaseManager.nonNullText(schedule.name));
            cv.put("type", schedule.type);
            cv.put("albumId", schedule.albumId);
            cv.put("albumNameOrUrl", DatabaseManager.nonNullText(schedule.albumNameOrUrl));
            cv.put("data", DatabaseManager.nonNullText(schedule.data));
            cv.put("active", schedule.active ? 1 : 0);
            cv.put("repeatEveryYear", schedule.repeatEveryYear ? 1 : 0);
            cv.put("autoDel", schedule.autoDel ? 1 : 0);
            cv.put("minute", schedule.minute);
            cv.put("hour", schedule.hour);
            cv.put("day", schedule.day);
            cv.put("month", schedule.month);
            cv.put("year", schedule.year);
            cv.put("weekday", DatabaseManager.nonNullText(schedule.weekday));
            return cv;
        }

        /**
         * Compiles a reusable statement for deactivateById. The caller owns it and must close it;
         * it is bound to the handle that was current when it was compiled.
         */
        public static SQLiteStatement prepareDeactivate() {
            SQLiteDatabase db = DatabaseManager.getDatabase();
            return db.compileStatement("UPDATE tblSchedule SET active=0 WHERE id =?;");
        }

        /**
         * Rebinding parameter 1 replaces the previous id, so one statement can deactivate many
         * rows in turn. Returns the affected row count, or -1 on an error.
         */
        public static int deactivateById(int id, SQLiteStatement stmt) {
            try {
                stmt.bindLong(1, id);
                int count = stmt.executeUpdateDelete();
                return count;
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
        }

        /**
         * Returns the new row id, or -1 when the insert fails or throws. Only a real id triggers
         * touchLastModified.
         */
        public static long insertSchedule(MainActivity mainActivity, AlbumInfo schedule) {
            long id;
            try {
                id = DatabaseManager.getDatabase().insert("tblSchedule", null, toValues(schedule));
            } catch (Exception e) {
                e.printStackTrace();
                id = -1L;
            }

            if (id != -1L) {
                touchLastModified(mainActivity);
            }

            return id;
        }

        /**
         * Makes sure the default schedule exists, then refills the caller's list with every
         * schedule sorted by hour, then minute, calling prepare on each. On an error it returns
         * false, and the list may hold only the rows read before the failure.
         */
        public static boolean loadAll(MainActivity mainActivity, ArrayList<AlbumInfo> scheduleList) {
            insertDefaultSchedule(mainActivity);
            scheduleList.clear();
            Cursor c = null;

            try {
                // Sorting by hour and then minute lists the schedules in time-of-day order; for
                // example, 08:30 comes before 09:05 even if it has a higher id.
                c = DatabaseManager.getDatabase().query("tblSchedule", SCHEDULE_PROJECTION, null, null, null, null, "hour ASC, minute ASC");
                if (c.moveToFirst()) {
                    do {
                        AlbumInfo schedule = readSchedule(c);
                        schedule.prepare(mainActivity);
                        scheduleList.add(schedule);
                    } while (c.moveToNext());
                }

                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            } finally {
                if (c != null) {
                    try {
                        c.close();
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }

            }
        }

        /**
         * Loads only rows with active=1, in time-of-day order, and splits them by isDaily into
         * daily and weekly lists. Unlike loadAll, it does not call prepare, and errors give back
         * the lists as filled so far.
         */
        public static ScheduleLists loadActiveSchedules(Context context) {
            insertDefaultSchedule(context);
            ScheduleLists scheduleLists = new ScheduleLists();
            Cursor c = null;

            try {
                c = DatabaseManager.getDatabase().query("tblSchedule", SCHEDULE_PROJECTION, "active=1", null, null, null, "hour ASC, minute ASC");
                if (c.moveToFirst()) {
                    do {
                        AlbumInfo schedule = readSchedule(c);
                        if (schedule.isDaily()) {
                            scheduleLists.daily.add(schedule);
                        } else {
                            scheduleLists.weekly.add(schedule);
                        }
                    } while (c.moveToNext());
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (c != null) {
                    try {
                        c.close();
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }

            }

            return scheduleLists;
        }

        /**
         * Returns true only when at least one row was deleted. An exception sets the count to -1,
         * so it returns false without touching the timestamp.
         */
        public static boolean deleteById(MainActivity mainActivity, int id) {
            long rows = 0L;

            try {
                rows = DatabaseManager.getDatabase().delete("tblSchedule", "id=" + id, null);
            } catch (Exception e) {
                e.printStackTrace();
                rows = -1L;
            }

            if (rows > 0L) {
                touchLastModified(mainActivity);
            }

            return rows > 0L;
        }

        /**
         * Removes every schedule for an album. Returns the timestamp from touchLastModified when
         * rows were removed, and 0 when nothing matched or the delete threw.
         */
        public static long deleteByAlbum(MainActivity mainActivity, int albumId) {
            long rows = 0L;

            try {
                rows = DatabaseManager.getDatabase().delete("tblSchedule", "albumId=" + albumId, null);
            } catch (Exception e) {
                e.printStackTrace();
                rows = -1L;
            }

            return rows > 0L ? touchLastModified(mainActivity) : 0L;
        }

        /**
         * Writes active, and year only when updateYear is set, so other fields stay as stored.
         * Returns touchLastModified's timestamp when a row changed, otherwise 0.
         */
        public static long updateActive(MainActivity mainActivity, AlbumInfo schedule, boolean updateYear) {
            try {
                ContentValues values = new ContentValues();
                values.put("active", schedule.active ? 1 : 0);
                if (updateYear) {
                    values.put("year", schedule.year);
                }

                long rows = DatabaseManager.getDatabase().update("tblSchedule", values, "id=" + schedule.id, null);
                if (rows > 0L) {
                    return touchLastModified(mainActivity);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return 0L;
        }

        /**
         * Rewrites every mapped column of the row with the given id. Returns the row count: 0 when
         * no row matched and -1 when the update threw.
         */
        public static long updateSchedule(MainActivity mainActivity, AlbumInfo schedule) {
            int rows = -1;

            try {
                rows = DatabaseManager.getDatabase().update("tblSchedule", toValues(schedule), "id=" + schedule.id, null);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (rows > 0) {
                touchLastModified(mainActivity);
            }

            return rows;
        }

        /**
         * Every successful schedule change goes through here. It stores the time, calls
         * rescheduleNextChange, and returns the time, or 0 if any step threw.
         */
        public static long touchLastModified(MainActivity mainActivity) {
            try {
                long now = System.currentTimeMillis();
                PrefsStore pref = PreferencesProvider.getInstance(mainActivity);
                pref.putLong("live_wp_schedule_last_modified", now);
                // The new time is already stored here, so if rescheduling throws, the preference
                // keeps it even though 0 is returned.
                mainActivity.rescheduleNextChange();
                return now;
            } catch (Throwable t) {
                t.printStackTrace();
                return 0L;
            }
        }
    }

    /**
     * Reads and writes tblPhotoLiveWallpaper and chooses the wallpaper to show. The pickers skip
     * photos whose files are gone and prefer an existing cropped version.
     */
    public static class PhotoDao {
        public static String[] PHOTO_PROJECTION = new String[]{"id", "idAlbum", "fileName", "folderPath", "pos", "installed", "idCrop", "int1", "int2", "int3", "txt1", "txt2", "txt3"};

        /**
         * The id is joined into the clause as a number. Exceptions are not caught here, and the
         * result is true only if at least one photo row was deleted.
         */
        public static boolean deleteByAlbum(long albumId) {
            return DatabaseManager.getDatabase().delete("tblPhotoLiveWallpaper", "idAlbum=" + albumId, null) > 0;
        }

        /**
         * Same as deleteByAlbum but for one photo row: true if it was deleted, and exceptions
         * reach the caller.
         */
        public static boolean deleteById(int idPhoto) {
            return DatabaseManager.getDatabase().delete("tblPhotoLiveWallpaper", "id=" + idPhoto, null) > 0;
        }

        /**
         * Loads the album's photos in pos order into a PhotoAlbum, together with a map of folder
         * to file names. Returns null when the album has no photos or when reading fails before
         * the album is built.
         */
        public static PhotoAlbum loadByAlbum(MainActivity activity, long idAlbum) {
            SQLiteDatabase db = DatabaseManager.getDatabase();
            Cursor c = db.query("tblPhotoLiveWallpaper", PHOTO_PROJECTION, "idAlbum=?", new String[]{String.valueOf(idAlbum)}, null, null, "pos ASC");
            PhotoAlbum album = null;

            try {
                if (c.moveToFirst()) {
                    ArrayList<Photo> lsPhoto = new ArrayList<>();
                    HashMap<String, HashSet<String>> directorys = new HashMap<>();

                    do {
                        Photo photo = new Photo();
                        photo.id = c.getInt(c.getColumnIndex("id"));
                        photo.albumId = c.getInt(c.getColumnIndex("idAlbum"));
                        photo.fileName = c.getString(c.getColumnIndex("fileName"));
                        photo.folder = c.getString(c.getColumnIndex("folderPath"));
                        // Crop data comes from the activity's lookup by id. A row with no crop
                        // passes 0.
                        photo.cropData = activity.getCropDataById(c.getInt(c.getColumnIndex("idCrop")));
                        photo.index = c.getInt(c.getColumnIndex("pos"));
                        // Files are grouped per folder in a set, so a file listed twice in one
                        // folder appears once in selections but twice in photos.
                        HashSet<String> lsFile = directorys.get(photo.folder);
                        if (lsFile == null) {
                            lsFile = new HashSet<>();
                        }

                        lsFile.add(photo.fileName);
                        directorys.put(photo.folder, lsFile);
                        lsPhoto.add(photo);
                    } while (c.moveToNext());

                    album = new PhotoAlbum();
                    album.photos.addAll(lsPhoto);
                    album.selections.putAll(directorys);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (c != null) {
                    try {
                        c.close();
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }

            }

            return album;
        }

        /**
         * The installed column is left NULL, which pickRandomWallpaper treats as not yet
         * installed.
         */
        public static SQLiteStatement prepareInsert() {
            SQLiteDatabase db = DatabaseManager.getDatabase();
            return db.compileStatement("INSERT INTO tblPhotoLiveWallpaper (idAlbum,fileName,folderPath,pos,idCrop) VALUES (?, ?, ?, ?, ?);");
        }

        /**
         * Binds the five values in the order the INSERT lists its columns and returns the new row
         * id, or -1 on an error; the statement can be reused for the next row.
         */
        public static long insertRow(long albumId, String fileName, String folderPath, int position, int idCrop, SQLiteStatement stmt) {
            try {
                stmt.bindLong(1, albumId);
                stmt.bindString(2, fileName);
                stmt.bindString(3, folderPath);
                stmt.bindLong(4, position);
                stmt.bindLong(5, idCrop);
                long id = stmt.executeInsert();
                return id;
            } catch (Exception e) {
                e.printStackTrace();
                return -1L;
            }
        }

        /**
         * Placeholder 1 is the new pos and placeholder 2 the row id; updatePosition binds them in
         * that order.
         */
        public static SQLiteStatement prepareUpdatePosition() {
            SQLiteDatabase db = DatabaseManager.getDatabase();
            return db.compileStatement("UPDATE tblPhotoLiveWallpaper SET pos=? WHERE id =?;");
        }

        /**
         * Placeholder 1 is the album id and placeholder 2 the photo row id, matching
         * markInstalled.
         */
        public static SQLiteStatement prepareMarkInstalled() {
            SQLiteDatabase db = DatabaseManager.getDatabase();
            return db.compileStatement("UPDATE tblPhotoLiveWallpaper SET installed=1 WHERE idAlbum =? AND id =?;");
        }

        /**
         * Returns the number of rows changed, or -1 when binding or running the statement fails.
         */
        public static int updatePosition(int rowId, int newPosition, SQLiteStatement stmt) {
            try {
                stmt.bindLong(1, newPosition);
                stmt.bindLong(2, rowId);
                int count = stmt.executeUpdateDelete();
                return count;
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
        }

        /**
         * The forward search is used when the photo at the position is missing.
         */
        public static PathResult getWallpaperAt(long albumId, int position) {
            return getWallpaperNear(albumId, position, true);
        }

        // Falls back to the nearest existing photo in the given direction, wrapping around the album.
        public static PathResult getWallpaperNear(long albumId, int position, boolean forward) {
            // The position is an index into the rows sorted by pos, not a pos value;
            // moveToPosition fails when it is out of range, and the method then returns an empty
            // path.
            SQLiteDatabase db = DatabaseManager.getDatabase();
            Cursor cursor = db.query("tblPhotoLiveWallpaper", new String[]{"fileName", "folderPath", "idCrop"}, "idAlbum=?", new String[]{String.valueOf(albumId)}, null, null, "pos ASC");

            try {
                int i;
                if (cursor.moveToPosition(position)) {
                    Wallpaper w = new Wallpaper();
                    w.load(cursor, position, "moveToPos");
                    // Returns the photo at the requested index right away when its file exists, as
                    // its cropped path when there is one.
                    if (w.isAvailable()) {
                        return new PathResult(w.getPath(), w.getPosition());
                    }

                    Wallpaper other = new Wallpaper();
                    // Forward search: indexes after the position up to the end, then 0 up to just
                    // before the position. Example: with 5 rows and position 3 it checks 4, then
                    // 0, 1 and 2.
                    if (forward) {
                        if (cursor.moveToNext()) {
                            for (i = position + 1; true; ++i) {
                                other.load(cursor, i, "moveToNext");
                                if (other.isAvailable()) {
                                    return new PathResult(other.getPath(), other.getPosition());
                                }

                                if (!cursor.moveToNext()) {
                                    break;
                                }
                            }
                        }

                        if (position != 0 && cursor.moveToFirst()) {
                            for (i = 0; i != position; ++i) {
                                other.load(cursor, i, "moveToFirst");
                                if (other.isAvailable()) {
                                    return new PathResult(other.getPath(), other.getPosition());
                                }

                                // Stops before moving onto the starting row, which was already
                                // found missing.
                                if (i + 1 != position && !cursor.moveToNext()) {
                                    break;
                                }
                            }
                        }
                    } else {
                        // Backward search: indexes below the position down to 0, then from the
                        // last row down to just above the position. Example: with 5 rows and
                        // position 1 it checks 0, then 4, 3 and 2.
                        if (position != 0 && cursor.moveToPrevious()) {
                            for (i = position - 1; true; --i) {
                                other.load(cursor, i, "moveToPrevious");
                                if (other.isAvailable()) {
                                    return new PathResult(other.getPath(), other.getPosition());
                                }

                                if (!cursor.moveToPrevious()) {
                                    break;
                                }
                            }
                        }

                        i = cursor.getCount() - 1;
                        // Skipped when the position is already the last row, because the first
                        // loop has covered every other row.
                        if (position < i && cursor.moveToLast()) {
                            while (i != position) {
                                other.load(cursor, i, "previousMoveToLast");
                                if (other.isAvailable()) {
                                    return new PathResult(other.getPath(), other.getPosition());
                                }

                                --i;
                                if (i == position || !cursor.moveToPrevious()) {
                                    break;
                                }
                            }
                        }
                    }

                    // When no photo in the album exists, the original row's path and index are
                    // returned even though its file is missing.
                    return new PathResult(w.getPath(), w.getPosition());
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }

            }

            // Reached for an empty album, an index past the last row, or an error; the empty path
            // tells the caller nothing was found.
            return new PathResult("", position);
        }

        // Picks a random photo not yet installed; missing files are marked installed so they are skipped next time.
        public static PathResult pickRandomWallpaper(long albumId, int currentPosition) {
            System.currentTimeMillis();
            SQLiteDatabase db = DatabaseManager.getDatabase();
            // All rows are read in pos order, and each candidate records its index in this order,
            // which is the position value returned to callers.
            Cursor c = db.query("tblPhotoLiveWallpaper", PhotoDao.PHOTO_PROJECTION, "idAlbum=?", new String[]{String.valueOf(albumId)}, null, null, "pos ASC");

            try {
                if (c.moveToFirst()) {
                    ArrayList<PhotoDao.RandomCandidate> allCandidates = new ArrayList<>();
                    ArrayList<PhotoDao.RandomCandidate> uninstalledCandidates = new ArrayList<>();
                    int position = 0;

                    ArrayList<PhotoDao.RandomCandidate> pickFrom;
                    int targetPosition;
                    while (true) {
                        PhotoDao.RandomCandidate candidate = new PhotoDao.RandomCandidate();
                        candidate.id = c.getInt(c.getColumnIndex("id"));
                        candidate.path = c.getString(c.getColumnIndex("folderPath")) + "/" + c.getString(c.getColumnIndex("fileName"));
                        candidate.position = position;
                        candidate.cropId = c.getInt(c.getColumnIndex("idCrop"));
                        allCandidates.add(candidate);
                        String installed = c.getString(c.getColumnIndex("installed"));
                        // A photo counts as installed only when the column holds "1"; NULL and ""
                        // both leave it as a candidate.
                        if (!"1".equals(installed)) {
                            uninstalledCandidates.add(candidate);
                        }

                        ++position;
                        if (!c.moveToNext()) {
                            // Once every photo has been installed, the album's flags are reset and
                            // all photos become candidates again, starting a new round.
                            if (uninstalledCandidates.isEmpty()) {
                                clearInstalled(albumId);
                                pickFrom = allCandidates;
                            } else {
                                pickFrom = uninstalledCandidates;
                            }

                            // A random index into the chosen list, from 0 up to size minus one.
                            targetPosition = (new Random()).nextInt(pickFrom.size());
                            if (targetPosition >= pickFrom.size()) {
                                targetPosition = pickFrom.size() - 1;
                            }

                            // Avoids showing the current wallpaper again by moving to the next
                            // candidate, wrapping to 0. Example: with 3 candidates, if index 2 is
                            // the current photo, index 0 is used. With one candidate, the same
                            // photo is still chosen.
                            if (pickFrom.get(targetPosition).position == currentPosition) {
                                if (targetPosition == pickFrom.size() - 1) {
                                    targetPosition = 0;
                                } else {
                                    ++targetPosition;
                                }
                            }

                            DatabaseManager.PhotoDao.RandomCandidate selected = pickFrom.get(targetPosition);
                            // isAvailable also replaces the path with the cropped one when a
                            // cropped file exists.
                            if (selected.isAvailable()) {
                                return new PathResult(selected.path, selected.position);
                            }

                            // The chosen file is missing, so it is marked installed and the
                            // candidates after it, then those before it, are tried. Each missing
                            // one is also marked, and the first one that exists is returned. The
                            // marks are written in one transaction.
                            SQLiteStatement stmt = null;
                            try {
                                db.beginTransaction();
                                stmt = prepareMarkInstalled();
                                markInstalled(albumId, selected.id, stmt);

                                DatabaseManager.PhotoDao.RandomCandidate next;
                                for (int i = targetPosition + 1; i < pickFrom.size(); ++i) {
                                    next = pickFrom.get(i);
                                    if (next.isAvailable()) {
                                        // The transaction is marked successful before returning,
                                        // and the finally block's endTransaction then commits the
                                        // installed marks made so far.
                                        db.setTransactionSuccessful();
                                        return new PathResult(next.path, next.position);
                                    }

                                    markInstalled(albumId, next.id, stmt);
                                }

                                for (int ix = 0; ix < targetPosition && ix < pickFrom.size(); ++ix) {
                                    next = pickFrom.get(ix);
                                    if (next.isAvailable()) {
                                        db.setTransactionSuccessful();
                                        return new PathResult(next.path, next.position);
                                    }

                                    markInstalled(albumId, next.id, stmt);
                                }

                                db.setTransactionSuccessful();
                            } catch (Throwable t) {
                                t.printStackTrace();
                            } finally {
                                if (stmt != null) {
                                    stmt.close();
                                }
                                db.endTransaction();
                            }

                            // Every candidate was missing, so the chosen path is returned anyway,
                            // and the marks keep those photos out of the next pick.
                            return new PathResult(selected.path, selected.position);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (c != null) {
                    try {
                        c.close();
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }

            }

            // Reached for an album with no photos or after an error; the empty path keeps the
            // caller's current position.
            return new PathResult("", currentPosition);
        }

        /**
         * Returns the newest existing cropped path for the file when there is one, otherwise
         * folderPath + "/" + fileName.
         */
        public static PathResult getWallpaperPath(String folderPath, String fileName, int position) {
            String cropPath = CropDataDao.getCroppedPathByFile(fileName, folderPath);
            return new PathResult(TextUtils.isEmpty(cropPath) ? folderPath + "/" + fileName : cropPath, position);
        }

        /**
         * Resets installed to "" for one album, or for every album when idAlbum is -1. Returns the
         * rows changed, or 0 on an error.
         */
        public static int clearInstalled(long idAlbum) {
            try {
                ContentValues cv = new ContentValues();
                cv.put("installed", "");
                return DatabaseManager.getDatabase().update("tblPhotoLiveWallpaper", cv, idAlbum == -1L ? null : "idAlbum=" + idAlbum, null);
            } catch (Exception e) {
                e.printStackTrace();
                return 0;
            }
        }

        /**
         * Binds the album id and then the row id, as the compiled UPDATE expects. Returns the rows
         * changed, or -1 on an error.
         */
        public static int markInstalled(long idAlbum, int rowId, SQLiteStatement statement) {
            try {
                statement.bindLong(1, idAlbum);
                statement.bindLong(2, rowId);
                return statement.executeUpdateDelete();
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
        }

        /**
         * Marks every row in the album for this file, duplicates included, with the string "1"
         * that pickRandomWallpaper checks for. Returns the row count, or 0 on an error.
         */
        public static int markInstalledByFile(long idAlbum, String folderPath, String fileName) {
            try {
                ContentValues cv = new ContentValues();
                cv.put("installed", "1");
                return DatabaseManager.getDatabase().update("tblPhotoLiveWallpaper", cv, "idAlbum=? AND fileName=? AND folderPath=?", new String[]{String.valueOf(idAlbum), fileName, folderPath});
            } catch (Exception e) {
                e.printStackTrace();
                return 0;
            }
        }

        /**
         * Sets idCrop back to 0, meaning no crop, on every photo that used this crop.
         * CropDataDao.deleteById calls it after a delete.
         */
        public static int clearCropId(int idCrop) {
            try {
                ContentValues cv = new ContentValues();
                cv.put("idCrop", 0);
                String whereClause = "idCrop=" + idCrop;
                return DatabaseManager.getDatabase().update("tblPhotoLiveWallpaper", cv, whereClause, null);
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
        }

        /**
         * Matches on file and folder only, so rows for the same file in every album get the crop
         * id. Returns the row count, or -1 on an error.
         */
        public static int updateCropIdByFile(String fileName, String folderPath, int idCrop) {
            try {
                ContentValues cv = new ContentValues();
                cv.put("idCrop", idCrop);
                String whereClause = "fileName=? AND folderPath=?";
                String[] whereArgs = new String[]{fileName, folderPath};
                return DatabaseManager.getDatabase().update("tblPhotoLiveWallpaper", cv, whereClause, whereArgs);
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
        }

        /**
         * One photo row as read by pickRandomWallpaper: its row id, its folder/file path, its
         * index in pos order and its crop id.
         */
        private static class RandomCandidate {
            int id;
            String path;
            int position;
            int cropId;

            // Also swaps the path for the cropped image when one exists.
            private boolean checkExists() {
                // A row whose folderPath and fileName are both empty gives exactly "/", which is
                // rejected before the file system is checked.
                boolean isExists = !TextUtils.isEmpty(this.path) && !this.path.equals("/") && (new File(this.path)).exists();
                if (isExists) {
                    int idCrop = this.cropId;
                    // The crop is looked up only when the original file exists, and the path is
                    // swapped only when the cropped file exists. After a swap, a later call checks
                    // the cropped file instead.
                    if (idCrop > 0) {
                        String cropJson = CropDataDao.getCropDataById(idCrop);
                        CropData cropData = new CropData(cropJson);
                        if (cropData.isExists()) {
                            this.path = cropData.path;
                        }
                    }
                }

                return isExists;
            }

            boolean isAvailable() {
                return this.checkExists();
            }
        }

        /**
         * Reads one cursor row for getWallpaperNear and records whether its file exists and which
         * crop it has.
         */
        private static class Wallpaper {
            String path;
            int position;
            boolean exists;
            CropData cropData;

            /**
             * Builds the path as folder + "/" + file and checks the file system. Crop JSON is
             * fetched only for an existing file with a crop id above 0.
             */
            private void load(Cursor c, int position, String reason) {
                this.path = c.getString(c.getColumnIndex("folderPath")) + "/" + c.getString(c.getColumnIndex("fileName"));
                this.position = position;
                this.exists = this.hasPath() && (new File(this.path)).exists();
                if (this.exists) {
                    int idCrop = c.getInt(c.getColumnIndex("idCrop"));
                    if (idCrop > 0) {
                        String cropStr = CropDataDao.getCropDataById(idCrop);
                        this.cropData = new CropData(cropStr);
                    }
                }

            }

            boolean hasPath() {
                return !TextUtils.isEmpty(this.path) && !this.path.equals("/");
            }

            boolean isAvailable() {
                return this.exists;
            }

            int getPosition() {
                return this.position;
            }

            /**
             * The cropped path wins only when the original exists and the cropped file exists too;
             * otherwise the original path is returned.
             */
            String getPath() {
                if (this.exists && this.cropData != null && this.cropData.isExists()) {
                    return this.cropData.path;
                }

                return this.path;
            }
        }
    }

    /**
     * Reads and writes tblAlbumLiveWallpaper. deleteAlbum also removes the album's photos through
     * PhotoDao.
     */
    public static class AlbumDao {
        public static String[] ALBUM_PROJECTION = new String[]{"id", "current_photo", "title", "url_cover", "numPhoto", "typeAlbum", "typeSort", "int1", "int2", "int3", "txt1", "txt2", "txt3"};

        /**
         * Photos are deleted only after the album row is removed. The result is false when either
         * delete removes nothing, including an album that had no photos. Exceptions reach the
         * caller.
         */
        public static boolean deleteAlbum(long albumId) {
            int c = DatabaseManager.getDatabase().delete("tblAlbumLiveWallpaper", "id=" + albumId, null);
            return c > 0 && PhotoDao.deleteByAlbum(albumId);
        }

        /**
         * Removes only the album row and leaves its photo rows in place.
         */
        public static boolean deleteAlbumRow(long albumId) {
            return DatabaseManager.getDatabase().delete("tblAlbumLiveWallpaper", "id=" + albumId, null) > 0;
        }

        /**
         * Writes an untyped album (typeAlbum 0, with numPhoto) and returns its row id; insert's
         * own failure value or -1 after an exception shows failure.
         */
        public static long insertAlbum(Album2 album) {
            long id;
            try {
                ContentValues values = toValues(album, false);
                id = DatabaseManager.getDatabase().insert("tblAlbumLiveWallpaper", null, values);
            } catch (Exception e) {
                e.printStackTrace();
                return -1L;
            }

            return id;
        }

        /**
         * Writes a typed album (typeAlbum 1, with typeSort) and returns its row id, or -1 after an
         * exception.
         */
        public static long insertTypedAlbum(Album2 album) {
            long id;
            try {
                ContentValues values = toValues(album, true);
                id = DatabaseManager.getDatabase().insert("tblAlbumLiveWallpaper", null, values);
            } catch (Exception e) {
                e.printStackTrace();
                return -1L;
            }

            return id;
        }

        /**
         * Like the other update methods here, it prints errors and returns nothing, so callers
         * cannot tell whether a row changed.
         */
        public static void updateSortType(long albumId, int sortType) {
            try {
                ContentValues values = new ContentValues();
                values.put("typeSort", sortType);
                DatabaseManager.getDatabase().update("tblAlbumLiveWallpaper", values, "id=" + albumId, null);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        /**
         * Sets the current photo index and the cover path together for one album.
         */
        public static void updateCover(long albumId, int currentPhoto, String coverPath) {
            try {
                ContentValues values = new ContentValues();
                values.put("current_photo", currentPhoto);
                values.put("url_cover", coverPath);
                DatabaseManager.getDatabase().update("tblAlbumLiveWallpaper", values, "id=" + albumId, null);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        public static void updateTitle(long albumId, String title) {
            try {
                ContentValues values = new ContentValues();
                values.put("title", title);
                DatabaseManager.getDatabase().update("tblAlbumLiveWallpaper", values, "id=" + albumId, null);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        /**
         * Updates the index, cover and photo count from the object, matched by album.id.
         */
        public static void updateAlbumCounts(Album2 album) {
            try {
                ContentValues values = new ContentValues();
                values.put("current_photo", album.currentIndex);
                values.put("url_cover", album.coverPath);
                values.put("numPhoto", album.photoCount);
                DatabaseManager.getDatabase().update("tblAlbumLiveWallpaper", values, "id=" + album.id, null);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        /**
         * Leaves out id. Typed albums store typeSort and untyped albums store numPhoto, so the
         * other column stays NULL on insert.
         */
        public static ContentValues toValues(Album2 album, boolean isTyped) {
            ContentValues values = new ContentValues();
            values.put("current_photo", album.currentIndex);
            values.put("title", album.title);
            values.put("url_cover", album.coverPath);
            if (isTyped) {
                values.put("typeAlbum", 1);
                values.put("typeSort", album.sortType);
            } else {
                values.put("typeAlbum", 0);
                values.put("numPhoto", album.photoCount);
            }

            return values;
        }

        /**
         * Returns the album with this id, built with its typeAlbum value, or null when there is no
         * such row or reading fails.
         */
        public static Album2 loadAlbum(long albumId) {
            SQLiteDatabase db = DatabaseManager.getDatabase();
            Cursor c = db.query("tblAlbumLiveWallpaper", ALBUM_PROJECTION, "id=?", new String[]{String.valueOf(albumId)}, null, null, "id DESC");

            try {
                if (c.moveToFirst()) {
                    Album2 album = new Album2(c.getInt(c.getColumnIndex("typeAlbum")));
                    album.id = albumId;
                    album.photoCount = c.getInt(c.getColumnIndex("numPhoto"));
                    album.title = c.getString(c.getColumnIndex("title"));
                    // The sort type is read only for typed albums, matching what toValues writes
                    // for each type.
                    if (album.isTyped()) {
                        album.sortType = c.getInt(c.getColumnIndex("typeSort"));
                    }

                    album.currentIndex = c.getInt(c.getColumnIndex("current_photo"));
                    album.coverPath = c.getString(c.getColumnIndex("url_cover"));
                    return album;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (c != null) {
                    try {
                        c.close();
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }

            }

            return null;
        }

        // Returns the id after albumId in the given order, wrapping to the first other id.
        public static long findAdjacentId(long albumId, boolean next) {
            long result = -1L;
            Cursor cursor = null;

            try {
                // Ascending order for next and descending for previous. Example with ids 2, 5, 9:
                // next after 5 gives 9; next after 9 wraps to 2; previous after 2 wraps to 9. An
                // id not in the table gives the first id, and a table holding only that id gives
                // -1.
                cursor = DatabaseManager.getDatabase().query("tblAlbumLiveWallpaper", new String[]{"id"}, null, null, null, null, "id" + (next ? " ASC" : " DESC"));
                if (cursor.moveToFirst()) {
                    boolean passedTarget = false;

                    do {
                        // Before the target is seen, the first other id is kept as the wrap-around
                        // answer; the row right after the target replaces it.
                        long currentId = cursor.getInt(cursor.getColumnIndex("id"));
                        if (passedTarget) {
                            result = currentId;
                            break;
                        }

                        if (currentId == albumId) {
                            passedTarget = true;
                        } else if (result == -1L) {
                            result = currentId;
                        }
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }

            }

            return result;
        }

        /**
         * Albums are read newest first and split into typed (folder) and untyped (custom) lists.
         * The active album is moved to the front of its list. If it is read first, it is appended
         * and already at the front.
         */
        public static AlbumLists loadAlbums(long activeAlbumId) {
            AlbumLists lists = new AlbumLists();
            Cursor cursor = null;

            try {
                // Newest albums first, since a higher id means a later insert.
                cursor = DatabaseManager.getDatabase().query("tblAlbumLiveWallpaper", ALBUM_PROJECTION, null, null, null, null, "id DESC");
                Album2 album;
                if (cursor.moveToFirst()) {
                    do {
                        album = new Album2(cursor.getInt(cursor.getColumnIndex("typeAlbum")));
                        album.id = cursor.getInt(cursor.getColumnIndex("id"));
                        album.currentIndex = cursor.getInt(cursor.getColumnIndex("current_photo"));
                        album.title = cursor.getString(cursor.getColumnIndex("title"));
                        album.coverPath = cursor.getString(cursor.getColumnIndex("url_cover"));
                        if (album.isTyped()) {
                            album.sortType = cursor.getInt(cursor.getColumnIndex("typeSort"));
                            if (album.id == activeAlbumId && lists.folderAlbums.size() > 0) {
                                lists.folderAlbums.add(0, album);
                            } else {
                                lists.folderAlbums.add(album);
                            }
                        } else {
                            // numPhoto is read only for untyped albums, because only they store
                            // it.
                            album.photoCount = cursor.getInt(cursor.getColumnIndex("numPhoto"));
                            if (album.id == activeAlbumId && lists.customAlbums.size() > 0) {
                                lists.customAlbums.add(0, album);
                            } else {
                                lists.customAlbums.add(album);
                            }
                        }
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }

            }

            return lists;
        }
    }

}
