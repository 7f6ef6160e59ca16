package org.lorvolin.port135782;

import android.app.Activity;
import android.util.Log;

import io.avm.r7.s;

public final class Entry {

    public static void show(Activity activity) {
        // Update-check failures are logged and not passed on to the caller.
        try {
            s.g(activity);
        } catch (RuntimeException e) {
            Log.w("AV-PORT-135782", "Update check unavailable", e);
        }
    }
}
