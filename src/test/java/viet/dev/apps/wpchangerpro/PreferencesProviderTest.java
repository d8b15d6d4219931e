/*
 * Checks under Robolectric that a NamedEntry given to putValues is stored under its own key and
 * read back by getString.
 */
package viet.dev.apps.wpchangerpro;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferencesProviderTest {
    @Test
    public void namedEntryIsStoredUnderItsKey() {
        Application app = RuntimeEnvironment.getApplication();
        PreferencesProvider.getInstance(app).putValues(new NamedEntry("live_wp_current_photo", "/sdcard/DCIM/a.jpg"));
        // The instance is fetched again rather than reused, so the value is shown to be readable
        // through a later getInstance call on the same Application, not only through the one that
        // wrote it.
        assertEquals("/sdcard/DCIM/a.jpg", PreferencesProvider.getInstance(app).getString("live_wp_current_photo"));
    }
}
