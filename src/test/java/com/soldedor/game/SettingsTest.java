/*
 * Drives the settings panel opened from the menu and checks the preferences, the soldedor.ini
 * files and the game values it changes. A row's value is the text drawn three pieces after its
 * label. Labels ending in * belong to settings written to the ini file, and closing the panel
 * after changing one shows a restart toast.
 */
package com.soldedor.game;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends Launch {

    private void openPanel() throws Exception {
        tap("☰");
        tap("⚙");
    }

    @Test
    public void settingsStepBothWaysWrapAndAreReadBackOnTheNextStart() throws Exception {
        launchIn(CREATURE);
        surfaceChanged();
        openPanel();
        // One tap steps FPS limit to 90, which is stored in preferences and passed to the game at
        // once.
        tap("FPS limit");
        assertEquals(90, prefs().getInt("fps_limit", 0));
        assertEquals(90f, SporeControls.nativeFps(), 0f);
        // Each tap steps the quality, and the next tap targets the newly shown text: Balanced,
        // then Fast, ending at Pretty, as the next start shows.
        tap("Quality *");
        tap("Balanced");
        tap("Fast");
        tap("Vibration");
        assertEquals(0, prefs().getInt("ui_vibrate", 1));
        assertEquals(62f, draw(stick).ops.get(0).r, 0.01f);
        // Tapping the size value steps it down from 100% to 80%, so the stick's first circle
        // shrinks from 62 to 62 × 0.8 = 49.6.
        tap("100%");
        assertEquals(62f * 0.8f, draw(stick).ops.get(0).r, 0.01f);
        assertEquals("fps_limit = 90\ngpu_tier = 2\ntexture_skip_mips = 0\n", read(ini("")));
        tap("×");
        assertEquals("Restart the game to apply the * settings", ShadowToast.getTextOfLatestToast());
        launch();
        openPanel();
        Drawn shown = draw(controls);
        String[][] kept = {{"FPS limit", "90"}, {"Quality", "Pretty"}, {"Button size", "80%"}, {"Vibration", "Off"}};
        for (String[] row : kept) assertEquals(row[1], shown.near(row[0], 3).text);
    }

    @Test
    public void iniKeysIgnoreCaseTheGameFileWinsForTheLanguageAndRewritesKeepOtherLines() throws Exception {
        // FPS_LIMIT in upper case is still read as 45, a render_height of tall shows as 600p, and
        // the game folder's Locale wins over the root file's locale.
        write(ini(""), "FPS_LIMIT = 45\nrender_height = tall\nlocale = de-de\n# note\n");
        write(ini("game"), "Locale = FR-FR\n");
        launch();
        openPanel();
        Drawn shown = draw(controls);
        String[][] read = {{"FPS limit", "45"}, {"Resolution", "600p"}, {"Language", "Français"}};
        for (String[] row : read) assertEquals(row[1], shown.near(row[0], 3).text);
        tap("Language *");
        // Changing the language drops the root file's old locale line and appends the new one,
        // keeping the other lines in order; the game file's line is replaced too.
        assertEquals("FPS_LIMIT = 45\nrender_height = tall\n# note\nlocale = es-es\n", read(ini("")));
        assertEquals("locale = es-es\n", read(ini("game")));
        write(ini("game"), "other = 1\n");
        // When the game file has no locale line, a language change leaves that file as it was.
        tap("Language *");
        assertEquals("other = 1\n", read(ini("game")));
    }

    @Test
    public void restartToastOnlyAfterAnEngineSettingChanged() throws Exception {
        launch();
        openPanel();
        tap("Show FPS");
        tap("Close");
        // Show FPS carries no *, so closing after it gives no toast, while Screen * does.
        assertNull(ShadowToast.getLatestToast());
        tap("⚙");
        tap("Screen *");
        tap("Close");
        assertNotNull(ShadowToast.getLatestToast());
    }

    @Test
    public void panelLinksOpenTheirPagesAndCloseButtonsOrATapOutsideClose() throws Exception {
        launch();
        openPanel();
        for (String page : new String[] {"https://www.patreon.com/ExampleDev", "https://github.com/ExampleDev"}) {
            tap(page.contains("patreon") ? "Patreon" : "GitHub");
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(page, view.getDataString());
        }
        tap("Close");
        assertNull(draw(controls).find("Settings"));
        tap("⚙");
        tap("×");
        assertNull(draw(controls).find("Settings"));
        tap("⚙");
        tap(20, 470);
        assertNull(draw(controls).find("Settings"));
    }

    @Test
    public void layoutEditorMovesEveryControlUntilReset() throws Exception {
        launchIn(CREATURE);
        openPanel();
        tap("Layout");
        assertTrue(draw(stick).ops.isEmpty());
        Drawn.Op jump = draw(controls).find("Jump");
        // drag() moves twice by its step, so half the distance brings the Jump label, grabbed 5 px
        // above its baseline, to 400, 300.
        drag(jump.x, jump.y - 5, (400 - jump.x) / 2, (300 - jump.y + 5) / 2);
        Drawn.Op slot = draw(controls).find("1");
        drag(slot.x, slot.y - 5, (500 - slot.x) / 2, (100 - slot.y + 5) / 2);
        assertEquals(0.5f, prefs().getFloat("lay_jump_x", 0), 1e-4f);
        // Stored as fractions: 400 / 800 = 0.5 and 300 / 480 = 0.625.
        assertEquals(0.625f, prefs().getFloat("lay_jump_y", 0), 1e-4f);
        tap("Done");
        sdl();
        tap(400, 300);
        tap("1");
        // The moved Jump answers at 400, 300 with key 62, and slot 1 presses key 8 at its new
        // place; its release comes later.
        assertEquals(asList("keyDown 62", "keyUp 62", "keyDown 8"), sdl());
        assertEquals(500f, draw(controls).find("1").x, 0.01f);
        tap("☰");
        tap("⚙");
        tap("Layout");
        tap("Reset");
        assertFalse(prefs().contains("lay_jump_x"));
        tap("Done");
        // Reset removes the saved positions, so slot 1 returns to its default x of 752.
        assertEquals(752f, draw(controls).find("1").x, 0.01f);
    }
}
