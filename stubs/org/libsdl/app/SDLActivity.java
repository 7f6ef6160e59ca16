package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for SDL's Java activity. The events that SDL would hand to the native game are
 * logged under the tag "SDL"; that log is what the game receives.
 */
public class SDLActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // SDL loads the game's library before the game runs.
        System.loadLibrary("main");
    }

    public static void onNativeKeyDown(int keycode) {
        Log.i("SDL", "keyDown " + keycode);
    }

    public static void onNativeKeyUp(int keycode) {
        Log.i("SDL", "keyUp " + keycode);
    }

    public static void onNativeMouse(int button, int action, float x, float y, boolean relative) {
        Log.i("SDL", "mouse " + button + " " + action + " " + x + " " + y + " " + relative);
    }
}
