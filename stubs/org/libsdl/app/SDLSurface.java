/*
 * Surface events are only logged here, whereas SDL's real surface also forwards them to native
 * code.
 */
package org.libsdl.app;

import android.content.Context;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/** Stand-in for SDL's game surface: it logs its surface events under the tag "SDL". */
public class SDLSurface extends SurfaceView implements SurfaceHolder.Callback {

    public SDLSurface(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.i("SDL", "surfaceCreated");
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.i("SDL", "surfaceChanged " + width + "x" + height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.i("SDL", "surfaceDestroyed");
    }
}
