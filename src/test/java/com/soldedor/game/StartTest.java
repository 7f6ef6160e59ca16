/*
 * Checks the start: the activity stacks surface, controls and stick in that order, shows the stick
 * once the mode is read, sends Back to the game as a key, and logs once from Entry.show when given
 * no activity.
 */
package com.soldedor.game;

import static org.junit.Assert.*;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.lorvolin.port135782.Entry;
import org.robolectric.shadows.ShadowLog;

public class StartTest extends Launch {

    @Test
    public void startShowsTheGameUnderItsControlsAndBackSendsEscape() throws Exception {
        System.setProperty("soldedor.mode", String.valueOf(CREATURE));
        launch();
        ViewGroup root = (ViewGroup) surface.getParent();
        assertEquals(Arrays.asList(surface, controls, stick),
                Arrays.asList(root.getChildAt(0), root.getChildAt(1), root.getChildAt(2)));
        // started holds the logs of the launch itself, saved before launch() cleared them.
        assertTrue(started.stream().anyMatch(i -> i.tag.equals("r7")));
        assertEquals(View.GONE, stick.getVisibility());
        // The stick stays hidden until the first poll within 2000 ms finds CREATURE.
        idle(2000);
        assertEquals(View.VISIBLE, stick.getVisibility());
        surfaceChanged();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        List<String> game = sdl();
        for (String line : game) System.out.println("SDL: " + line);
        assertEquals(Arrays.asList("surfaceChanged 800x480", "keyDown 111", "keyUp 111"), game);
        // Back sends key 111 down and up, and the activity keeps running.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aFailingUpdateCheckIsLogged() {
        Entry.show(null);
        assertEquals(1, ShadowLog.getLogsForTag("AV-PORT-135782").size());
    }
}
