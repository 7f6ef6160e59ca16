package com.soldedor.game;

import android.content.Context;
import android.view.SurfaceHolder;

import org.libsdl.app.SDLSurface;

/** SDL surface that tells native code when it becomes ready and when it goes away. */
public class SporeSurface extends SDLSurface {

    public SporeSurface(Context context) {
        super(context);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Native code is told before the parent handles the surface going away.
        nativeSurfaceGone();
        super.surfaceDestroyed(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        super.surfaceChanged(holder, format, width, height);
        // Native code is told only after the parent has applied the new size and format.
        nativeSurfaceReady();
    }

    static native void nativeSurfaceReady();

    static native void nativeSurfaceGone();
}
