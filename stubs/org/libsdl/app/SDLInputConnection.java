package org.libsdl.app;

import android.util.Log;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;

/** Stand-in for SDL's keyboard connection: committed text goes to the game, logged under "SDL". */
class SDLInputConnection extends BaseInputConnection {

    SDLInputConnection(View targetView, boolean fullEditor) {
        super(targetView, fullEditor);
    }

    @Override
    public boolean commitText(CharSequence text, int newCursorPosition) {
        nativeCommitText(text.toString(), newCursorPosition);
        return super.commitText(text, newCursorPosition);
    }

    static void nativeCommitText(String text, int newCursorPosition) {
        Log.i("SDL", "text " + text);
    }
}
