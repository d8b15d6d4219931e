/*
 * Checks FolderUtils.shouldSkip against the permissions granted to the Robolectric application.
 */
package viet.dev.apps.wpchangerpro;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FolderUtilsTest {
    @Test
    public void automaticChangeIsSkippedOnlyWithoutPhotoAccess() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(FolderUtils.shouldSkip(app, false));
        assertFalse(FolderUtils.shouldSkip(app, true));
        // Partial photo access through READ_MEDIA_VISUAL_USER_SELECTED is enough: with it, a false
        // flag no longer leads to a skip.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
        assertFalse(FolderUtils.shouldSkip(app, false));
    }
}
