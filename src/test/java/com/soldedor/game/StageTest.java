/*
 * Puts the game into each stage through the soldedor.mode property and idles 500 ms before
 * checking the drawn hint, buttons and stick. It then drives the action buttons and reads the keys
 * and wheel steps they send.
 */
package com.soldedor.game;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;

public class StageTest extends Launch {

    @Test
    public void eachStageGetsItsHintButtonsAndStick() throws Exception {
        launchIn(0);
        // Each row holds the mode, the start of its hint text, the labels that must be drawn and
        // the stick's visibility.
        Object[][] stages = {
                {CELL, "Cell:", new String[0], View.GONE},
                {CREATURE, "Creature:", new String[] {"1", "2", "3", "4"}, View.VISIBLE},
                {TRIBE, "Tap to select", new String[] {"Order", "Select"}, View.GONE},
                {CIV, "Tap to select", new String[] {"Order", "Select"}, View.GONE},
                {EDITOR, "Editor:", new String[] {"Undo", "Redo", "▲", "▼"}, View.GONE},
                {SPACE, "Space:", new String[] {"1", "2", "3", "4", "+", "−", "LMB"}, View.VISIBLE}};
        for (Object[] s : stages) {
            System.setProperty("soldedor.mode", String.valueOf(s[0]));
            idle(500);
            Drawn shown = draw(controls);
            assertNotNull((String) s[1], shown.near((String) s[1], 0));
            for (String label : (String[]) s[2]) assertNotNull(label, shown.find(label));
            assertEquals(s[3], stick.getVisibility());
        }
        // The loop ends in SPACE, where the stick shows; a touch at 104, 296 gives a press and
        // release of key 19.
        touch(MotionEvent.ACTION_DOWN, 104, 296);
        touch(MotionEvent.ACTION_UP, 104, 296);
        assertEquals(asList("keyDown 19", "keyUp 19"), sdl());
        // The hint is gone after 6000 ms.
        idle(6000);
        assertNull(draw(controls).near("Space:", 0));
    }

    @Test
    public void actionButtonsTapKeysHoldPairsToggleAndEdit() throws Exception {
        launchIn(SPACE);
        tap("1");
        assertEquals(asList("keyDown 8"), sdl());
        // Slot keys go down at once and come up within 120 ms; the + pair comes up within 250 ms.
        idle(120);
        assertEquals(asList("keyUp 8"), sdl());
        tap("+");
        assertEquals(asList("keyDown 70", "keyDown 157"), sdl());
        idle(250);
        assertEquals(asList("keyUp 70", "keyUp 157"), sdl());
        assertEquals(0xCC40D6C8, draw(controls).near("LMB", -1).color);
        // Tapping LMB changes its background colour, and a drag then uses button 1 instead of the
        // button 2 that SPACE otherwise uses.
        tap("LMB");
        assertEquals(0xCCFFB03A, draw(controls).near("LMB", -1).color);
        drag(300, 200, 40, 0);
        assertEquals(held(1, 380), sdl());
        System.setProperty("soldedor.mode", String.valueOf(EDITOR));
        idle(500);
        // Undo and Redo send key 54 or 53 while 113 is held; ▲ and ▼ send one wheel step of 1 or
        // −1.
        for (String label : new String[] {"Undo", "Redo", "▲", "▼"}) tap(label);
        assertEquals(asList("keyDown 113", "keyDown 54", "keyUp 54", "keyUp 113",
                "keyDown 113", "keyDown 53", "keyUp 53", "keyUp 113",
                "mouse 0 8 0.0 1.0 false", "mouse 0 8 0.0 -1.0 false"), sdl());
    }
}
