/*
 * Checks the database layer and the schedule lists with Robolectric's application context. The
 * first test writes an album, two photo rows and one crop through DatabaseManager's static DAO
 * fields, then reads them back through loadByAlbum. That method gets the crop cache through a
 * MainActivity that is only constructed. The second test places weekly and daily entries around a
 * time one hour ahead and asks ScheduleLists which entry runs next.
 */
package viet.dev.apps.wpchangerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteStatement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Calendar;

import viet.dev.apps.wpchangerpro.activities.MainActivity;

// The manifest's application class is not in the build yet.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DatabaseManagerTest {

    @Test
    public void albumPhotosAndCropReadBack() {
        Context app = RuntimeEnvironment.getApplication();
        // The returned instance is not kept; the call comes before the first use of the static DAO
        // fields.
        DatabaseManager.getInstance(app);
        Album2 album = new Album2(0);
        album.title = "Trip";
        album.photoCount = 2;
        // insertAlbum returns the row id, which is written back on the album and used as the key
        // for the photo rows and for loadAlbum.
        album.id = DatabaseManager.albumDao.insertAlbum(album);
        SQLiteStatement insert = DatabaseManager.photoDao.prepareInsert();
        // b.jpg goes in at index 1 before a.jpg at index 0, so a.jpg coming back first shows that
        // the load does not follow insertion order.
        DatabaseManager.photoDao.insertRow(album.id, "b.jpg", "/pics", 1, 0, insert);
        DatabaseManager.photoDao.insertRow(album.id, "a.jpg", "/pics", 0, 0, insert);
        // The crop is saved with id -1 for the same folder and name as b.jpg; the id that save
        // returns is what that photo must carry after the load.
        int cropId = DatabaseManager.cropDataDao.save(new CropData(-1, "/pics", "b.jpg", new AspectRatio(9, 16), null));

        CropDataCache cache = DatabaseManager.cropDataDao.loadAll();
        PhotoAlbum photos = DatabaseManager.photoDao.loadByAlbum(host(cache), album.id);
        assertEquals("a.jpg", photos.photos.get(0).fileName);
        assertEquals(1, photos.photos.get(1).index);
        assertEquals(cropId, photos.photos.get(1).cropData.id);
        // Both photos share the folder /pics, so the selections map has one key with two entries.
        assertEquals(2, photos.selections.get("/pics").size());
        assertEquals(album.id, DatabaseManager.albumDao.loadAlbum(album.id).id);
        assertEquals("Trip", DatabaseManager.albumDao.loadAlbum(album.id).title);
        assertEquals(2, DatabaseManager.albumDao.loadAlbums(-1).customAlbums.get(0).photoCount);

        // Deleting the crop unlinks the photo.
        assertTrue(DatabaseManager.cropDataDao.deleteById(cropId));
        // The cache passed here was loaded before the delete, yet the photo comes back with no
        // crop.
        photos = DatabaseManager.photoDao.loadByAlbum(host(cache), album.id);
        assertNull(photos.photos.get(1).cropData);
    }

    @Test
    public void nextScheduleIsTheSoonest() {
        Calendar soon = Calendar.getInstance();
        soon.add(Calendar.HOUR_OF_DAY, 1);
        soon.set(Calendar.SECOND, 0);
        soon.set(Calendar.MILLISECOND, 0);
        ScheduleLists lists = new ScheduleLists();
        lists.daily.add(at(soon.get(Calendar.HOUR_OF_DAY) + 2, soon.get(Calendar.MINUTE), ""));
        AlbumInfo weekly = at(soon.get(Calendar.HOUR_OF_DAY), soon.get(Calendar.MINUTE), String.valueOf(soon.get(Calendar.DAY_OF_WEEK)));
        lists.weekly.add(weekly);
        // The same day of the week one day off runs only six days later.
        lists.weekly.add(at(soon.get(Calendar.HOUR_OF_DAY), soon.get(Calendar.MINUTE), String.valueOf(soon.get(Calendar.DAY_OF_WEEK) % 7 + 1)));

        ScheduleState st = lists.getState(RuntimeEnvironment.getApplication(), null);
        assertSame(weekly, st.entry);
        // st.interval equals soon's absolute time in millis, which is the weekly entry one hour
        // ahead and not the daily one three hours ahead.
        assertEquals(soon.getTimeInMillis(), st.interval);
        assertSame(weekly, lists.getAlbumAt(RuntimeEnvironment.getApplication(), null, st.interval));
    }

    private static AlbumInfo at(int hour, int minute, String weekday) {
        AlbumInfo info = new AlbumInfo();
        // The hour wraps, so 23 + 2 becomes 1.
        info.hour = hour % 24;
        info.minute = minute;
        info.weekday = weekday;
        return info;
    }

    /** Only constructed, not created: loadByAlbum needs just its crop cache. */
    private static MainActivity host(CropDataCache cache) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        activity.photosById = cache.cropDataById;
        return activity;
    }
}
