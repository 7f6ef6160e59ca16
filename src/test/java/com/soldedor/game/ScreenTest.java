/*
 * Checks how the game surface is sized and placed and how the game learns about it. Settings are
 * put in preferences or in soldedor.ini before launch() creates a new activity, and
 * surfaceChanged() fires the holder callbacks with the surface's size.
 */
package com.soldedor.game;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.SurfaceHolder;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowSurfaceView;

public class ScreenTest extends Launch {

    @Test
    public void fpsReadoutDrawsTheGameFrameRateAtItsPlaceAndRefreshes() throws Exception {
        // The readout's place is stored as screen fractions: 0.5 × 800 = 400 and 0.25 × 480 = 120.
        prefs().edit().putInt("ui_fps", 1).putFloat("lay_fps_x", 0.5f).putFloat("lay_fps_y", 0.25f).commit();
        launch();
        surfaceChanged();
        // Clearing the flag first shows that the controls redraw on their own during the 500 ms
        // idle.
        shadowOf(controls).clearWasInvalidated();
        idle(500);
        assertTrue(shadowOf(controls).wasInvalidated());
        Drawn.Op fps = draw(controls).find("60 fps");
        assertEquals(400f, fps.x, 0.01f);
        assertEquals(120f, fps.y, 0.01f);
    }

    @Test
    public void screenFitPlacesTheSurfaceInsideBarsOrInsetsAndOffsetsTouches() throws Exception {
        write(ini(""), "screen_fit = 1\n");
        launch();
        // Fit 1 keeps the full 800 px width at 450 px high and centres it vertically: (480 − 450)
        // / 2 = 15 px, on a black parent.
        assertEquals(asList(0, 15, 800, 450),
                asList(surface.getLeft(), surface.getTop(), surface.getWidth(), surface.getHeight()));
        assertEquals(Color.BLACK, ((ColorDrawable) ((View) surface.getParent()).getBackground()).getColor());
        surfaceChanged();
        tap(300, 200);
        // Touches are shifted by the surface's top, so the tap at y 200 reaches the game at 185.
        assertEquals(asList("surfaceChanged 800x450", m(0, 2, 300, 185)), sdl().subList(0, 2));
        write(ini(""), "screen_fit = 2\n");
        launch();
        // Fit 2 keeps the full height and centres a 736 px wide surface: (800 − 736) / 2 = 32.
        assertEquals(asList(32, 0, 736, 480),
                asList(surface.getLeft(), surface.getTop(), surface.getWidth(), surface.getHeight()));
    }

    @Test
    public void theGameIsToldTheSurfaceIsReadyAndThatItIsGone() throws Exception {
        launch();
        // The game's frame rate reads 0 until the surface reports a size, and it drops back to 0
        // when the surface is destroyed.
        assertEquals(0f, SporeControls.nativeFps(), 0f);
        surfaceChanged();
        assertEquals(60f, SporeControls.nativeFps(), 0f);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback cb : holder.getCallbacks()) cb.surfaceDestroyed(holder);
        assertEquals(0f, SporeControls.nativeFps(), 0f);
        assertEquals(asList("surfaceChanged 800x480", "surfaceDestroyed"), sdl());
    }
}
