// Stand-in for the Play In-App Review library's ReviewManagerFactory (obfuscated name je0), which
// can't be had here.
package viet.dev.apps.wpchangerpro;

import android.content.Context;

public class je0 {

    // Create
    public static ie0 a(Context context) {
        return new ie0();
    }
}
