/*
 * Turns touches into key presses for SDL and shares the screen with the view behind it. A finger
 * landing inside the stick or Jump circle claims that pointer id. moveKnob turns the stick offset
 * into the four direction keys through setKeys, which sends only changes. forward relays every
 * unclaimed pointer to under. applyLayout reads size, opacity and positions from preferences and
 * needs a nonzero view size. The static editing flag stops both touch handling and drawing.
 */
package com.soldedor.game;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.libsdl.app.SDLActivity;

/**
 * On-screen controls: a virtual stick on the left that presses the four direction keys
 * (WASD or the arrow keys), and a Jump button on the right that presses space. Keys are
 * injected through {@code SDLActivity.onNativeKeyDown/onNativeKeyUp}. Every pointer that is
 * not held by the stick or the Jump button is forwarded to the view underneath.
 */
public class SporeStick extends View {
    
    /**
     * Index order is up, left, down, right, the same order as held and the setKeys arguments.
     */
    private static final int[] WASD = new int[] {KeyEvent.KEYCODE_W, KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_S, KeyEvent.KEYCODE_D};
    private static final int[] ARROWS = new int[] {KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_LEFT,
            KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT};
    /**
     * Swapped only by useArrows, which releases the held keys first.
     */
    private int[] keys = WASD;
    private final SharedPreferences prefs;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float cx, cy, radius;
    private float jumpX, jumpY, jumpR;
    private float knobX, knobY;
    /**
     * Last state sent for each direction, so setKeys can inject only the transitions.
     */
    private final boolean[] held = new boolean[4];
    private int alpha = 255;
    /**
     * -1 means no pointer is claimed; onTouchEvent uses -2 to mark a cancel.
     */
    private int stickPointer = -1;
    private int jumpPointer = -1;
    private final float density = getResources().getDisplayMetrics().density;
    /**
     * Holds no alpha byte; argb supplies it.
     */
    private static final int TEAL = 0x40D6C8;

    public SporeStick(Context context) {
        super(context);
        prefs = context.getSharedPreferences("controls", Context.MODE_PRIVATE);
        setVisibility(GONE);
    }
    
    void useArrows(boolean arrows) {
        int[] next = arrows ? ARROWS : WASD;
        // Releasing under the old mapping before swapping keeps a key from staying down after its
        // code is no longer tracked.
        if (next == keys) return;
        setKeys(false, false, false, false);
        keys = next;
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        applyLayout();
    }

    void applyLayout() {
        int w = getWidth(), h = getHeight();
        // Before the first layout the size is zero, and fractional positions would collapse to the
        // origin.
        if (w == 0 || h == 0) return;
        // Percent values: ui_scale 150 gives s = 1.5, so radius = 93 dp; ui_alpha 80 gives
        // round(0.8 * 255) = 204.
        float s = prefs.getInt("ui_scale", 100) / 100f;
        alpha = Math.round(prefs.getInt("ui_alpha", 80) / 100f * 255f);
        radius = 62f * density * s;
        jumpR = 36f * density * s;
        // Positions are stored as fractions of the view size, so on a 2000 px wide view the
        // default 0.13 puts the stick at x = 260.
        cx = prefs.getFloat("lay_stick_x", STICK_X) * w;
        cy = prefs.getFloat("lay_stick_y", STICK_Y) * h;
        jumpX = prefs.getFloat("lay_jump_x", JUMP_X) * w;
        jumpY = prefs.getFloat("lay_jump_y", JUMP_Y) * h;
        knobX = cx;
        knobY = cy;
        invalidate();
    }

    static final float STICK_X = 0.13f, STICK_Y = 0.7f;
    static final float JUMP_X = 0.79f, JUMP_Y = 0.84f;

    static boolean editing;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (editing) return false;
        // Rejecting a DOWN outside both circles means this view does not take the rest of that
        // gesture.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN
                && !inStick(ev.getX(), ev.getY()) && !inJump(ev.getX(), ev.getY()))
            return false;
        return super.dispatchTouchEvent(ev);
    }

    View under; // view behind this one that receives the other touches

    private void forward(MotionEvent ev) {
        // Relay every pointer except our own to the view underneath.
        if (under == null) return;
        int action = ev.getActionMasked();
        int actionIdx = ev.getActionIndex();
        int n = ev.getPointerCount();
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
        // m counts the kept pointers; actionIdxM is the acting pointer's position in the filtered
        // arrays, or -1 if the acting pointer was dropped.
        int m = 0, actionIdxM = -1;
        for (int i = 0; i < n; i++) {
            int id = ev.getPointerId(i);
            if (id == stickPointer || id == jumpPointer) continue;
            if (i == actionIdx) actionIdxM = m;
            pp[m] = new MotionEvent.PointerProperties();
            pc[m] = new MotionEvent.PointerCoords();
            ev.getPointerProperties(i, pp[m]);
            ev.getPointerCoords(i, pc[m]);
            m++;
        }
        if (m == 0) return;
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            if (actionIdxM < 0) return; // the acting pointer is one of ours
            // Filtering shifts indexes, so the index is re-encoded. With pointers stick, A, B and
            // B going down, B sits at filtered index 1, so the action becomes POINTER_DOWN with
            // index 1. A lone remaining pointer becomes a plain DOWN.
            action = m == 1 ? MotionEvent.ACTION_DOWN
                    : MotionEvent.ACTION_POINTER_DOWN | (actionIdxM << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
            if (actionIdxM < 0) return;
            action = m == 1 ? MotionEvent.ACTION_UP
                    : MotionEvent.ACTION_POINTER_UP | (actionIdxM << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        }
        // Precision values are fixed at 1 and the edge flags at 0.
        MotionEvent out = MotionEvent.obtain(ev.getDownTime(), ev.getEventTime(), action, m,
                pp, pc, ev.getMetaState(), ev.getButtonState(), 1f, 1f,
                ev.getDeviceId(), 0, ev.getSource(), ev.getFlags());
        under.onTouchEvent(out);
        // The event came from obtain, so it is recycled once it has been delivered.
        out.recycle();
    }

    private boolean inStick(float x, float y) {
        // The hit area is 1.4 times the drawn radius, so a touch slightly outside the ring still
        // grabs the stick.
        return Math.hypot(x - cx, y - cy) < radius * 1.4f;
    }

    private boolean inJump(float x, float y) {
        return Math.hypot(x - jumpX, y - jumpY) < jumpR * 1.3f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        int idx = ev.getActionIndex();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                float x = ev.getX(idx), y = ev.getY(idx);
                // The stick is tested first, so a touch inside both areas goes to the stick.
                if (stickPointer < 0 && inStick(x, y)) {
                    stickPointer = ev.getPointerId(idx);
                    moveKnob(x, y);
                } else if (jumpPointer < 0 && inJump(x, y)) {
                    jumpPointer = ev.getPointerId(idx);
                    SDLActivity.onNativeKeyDown(KeyEvent.KEYCODE_SPACE);
                    performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    invalidate();
                }
                // Forwarding after claiming filters the newly claimed pointer out of what under
                // receives.
                forward(ev);
                return true;
            }
            case MotionEvent.ACTION_MOVE:
                forward(ev);
                for (int i = 0; i < ev.getPointerCount(); i++)
                    if (ev.getPointerId(i) == stickPointer)
                        moveKnob(ev.getX(i), ev.getY(i));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL: {
                // A cancel carries no single pointer, so the sentinel releases both the stick and
                // Jump.
                int id = action == MotionEvent.ACTION_CANCEL ? -2
                        : ev.getPointerId(idx);
                forward(ev);
                if (id == stickPointer || id == -2) {
                    stickPointer = -1;
                    knobX = cx;
                    knobY = cy;
                    setKeys(false, false, false, false);
                }
                if (id == jumpPointer || id == -2) {
                    // Space is released only if a Jump press was actually sent.
                    if (jumpPointer >= 0) SDLActivity.onNativeKeyUp(KeyEvent.KEYCODE_SPACE);
                    jumpPointer = -1;
                }
                invalidate();
                return true;
            }
        }
        return true;
    }

    private void moveKnob(float x, float y) {
        float dx = x - cx, dy = y - cy;
        float d = (float) Math.hypot(dx, dy);
        // Clamps the knob to the ring. With radius 100, a touch at offset (200, 0) gives d = 200,
        // scaled to dx = 100.
        if (d > radius) {
            dx *= radius / d;
            dy *= radius / d;
        }
        knobX = cx + dx;
        knobY = cy + dy;
        // Dead zone: no direction within 25% of the radius.
        if (d < radius * 0.25f) {
            setKeys(false, false, false, false);
        } else {
            double ang = Math.atan2(-dy, dx); // y inverted (up = forward)
            double sin = Math.sin(ang), cos = Math.cos(ang);
            // t is about 0.383, so each key is active within 67.5° of its axis. At 45°, sin = cos
            // ≈ 0.707, which presses up and right together. At 0° only right is pressed.
            double t = Math.sin(Math.toRadians(22.5));
            setKeys(sin > t, cos < -t, sin < -t, cos > t);
        }
        invalidate();
    }

    private void setKeys(boolean up, boolean left, boolean down, boolean right) {
        boolean[] now = new boolean[] {up, left, down, right};
        for (int i = 0; i < 4; i++) {
            if (now[i] != held[i]) {
                held[i] = now[i];
                if (held[i]) SDLActivity.onNativeKeyDown(keys[i]); else SDLActivity.onNativeKeyUp(keys[i]);
            }
        }
    }
    
    void hide() {
        // Releases every injected key before the view disappears, so none stays down in the game.
        setKeys(false, false, false, false);
        if (jumpPointer >= 0) SDLActivity.onNativeKeyUp(KeyEvent.KEYCODE_SPACE);
        jumpPointer = -1;
        stickPointer = -1;
        setVisibility(GONE);
    }

    private int argb(int a, int rgb) {
        // Scales the requested alpha by the user's opacity: a = 160 with alpha 204 gives 160 * 204
        // / 255 = 128.
        return (Math.min(255, a * alpha / 255) << 24) | rgb;
    }

    @Override
    protected void onDraw(Canvas c) {
        if (editing) return;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(argb(80, 0x0A1A2A));
        c.drawCircle(cx, cy, radius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f * density);
        paint.setColor(argb(160, TEAL));
        c.drawCircle(cx, cy, radius, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(argb(stickPointer >= 0 ? 208 : 144, TEAL));
        c.drawCircle(knobX, knobY, radius * 0.42f, paint);

        paint.setColor(argb(jumpPointer >= 0 ? 208 : 112, jumpPointer >= 0 ? TEAL : 0x0A1A2A));
        c.drawCircle(jumpX, jumpY, jumpR, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(argb(255, TEAL));
        c.drawCircle(jumpX, jumpY, jumpR, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(argb(255, 0xFFFFFF));
        paint.setTextAlign(Paint.Align.CENTER);
        // Text size reduces to 14 dp times the ui_scale factor, so the label grows with the
        // controls.
        paint.setTextSize(14f * density * radius / (62f * density));
        // The label language follows SporeControls.ru().
        c.drawText(SporeControls.ru() ? "Прыжок" : "Jump", jumpX, jumpY + 5f * density, paint);
    }
}
