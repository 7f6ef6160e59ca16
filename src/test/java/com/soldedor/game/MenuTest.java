/*
 * Drives the overlay menu as a user would and checks what the game receives by reading the
 * SDL-tagged log after each step. Entries are tapped by the label currently drawn on the controls,
 * so renaming or moving a label breaks its tap. Preferences written in one launch are read back by
 * the next launch in the same test.
 */
package com.soldedor.game;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MenuTest extends Launch {

    /**
     * Cheats sends exactly this sequence, and Stages sends it before and after its typed command;
     * keys are released in reverse order of their presses.
     */
    private static final List<String> CONSOLE = asList("keyDown 113", "keyDown 59",
            "keyDown 31", "keyUp 31", "keyUp 59", "keyUp 113");

    @Test
    public void handleTapOpensAndClosesTheMenuAndADragIsKept() throws Exception {
        launch();
        assertNull(draw(controls).find("Esc"));
        tap("☰");
        assertNotNull(draw(controls).find("Esc"));
        // 400, 26 lies on the handle, so a plain tap there closes the menu again.
        tap(400, 26);
        assertNull(draw(controls).find("Esc"));
        // Dragging the handle moves it instead of toggling the menu, and its place is stored as
        // screen fractions: 200 / 800 = 0.25 and 240 / 480 = 0.5.
        touch(MotionEvent.ACTION_DOWN, 400, 26);
        touch(MotionEvent.ACTION_MOVE, 200, 240);
        touch(MotionEvent.ACTION_UP, 200, 240);
        assertEquals(0.25f, prefs().getFloat("ui_handle_x", 0), 1e-6f);
        assertEquals(0.5f, prefs().getFloat("ui_handle_y", 0), 1e-6f);
        assertNull(draw(controls).find("Esc"));
        launch();
        Drawn.Op handle = draw(controls).find("☰");
        // After the relaunch the label is drawn at the saved point, with its baseline 7 px below
        // 240.
        assertEquals(200f, handle.x, 0.01f);
        assertEquals(247f, handle.y, 0.01f);
    }

    @Test
    public void menuEntriesSendEscapeOpenTheConsoleKeyboardAndSettings() throws Exception {
        launch();
        tap("☰");
        tap("Esc");
        assertEquals(asList("keyDown 111", "keyUp 111"), sdl());
        tap("Cheats");
        idle(500);
        assertEquals(CONSOLE, sdl());
        tap("⌨");
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        assertNull(draw(controls).find("Settings"));
        tap("⚙");
        assertNotNull(draw(controls).find("Settings"));
    }

    @Test
    public void camLockMakesEveryDragTurnTheCameraWithTheStagesTurnButton() throws Exception {
        launchIn(TRIBE);
        tap("☰");
        tap("Cam");
        Drawn.Op dot = draw(controls).near("×", 1);
        assertEquals(0xFFFFD24A, dot.color);
        // The piece drawn right after the first × has the colour and the x of 400 − 22 × 0.55 =
        // 387.9 that mark the lock as on.
        assertEquals(400 - 22 * 0.55f, dot.x, 0.01f);
        drag(300, 200, 40, 0);
        assertEquals(held(4, 340), sdl());
        // The lock holds across stages: SPACE also gives held(4, 340) rather than the held(2, 380)
        // that TouchTest expects there.
        enter(SPACE);
        drag(300, 200, 40, 0);
        assertEquals(held(4, 340), sdl());
        enter(TRIBE);
        tap("Cam");
        assertNotEquals(0xFFFFD24A, draw(controls).near("×", 1).color);
        drag(300, 200, 0, 40);
        // With the lock off, a 40 px downward drag in TRIBE pans with one press of key 51 instead
        // of holding a button.
        assertEquals(asList(m(0, 2, 300, 200), "keyDown 51", "keyUp 51"), sdl());
    }

    @Test
    public void wasdShowsOrHidesTheStickAndKeepsThatPerStage() throws Exception {
        launchIn(CREATURE);
        assertEquals(View.VISIBLE, stick.getVisibility());
        tap("☰");
        tap("WASD");
        assertEquals(View.GONE, stick.getVisibility());
        assertFalse(prefs().getBoolean("stick3_CREATURE", true));
        // The menu stays open across the stage switch, so WASD is tapped again without reopening
        // it; in CELL, where the stick starts hidden, the tap shows it.
        System.setProperty("soldedor.mode", String.valueOf(CELL));
        idle(500);
        tap("WASD");
        assertEquals(View.VISIBLE, stick.getVisibility());
        System.setProperty("soldedor.mode", String.valueOf(CREATURE));
        idle(500);
        assertEquals(View.GONE, stick.getVisibility());
        System.setProperty("soldedor.mode", String.valueOf(CELL));
        idle(500);
        assertEquals(View.VISIBLE, stick.getVisibility());
    }

    @Test
    public void stagesTypesTheUnlockCommandInTheConsole() throws Exception {
        launch();
        tap("☰");
        tap("Stages");
        assertEquals("All stages unlocked (cheat console: levels -unlock)",
                ShadowToast.getTextOfLatestToast());
        // The toast appears at once; within 2700 ms the game gets the console keys, the typed
        // command, key 66 down and up, then the console keys again.
        idle(2700);
        List<String> expected = new ArrayList<>(CONSOLE);
        expected.addAll(asList("text levels -unlock", "keyDown 66", "keyUp 66"));
        expected.addAll(CONSOLE);
        assertEquals(expected, sdl());
    }

    @Test
    public void keysAndTypedTextGoToTheGame() throws Exception {
        launch();
        // Only W reaches the game, as key code 51; the volume key adds no log line.
        for (int k : new int[] {KeyEvent.KEYCODE_W, KeyEvent.KEYCODE_VOLUME_UP}) {
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, k));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, k));
        }
        assertEquals(asList("keyDown 51", "keyUp 51"), sdl());
        controls.onCreateInputConnection(new EditorInfo()).commitText("hi", 1);
        assertEquals(asList("text hi"), sdl());
    }
}
