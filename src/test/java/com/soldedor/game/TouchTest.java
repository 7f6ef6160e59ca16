/*
 * Sends single and multi-finger touches in several stages and checks the mouse messages the game
 * receives, using clicked() and held() for the common sequences. enter() switches stage and clears
 * the log.
 */
package com.soldedor.game;

import static android.view.MotionEvent.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import org.junit.Test;

public class TouchTest extends Launch {

    @Test
    public void tapClicksLeftAStillHoldPressesLeftAndALongPressClicksRight() throws Exception {
        launchIn(0);
        // A quick tap and a still 500 ms hold in mode 0 both give clicked(1) at the finger.
        tap(300, 200);
        idle(210);
        assertEquals(clicked(1), sdl());
        touch(ACTION_DOWN, 300, 200);
        idle(500);
        touch(ACTION_UP, 300, 200);
        assertEquals(clicked(1), sdl());
        // In CREATURE a still hold of 710 ms gives button 2 instead.
        enter(CREATURE);
        touch(ACTION_DOWN, 300, 200);
        idle(710);
        touch(ACTION_UP, 300, 200);
        assertEquals(clicked(2), sdl());
    }

    @Test
    public void aDragLeftDragsTurnsTheCameraOrFliesByStage() throws Exception {
        launchIn(0);
        // The finger reaches 340, then 380: mode 0 follows to 380 with button 1, CREATURE uses
        // button 2 and stops at 340, and SPACE uses button 2 and reaches 380.
        drag(300, 200, 40, 0);
        assertEquals(held(1, 380), sdl());
        enter(CREATURE);
        drag(300, 200, 40, 0);
        assertEquals(held(2, 340), sdl());
        enter(SPACE);
        drag(300, 200, 40, 0);
        assertEquals(held(2, 380), sdl());
    }

    @Test
    public void mapDragsPanWithKeysPastADeadZoneOppositeToTheFinger() throws Exception {
        launchIn(TRIBE);
        touch(ACTION_DOWN, 300, 200);
        // A 15 px move gives no keys; only the first cursor move arrives.
        touch(ACTION_MOVE, 300, 215);
        touch(ACTION_MOVE, 300, 215);
        assertEquals(asList(m(0, 2, 300, 200)), sdl());
        // A move 30 px right and down holds two keys, the reverse move swaps them for two others,
        // and lifting releases all of them.
        touch(ACTION_MOVE, 330, 230);
        assertEquals(asList("keyDown 51", "keyDown 29"), sdl());
        touch(ACTION_MOVE, 270, 170);
        assertEquals(asList("keyUp 51", "keyUp 29", "keyDown 47", "keyDown 32"), sdl());
        touch(ACTION_UP, 270, 170);
        assertEquals(asList("keyUp 47", "keyUp 32"), sdl());
    }

    @Test
    public void mapHoldsOrderAndSelectTurnPressesIntoClicksAndBoxes() throws Exception {
        launchIn(CIV);
        // In CIV a 500 ms hold followed by a drag gives a button 1 drag, while a 500 ms hold with
        // no move gives clicked(2).
        touch(ACTION_DOWN, 300, 200);
        idle(500);
        touch(ACTION_MOVE, 340, 200);
        touch(ACTION_MOVE, 380, 200);
        touch(ACTION_UP, 380, 200);
        assertEquals(held(1, 380), sdl());
        touch(ACTION_DOWN, 300, 200);
        idle(500);
        touch(ACTION_UP, 300, 200);
        idle(210);
        assertEquals(clicked(2), sdl());
        tap("Order");
        tap(300, 200);
        idle(210);
        assertEquals(clicked(2), sdl());
        tap("Select");
        drag(300, 200, 40, 0);
        assertEquals(held(1, 380), sdl());
        // With Select active a sideways drag is a button 1 drag, while a downward one pans with
        // key 51.
        drag(300, 200, 0, 40);
        assertEquals(asList(m(0, 2, 300, 200), "keyDown 51", "keyUp 51"), sdl());
    }

    @Test
    public void touchpadMovesACursorClicksThereAndAQuickSecondTouchDrags() throws Exception {
        prefs().edit().putInt("ui_touchpad", 1).commit();
        launchIn(0);
        // In touchpad mode the cursor starts at the centre, 400, 240, and moves by each of the
        // finger's 10, 5 steps.
        drag(300, 200, 10, 5);
        assertEquals(asList(m(0, 2, 410, 245), m(0, 2, 420, 250)), sdl());
        // The click lands at the cursor, not at 100, 100; the quick second touch drags button 1
        // from 420 to 430, and the click at 420, 250 comes after it.
        tap(100, 100);
        touch(ACTION_DOWN, 100, 100);
        touch(ACTION_MOVE, 110, 100);
        touch(ACTION_UP, 110, 100);
        idle(210);
        assertEquals(asList(m(0, 2, 420, 250), m(0, 2, 420, 250), m(1, 0, 420, 250),
                m(1, 2, 430, 250), m(0, 1, 430, 250), m(1, 0, 420, 250), m(0, 1, 420, 250)), sdl());
    }

    @Test
    public void twoFingersTurnTheCameraAndPinchSendsWheelNotchesCarryingTheRest() throws Exception {
        launchIn(0);
        // Two fingers press button 2 at the centre and move it by the shift of their midpoint,
        // from 400 to 410.
        touch(ACTION_DOWN, 300, 200);
        touch(ACTION_POINTER_DOWN | 1 << 8, 300, 200, 500, 200);
        touch(ACTION_MOVE, 310, 200, 510, 200);
        assertEquals(asList(m(0, 2, 300, 200), m(0, 2, 400, 240), m(2, 0, 400, 240), m(2, 2, 410, 240)), sdl());
        // The gap widens from 200 to 260, then to 290; each widening here adds one wheel notch
        // while the midpoint moves to 420, then 425.
        touch(ACTION_MOVE, 290, 200, 550, 200);
        touch(ACTION_MOVE, 280, 200, 570, 200);
        assertEquals(asList(m(2, 2, 420, 240), "mouse 0 8 0.0 1.0 false", m(2, 2, 425, 240),
                "mouse 0 8 0.0 1.0 false"), sdl());
        touch(ACTION_POINTER_UP | 1 << 8, 280, 200, 570, 200);
        touch(ACTION_UP, 280, 200);
        assertEquals(asList(m(0, 1, 425, 240)), sdl());
    }

    @Test
    public void aTouchAtTheEdgeParksTheCursorAtTheCentre() throws Exception {
        launchIn(0);
        // A tap at x 10 clicks there; within 300 ms the cursor moves to the centre.
        tap(10, 200);
        idle(300);
        assertEquals(asList(m(0, 2, 10, 200), m(0, 2, 10, 200), m(1, 0, 10, 200),
                m(0, 1, 10, 200), m(0, 2, 400, 240)), sdl());
    }

    @Test
    public void aSecondFingerReleasesALeftDragWhereTheFingerIs() throws Exception {
        launchIn(0);
        touch(ACTION_DOWN, 300, 200);
        touch(ACTION_MOVE, 340, 200);
        touch(ACTION_MOVE, 350, 210);
        // The second finger ends the button 1 drag at 350, 210, where the first finger is, then
        // presses button 2 at the centre.
        touch(ACTION_POINTER_DOWN | 1 << 8, 350, 210, 500, 300);
        assertEquals(asList(m(0, 2, 300, 200), m(0, 2, 300, 200), m(1, 0, 300, 200), m(1, 2, 350, 210),
                m(0, 1, 350, 210), m(0, 2, 400, 240), m(2, 0, 400, 240)), sdl());
    }
}
