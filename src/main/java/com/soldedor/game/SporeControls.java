/*
 * Draws a touch overlay above the game surface and turns finger gestures into SDL mouse, wheel and
 * key events: a draggable menu handle that opens a row of buttons, per-stage action buttons, an
 * optional FPS readout, a settings sheet and a layout editor. A 500 ms poll of the native game
 * mode picks the current stage, and a stage change rebuilds the action buttons, the hint and the
 * stick visibility. onTouchEvent routes each gesture through the Mode state: the open panel, the
 * handle and the buttons come first, and any other press waits in PENDING until a timer or
 * movement turns it into a click, left drag, map pan, flight or camera turn. Settings load in the
 * constructor from prefs or key = value ini files, and each panel tap writes the changed one back.
 * All timers, polls and delayed key or mouse releases go through one main-looper Handler.
 */
package com.soldedor.game;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.system.ErrnoException;
import android.system.Os;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.RoundedCorner;
import android.view.View;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.libsdl.app.SDLActivity;
import org.libsdl.app.SporeText;

/**
 * The on-screen layer drawn over the Spore game view: a movable menu handle,
 * per-stage action buttons, a settings panel and a layout editor. Touches
 * are turned into SDL mouse and key events for the game.
 */
public class SporeControls extends View {

    /**
     * Both paints are shared by every draw routine, which set style, colour and size just before
     * each shape; text alignment is put back to centre after each left-aligned pass.
     */
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Display density, multiplied into every size given in dp; at density 3 the 44 dp handle is
     * 132 px across before the button-size setting.
     */
    private final float density;
    /**
     * Every delayed key release, click step, timer and poll is posted here; onDetachedFromWindow
     * removes only the mode and FPS polls.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The "controls" prefs hold the prefs-only settings, the handle position, lay_<id>_x /
     * lay_<id>_y layout fractions and per-stage stick visibility under stick3_<STAGE>.
     */
    private final SharedPreferences prefs;

    /** Safe-area and letterbox offsets of the game surface, in view pixels. */
    private static float surfaceX, surfaceY;

    /**
     * stageOf maps native mode ids onto these; OTHER covers unknown ids and a failed native call,
     * and gets no hint and no action buttons.
     */
    private enum Stage { OTHER, CELL, CREATURE, TRIBE, CIV, SPACE, EDITOR }

    /**
     * One cycling option of the settings sheet: index picks both the shown name and the stored
     * value. engine and ini choose where it is stored: engine writes only the ini file, ini writes
     * the ini file and prefs, neither writes only prefs.
     */
    private static final class Setting {
        final String en, ruLabel, key;
        final String[] names;
        /** Stored values, one per name. */
        final int[] values;
        /**
         * Set only for the language setting, in the constructor; when present the setting is
         * stored and loaded as codes[index] text, and values serve only as positions.
         */
        String[] codes;
        final boolean engine;      // written to soldedor.ini, applies after a restart
        final boolean ini;         // kept in prefs and mirrored to soldedor.ini
        /**
         * Position in names and values; it stays 0 when the default is not among the values.
         */
        int index;

        Setting(String en, String ruLabel, String key, String[] names, int[] values,
                int dflt, boolean engine, boolean ini) {
            this.en = en; this.ruLabel = ruLabel; this.key = key;
            this.names = names; this.values = values; this.engine = engine; this.ini = ini;
            // Takes the position whose value equals the default, the last one if it appears twice;
            // for the resolution setting the default 600 gives index 1, shown as "600p".
            for (int i = 0; i < values.length; i++) if (values[i] == dflt) index = i;
        }

        int value() { return values[index]; }
        /**
         * The label language follows ru() at each draw, while the names arrays are fixed when the
         * settings are built.
         */
        String label() { return ru() ? ruLabel : en; }
    }

    /**
     * Shared by every on/off setting; the language is checked once, when the class is loaded.
     */
    private static final String[] OFF_ON = localized(
            new String[] {"Off", "On"}, new String[] {"Выкл", "Вкл"});

    /**
     * Engine setting: besides gpu_tier, applySetting also writes texture_skip_mips whenever it
     * changes.
     */
    private final Setting sQuality = new Setting(
            "Quality", "Качество", "gpu_tier",
            localized(new String[] {"Fast", "Balanced", "Pretty"}, new String[] {"Быстро", "Баланс", "Красиво"}),
            new int[] {0, 1, 2}, 0, true, false);
    private final Setting sResolution = new Setting(
            "Resolution", "Разрешение", "render_height",
            new String[] {"540p", "600p", "720p", "900p", "1080p"},
            new int[] {540, 600, 720, 900, 1080}, 600, true, false);
    /**
     * The only setting with ini set: it is loaded from our soldedor.ini, saved to both places and
     * also pushed to the native side at once; value 0 is shown as Off.
     */
    private final Setting sFps = new Setting(
            "FPS limit", "Лимит FPS", "fps_limit",
            localized(new String[] {"Off", "30", "40", "45", "50", "60", "90", "120"},
                      new String[] {"Выкл", "30", "40", "45", "50", "60", "90", "120"}),
            new int[] {0, 30, 40, 45, 50, 60, 90, 120}, 60, false, true);
    /**
     * Stored values run 0 to 10, so Medium writes sharpen = 5.
     */
    private final Setting sSharpen = new Setting(
            "Sharpness", "Резкость", "sharpen",
            localized(new String[] {"Off", "Low", "Medium", "High", "Max"},
                      new String[] {"Выкл", "Слабая", "Средняя", "Сильная", "Макс"}),
            new int[] {0, 3, 5, 7, 10}, 5, true, false);
    private final Setting sGpuSync = new Setting(
            "Wait for GPU", "Ждать GPU", "gpu_sync", OFF_ON, new int[] {0, 1}, 0, true, false);
    /**
     * Read by applyScreen during construction only; 0 leaves the surface layout untouched, 1 is a
     * centred 16:9 box, 2 the safe area.
     */
    private final Setting sScreen = new Setting(
            "Screen", "Экран", "screen_fit",
            localized(new String[] {"Full", "16:9", "Safe area"},
                      new String[] {"Весь", "16:9", "Без углов"}),
            new int[] {0, 1, 2}, 0, true, false);
    /**
     * Prefs-only; turning it on posts fpsTick, which redraws every 500 ms until it is turned off.
     */
    private final Setting sShowFps = new Setting(
            "Show FPS", "Показывать FPS", "ui_fps", OFF_ON, new int[] {0, 1}, 0, false, false);

    /**
     * Value 1 is what touchpad() checks; in that mode finger motion moves a drawn cursor instead
     * of pointing directly.
     */
    private final Setting sMode = new Setting(
            "Touch mode", "Касания", "ui_touchpad",
            localized(new String[] {"Direct", "Touchpad"}, new String[] {"Прямые", "Тачпад"}),
            new int[] {0, 1}, 0, false, false);
    /**
     * Stored as a percentage; speed() turns 60, 100 and 160 into the factors 0.6, 1.0 and 1.6 for
     * cursor and camera motion.
     */
    private final Setting sSpeed = new Setting(
            "Camera speed", "Скорость камеры", "ui_speed",
            localized(new String[] {"Slow", "Normal", "Fast"}, new String[] {"Медленно", "Обычно", "Быстро"}),
            new int[] {60, 100, 160}, 100, false, false);
    /**
     * Stored as a percentage; scale() gives 0.8 to 1.4, applied to the handle, menu buttons,
     * action buttons and the editor's circles.
     */
    private final Setting sScale = new Setting(
            "Button size", "Размер кнопок", "ui_scale",
            new String[] {"80%", "100%", "120%", "140%"}, new int[] {80, 100, 120, 140}, 100, false, false);
    /**
     * Percentage applied by alphaOf to the alpha of the handle and action buttons.
     */
    private final Setting sAlpha = new Setting(
            "Button opacity", "Видимость кнопок", "ui_alpha",
            new String[] {"40%", "60%", "80%", "100%"}, new int[] {40, 60, 80, 100}, 80, false, false);

    /** Game locale codes and their display names. */
    private static final String[] LANG_CODES = {
            "auto", "en-us", "en-gb", "ru-ru", "de-de", "fr-fr", "es-es", "it-it",
            "pt-br", "pt-pt", "pl-pl", "nl-nl", "cs-cz", "hu-hu", "sv-se", "da-dk",
            "no-no", "fi-fi", "el-gr", "ja-jp", "ko-kr", "zh-cn", "zh-tw", "th-th"};
    /**
     * Same order and length as LANG_CODES: the shown name at a position belongs to the code at
     * that position.
     */
    private static final String[] LANG_NAMES = {
            "Auto", "English (US)", "English (UK)", "Русский", "Deutsch", "Français",
            "Español", "Italiano", "Português (BR)", "Português (PT)", "Polski",
            "Nederlands", "Čeština", "Magyar", "Svenska", "Dansk", "Norsk", "Suomi",
            "Ελληνικά", "日本語", "한국어", "简体中文", "繁體中文", "ไทย"};

    /**
     * Values are the positions 0 to 23 from indices(), so value and index agree; the code text is
     * what gets stored, via codes set in the constructor.
     */
    private final Setting sLanguage = new Setting(
            "Language", "Язык", "locale", LANG_NAMES,
            indices(LANG_CODES.length), 0, true, false);
    /**
     * Defaults to on; buzz checks it before every haptic pulse.
     */
    private final Setting sVibrate = new Setting(
            "Vibration", "Вибрация", "ui_vibrate", OFF_ON, new int[] {0, 1}, 1, false, false);

    /**
     * Picks one of two parallel arrays by the device language at call time.
     */
    private static String[] localized(String[] en, String[] ru) { return ru() ? ru : en; }

    /**
     * Identity array, for example n = 3 gives {0, 1, 2}.
     */
    private static int[] indices(int n) {
        int[] a = new int[n];
        for (int i = 0; i < n; i++) a[i] = i;
        return a;
    }

    /** Columns of the settings panel. */
    private final Setting[] graphics = {sQuality, sResolution, sSharpen, sFps, sGpuSync, sScreen, sShowFps};
    /**
     * Second column of the sheet; the first is graphics.
     */
    private final Setting[] controlsSettings = {sLanguage, sMode, sSpeed, sScale, sAlpha, sVibrate};
    /**
     * All thirteen settings in one list, used for loading and hit-testing; settingRects is indexed
     * by position here and drawPanel finds that position with indexOf, so each setting must appear
     * exactly once.
     */
    private final Setting[] settings = {
            sQuality, sResolution, sSharpen, sFps, sGpuSync, sScreen, sShowFps,
            sLanguage, sMode, sSpeed, sScale, sAlpha, sVibrate};
    /**
     * Filled in by drawPanel and hit-tested by panelTap; every rect is empty until the sheet has
     * been drawn once.
     */
    private final RectF[] settingRects = new RectF[settings.length];
    /**
     * Cleared when the sheet opens and set by applySetting for engine settings; closePanel shows
     * the restart toast only when it is set.
     */
    private boolean engineChanged;

    /**
     * Applies the FPS cap live; applySetting ignores an UnsatisfiedLinkError from it.
     */
    static native void nativeSetFpsLimit(int fps);

    /**
     * While set, onTouchEvent hands every event to onEditTouch, onDraw adds the editor overlay and
     * drawActions draws nothing.
     */
    private boolean editLayout;
    /**
     * Action i is drawn at slot i, so at most seven actions show; the space stage fills all seven.
     * Each id keys its own lay_slotN_x and lay_slotN_y prefs.
     */
    private static final String[] SLOT_IDS = {"slot0", "slot1", "slot2", "slot3", "slot4", "slot5", "slot6"};
    // Default action slot positions, as fractions of the view.
    private static final float[][] SLOT_DEFAULTS = {
            {0.94f, 0.30f}, {0.94f, 0.46f}, {0.94f, 0.62f}, {0.85f, 0.38f},
            {0.85f, 0.54f}, {0.85f, 0.70f}, {0.85f, 0.22f}};
    /**
     * Set on touch-down in the editor to the nearest element id and cleared on release; null means
     * later moves are ignored.
     */
    private String editing;          // id of the element being dragged

    /**
     * Polled by modeTick; stageOf turns the returned id into a stage.
     */
    static native int nativeGameMode();

    /**
     * Time of the last tap click; a touchpad press within DOUBLE_TAP_MS of it starts a left drag
     * at once.
     */
    private long lastTapTime;
    /**
     * Footer button rects, set by drawPanel; panelCloseBig copies the footer Close button so
     * panelTap can test it.
     */
    private final RectF panelLayout = new RectF(), panelSupport = new RectF(),
            panelGitHub = new RectF(), panelCloseBig = new RectF();

    private Stage stage = Stage.OTHER;
    /**
     * rightTaps makes taps right-click, boxArmed makes the next drag a left drag and is cleared
     * when it ends, holdLeft stops space drags from flying; enterStage clears all three.
     */
    private boolean rightTaps, boxArmed, holdLeft;

    /**
     * -1 marks a cursor not yet placed; the first touch centres it, and only then is the touchpad
     * dot drawn.
     */
    private float cursorX = -1, cursorY;

    /**
     * Set when a long press has already right-clicked, so the release is not also taken as a tap.
     */
    private boolean longPressFired;

    /**
     * Toggled by the Cam button; it turns every one-finger drag into a camera turn and disables
     * map panning and flying.
     */
    private boolean camLock;
    /**
     * Set through setStick; null until then, and each use checks for that.
     */
    private SporeStick stick;

    /**
     * Handle centre as fractions 0 to 1 of the view size, saved as ui_handle_x and ui_handle_y;
     * onDraw clamps the pixel position so the circle stays on screen.
     */
    private float handleFx, handleFy;

    private float camX, camY; // cursor position during a camera drag
    private float lastMidX, lastMidY; // two-finger centroid, for camera turn
    private float lastSpan; // two-finger spread, for mouse-wheel zoom
    private float wheelAccum; // spread change not yet big enough for one notch

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // Single-line text, no suggestions, no fullscreen editor.
        outAttrs.inputType = android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        // Paired with onCheckIsTextEditor, this lets the soft keyboard opened by toggleKeyboard
        // deliver text through this view.
        outAttrs.imeOptions = EditorInfo.IME_ACTION_DONE
                | EditorInfo.IME_FLAG_NO_EXTRACT_UI
                | EditorInfo.IME_FLAG_NO_FULLSCREEN;
        return SporeText.connect(this);
    }

    /** Lets the soft keyboard attach to this view. */
    @Override
    public boolean onCheckIsTextEditor() {
        // Returning true tells the input method manager this view accepts text, which the soft
        // keyboard needs to attach.
        return true;
    }

    /** Per-stage tip, hidden again after a few seconds. */
    private String hint;
    /**
     * Posted 6 s after enterStage sets a hint; enterStage removes it first, so each new hint gets
     * the full time.
     */
    private final Runnable hideHint = () -> { hint = null; invalidate(); };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys rejected by forwardsKey get the default View handling; the rest are sent to the
        // game and marked handled.
        if (!forwardsKey(keyCode)) return super.onKeyDown(keyCode, event);
        SDLActivity.onNativeKeyDown(keyCode);
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (!forwardsKey(keyCode)) return super.onKeyUp(keyCode, event);
        SDLActivity.onNativeKeyUp(keyCode);
        return true;
    }

    /** System keys stay with Android; the rest go to the game. */
    private static boolean forwardsKey(int keyCode) {
        // Back, volume, mute, power and home stay with the system; every other key code is sent to
        // the game.
        return keyCode != KeyEvent.KEYCODE_BACK
                && keyCode != KeyEvent.KEYCODE_VOLUME_UP
                && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN
                && keyCode != KeyEvent.KEYCODE_VOLUME_MUTE
                && keyCode != KeyEvent.KEYCODE_POWER
                && keyCode != KeyEvent.KEYCODE_HOME;
    }

    /** Shows or hides the soft keyboard. */
    private void toggleKeyboard() {
        // With no input method service nothing happens.
        InputMethodManager imm =
                (InputMethodManager) getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) return;
        // Take focus so the keyboard attaches to this view.
        setFocusableInTouchMode(true);
        // The view takes focus before the toggle, so the keyboard that opens is bound to this
        // view.
        requestFocus();
        imm.toggleSoftInput(
                InputMethodManager.SHOW_FORCED, 0);
    }

    /** Per-stage action buttons. */
    private final List<Button> actions = new ArrayList<>();

    /**
     * First action whose rect holds the point; rects come from drawActions, so before the first
     * draw, or while the editor hides them, nothing is hit.
     */
    private Button hitAction(float x, float y) {
        for (Button b : actions) if (b.rect.contains(x, y)) return b;
        return null;
    }

    /** Sends a mouse event at a view position, offset to the game surface. */
    private static void mouse(int button, int action, float x, float y) {
        // Subtracts the surface offset from applyScreen: with 240 px of left letterbox, a touch at
        // x 500 reaches the game at x 260.
        SDLActivity.onNativeMouse(button, action, x - surfaceX, y - surfaceY, false);
    }

    /** Mouse-wheel notches. */
    private static void wheel(float notches) {
        // A scroll event carrying the notch count in its y value; positive notches are sent for a
        // growing pinch.
        SDLActivity.onNativeMouse(0, MotionEvent.ACTION_SCROLL, 0f, notches, false);
    }

    /**
     * Press and release in the same call, a zero-length tap.
     */
    private static void key(int keyCode) {
        SDLActivity.onNativeKeyDown(keyCode);
        SDLActivity.onNativeKeyUp(keyCode);
    }

    /** Ctrl+Z. */
    private static void undo() {
        // Ctrl goes down before Z and up after it, so the game sees Z with the modifier held.
        SDLActivity.onNativeKeyDown(KeyEvent.KEYCODE_CTRL_LEFT);
        key(KeyEvent.KEYCODE_Z);
        SDLActivity.onNativeKeyUp(KeyEvent.KEYCODE_CTRL_LEFT);
    }

    /** Ctrl+Y. */
    private static void redo() {
        SDLActivity.onNativeKeyDown(KeyEvent.KEYCODE_CTRL_LEFT);
        key(KeyEvent.KEYCODE_Y);
        SDLActivity.onNativeKeyUp(KeyEvent.KEYCODE_CTRL_LEFT);
    }

    /** Sizes and offsets the game surface for the Screen setting: a centred
     *  16:9 box or the safe area. */
    private void applyScreen(Context context) {
        // Full screen (0), a context that is not SporeActivity, or a missing surface leave the
        // layout alone; in this class only the constructor calls this, so a change takes effect
        // after a restart.
        if (sScreen.value() == 0 || !(context instanceof SporeActivity)) return;
        SporeActivity activity = (SporeActivity) context;
        View surface = activity.surface();
        if (surface == null) return;
        DisplayMetrics m = new DisplayMetrics();
        // Real metrics cover the whole display, system bars included.
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(m);
        // Take the longer side as the landscape width.
        int spanW = Math.max(m.widthPixels, m.heightPixels);
        // Orientation-proof: a 1080 x 2400 or 2400 x 1080 report both give spanW 2400 and spanH
        // 1080.
        int spanH = Math.min(m.widthPixels, m.heightPixels);
        int pad = 0, top = 0, right = 0, bottom = 0;
        int w, h;
        if (sScreen.value() == 1) {
            // Centred 16:9 box.
            int fitW = Math.min(spanW, spanH * 16 / 9);
            // For 2400 x 1080: fitW = min(2400, 1080 * 16 / 9 = 1920) = 1920 and fitH = min(1080,
            // 2400 * 9 / 16 = 1350) = 1080, so pad = 240 on each side and top = 0; integer
            // division rounds down.
            int fitH = Math.min(spanH, spanW * 9 / 16);
            pad = (spanW - fitW) / 2;
            top = (spanH - fitH) / 2;
            right = pad; bottom = top;
        } else {
            // Safe area: the screen minus the display cutout and rounded corners.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Window metrics exist from API 30; on older systems the safe-area branch reports
                // no insets and falls to the fixed margin below.
                WindowInsets insets = activity.getWindowManager().getCurrentWindowMetrics().getWindowInsets();
                DisplayCutout cutout = insets.getDisplayCutout();
                if (cutout != null) {
                    pad = cutout.getSafeInsetLeft();
                    right = cutout.getSafeInsetRight();
                    top = cutout.getSafeInsetTop();
                    bottom = cutout.getSafeInsetBottom();
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // Rounded corners widen the left and right insets.
                    pad = Math.max(pad, Math.max(radius(insets, RoundedCorner.POSITION_TOP_LEFT),
                                                 radius(insets, RoundedCorner.POSITION_BOTTOM_LEFT)));
                    // Each side takes the larger of its cutout inset and its two corner radii.
                    right = Math.max(right, Math.max(radius(insets, RoundedCorner.POSITION_TOP_RIGHT),
                                                     radius(insets, RoundedCorner.POSITION_BOTTOM_RIGHT)));
                }
            }
        }
        // No side insets reported: keep a fixed margin on both sides.
        if (sScreen.value() == 2 && pad == 0 && right == 0) {
            // 32 dp on both sides; at density 2.75 that is 88 px each.
            pad = right = Math.round(32 * density);
        }
        // For the 16:9 example this gives 2400 - 240 - 240 = 1920 by 1080.
        w = spanW - pad - right;
        h = spanH - top - bottom;
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, h);
        lp.leftMargin = pad; lp.topMargin = top;
        surface.setLayoutParams(lp);
        // The parent shows black around the shrunken surface.
        if (surface.getParent() instanceof View) ((View) surface.getParent()).setBackgroundColor(Color.BLACK);
        surfaceX = pad; surfaceY = top;
        // Passed to the native side through the environment.
        try { Os.setenv("SOLDEDOR_SURFACE_SIZE", w + "x" + h, true); }
        catch (ErrnoException ignored) {}
        // For the 16:9 example the environment variable above holds "1920x1080" and the log line
        // reads "screen 1: 1920x1080 at 240,0".
        Log.i("soldedor", "screen " + sScreen.value() + ": " + w + "x" + h + " at " + pad + "," + top);
    }

    /**
     * A corner the system does not report counts as radius 0.
     */
    private static int radius(WindowInsets insets, int corner) {
        RoundedCorner c = insets.getRoundedCorner(corner);
        return c == null ? 0 : c.getRadius();
    }
    /**
     * While set, touches go to panelTap on release, the hint is not drawn and drawPanel runs at
     * the end of each onDraw.
     */
    private boolean panelOpen;

    /**
     * A tappable label with its action; rect is recomputed on each draw, and an empty rect cannot
     * be hit.
     */
    private static final class Button {
        final String label;
        final Runnable action;
        final RectF rect = new RectF();
        Button(String label, Runnable action) { this.label = label; this.action = action; }
    }

    /**
     * The menu row, built once in the constructor; its order is the order the buttons spread out
     * from the handle.
     */
    private final List<Button> buttons = new ArrayList<>();

    // Menu handle bounds, set on each draw.
    private final RectF handle = new RectF();
    /**
     * Toggled by a tap on the handle; only while it is set are menu buttons laid out and
     * hit-tested.
     */
    private boolean menuOpen;
    /**
     * Button under the finger at touch-down; its action runs only if the release is still inside
     * the same rect.
     */
    private Button pressedButton;

    private float scale() {
        return sScale.value() / 100f;
    }

    /** Scales a colour's alpha by the button opacity setting. */
    private int alphaOf(int color) {
        // Multiplies the alpha byte by the opacity percentage and keeps the colour: 0x900A1A2A at
        // 80% gives 144 * 80 / 100 = 115, so 0x730A1A2A.
        return (color & 0x00ffffff) | ((color >>> 24) * sAlpha.value() / 100 << 24);
    }
    /**
     * Outline colour of handle, menu and editor circles.
     */
    private static final int TEAL = 0xFF40D6C8;

    // Which of the four pan keys are held down.
    private final boolean[] panHeld = new boolean[4];

    /**
     * True for Russian or Ukrainian; checked on every call, so text built earlier keeps the
     * language it was built in.
     */
    static boolean ru() {
        return "ru".equals(Locale.getDefault().getLanguage())
                || "uk".equals(Locale.getDefault().getLanguage());
    }

    /**
     * Returns null for OTHER, so no hint box is shown there.
     */
    private static String hintFor(Stage stage) {
        boolean ru = ru();
        switch (stage) {
            case CELL:
                return ru ? "Клетка: тап или веди пальцем — плыть, щипок — зум"
                          : "Cell: tap or drag to swim, pinch to zoom";
            case CREATURE:
                return ru ? "Существо: тап — идти / действовать, палец — камера, стик — ходьба, 1–4 — способности"
                          : "Creature: tap to walk / act, drag to turn the camera, stick to walk, 1-4 abilities";
            case TRIBE: case CIV:
                return ru ? "Тап — выбрать, удержание — приказ, палец — двигать карту, два пальца — поворот, «Выбор» — рамка"
                          : "Tap to select, hold to order, drag to move the map, two fingers turn, Select for a box";
            case SPACE:
                return ru ? "Космос: стик — полёт, держи палец — лететь туда, ЛКМ — держать инструмент, два пальца — камера, +/− — высота"
                          : "Space: stick flies, hold a finger to fly there, LMB to hold a tool, two fingers turn, +/- altitude";
            case EDITOR:
                return ru ? "Редактор: тяни детали пальцем, два пальца — камера, щипок — зум, коснись детали и ▲/▼ — размер"
                          : "Editor: drag parts, two fingers turn the camera, pinch to zoom, tap a part and ▲/▼ to resize it";
            default:
                return null;
        }
    }

    /** Maps the game's mode id to a stage. */
    private static Stage stageOf(int mode) {
        // Ids are compared exactly and anything unlisted is OTHER; CIV and TRIBE share the same
        // buttons and hint.
        switch (mode) {
            case 23415808: return Stage.CELL;
            case 23415809: return Stage.CREATURE;
            case 23415810: return Stage.TRIBE;
            case 23415812: return Stage.CIV;
            case 23415813: return Stage.SPACE;
            case 14408609: return Stage.EDITOR;
            default: return Stage.OTHER;
        }
    }

    /** Switches the action buttons, hint and stick to a new stage. */
    private void enterStage(Stage newStage) {
        // Toggles belong to one stage, so they are cleared before the new buttons appear.
        stage = newStage;
        rightTaps = false; boxArmed = false; holdLeft = false;
        actions.clear();
        hint = hintFor(stage);
        // The old hide timer is removed so it cannot cut the new hint short; a null hint simply
        // clears the box.
        handler.removeCallbacks(hideHint);
        if (hint != null) handler.postDelayed(hideHint, 6000);
        switch (newStage) {
            case SPACE: case CREATURE:
                // Digit keys are tapped, not held.
                for (int d = 1; d <= 4; d++) actions.add(keyButton(String.valueOf(d), KeyEvent.KEYCODE_1 + d - 1));
                if (newStage == Stage.SPACE) {
                    // Both key codes go down together, so the game gets the plus whichever key it
                    // listens for.
                    actions.add(keysButton("+", KeyEvent.KEYCODE_EQUALS, KeyEvent.KEYCODE_NUMPAD_ADD));
                    actions.add(keysButton("−", KeyEvent.KEYCODE_MINUS, KeyEvent.KEYCODE_NUMPAD_SUBTRACT));
                    // Only space gets this toggle, which stops drags from flying and makes them
                    // hold the left button.
                    actions.add(new Button(ru() ? "ЛКМ" : "LMB", this::toggleHoldLeft));
                }
                break;
            case TRIBE: case CIV:
                actions.add(new Button(ru() ? "Приказ" : "Order", this::toggleRightTaps));
                actions.add(new Button(ru() ? "Выбор" : "Select", this::armBox));
                break;
            case EDITOR:
                // These labels are not localized, unlike Order, Select and LMB.
                actions.add(new Button("Undo", SporeControls::undo));
                actions.add(new Button("Redo", SporeControls::redo));
                // Wheel notches resize the selected part.
                actions.add(new Button("▲", () -> wheel(1)));
                // Seven buttons at most, matching the slot count: four digits, plus, minus and LMB
                // in space.
                actions.add(new Button("▼", () -> wheel(-1)));
                break;
            default: break;
        }
        // The stick is told whether the stage is space through useArrows.
        if (stick != null) {
            stick.useArrows(stage == Stage.SPACE);
            // Creature and space show the stick by default.
            boolean on = prefs.getBoolean("stick3_" + stage.name(),
                                          stage == Stage.CREATURE || stage == Stage.SPACE);
            // Visibility is remembered per stage under stick3_<STAGE>, written by the WASD button;
            // with no saved value creature and space show the stick.
            if (on) {
                stick.setVisibility(View.VISIBLE);
            } else if (stick.getVisibility() == View.VISIBLE) {
                // hide runs only on a visible stick, leaving a hidden one untouched.
                stick.hide();
            }
        }
        invalidate();
    }

    /** Taps several keys together. */
    private Button keysButton(String label, final int... keyCodes) {
        // All keys go down in order and come up together 250 ms later, a held press rather than an
        // instant tap.
        return new Button(label, () -> {
            for (int k : keyCodes) SDLActivity.onNativeKeyDown(k);
            handler.postDelayed(() -> {
                for (int k : keyCodes) SDLActivity.onNativeKeyUp(k);
            }, 250);
        });
    }

    private Button keyButton(String label, final int keyCode) {
        // The key is held for 120 ms before its release is posted.
        return new Button(label, () -> {
            SDLActivity.onNativeKeyDown(keyCode);
            handler.postDelayed(() -> SDLActivity.onNativeKeyUp(keyCode), 120);
        });
    }

    /**
     * Each toggle redraws so drawActions can show the button as active.
     */
    private void toggleRightTaps() { rightTaps = !rightTaps; invalidate(); }
    private void toggleHoldLeft() { holdLeft = !holdLeft; invalidate(); }
    private void armBox() { boxArmed = !boxArmed; invalidate(); }

    private boolean touchpad() {
        return sMode.value() == 1;
    }

    private float speed() {
        return sSpeed.value() / 100f;
    }

    /** Polls the game mode and switches stage when it changes. */
    private final Runnable modeTick = new Runnable() {
        // An UnsatisfiedLinkError from the native call counts as OTHER; enterStage runs only when
        // the stage differs from the current one.
        public void run() {
            Stage seen = Stage.OTHER;
            try {
                seen = stageOf(nativeGameMode());
            } catch (UnsatisfiedLinkError ignored) {}
            if (seen != stage) enterStage(seen);
            // Reposts itself every 500 ms until the view leaves its window; the first poll comes
            // 2 s after construction.
            handler.postDelayed(this, 500);
        }
    };

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The polls run on the main looper, which outlives the view and its activity.
        handler.removeCallbacks(modeTick);
        // fpsTick would otherwise keep reposting itself while the FPS readout is on.
        handler.removeCallbacks(fpsTick);
    }

    /**
     * Flying applies only in space, and only with camera lock, box select and left hold all off.
     */
    private final boolean dragFlies() {
        return !camLock && !boxArmed && !holdLeft && stage == Stage.SPACE;
    }

    /**
     * Offsets are measured from touch-down, so a finger held still past the dead zone keeps its
     * keys down. At density 3 the dead zone is 54 px: dx = 80, dy = -10 holds only A. Only changes
     * send events, and panKeys(0, 0) releases every held key.
     */
    private void panKeys(float dx, float dy) {
        float dead = 18 * density;
        boolean[] want = new boolean[] { dy > dead, dx > dead, dy < -dead, dx < -dead };
        for (int i = 0; i < 4; i++) {
            if (want[i] == panHeld[i]) continue;
            panHeld[i] = want[i];
            if (want[i]) SDLActivity.onNativeKeyDown(PAN_KEYS[i]);
            else SDLActivity.onNativeKeyUp(PAN_KEYS[i]);
        }
    }

    /**
     * Same order as panHeld: finger down holds W, right holds A, up holds S, left holds D.
     */
    private static final int[] PAN_KEYS = {KeyEvent.KEYCODE_W, KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_S, KeyEvent.KEYCODE_D};
    /**
     * Window for the touchpad double tap that starts a left drag.
     */
    private static final long DOUBLE_TAP_MS = 280;
    // Mouse buttons.
    private static final int LEFT = 1, RIGHT = 2, MIDDLE = 4;

    /**
     * A still press this long right-clicks, or in the map stages arms holdDrag.
     */
    private static final long LONG_PRESS_MS = 500;
    /**
     * Used in multiples: direct presses in plain stages wait 180 ms before holding the left
     * button, space flight waits 120 ms.
     */
    private static final long LEFT_DELAY_MS = 60;
    // Mouse actions.
    private static final int DOWN = 0, UP = 1, MOVE = 2;

    /**
     * Set once the finger strays more than 10 dp from touch-down; it cancels the long press and
     * lets a pending press start its drag.
     */
    private boolean moved;
    /**
     * Set after 12 dp of handle movement; a release without it toggles the menu instead of saving
     * a position.
     */
    private boolean handleDragged;

    /**
     * Gesture state, chosen on touch-down, moved on by timers and movement, and reset to NONE on
     * release.
     */
    private enum Mode { NONE, PENDING, LEFT_DRAG, CAM_DRAG, PAN, FLY, CURSOR, TWO_FINGER, BUTTON, PANEL, HANDLE, EDIT }
    private Mode mode = Mode.NONE;
    /**
     * Kept as fields so the same instances can be removed from the handler.
     */
    private final Runnable longPress = this::onLongPress;

    private final Runnable leftDown = this::startLeft;
    /** Set by a long press in the map stages: a drag after it becomes a left
     *  drag, a still release right-clicks. */
    private boolean holdDrag;

    /**
     * Order matters: codes must be set before the load loop, prefs and density before applyScreen,
     * and the settings loaded before applyScreen reads the Screen value.
     */
    public SporeControls(Context context) {
        super(context);
        sLanguage.codes = LANG_CODES;
        density = getResources().getDisplayMetrics().density;
        prefs = context.getSharedPreferences("controls", Context.MODE_PRIVATE);

        // Load each setting from the ini files or prefs, keeping the default when absent.
        for (Setting s : settings) {
            // Only the language setting has codes, so it is loaded as text and the rest as
            // numbers.
            if (s.codes != null) {
                // Lowercased so "RU-RU" matches "ru-ru" at position 3; an unknown code leaves
                // index 0, Auto.
                String code = readIniString(s.key, s.codes[0]).toLowerCase(Locale.ROOT);
                for (int i = 0; i < s.codes.length; i++) if (s.codes[i].equals(code)) s.index = i;
            } else {
                // Prefs-only settings come from prefs; engine and ini settings come only from our
                // own soldedor.ini. A stored value not among the values keeps the default.
                int v = !s.engine && !s.ini ? prefs.getInt(s.key, s.value()) : readIni(s.key, s.value());
                for (int i = 0; i < s.values.length; i++) if (s.values[i] == v) s.index = i;
            }
        }

        // Allocated once and reused by every draw of the sheet.
        for (int i = 0; i < settingRects.length; i++) {
            settingRects[i] = new RectF();
        }
        text.setColor(Color.WHITE);
        text.setTextAlign(Paint.Align.CENTER);

        // The handle defaults to the top centre.
        handleFx = prefs.getFloat("ui_handle_x", 0.5f);
        handleFy = prefs.getFloat("ui_handle_y", 0f);

        applyScreen(context);

        // Menu buttons are listed in the order they are laid out from the handle.
        buttons.add(new Button("Esc", () -> key(KeyEvent.KEYCODE_ESCAPE)));
        buttons.add(new Button("Cam", () -> { camLock = !camLock; invalidate(); }));
        // Toggles the stick and saves the choice for the current stage, so enterStage restores it
        // on the next visit.
        buttons.add(new Button("WASD", () -> {
            if (stick == null) return;
            boolean show = stick.getVisibility() != View.VISIBLE;
            if (show) stick.setVisibility(View.VISIBLE);
            else stick.hide();
            prefs.edit().putBoolean("stick3_" + stage.name(), show).apply();
            invalidate();
        }));
        buttons.add(new Button("Stages", this::unlockStages));
        // Opens the game's cheat console through the Ctrl+Shift+C sequence.
        buttons.add(new Button(ru() ? "Читы" : "Cheats", () -> console(0)));
        buttons.add(new Button("⌨", this::toggleKeyboard));
        // Opening the sheet clears engineChanged, so the restart toast covers only changes made
        // this time.
        buttons.add(new Button("⚙", () -> {
            panelOpen = true;
            engineChanged = false;
            invalidate();
        }));

        // The FPS readout starts refreshing at once when it is on; the first stage poll comes 2 s
        // later.
        if (sShowFps.value() == 1) handler.post(fpsTick);
        handler.postDelayed(modeTick, 2000);
    }

    void setStick(SporeStick stick) {
        // The stick gets a back-reference to this view.
        this.stick = stick;
        stick.under = this;
    }

    /**
     * Layout positions are fractions of the view, so they survive size changes; a missing key
     * gives the default d.
     */
    private float layX(String id, float d) { return prefs.getFloat("lay_" + id + "_x", d); }
    private float layY(String id, float d) { return prefs.getFloat("lay_" + id + "_y", d); }
    /** Default FPS label position: bottom-left, inside the game surface. */
    private float fpsDefX() { return getWidth() > 0 ? (8 * density + surfaceX) / getWidth() : 0.02f; }
    /**
     * 10 dp above the bottom edge; before layout, when the height is 0, a fixed 0.97 is used. The
     * x default at density 3 with 240 px of letterbox on a 2400 px view is (24 + 240) / 2400 =
     * 0.11.
     */
    private float fpsDefY() { return getHeight() > 0 ? (getHeight() - 10 * density) / getHeight() : 0.97f; }

    /**
     * The editor darkens the screen, draws every movable element as a circle and lays out Reset
     * and Done; onEditTouch hit-tests those two rects, so they work only after a draw.
     */
    private void drawEditor(Canvas canvas) {
        fill.setStyle(Paint.Style.FILL);
        fill.setColor(0x66000000);
        canvas.drawRect(0, 0, getWidth(), getHeight(), fill);
        text.setTextAlign(Paint.Align.CENTER);
        for (Object[] e : editElements()) {
            float cx = (float) e[1], cy = (float) e[2], r = (float) e[3];
            boolean active = e[0].equals(editing);
            fill.setStyle(Paint.Style.FILL);
            fill.setColor(active ? 0xC040D6C8 : 0x900A1A2A);
            canvas.drawCircle(cx, cy, r, fill);
            fill.setStyle(Paint.Style.STROKE);
            fill.setStrokeWidth(2 * density);
            fill.setColor(TEAL);
            canvas.drawCircle(cx, cy, r, fill);
            text.setColor(Color.WHITE);
            text.setTextSize(14 * density);
            canvas.drawText((String) e[4], cx, cy + 5 * density, text);
        }
        // Top bar: instruction, Reset and Done.
        float bw = 130 * density, bh = 40 * density, gap = 10 * density, top = 12 * density;
        String hint = ru() ? "Перетаскивайте кнопки" : "Drag the controls";
        text.setTextSize(15 * density);
        // The bar is centred as a whole: hint box, two gaps and two 130 dp buttons side by side.
        float hw = text.measureText(hint) + 30 * density;
        float total = hw + 2 * bw + 2 * gap;
        float x = (getWidth() - total) / 2f;
        RectF hintBox = new RectF(x, top, x + hw, top + bh);
        editReset.set(hintBox.right + gap, top, hintBox.right + gap + bw, top + bh);
        editDone.set(editReset.right + gap, top, editReset.right + gap + bw, top + bh);
        fill.setStyle(Paint.Style.FILL);
        fill.setColor(0xE00B1626);
        canvas.drawRoundRect(hintBox, 12 * density, 12 * density, fill);
        fill.setColor(0xFF6A3A3A);
        canvas.drawRoundRect(editReset, 12 * density, 12 * density, fill);
        fill.setColor(0xFF1D7A6A);
        canvas.drawRoundRect(editDone, 12 * density, 12 * density, fill);
        text.setColor(Color.WHITE);
        canvas.drawText(hint, hintBox.centerX(), hintBox.centerY() + 5 * density, text);
        canvas.drawText(ru() ? "Сброс" : "Reset", editReset.centerX(), editReset.centerY() + 5 * density, text);
        canvas.drawText(ru() ? "Готово" : "Done", editDone.centerX(), editDone.centerY() + 5 * density, text);
        text.setTextSize(14 * density);
    }

    /** Our own copy of the key = value settings file. */
    private File iniFile() {
        // Null when external storage is unavailable; every reader and writer treats null as no
        // file.
        File dir = getContext().getExternalFilesDir(null);
        return dir != null ? new File(dir, "soldedor.ini") : null;
    }

    /** The settings file in the game directory (SOLDEDOR_GAME, or game/ under
     *  the external files dir). */
    private File gameIniFile() {
        // Without SOLDEDOR_GAME in the environment, the game/ folder under the external files dir
        // is used.
        String game = null;
        try { game = Os.getenv("SOLDEDOR_GAME"); }
        catch (RuntimeException ignored) {}
        File dir = game != null ? new File(game) : new File(getContext().getExternalFilesDir(null), "game");
        return new File(dir, "soldedor.ini");
    }

    private String readIniString(String key, String dflt) {
        // The game directory's file wins over ours.
        String game = readIniFrom(gameIniFile(), key);
        // The game directory's value wins, then our own file, then dflt.
        if (game != null) return game;
        String own = readIniFrom(iniFile(), key);
        return own != null ? own : dflt;
    }

    /**
     * First line whose trimmed key matches case-insensitively wins; split with limit 2 keeps any =
     * inside the value, so "Locale = en-us" gives "en-us" for key "locale". A missing file gives
     * null.
     */
    private static String readIniFrom(File f, String key) {
        if (f == null) return null;
        try (BufferedReader r = new BufferedReader(new FileReader(f))) {
            String line;
            while ((line = r.readLine()) != null) {
                String[] kv = line.split("=", 2);
                if (kv.length == 2 && kv[0].trim().equalsIgnoreCase(key)) return kv[1].trim();
            }
        } catch (IOException ignored) {}
        return null;
    }

    /**
     * Reads only our own file; a non-numeric value for the key returns dflt at once, without
     * looking at later lines.
     */
    private int readIni(String key, int dflt) {
        File f = iniFile();
        if (f == null) return dflt;
        try (BufferedReader r = new BufferedReader(new FileReader(f))) {
            String line;
            while ((line = r.readLine()) != null) {
                String[] kv = line.split("=", 2);
                if (kv.length == 2 && kv[0].trim().equalsIgnoreCase(key)) {
                    return Integer.parseInt(kv[1].trim());
                }
            }
        } catch (IOException | NumberFormatException ignored) {}
        return dflt;
    }

    private void writeIni(String key, int value) {
        // Stored as decimal text, the same form readIni parses.
        writeIniString(key, String.valueOf(value));
    }

    private void writeIniString(String key, String value) {
        writeIniTo(iniFile(), key, value);
    }

    /**
     * Rewrites the whole file: every line for this key is dropped, duplicates included, and one
     * "key = value" line is appended at the end. A missing file yields just that line; read and
     * write errors are ignored.
     */
    private void writeIniTo(File f, String key, String value) {
        if (f == null) return;
        List<String> lines = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new FileReader(f))) {
            String line;
            while ((line = r.readLine()) != null) {
                // A line without = counts as its whole text for the key test, so comments and
                // blank lines are kept.
                if (!line.split("=", 2)[0].trim().equalsIgnoreCase(key)) lines.add(line);
            }
        } catch (IOException ignored) {}
        lines.add(key + " = " + value);
        try (FileWriter w = new FileWriter(f)) {
            for (String l : lines) w.write(l + "\n");
        } catch (IOException ignored) {}
    }

    private static float clamp(float v, float a, float b) {
        // With a = 0 and b = 1, -0.2 becomes 0 and 1.5 becomes 1.
        return v < a ? a : (v > b ? b : v);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Handle diameter 44 dp times the button scale and an 8 dp gap: at density 3 and 120% that
        // is 158.4 px, radius 79.2.
        float s = density * 44 * scale(), g = density * 8;
        float r = s / 2;
        // Clamping keeps the whole circle plus 4 dp inside the view, so the default handleFy of 0
        // draws the handle just below the top edge.
        float cx = clamp(handleFx * getWidth(), r + 4 * density, getWidth() - r - 4 * density);
        float cy = clamp(handleFy * getHeight(), r + 4 * density, getHeight() - r - 4 * density);

        handle.set(cx - r, cy - r, cx + r, cy + r);
        fill.setStyle(Paint.Style.FILL);
        fill.setColor(alphaOf(menuOpen ? 0xD040D6C8 : 0x900A1A2A));
        // In the editor only the outline and icon are drawn here; the editor overlay paints its
        // own circle for the handle.
        if (!editLayout) canvas.drawCircle(cx, cy, r, fill);
        fill.setStyle(Paint.Style.STROKE);
        fill.setStrokeWidth(2 * density);
        fill.setColor(TEAL);
        canvas.drawCircle(cx, cy, r, fill);
        fill.setStyle(Paint.Style.FILL);
        text.setColor(Color.WHITE);
        text.setTextSize(20 * density);
        canvas.drawText(menuOpen ? "×" : "☰", cx, cy + 7 * density, text);

        // Yellow dots on the handle show camera lock on the left and a visible stick on the right.
        boolean showStick = stick != null && stick.getVisibility() == View.VISIBLE;
        if (camLock || showStick) {
            fill.setColor(0xFFFFD24A);
            if (camLock) canvas.drawCircle(cx - r * 0.55f, cy - r * 0.75f, 4 * density, fill);
            if (showStick) canvas.drawCircle(cx + r * 0.55f, cy - r * 0.75f, 4 * density, fill);
        }

        // Menu entries open away from whichever screen side the handle is on.
        boolean openLeft = cx > getWidth() / 2f;
        // First button starts one gap beyond the handle, on the side away from the nearer screen
        // edge.
        float x = openLeft ? cx - r - g - s : cx + r + g;

        text.setTextSize(14 * density);
        for (Button b : buttons) {
            // A closed menu empties every rect, so its buttons cannot be hit.
            if (!menuOpen) { b.rect.setEmpty(); continue; }
            b.rect.set(x, cy - r, x + s, cy + r);
            // Cam and WASD are lit when their state is on, matched by label.
            boolean active = (b.label.equals("Cam") && camLock)
                    || (b.label.equals("WASD") && showStick);
            fill.setColor(active ? 0xD040D6C8 : 0xC00A1A2A);
            canvas.drawRoundRect(b.rect, 12 * density, 12 * density, fill);
            fill.setStyle(Paint.Style.STROKE);
            fill.setStrokeWidth(1.5f * density);
            fill.setColor(TEAL);
            canvas.drawRoundRect(b.rect, 12 * density, 12 * density, fill);
            fill.setStyle(Paint.Style.FILL);
            canvas.drawText(b.label, b.rect.centerX(), b.rect.centerY() + 5 * density, text);
            // Each further button steps one width plus one gap further from the handle.
            x += (openLeft ? -(s + g) : (s + g));
        }

        drawActions(canvas, s, g);

        text.setColor(Color.WHITE);

        // The cursor dot shows only in touchpad mode, after the first touch has placed it.
        if (touchpad() && cursorX >= 0) {
            fill.setColor(0xCCFFFFFF);
            canvas.drawCircle(cursorX, cursorY, 7 * density, fill);
            fill.setColor(0xFF102030);
            canvas.drawCircle(cursorX, cursorY, 3 * density, fill);
        }

        if (sShowFps.value() == 1) {
            text.setTextSize(13 * density);
            text.setTextAlign(Paint.Align.LEFT);
            text.setShadowLayer(3 * density, 0, 0, Color.BLACK);
            // The FPS figure is read from the native side on each draw and placed at its layout
            // position.
            canvas.drawText(String.format(Locale.ROOT, "%.0f fps", nativeFps()),
                    layX("fps", fpsDefX()) * getWidth(), layY("fps", fpsDefY()) * getHeight(), text);
            text.clearShadowLayer();
            text.setTextAlign(Paint.Align.CENTER);
        }

        if (hint != null && !panelOpen) {
            text.setTextSize(15 * density);
            // The hint box is its text width plus 40 dp, never wider than the view minus 32 dp.
            float hw = Math.min(getWidth() - 32 * density, text.measureText(hint) + 40 * density);
            RectF box = new RectF((getWidth() - hw) / 2f, 12 * density, (getWidth() + hw) / 2f, 52 * density);
            fill.setStyle(Paint.Style.FILL);
            fill.setColor(0xD00A1A2A);
            canvas.drawRoundRect(box, 14 * density, 14 * density, fill);
            text.setColor(Color.WHITE);
            canvas.drawText(hint, box.centerX(), box.centerY() + 5 * density, text);
            text.setTextSize(14 * density);
        }

        // Editor and panel are drawn last so they cover everything else.
        if (editLayout) drawEditor(canvas);
        if (panelOpen) drawPanel(canvas);
    }

    /** Per-stage action buttons at their saved slot positions. */
    private void drawActions(Canvas canvas, float s, float g) {
        // Radius 29 dp times the scale; the editor draws the slots itself, so nothing is drawn
        // while it is open.
        if (actions.isEmpty() || editLayout) return;
        float r = density * 29 * scale();
        text.setTextSize(density * 16 * scale());
        // Stops at whichever runs out first, actions or slots.
        for (int i = 0; i < actions.size() && i < SLOT_IDS.length; i++) {
            Button b = actions.get(i);
            float bx = layX(SLOT_IDS[i], SLOT_DEFAULTS[i][0]) * getWidth();
            float by = layY(SLOT_IDS[i], SLOT_DEFAULTS[i][1]) * getHeight();
            b.rect.set(bx - r, by - r, bx + r, by + r);
            // Active state is matched by label in either language.
            boolean active = (b.label.equals("Order") || b.label.equals("Приказ")) && rightTaps
                    || (b.label.equals("Select") || b.label.equals("Выбор")) && boxArmed
                    || (b.label.equals("LMB") || b.label.equals("ЛКМ")) && holdLeft;
            fill.setStyle(Paint.Style.FILL);
            fill.setColor(alphaOf(active ? 0xD0FFB03A : 0x900A1A2A));
            canvas.drawOval(b.rect, fill);
            fill.setStyle(Paint.Style.STROKE);
            fill.setStrokeWidth(2 * density);
            fill.setColor(alphaOf(active ? 0xFFFFB03A : TEAL));
            canvas.drawOval(b.rect, fill);
            fill.setStyle(Paint.Style.FILL);
            text.setColor(alphaOf(Color.WHITE));
            canvas.drawText(b.label, b.rect.centerX(), b.rect.centerY() + 6 * density * scale(), text);
        }
        text.setTextSize(14 * density);
        text.setColor(Color.WHITE);
    }

    /** Mouse button that turns the camera: middle in the map and space stages, right elsewhere. */
    private int turnButton() {
        // The map and space stages turn with the middle button; creature, cell, editor and OTHER
        // use the right button.
        if (stage != Stage.TRIBE && stage != Stage.CIV && stage != Stage.SPACE) return RIGHT;
        return MIDDLE;
    }

    /**
     * Lays out and draws the settings sheet, storing every hit rect for panelTap.
     */
    private void drawPanel(Canvas canvas) {
        // Shrink the sheet to fit the screen height.
        int rows = Math.max(graphics.length, controlsSettings.length);
        // Scale factor that fits the sheet height: seven rows need 156 + 7 * 42 = 450 units, so a
        // 1080 px high view gives 2.4 per unit.
        float fit = getHeight() / (156 + rows * 42f);
        // The sheet never draws larger than its dp size: at density 3 and 1080 px high, f = min(3,
        // 2.4) = 2.4.
        float f = Math.min(density, fit);
        float w = Math.min(getWidth() - 24 * f, 700 * f);
        // Header 56, column titles 26, rows 42 each and footer 62: for seven rows 438 units,
        // 1051.2 px at f = 2.4.
        float h = 56 * f + 26 * f + rows * 42 * f + 62 * f;
        // Centred, but at least 6 units from the top; the example gives y = 14.4.
        float x = (getWidth() - w) / 2f, y = Math.max(6 * f, (getHeight() - h) / 2f);
        panel.set(x, y, x + w, y + h);

        fill.setStyle(Paint.Style.FILL);
        fill.setColor(0xF20B1626);
        canvas.drawRoundRect(panel, 20 * f, 20 * f, fill);
        fill.setStyle(Paint.Style.STROKE);
        fill.setStrokeWidth(1.5f * f);
        fill.setColor(0xFF2A5A6A);
        canvas.drawRoundRect(panel, 20 * f, 20 * f, fill);
        fill.setStyle(Paint.Style.FILL);

        float pad = 16 * f;
        text.setTextAlign(Paint.Align.LEFT);
        text.setColor(Color.WHITE);
        text.setTextSize(19 * f);
        canvas.drawText(ru() ? "Настройки" : "Settings", x + pad, y + 30 * f, text);
        text.setTextSize(11 * f);
        text.setColor(0xFF8AA8B8);
        // The subtitle also explains that * marks settings applied after a restart.
        canvas.drawText("Spore Android port by ExampleDev" + (ru() ? "   ·   * — после перезапуска" : "   ·   * = after restart"), x + pad, y + 47 * f, text);

        // Small × square in the top-right corner of the sheet.
        panelClose.set(x + w - pad - 34 * f, y + 12 * f, x + w - pad, y + 46 * f);
        fill.setColor(0xFF1A2C3C);
        canvas.drawRoundRect(panelClose, 10 * f, 10 * f, fill);
        text.setTextAlign(Paint.Align.CENTER);
        text.setColor(Color.WHITE);
        text.setTextSize(18 * f);
        canvas.drawText("×", panelClose.centerX(), panelClose.centerY() + 6 * f, text);

        float gap = 6 * f;
        // Two columns sharing the width left after three paddings.
        float colW = (w - pad * 3) / 2f;
        String[] columns = {ru() ? "ГРАФИКА" : "GRAPHICS", ru() ? "УПРАВЛЕНИЕ" : "CONTROLS"};
        Setting[][] pages = {graphics, controlsSettings};

        for (int col = 0; col < 2; col++) {
            float cx = x + pad + col * (colW + pad);
            float cy = y + 56 * f;
            text.setTextAlign(Paint.Align.LEFT);
            text.setTextSize(11 * f);
            text.setColor(TEAL);
            canvas.drawText(columns[col], cx + 4 * f, cy + 14 * f, text);
            cy += 26 * f;

            for (Setting s : pages[col]) {
                // The row rect is stored at the setting's position in settings, where panelTap
                // looks for it.
                int index = Arrays.asList(settings).indexOf(s);
                RectF r = settingRects[index];
                // Rows are 36 units tall on a 42-unit pitch.
                r.set(cx, cy, cx + colW, cy + 36 * f);
                fill.setColor(0xFF142638);
                canvas.drawRoundRect(r, 10 * f, 10 * f, fill);

                text.setTextAlign(Paint.Align.LEFT);
                text.setTextSize(13 * f);
                text.setColor(Color.WHITE);
                // Engine settings get " *" after their label.
                canvas.drawText(s.label() + (s.engine ? " *" : ""), r.left + 12 * f, r.centerY() + 5 * f, text);

                text.setTextAlign(Paint.Align.CENTER);
                text.setColor(0xFF6A8A9A);
                text.setTextSize(pad);
                // The ‹ sits just right of the row's middle, the › at its right end and the value
                // between them.
                canvas.drawText("‹", r.right - r.width() * 0.48f + 12 * f, r.centerY() + gap, text);
                canvas.drawText("›", r.right - 12 * f, r.centerY() + gap, text);
                text.setColor(TEAL);
                text.setTextSize(13 * f);
                canvas.drawText(s.names[s.index], r.right - r.width() * 0.24f, r.centerY() + 5 * f, text);

                cy += 42 * f;
            }
        }

        // Footer buttons sit 12 units below the top of the 62-unit footer.
        float fy = y + h - 62 * f + 12 * f;
        // Four equal buttons with five paddings around them.
        float bw = (w - pad * 5) / 4f;
        panelLayout.set(x + pad, fy, x + pad + bw, fy + 38 * f);
        panelSupport.set(panelLayout.right + pad, fy, panelLayout.right + pad + bw, fy + 38 * f);
        panelGitHub.set(panelSupport.right + pad, fy, panelSupport.right + pad + bw, fy + 38 * f);
        // The Close rect is local, so it is copied into panelCloseBig for panelTap.
        RectF close = new RectF(panelGitHub.right + pad, fy, panelGitHub.right + pad + bw, fy + 38 * f);
        fill.setColor(0xFF1D5A6A);
        canvas.drawRoundRect(panelLayout, 10 * f, 10 * f, fill);
        fill.setColor(0xFF7A3A6E);
        canvas.drawRoundRect(panelSupport, 10 * f, 10 * f, fill);
        fill.setColor(0xFF2D333B);
        canvas.drawRoundRect(panelGitHub, 10 * f, 10 * f, fill);
        fill.setColor(0xFF22384A);
        canvas.drawRoundRect(close, 10 * f, 10 * f, fill);
        text.setTextAlign(Paint.Align.CENTER);
        text.setColor(Color.WHITE);
        text.setTextSize(14 * f);
        canvas.drawText(ru() ? "Раскладка" : "Layout", panelLayout.centerX(), panelLayout.centerY() + 5 * f, text);
        canvas.drawText("Patreon", panelSupport.centerX(), panelSupport.centerY() + 5 * f, text);
        canvas.drawText("GitHub", panelGitHub.centerX(), panelGitHub.centerY() + 5 * f, text);
        canvas.drawText(ru() ? "Закрыть" : "Close", close.centerX(), close.centerY() + 5 * f, text);
        panelCloseBig.set(close);
    }

    /**
     * Map stages pan by dragging unless the camera is locked or a box select is armed.
     */
    private boolean dragPansMap() { return !camLock && !boxArmed && (stage == Stage.TRIBE || stage == Stage.CIV); }
    /**
     * Camera lock turns the camera in any stage; otherwise only the creature stage does, and not
     * while a box select is armed.
     */
    private boolean dragTurnsCamera() { return camLock || (!boxArmed && stage == Stage.CREATURE); }

    static native float nativeFps();

    /** Moves the cursor, then presses and releases a button there. */
    private void click(float x, float y, int button) {
        // Move now, button down at 60 ms, release at 210 ms, so the game sees the cursor arrive
        // before the press.
        mouse(0, MOVE, x, y);
        handler.postDelayed(() -> mouse(button, DOWN, x, y), 60);
        handler.postDelayed(() -> mouse(0, UP, x, y), 210);
    }

    /**
     * Posted 500 ms after a press; it acts only if the press is still pending and has not moved.
     */
    private void onLongPress() {
        if (mode == Mode.PENDING && !moved) {
            // A pending left hold is cancelled so it cannot start after the long press.
            handler.removeCallbacks(leftDown);
            if (dragPansMap()) {
                // Map stages: a drag after the hold becomes a left drag,
                // a still release right-clicks.
                holdDrag = true;
                // mode stays PENDING, so a later move calls startLeft, which with holdDrag set
                // skips panning and starts a drag.
                buzz(HapticFeedbackConstants.LONG_PRESS);
                return;
            }
            // mode NONE makes later moves of this touch do nothing; longPressFired keeps the
            // release from tapping.
            longPressFired = true;
            mode = Mode.NONE;
            buzz(HapticFeedbackConstants.LONG_PRESS);
            click(px(downX), py(downY), RIGHT);
        }
    }

    /** In touchpad mode events go to the cursor, not the finger. */
    private float px(float raw) { return touchpad() ? cursorX : raw; }
    /**
     * Direct mode uses the finger's own position.
     */
    private float py(float raw) { return touchpad() ? cursorY : raw; }

    /**
     * Touch-down point and the position of the previous event, in view pixels.
     */
    private float downX, downY, lastX, lastY;

    /** Turns a pending press into the drag that fits the stage. */
    private void startLeft() {
        // Reached from the leftDown timer, from onMove once the finger moved, or at once on a
        // touchpad double tap. A press that is no longer pending ignores it, so a late timer after
        // release does nothing.
        if (mode != Mode.PENDING) return;
        handler.removeCallbacks(longPress);
        // The checks run in order, pan, fly, camera, left drag, so the first that applies decides.
        if (dragPansMap() && !holdDrag) {
            mode = Mode.PAN;
            return;
        }
        if (dragFlies()) {
            // Space: fly with the right button held.
            mode = Mode.FLY;
            // Flight holds the right button at the finger.
            mouse(0, MOVE, lastX, lastY);
            mouse(RIGHT, DOWN, lastX, lastY);
            return;
        }

        if (dragTurnsCamera()) {
            mode = Mode.CAM_DRAG;
            // The camera drag starts at the press point and then accumulates scaled finger deltas
            // in onMove.
            camX = px(downX); camY = py(downY);
            mouse(0, MOVE, camX, camY);
            mouse(turnButton(), DOWN, camX, camY);
        } else {
            mode = Mode.LEFT_DRAG;
            mouse(0, MOVE, px(downX), py(downY));
            mouse(LEFT, DOWN, px(downX), py(downY));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Single-finger coordinates; the two-finger code reads each pointer itself.
        int action = event.getActionMasked();
        float x = event.getX(), y = event.getY();
        // The first touch ever places the cursor at the view centre.
        if (cursorX < 0) { cursorX = getWidth() / 2f; cursorY = getHeight() / 2f; }

        // The editor takes every event, buttons and gestures included.
        if (editLayout) { onEditTouch(action, x, y); return true; }

        // On touch-down the targets are tried in order: open panel, handle, menu buttons, action
        // buttons, then the game.
        if (action == MotionEvent.ACTION_DOWN) {
            longPressFired = false;
            holdDrag = false;
            moved = false;
            if (panelOpen) {
                mode = Mode.PANEL;
                return true;
            }
            if (handle.contains(x, y)) {
                mode = Mode.HANDLE;
                handleDragged = false;
                downX = x; downY = y;
                return true;
            }

            // Menu buttons are tested only while the menu is open; action buttons always are.
            Button hit = menuOpen ? hitButton(x, y) : null;
            if (hit == null) hit = hitAction(x, y);
            if (hit != null) {
                pressedButton = hit;
                mode = Mode.BUTTON;
                return true;
            }

            // Game gestures start here, with down and last positions reset to the finger.
            lastX = downX = x; lastY = downY = y;
            // A touchpad press within 280 ms of the last tap starts a left drag at once, a
            // tap-then-drag gesture.
            if (touchpad() && System.currentTimeMillis() - lastTapTime < DOUBLE_TAP_MS) {
                mode = Mode.PENDING;
                startLeft();
                return true;
            }
            // Touchpad: a touch moves the cursor, the click comes on release.
            // Direct: the cursor follows the finger.
            mode = (touchpad() && !dragTurnsCamera()) ? Mode.CURSOR : Mode.PENDING;
            // A touchpad press in a camera-turn stage stays pending so its drag can turn the
            // camera.
            if (!touchpad()) {
                // Direct mode moves the game cursor to the finger straight away.
                mouse(0, MOVE, x, y);
                // In stages where a drag is a plain left drag, a press held 180 ms becomes a left
                // hold, which also cancels the 500 ms long press.
                if (mode == Mode.PENDING && !touchpad()
                        && !dragTurnsCamera() && !dragPansMap() && !dragFlies()) {
                    handler.postDelayed(leftDown, LEFT_DELAY_MS * 3);
                }

            }
            // Space flight starts after 120 ms and posts no long press; every other press posts
            // one, which a CURSOR-mode press ignores because it is not pending.
            if (mode == Mode.PENDING && !touchpad() && dragFlies())
                handler.postDelayed(leftDown, LEFT_DELAY_MS * 2);
            else handler.postDelayed(longPress, LONG_PRESS_MS);
            return true;
        }

        if (mode == Mode.PANEL) {
            // The sheet acts on release, at the point where the finger lifts.
            if (action == MotionEvent.ACTION_UP) panelTap(x, y);
            return true;
        }

        if (mode == Mode.HANDLE) {
            // Movement under 12 dp is not a drag; once dragging, the handle follows the finger as
            // a fraction of the view.
            if (action == MotionEvent.ACTION_MOVE
                    && (handleDragged || Math.hypot(x - downX, y - downY) > 12 * density)) {
                handleDragged = true;
                handleFx = clamp(x / getWidth(), 0f, 1f);
                handleFy = clamp(y / getHeight(), 0f, 1f);
                invalidate();
            } else if (action == MotionEvent.ACTION_UP) {
                if (handleDragged) {
                    // A dragged handle saves its position at release; a tap toggles the menu.
                    prefs.edit().putFloat("ui_handle_x", handleFx).putFloat("ui_handle_y", handleFy).apply();
                } else {
                    menuOpen = !menuOpen;
                    buzz(HapticFeedbackConstants.VIRTUAL_KEY);
                }
                mode = Mode.NONE;
                invalidate();
            }
            return true;
        }

        if (mode == Mode.BUTTON) {
            if (action == MotionEvent.ACTION_UP) {
                // Sliding off the button before release cancels it.
                if (pressedButton != null && pressedButton.rect.contains(x, y)) {
                    buzz(HapticFeedbackConstants.VIRTUAL_KEY);
                    pressedButton.action.run();
                    invalidate();
                }
                pressedButton = null;
                mode = Mode.NONE;
            }
            return true;
        }

        switch (action) {
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger cancels pending timers, ends any one-finger drag and starts a
                // camera turn held from the view centre.
                if (event.getPointerCount() == 2) {
                    handler.removeCallbacks(leftDown);
                    handler.removeCallbacks(longPress);
                    // End the one-finger drag where it is before the turn begins.
                    if (mode == Mode.CAM_DRAG) mouse(0, UP, camX, camY);
                    else if (mode == Mode.LEFT_DRAG) mouse(0, UP, px(lastX), py(lastY));
                    else if (mode == Mode.FLY) mouse(0, UP, lastX, lastY);
                    panKeys(0, 0); // release any held pan keys
                    mode = Mode.TWO_FINGER;
                    // Starting centroid of the two fingers; onMove turns the camera by how far it
                    // moves.
                    lastMidX = (event.getX(0) + event.getX(1)) / 2f;
                    lastMidY = (event.getY(0) + event.getY(1)) / 2f;
                    // The turn drags the cursor from the view centre.
                    camX = getWidth() / 2f; camY = getHeight() / 2f;
                    // Starting spread; pinch changes are measured from here.
                    lastSpan = span(event);
                    wheelAccum = 0;
                    mouse(0, MOVE, camX, camY);
                    mouse(turnButton(), DOWN, camX, camY);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting either finger ends the turn, and the remaining finger does nothing until
                // a new touch.
                if (mode == Mode.TWO_FINGER) {
                    mouse(0, UP, camX, camY);
                    mode = Mode.NONE;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                onMove(event, x, y);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Neither timer may fire after the finger is up.
                handler.removeCallbacks(longPress);
                handler.removeCallbacks(leftDown);
                // A release ends a touch in one of three ways. A held map press that never moved
                // right-clicks. A drag, or any mode other than pending or cursor, releases its
                // button or keys. Anything else is a tap. A cancel releases but never clicks.
                boolean up = action == MotionEvent.ACTION_UP;
                // A map-stage long press released where it started right-clicks at the release
                // point.
                if (up && holdDrag && !moved && mode == Mode.PENDING) {
                    // Map stages: a long press released in place right-clicks.
                    click(px(x), py(y), RIGHT);
                } else if (longPressFired || moved || (mode != Mode.PENDING && mode != Mode.CURSOR)) {
                    // Each mode releases what it was holding.
                    if (mode == Mode.LEFT_DRAG) {
                        mouse(0, UP, px(x), py(y));
                        // Box select is one-shot: it is cleared when its drag ends.
                        boxArmed = false;
                    } else if (mode == Mode.CAM_DRAG || mode == Mode.TWO_FINGER) {
                        mouse(0, UP, camX, camY);
                    } else if (mode == Mode.PAN) {
                        panKeys(0, 0); // let go of every direction at once
                    } else if (mode == Mode.FLY) {
                        mouse(0, UP, x, y);
                    }
                } else if (up) {
                    // A tap left-clicks, or right-clicks while Order is on, and records the time
                    // for the touchpad double tap.
                    click(px(x), py(y), rightTaps ? RIGHT : LEFT);
                    lastTapTime = System.currentTimeMillis();
                    buzz(HapticFeedbackConstants.KEYBOARD_TAP);
                }
                // A press still pending at a release was clicked; its release comes at 210 ms, the
                // park after it.
                if (!touchpad()) parkIfAtEdge(x, y, mode == Mode.PENDING ? 300 : 120);
                // Every release returns to NONE, so the next touch starts fresh.
                mode = Mode.NONE;
                invalidate();
                break;
        }
        return true;
    }

    /** Moves the cursor back to the centre after a touch near the screen edge. */
    private void parkIfAtEdge(float x, float y, long delay) {
        // Edge zones are 6% of the width and 8% of the height: on 2400 x 1080, 144 px and 86.4 px.
        float margin = getWidth() * 0.06f;
        float marginY = getHeight() * 0.08f;
        // A release in the middle leaves the cursor where it is.
        if (x > margin && x < getWidth() - margin
                && y > marginY && y < getHeight() - marginY) return;
        // The move back to the centre waits for the given delay so it lands after any click in
        // progress.
        handler.postDelayed(() -> mouse(0, MOVE,
                getWidth() / 2f, getHeight() / 2f), delay);
    }

    private void onMove(MotionEvent event, float x, float y) {
        // Per-event deltas for the relative modes; lastX and lastY are updated at the end for
        // every mode.
        float dx = x - lastX, dy = y - lastY;
        // Past 10 dp from touch-down the touch counts as moved, and the long press is cancelled.
        if (!moved && Math.hypot(x - downX, y - downY) > 10 * density) {
            moved = true;
            handler.removeCallbacks(longPress);
        }
        switch (mode) {
            case PAN:
                // Panning uses the offset from touch-down, so keys stay held while the finger
                // rests away from its start.
                panKeys(x - downX, y - downY);
                break;
            case PENDING:
                if (moved) {
                    // Only now is it a drag.
                    handler.removeCallbacks(leftDown);
                    // The pending left timer is removed so startLeft runs only once.
                    startLeft();
                }
                break;
            case CURSOR:
                // Relative and scaled: 20 px of finger travel at Fast moves the cursor 32 px, kept
                // inside the view.
                cursorX = clamp(cursorX + dx * speed(), 0, getWidth() - 1);
                cursorY = clamp(cursorY + dy * speed(), 0, getHeight() - 1);
                mouse(0, MOVE, cursorX, cursorY);
                invalidate();
                break;
            case LEFT_DRAG:
                if (touchpad()) {
                    cursorX = clamp(cursorX + dx * speed(), 0, getWidth() - 1);
                    cursorY = clamp(cursorY + dy * speed(), 0, getHeight() - 1);
                    mouse(LEFT, MOVE, cursorX, cursorY);
                    invalidate();
                } else {
                    // Direct mode drags at the finger itself.
                    mouse(LEFT, MOVE, x, y);
                }
                break;
            case FLY:
                mouse(RIGHT, MOVE, x, y);
                break;
            case CAM_DRAG:
                // Scaled deltas accumulate without bounds, since the turn is read from cursor
                // motion.
                camX += dx * speed(); camY += dy * speed();
                mouse(turnButton(), MOVE, camX, camY);
                break;
            // Two fingers: the midpoint's movement turns the camera and the
            // spread zooms through the wheel.
            case TWO_FINGER: {
                // Returns without updating lastX and lastY when a pointer is gone.
                if (event.getPointerCount() < 2) return;
                float mx = (event.getX(0) + event.getX(1)) / 2f;
                float my = (event.getY(0) + event.getY(1)) / 2f;
                // The centroid's motion, scaled by camera speed, moves the held turn button.
                camX += (mx - lastMidX) * speed();
                camY += (my - lastMidY) * speed();
                lastMidX = mx; lastMidY = my;
                mouse(turnButton(), MOVE, camX, camY);
                float span = span(event);
                // One wheel notch per 40 dp of spread change: at density 3 that is 120 px, so
                // growing the spread by 300 px adds 2.5.
                wheelAccum += (span - lastSpan) / (density * 40);
                lastSpan = span;
                // Whole notches are sent one by one and the remainder kept: 2.5 sends two +1
                // notches and leaves 0.5 for the next move.
                while (Math.abs(wheelAccum) >= 1) {
                    float step = Math.signum(wheelAccum);
                    wheel(step);
                    wheelAccum -= step;
                }
                break;
            }
            default:
                break;
        }
        lastX = x; lastY = y;
    }

    private static float span(MotionEvent e) {
        // Distance between the first two pointers.
        return (float) Math.hypot(e.getX(0) - e.getX(1), e.getY(0) - e.getY(1));
    }

    private void buzz(int feedbackConstant) {
        // Haptics only while the Vibration setting is on.
        if (sVibrate.value() == 1) performHapticFeedback(feedbackConstant);
    }

    private Button hitButton(float x, float y) {
        // Same test as hitAction, over the menu row.
        for (Button b : buttons) if (b.rect.contains(x, y)) return b;
        return null;
    }

    private void closePanel() {
        panelOpen = false;
        // The toast appears only if an engine setting changed since the sheet was opened.
        if (engineChanged) {
            Toast.makeText(getContext(),
                    ru() ? "Настройки со * применятся после перезапуска игры"
                         : "Restart the game to apply the * settings",
                    Toast.LENGTH_LONG).show();
        }
        invalidate();
    }

    private void panelTap(float x, float y) {
        // Either close button, or any tap outside the sheet, closes it.
        if (panelClose.contains(x, y) || panelCloseBig.contains(x, y) || !panel.contains(x, y)) {
            closePanel();
            return;
        }
        if (panelSupport.contains(x, y)) {
            // The footer link buttons are handed to SetupActivity with this view's context.
            SetupActivity.openSupport(getContext());
            return;
        }
        if (panelGitHub.contains(x, y)) {
            SetupActivity.openGitHub(getContext());
            return;
        }
        // The sheet closes before the editor opens, so only the editor is drawn.
        if (panelLayout.contains(x, y)) {
            closePanel();
            startLayoutEditor();
            return;
        }
        // A tap on a row cycles that setting and applies it at once.
        for (int i = 0; i < settings.length; i++) {
            RectF r = settingRects[i];
            if (r.contains(x, y)) {
                Setting s = settings[i];
                // The ‹ area steps back, anywhere else steps forward.
                boolean back = x < r.right - r.width() * 0.22f && x > r.right - r.width() * 0.48f;
                // In a 300 px row starting at 0, taps with 156 < x < 234 step back and the rest of
                // the row steps forward.
                int n = s.values.length;
                // Steps wrap: stepping back from index 0 of five values gives 4, forward from 4
                // gives 0.
                s.index = back ? (s.index + n - 1) % n : (s.index + 1) % n;
                buzz(HapticFeedbackConstants.KEYBOARD_TAP);
                applySetting(s);
                invalidate();
                return;
            }
        }
    }

    private void applySetting(Setting s) {
        // Engine settings only write the ini file and wait for a restart; the others take effect
        // now.
        if (s.engine) {
            if (s.codes != null) {
                // The language code text goes to our own file.
                writeIniString(s.key, s.codes[s.index]);
                // Keep the game directory's copy in step if it already has the key.
                File f = gameIniFile();
                // readIniString prefers the game directory's file, so that copy is updated too
                // when it already has the key; otherwise it would keep overriding the new value.
                if (f.exists() && readIniFrom(f, s.key) != null) writeIniTo(f, s.key, s.codes[s.index]);
            } else {
                // Numeric engine settings are written as decimal text.
                writeIni(s.key, s.value());
            }
            // Only the Pretty tier keeps every mip level.
            if (s == sQuality) writeIni("texture_skip_mips", s.value() == 2 ? 0 : 1);
            // Pretty (2) writes texture_skip_mips = 0, Fast and Balanced write 1; either way the
            // restart toast will show.
            engineChanged = true;
        } else {
            // The FPS limit goes to both the ini file and prefs; every other setting in this
            // branch goes to prefs only.
            if (s.ini) writeIni(s.key, s.value());
            prefs.edit().putInt(s.key, s.value()).apply();
            if (s == sFps) {
                // The cap applies at once; a missing native method is ignored.
                try { nativeSetFpsLimit(s.value()); } catch (UnsatisfiedLinkError ignored) {}
            }
            // Turning the readout on starts the refresh; turning it off lets the next tick end the
            // loop.
            if (s == sShowFps && s.value() == 1) { handler.post(fpsTick); }
            // Size and opacity also change the stick, which re-reads its layout.
            if (s == sScale || s == sAlpha) { if (stick != null) stick.applyLayout(); }
        }
    }

    // The FPS readout refreshes on its own while it is on; when off it stops.
    private final Runnable fpsTick = new Runnable() {
        // Redraws the readout, then reposts only while it is still on.
        public void run() {
            invalidate();
            if (sShowFps.value() == 1) handler.postDelayed(this, 500);
        }
    };

    /** Lets the user drag the controls around until Done. */
    private void startLayoutEditor() {
        // The menu closes, and the shared SporeStick.editing flag tells the stick to show its edit
        // state.
        editLayout = true;
        menuOpen = false;
        SporeStick.editing = true;
        if (stick != null) stick.invalidate();
        invalidate();
    }

    private void stopLayoutEditor() {
        editLayout = false;
        SporeStick.editing = false;
        // On Done the stick re-reads the positions saved while editing.
        if (stick != null) stick.applyLayout();
        invalidate();
    }

    /** Element centres in the editor, id / x / y / radius / label. */
    private List<Object[]> editElements() {
        // Each entry is {id, x, y, radius, label}; drawEditor and onEditTouch read fields by
        // position, so the order must stay the same. Slots show the current stage's action labels,
        // or 1 to 7 past the last action; the FPS radius ignores the button size.
        List<Object[]> out = new ArrayList<>();
        float w = getWidth(), h = getHeight(), s = scale();
        out.add(new Object[] {"handle", handleFx * w, handleFy * h, 22 * density * s, "☰"});
        out.add(new Object[] {"stick", layX("stick", SporeStick.STICK_X) * w, layY("stick", SporeStick.STICK_Y) * h, 62 * density * s, ru() ? "Стик" : "Stick"});
        out.add(new Object[] {"jump", layX("jump", SporeStick.JUMP_X) * w, layY("jump", SporeStick.JUMP_Y) * h, 36 * density * s, ru() ? "Прыжок" : "Jump"});
        out.add(new Object[] {"fps", layX("fps", fpsDefX()) * w, layY("fps", fpsDefY()) * h, 24 * density, "FPS"});
        for (int i = 0; i < SLOT_IDS.length; i++) {
            String label = i < actions.size() ? actions.get(i).label : String.valueOf(i + 1);
            out.add(new Object[] {SLOT_IDS[i], layX(SLOT_IDS[i], SLOT_DEFAULTS[i][0]) * w,
                    layY(SLOT_IDS[i], SLOT_DEFAULTS[i][1]) * h, 29 * density * s, label});
        }
        return out;
    }

    private final RectF panel = new RectF();
    private final RectF panelClose = new RectF();
    /**
     * Reset and Done rects, set by drawEditor.
     */
    private final RectF editReset = new RectF();
    private final RectF editDone = new RectF();

    /** Nearest element within its own radius, and it follows the finger. */
    private void onEditTouch(int action, float x, float y) {
        if (action == MotionEvent.ACTION_DOWN) {
            editing = null;
            // Done leaves the editor at once.
            if (editDone.contains(x, y)) { stopLayoutEditor(); return; }
            if (editReset.contains(x, y)) {
                // Reset removes every lay_ key, returning all elements to their defaults, and puts
                // the handle back at top centre.
                SharedPreferences.Editor e = prefs.edit();
                for (String k : prefs.getAll().keySet()) if (k.startsWith("lay_")) e.remove(k);
                e.putFloat("ui_handle_x", 0.5f).putFloat("ui_handle_y", 0f).apply();
                handleFx = 0.5f; handleFy = 0f;
                buzz(HapticFeedbackConstants.LONG_PRESS);
                invalidate();
                return;
            }
            // The nearest element wins, if the finger is within 1.3 times its radius plus 8 dp: at
            // density 3 a 29 dp slot at 100% takes touches up to 137.1 px away.
            float best = Float.MAX_VALUE;
            for (Object[] e : editElements()) {
                float d = (float) Math.hypot(x - (float) e[1], y - (float) e[2]);
                if (d < (float) e[3] * 1.3f + 8 * density && d < best) { best = d; editing = (String) e[0]; }
            }
        } else if (editing != null) {
            // Dragged elements stay between 2% and 98% of the view.
            float fx = clamp(x / getWidth(), 0.02f, 0.98f), fy = clamp(y / getHeight(), 0.02f, 0.98f);
            if (editing.equals("handle")) { handleFx = fx; handleFy = fy; }
            if (action == MotionEvent.ACTION_MOVE) {
                // Layout positions are saved on every move; the handle lives in its fields and is
                // saved only at release.
                if (!editing.equals("handle"))
                    prefs.edit().putFloat("lay_" + editing + "_x", fx).putFloat("lay_" + editing + "_y", fy).apply();
                invalidate();
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                if (editing.equals("handle"))
                    prefs.edit().putFloat("ui_handle_x", handleFx).putFloat("ui_handle_y", handleFy).apply();
                editing = null;
                invalidate();
            }
        }
    }

    /** Opens the cheat console, types the unlock command and closes it again. */
    private void unlockStages() {
        // Timeline: the console opens over 0 to 500 ms, the command is typed at 1000 ms, Enter is
        // pressed from 1400 to 1550 ms and the console toggles again from 2200 ms.
        console(0);
        handler.postDelayed(() -> SporeText.type("levels -unlock"), 1000);
        handler.postDelayed(() -> SDLActivity.onNativeKeyDown(KeyEvent.KEYCODE_ENTER), 1400);
        handler.postDelayed(() -> SDLActivity.onNativeKeyUp(KeyEvent.KEYCODE_ENTER), 1550);
        console(2200);
        // The toast appears at once, before the command has been typed.
        Toast.makeText(getContext(),
                "All stages unlocked (cheat console: levels -unlock)",
                Toast.LENGTH_LONG).show();
    }

    /** Ctrl+Shift+C toggles the game's cheat console. */
    private void console(long delay) {
        // Timeline from delay: Ctrl and Shift down at 0, C down at 150 ms, C up at 350 ms, both
        // modifiers up at 500 ms.
        handler.postDelayed(() -> {
            SDLActivity.onNativeKeyDown(KeyEvent.KEYCODE_CTRL_LEFT);
            SDLActivity.onNativeKeyDown(KeyEvent.KEYCODE_SHIFT_LEFT);
        }, delay);
        handler.postDelayed(() -> SDLActivity.onNativeKeyDown(KeyEvent.KEYCODE_C), 150 + delay);
        handler.postDelayed(() -> SDLActivity.onNativeKeyUp(KeyEvent.KEYCODE_C), 350 + delay);
        handler.postDelayed(() -> {
            SDLActivity.onNativeKeyUp(KeyEvent.KEYCODE_SHIFT_LEFT);
            SDLActivity.onNativeKeyUp(KeyEvent.KEYCODE_CTRL_LEFT);
        }, 500 + delay);
    }

    /** Back sends Escape to the game. */
    static boolean onBack(Activity activity) {
        // Always reports Back as handled after sending an Escape tap.
        key(KeyEvent.KEYCODE_ESCAPE);
        return true;
    }
}
