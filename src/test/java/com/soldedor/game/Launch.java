package com.soldedor.game;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import org.robolectric.shadows.ShadowSurfaceView;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** Starts the app from its manifest and drives it as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class Launch {
    static final int CELL = 23415808, CREATURE = 23415809, TRIBE = 23415810, CIV = 23415812,
            SPACE = 23415813, EDITOR = 14408609;

    SporeActivity activity;
    SporeSurface surface;
    SporeControls controls;
    SporeStick stick;

    /** Starts the launcher activity of the manifest, as a fresh game process. */
    void launch() throws Exception {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage("com.soldedor.game");
        assertNotNull(intent);
        // A new process starts with no surface offsets and a game with no surface or FPS limit.
        for (String offset : new String[] {"surfaceX", "surfaceY"}) {
            Field f = SporeControls.class.getDeclaredField(offset);
            f.setAccessible(true);
            f.setFloat(null, 0);
        }
        Class<? extends Activity> start =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        activity = (SporeActivity) Robolectric.buildActivity(start, intent).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        surface = (SporeSurface) root.getChildAt(0);
        controls = (SporeControls) root.getChildAt(1);
        stick = (SporeStick) root.getChildAt(2);
        SporeSurface.nativeSurfaceGone();
        SporeControls.nativeSetFpsLimit(0);
        idle(0);
        started = new ArrayList<>(ShadowLog.getLogs());
        ShadowLog.clear();
    }

    List<ShadowLog.LogItem> started;

    /** Starts the app with the game in the given mode, after its first poll. */
    void launchIn(int mode) throws Exception {
        System.setProperty("soldedor.mode", String.valueOf(mode));
        launch();
        idle(2000);
        ShadowLog.clear();
    }

    @After
    public void gameQuits() {
        System.clearProperty("soldedor.mode");
    }

    /** The surface tells its callbacks that it has its size. */
    void surfaceChanged() {
        ShadowSurfaceView.FakeSurfaceHolder h = shadowOf(surface).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback cb : h.getCallbacks())
            cb.surfaceChanged(h, 0, surface.getWidth(), surface.getHeight());
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return app().getSharedPreferences("controls", Context.MODE_PRIVATE);
    }

    static File ini(String dir) {
        File d = new File(app().getExternalFilesDir(null), dir);
        d.mkdirs();
        return new File(d, "soldedor.ini");
    }

    static void write(File f, String text) throws IOException {
        try (FileWriter w = new FileWriter(f)) { w.write(text); }
    }

    static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()));
    }

    /** The game switches to another stage and the controls see it. */
    static void enter(int mode) {
        System.setProperty("soldedor.mode", String.valueOf(mode));
        idle(500);
        sdl();
    }

    static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** What the game received: the SDL stand-in's log since the last clear. */
    static List<String> sdl() {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem i : ShadowLog.getLogsForTag("SDL")) out.add(i.msg);
        ShadowLog.clear();
        return out;
    }

    static String m(int button, int action, float x, float y) {
        return "mouse " + button + " " + action + " " + x + " " + y + " false";
    }

    /** What the game gets from a touch at 300, 200 that clicks the button in place. */
    static List<String> clicked(int button) {
        return asList(m(0, 2, 300, 200), m(0, 2, 300, 200), m(button, 0, 300, 200), m(0, 1, 300, 200));
    }

    /** What the game gets from a touch at 300, 200 that holds the button and is released at endX. */
    static List<String> held(int button, float endX) {
        return asList(m(0, 2, 300, 200), m(0, 2, 300, 200), m(button, 0, 300, 200),
                m(button, 2, endX, 200), m(0, 1, endX, 200));
    }

    /** One touch event; pointer i has id i and sits at xy[2i], xy[2i + 1]. */
    void touch(int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            pp[i] = new MotionEvent.PointerProperties();
            pp[i].id = i;
            pp[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            pc[i] = new MotionEvent.PointerCoords();
            pc[i].x = xy[2 * i];
            pc[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, action, n, pp, pc, 0, 0, 1f, 1f,
                0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    /** A finger goes down, moves twice by dx, dy and lifts. */
    void drag(float x, float y, float dx, float dy) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_MOVE, x + dx, y + dy);
        touch(MotionEvent.ACTION_MOVE, x + 2 * dx, y + 2 * dy);
        touch(MotionEvent.ACTION_UP, x + 2 * dx, y + 2 * dy);
    }

    /** Taps the centre of what shows the label, as drawn now. */
    void tap(String label) {
        Drawn.Op op = draw(controls).find(label);
        assertNotNull(label, op);
        tap(op.x, op.y - 5);
    }

    static Drawn draw(android.view.View v) {
        Drawn c = new Drawn();
        v.draw(c);
        return c;
    }

    /** Records what a view draws, with the colour each piece had when it was drawn. */
    static final class Drawn extends Canvas {
        static final class Op {
            final String text;
            final float x, y, r;
            final int color;
            Op(String text, float x, float y, float r, int color) {
                this.text = text; this.x = x; this.y = y; this.r = r; this.color = color;
            }
        }

        final List<Op> ops = new ArrayList<>();

        @Override public void drawText(String t, float x, float y, Paint p) {
            ops.add(new Op(t, x, y, 0, p.getColor()));
        }

        @Override public void drawCircle(float x, float y, float r, Paint p) {
            ops.add(new Op("circle", x, y, r, p.getColor()));
        }

        @Override public void drawOval(RectF o, Paint p) {
            ops.add(new Op("oval", o.centerX(), o.centerY(), o.width() / 2, p.getColor()));
        }

        /** The last piece drawn with this text, or null. */
        Op find(String text) {
            Op found = null;
            for (Op op : ops) if (op.text.equals(text)) found = op;
            return found;
        }

        /** The piece drawn offset places after the first text that starts with the prefix. */
        Op near(String prefix, int offset) {
            for (int i = 0; i < ops.size(); i++)
                if (ops.get(i).text.startsWith(prefix)) return ops.get(i + offset);
            return null;
        }
    }
}
