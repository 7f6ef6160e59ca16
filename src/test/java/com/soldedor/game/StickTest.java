/*
 * Drives the on-screen stick in CREATURE and checks the direction keys it holds and releases,
 * alone and alongside other fingers.
 */
package com.soldedor.game;

import static android.view.MotionEvent.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import java.util.Collections;

import org.junit.Test;

public class StickTest extends Launch {

    @Test
    public void stickPressesDirectionsPastADeadZoneJumpHoldsSpaceAndHidingReleasesAll() throws Exception {
        launchIn(CREATURE);
        touch(ACTION_DOWN, 104, 326);
        assertEquals(Collections.emptyList(), sdl());
        // A touch at 104, 326 presses nothing; 30 px higher, key 51 goes down.
        touch(ACTION_MOVE, 104, 296);
        assertEquals(asList("keyDown 51"), sdl());
        touch(ACTION_MOVE, 144, 296);
        assertEquals(asList("keyDown 32"), sdl());
        // Each move releases keys that are no longer wanted and presses new ones, so a diagonal
        // holds two keys.
        touch(ACTION_MOVE, 64, 336);
        assertEquals(asList("keyUp 51", "keyDown 29", "keyUp 32"), sdl());
        touch(ACTION_POINTER_DOWN | 1 << 8, 64, 336, 632, 403);
        assertEquals(asList("keyDown 62"), sdl());
        // Leaving the mode releases every held key, including the second finger's 62.
        System.clearProperty("soldedor.mode");
        idle(500);
        assertEquals(asList("keyUp 29", "keyUp 62"), sdl());
    }

    @Test
    public void otherFingersReachTheControlsWithoutTheStickFinger() throws Exception {
        launchIn(CREATURE);
        touch(ACTION_DOWN, 104, 296);
        touch(ACTION_POINTER_DOWN | 1 << 8, 104, 296, 300, 200);
        touch(ACTION_POINTER_DOWN | 2 << 8, 104, 296, 300, 200, 500, 200);
        touch(ACTION_MOVE, 104, 296, 310, 200, 510, 200);
        // Without the stick finger, the other two act as a two-finger turn from the centre, 400,
        // 240.
        assertEquals(asList("keyDown 51", m(0, 2, 300, 200), m(0, 2, 400, 240), m(2, 0, 400, 240),
                m(2, 2, 410, 240)), sdl());
    }
}
