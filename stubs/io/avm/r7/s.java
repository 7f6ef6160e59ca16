package io.avm.r7;

import android.app.Activity;
import android.util.Log;

/** Stand-in for the update-check SDK. There is no update server here: no update is available. */
public final class s {
    private s() {
    }

    public static void g(Activity activity) {
        Log.i("r7", "No update available for " + activity.getPackageName());
    }
}
