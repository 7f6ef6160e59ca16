package org.libsdl.app;

import android.view.View;
import android.view.inputmethod.InputConnection;

/** Public bridge to SDLInputConnection for code outside this package. */
public final class SporeText {
    private SporeText() {
    }

    public static void type(String text) {
        // The text and the value 1 are passed unchanged to native code.
        SDLInputConnection.nativeCommitText(text, 1);
    }

    public static InputConnection connect(View view) {
        // Each call creates a new connection.
        return new SDLInputConnection(view, true);
    }
}
