/*
 * Draws an on-screen controller and turns up to ten tracked fingers into one controller snapshot,
 * which send() forwards through GameActivity.nativeTouchPad only when it differs from the last one
 * sent. When a finger goes down it is classed as a button press, the left movement stick (left of
 * stickSplit) or a look drag (right of it), and move events update that finger's part of the
 * state. A 100 ms poll, started by start() and stopped by stop(), reads the game's state bits to
 * track menu and minigame mode and to decide whether the pad is shown. While a menu is up the pad
 * hides and menuTouch turns touches into pointer, wheel and delayed press/release calls queued on
 * the main-looper handler. Outside minigames, look drags are gathered and converted into smoothed
 * right-stick output on each Choreographer frame, and a bottom-centre toggle lets the user hide or
 * show the controls.
 */
package com.evlelia.port;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.system.Os;
import android.view.Choreographer;
import android.view.HapticFeedbackConstants;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

/**
 * On-screen gamepad overlay. While a menu is up, touches the pad doesn't take are turned into
 * pointer, click and wheel input instead.
 */
final class TouchPad extends View {

    /**
     * MODE_ALWAYS keeps the pad up even while a full gamepad is in use; MODE_AUTO hides it then,
     * as decided in pollState.
     */
    static final int MODE_AUTO = 0, MODE_ALWAYS = 1;

    // Buttons, by the controller bit values they forward.
    private static final int A = 1 << 12, B = 1 << 13, X = 1 << 14, Y = 1 << 15;
    /**
     * LT and RT sit above the low 16 bits, so send() strips them from the button word and reports
     * them as trigger values of 255 or 0 instead.
     */
    private static final int LT = 1 << 16, RT = 1 << 17, LB = 1 << 8, RB = 1 << 9;
    private static final int DPAD_UP = 1, DPAD_DOWN = 1 << 1, DPAD_LEFT = 1 << 2, DPAD_RIGHT = 1 << 3;
    private static final int START = 1 << 4, BACK = 1 << 5;
    private static final int LTHUMB = 1 << 6, RTHUMB = 1 << 7;

    // Bits of GameActivity.nativeTouchPadState().
    private static final int STATE_MENU = 1 << 5, STATE_PAUSED = 1 << 6, STATE_MINIGAME = 1 << 7;

    /**
     * Set once per finger on ACTION_DOWN or ACTION_POINTER_DOWN in onTouchEvent, and it decides
     * how later moves of that finger are read.
     */
    private static final int KIND_STICK = 1;
    private static final int KIND_LOOK = 2;
    private static final int KIND_BUTTON = 3;
    private static final int KIND_TOGGLE = 4;

    // Menu gesture, decided by the first move past the slop.
    private static final int MENU_PENDING = 0;
    private static final int MENU_DRAG = 1;
    private static final int MENU_SCROLL = 2;

    // Most fingers tracked at once.
    private static final int POINTERS = 10;

    /**
     * One on-screen control. x and y are its centre and w and h its size, all filled by place()
     * from onSizeChanged; a round button uses w as its diameter.
     */
    private static final class Button {
        final int mask;
        final String label;
        final int color;
        final boolean round, face;
        float x, y, w, h;

        Button(int mask, String label, int color, boolean round, boolean face) {
            this.mask = mask;
            this.label = label;
            this.color = color;
            this.round = round;
            this.face = face;
        }

        /**
         * With slop 0 and w of 135 px, a round button takes touches up to 67.5 px from its centre;
         * a rectangle extends each half-size by the slop instead.
         */
        boolean hit(float px, float py, float slop) {
            if (round) {
                float dx = px - x, dy = py - y, r = w / 2 + slop;
                return dx * dx + dy * dy <= r * r;
            }
            return Math.abs(px - x) <= w / 2 + slop && Math.abs(py - y) <= h / 2 + slop;
        }
    }

    /**
     * A finger slot; id -1 marks it free, which is how touch(-1) finds room for a new finger.
     */
    private static final class Touch {
        int id = -1;
        int kind;
        float x, y;
        float lastX, lastY;

        // Where the finger went down; for a look finger in a minigame, the centre of its ring.
        float startX, startY;
        Button button;
    }

    private final Button[] buttons = {
            new Button(A, "A", 0xFF5DBB3A, true, true),
            new Button(B, "B", 0xFFE0453A, true, true),
            new Button(X, "X", 0xFF3C82E0, true, true),
            new Button(Y, "Y", 0xFFF0C030, true, true),
            new Button(LT, "LT", 0xFFE6E6E6, false, false),
            new Button(RT, "RT", 0xFFE6E6E6, false, false),
            new Button(LB, "LB", 0xFFE6E6E6, false, false),
            new Button(RB, "RB", 0xFFE6E6E6, false, false),
            new Button(DPAD_UP, "▲", 0xFFE6E6E6, false, false),
            new Button(DPAD_DOWN, "▼", 0xFFE6E6E6, false, false),
            new Button(DPAD_LEFT, "◀", 0xFFE6E6E6, false, false),
            new Button(DPAD_RIGHT, "▶", 0xFFE6E6E6, false, false),
            new Button(BACK, "BACK", 0xFFE6E6E6, false, false),
            new Button(START, "START", 0xFFE6E6E6, false, false),
            new Button(LTHUMB, "LS", 0xFFE6E6E6, true, false),
            new Button(RTHUMB, "RS", 0xFFE6E6E6, true, false),
    };
    /**
     * Fixed pool: a finger arriving when all slots are taken gets no slot and is ignored for its
     * whole life.
     */
    private final Touch[] touches = new Touch[POINTERS];

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final Path path = new Path();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final int mode;

    // Screen pixels per layout unit; the layout is 400 units on the view's short side.
    private float unit = 2.7f;
    /**
     * Read once per instance, so a change to the environment only takes effect on a new TouchPad.
     */
    private final float lookSensitivity = lookSensitivity();

    // Pointer holding the visibility toggle, or -1.
    private int toggleId = -1;
    /**
     * Toggle centre and size in pixels, set in onSizeChanged.
     */
    private float toggleX, toggleY, toggleW, toggleH;
    /**
     * shown follows pollState's verdict; userHidden is the user's own toggle choice and survives
     * show changes.
     */
    private boolean shown;
    private boolean userHidden;

    // Stick ring: current centre, resting centre, radius, and the x left of which a touch grabs it.
    private float stickX, stickY, stickHomeX, stickHomeY, stickRadius, stickSplit;
    /**
     * Left stick deflection, each in -1..1, with y positive upward.
     */
    private float moveX, moveY;

    // Right stick output, and the drag gathered since the last frame outside minigames.
    private float lookX, lookY;
    private float lookDX, lookDY;
    /**
     * Keeps at most one frame callback posted at a time.
     */
    private boolean frameQueued;
    private final Choreographer.FrameCallback frame = new Choreographer.FrameCallback() {
        @Override
        public void doFrame(long frameTimeNanos) {
            // Cleared before stepLook so that stepLook's own queueFrame can post the next frame.
            frameQueued = false;
            stepLook();
        }
    };

    /**
     * Menu gesture state: menuId is the tracked finger or -1, menuKind is a MENU_ value,
     * menuPressed is true once a press has actually gone out, and menuScroll holds the wheel
     * travel not yet emitted.
     */
    private boolean menu;
    private boolean minigame;
    private int menuId = -1;
    private int menuKind;
    private boolean menuPressed;
    private float menuX, menuY, menuStartX, menuStartY, menuScroll;
    /**
     * Kept as fields so hasCallbacks and removeCallbacks can find them when a gesture is flushed
     * or cancelled.
     */
    private final Runnable menuRelease = () -> GameActivity.nativeButton(false);

    private final Runnable menuPress = () -> GameActivity.nativeButton(true);

    /**
     * Runs 50 ms after a drag is recognised; it re-sends the latest finger position so the held
     * button continues from where the finger now is.
     */
    private final Runnable menuDragPress = () -> {
        GameActivity.nativeButton(true);
        menuPressed = true;
        menuPointer(menuX, menuY);
    };

    // While a full gamepad is in use the pad hides in MODE_AUTO; a touch brings it back.
    private int padDevice = GameControls.fullGamepadId();
    private boolean padInUse = padDevice >= 0;
    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            // Reposts itself, so one call to start() keeps the poll running until stop() removes
            // it.
            pollState();
            handler.postDelayed(this, 100);
        }
    };

    /**
     * Last values handed to the game; sentButtons starts at -1, which a real button mask never
     * equals, so the first send() always goes out.
     */
    private boolean sentActive;
    private int sentButtons = -1;
    private int sentLX, sentLY, sentRX, sentRY;


    TouchPad(Context context, String mode) {
        super(context);
        // Any other string, including null, gives MODE_AUTO.
        this.mode = "always".equals(mode) ? MODE_ALWAYS : MODE_AUTO;
        for (int i = 0; i < touches.length; i++) {
            touches[i] = new Touch();
        }
        // Centre alignment lets drawButton pass each button's centre x straight to drawText.
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        paint.setTextAlign(Paint.Align.CENTER);
        setHapticFeedbackEnabled(true);
    }

    /**
     * Removing first keeps a repeated start() from running two poll chains.
     */
    void start() {
        handler.removeCallbacks(poll);
        handler.post(poll);
    }

    /**
     * show(false) drops every finger and reports the pad inactive; menuCancel then discards any
     * queued click and releases a press that may already have gone out.
     */
    void stop() {
        handler.removeCallbacks(poll);
        show(false);
        menu = false;
        menuCancel();
    }

    /**
     * The first use polls at once, so in MODE_AUTO the pad hides without waiting for the next 100
     * ms tick.
     */
    void padUsed(int deviceId) {
        padDevice = deviceId;
        if (!padInUse) {
            padInUse = true;
            pollState();
        }
    }

    void deviceAdded(int id) {
        InputDevice device = InputDevice.getDevice(id);
        if (GameControls.fullGamepad(device)) {
            padUsed(id);
        }
    }

    /**
     * Only acts when the tracked pad is gone; it falls back to another full gamepad if there is
     * one, otherwise marks none in use.
     */
    void deviceRemoved() {
        if (padInUse && InputDevice.getDevice(padDevice) == null) {
            padDevice = GameControls.fullGamepadId();
            padInUse = padDevice >= 0;
            pollState();
        }
    }

    // Polled every 100 ms: follows the game's menu and minigame state and decides whether the pad
    // is shown.
    private void pollState() {
        int state = GameActivity.nativeTouchPadState();
        // A zero or negative state counts as no flags set; either the menu or the paused bit makes
        // the game modal.
        boolean modal = state > 0 && (state & (STATE_MENU | STATE_PAUSED)) != 0;
        if (modal != menu) {
            menu = modal;
            // Leaving a menu drops any half-finished click or drag so no button stays held.
            if (!modal) menuCancel();
        }
        boolean minigame = state > 0 && (state & STATE_MINIGAME) != 0;
        if (minigame != this.minigame) {
            this.minigame = minigame;
            // Re-seat held look fingers where they are, so the switch doesn't jump the aim.
            for (Touch t : touches) {
                if (t.id >= 0 && t.kind == KIND_LOOK) {
                    t.startX = t.x;
                    t.startY = t.y;
                }
            }
            // Look output means different things in the two modes, so it restarts at zero, and the
            // redraw adds or removes the minigame look rings.
            lookY = 0;
            lookX = 0;
            lookDY = 0;
            lookDX = 0;
            send();
            invalidate();
        }
        // Example: MODE_AUTO with a gamepad in use hides the pad even outside menus; any modal
        // state hides it in both modes.
        show((mode == MODE_ALWAYS || !padInUse) && !modal);
    }

    /**
     * Every visibility change drops all fingers, so nothing held before the change stays pressed,
     * then reports the new active flag.
     */
    private void show(boolean shown) {
        if (shown == this.shown) return;
        this.shown = shown;
        releaseAll();
        invalidate();
        send();
    }

    /**
     * Does not send; callers send afterwards. The stick centre is left as is because onDraw uses
     * the home position whenever no stick finger is down.
     */
    private void releaseAll() {
        toggleId = -1;
        for (Touch t : touches) {
            t.id = -1;
            t.button = null;
        }
        lookY = 0;
        lookX = 0;
        lookDY = 0;
        lookDX = 0;
        moveY = 0;
        moveX = 0;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The layout is 400 units on the short side, so a 1080 by 2400 view gives 2.7 px per unit.
        unit = Math.min(w, h) / 400f;
        stickRadius = unit * 52;
        stickHomeX = unit * 115;
        stickHomeY = h - unit * 110;
        // Touches that miss every button and land left of 42% of the width take the stick; the
        // rest are look fingers.
        stickSplit = w * 0.42f;

        // Face buttons in a diamond, level with the stick's home.
        float bx = w - unit * 100;
        float by = stickHomeY;
        // Each face button is 50 units across and sits one stick radius (52 units) from the
        // diamond's centre, 100 units in from the right edge.
        float bs = unit * 50, ring = stickRadius;
        place(A, bx, by + ring, bs, bs);
        place(B, bx + ring, by, bs, bs);
        place(X, bx - ring, by, bs, bs);
        place(Y, bx, by - ring, bs, bs);
        // Triggers and bumpers along the top corners.
        float lx = w - unit * 60, sh = unit * 44, sw = unit * 80;
        place(RT, lx, bs, sw, sh);
        place(RB, w - unit * 155, sh, sw, unit * 32);
        place(LT, unit * 60, bs, sw, sh);
        place(LB, unit * 155, sh, sw, unit * 32);

        // Dpad on the upper left.
        float dx = sw, dc = unit * 165, d = unit * 34;
        place(DPAD_UP, dx, dc - d, d, d);
        place(DPAD_DOWN, dx, dc + d, d, d);
        place(DPAD_LEFT, dx - d, dc, d, d);
        place(DPAD_RIGHT, dx + d, dc, d, d);

        // Back and start at the top centre.
        float navW = unit * 70, navH = unit * 26, navY = unit * 24, mid = w / 2f;
        // Back and start are centred 50 units either side of the middle.
        place(BACK, mid - bs, navY, navW, navH);
        place(START, mid + bs, navY, navW, navH);

        // Stick clicks near the bottom edge.
        float ty = h - unit * 40, ts = unit * 36, tx = unit * 235;
        place(LTHUMB, tx, ty, ts, ts);
        place(RTHUMB, w - unit * 230, ty, ts, ts);

        // Visibility toggle at the bottom centre.
        toggleX = w / 2f;
        toggleY = h - unit * 13;
        toggleW = unit * 40;
        toggleH = unit * 18;
    }

    /**
     * Uses an 8-unit slop around the toggle's rectangle.
     */
    private boolean toggleHit(float x, float y) {
        float slop = unit * 8;
        return Math.abs(x - toggleX) <= toggleW / 2 + slop && Math.abs(y - toggleY) <= toggleH / 2 + slop;
    }

    /**
     * Returns true when the toggle owns this event, which makes onTouchEvent stop there.
     */
    private boolean toggleTouch(MotionEvent event) {
        int action = event.getActionMasked();
        int index = event.getActionIndex();
        if ((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN)
                && toggleId < 0 && toggleHit(event.getX(index), event.getY(index))) {
            toggleId = event.getPointerId(index);
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            return true;
        }
        // A cancel ends every finger, whichever one it is reported for.
        if (toggleId < 0 || event.getPointerId(index) != toggleId && action != MotionEvent.ACTION_CANCEL) {
            // Moves of a lone finger held on the toggle stay with it.
            return action == MotionEvent.ACTION_MOVE && toggleId >= 0 && event.getPointerCount() == 1;
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
            toggleId = -1;
            // Only a release still on the toggle flips it.
            if (toggleHit(event.getX(index), event.getY(index))) {
                // Flipping also drops all fingers, so controls held when the pad is hidden are
                // released, and send() reports the new active flag.
                userHidden = !userHidden;
                releaseAll();
                send();
            }
            return true;
        }
        if (action == MotionEvent.ACTION_CANCEL) {
            toggleId = -1;
            invalidate();
            // The pad's own cancel still has to let go of its fingers.
            return false;
        }
        // With more than one finger down, moves go on to the pad so the other fingers keep
        // working.
        return action == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1;
    }

    /**
     * Each mask appears once in the buttons array, so this sets exactly one button.
     */
    private void place(int mask, float x, float y, float w, float h) {
        for (Button b : buttons) {
            if (b.mask == mask) {
                b.x = x;
                b.y = y;
                b.w = w;
                b.h = h;
            }
        }
    }

    /**
     * Array order decides overlaps, so face buttons come first. Non-face lookups use a 6-unit
     * slop; face-only lookups, used while sliding, use none.
     */
    private Button buttonAt(float x, float y, boolean face) {
        for (Button b : buttons) {
            if ((!face || b.face) && b.hit(x, y, face ? 0 : unit * 6)) return b;
        }
        return null;
    }

    /**
     * Passing -1 returns a free slot, or null when all are taken.
     */
    private Touch touch(int pointerId) {
        for (Touch t : touches) {
            if (t.id == pointerId) return t;
        }
        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch means the gamepad is no longer in use.
        if (padInUse && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            padInUse = false;
            pollState();
        }
        // When the pad is hidden, touches are only consumed as menu gestures; otherwise false is
        // returned.
        if (!shown) return menu && menuTouch(event);

        // Toggle arbitration comes before the userHidden bail: the toggle has to stay grabbable
        // while the pads are hidden, or there would be no way back.
        if (toggleTouch(event)) {
            invalidate();
            return true;
        }
        // With the controls hidden by the user, only menu gestures are handled.
        if (userHidden) return menu && menuTouch(event);
        int action = event.getActionMasked();
        int index = event.getActionIndex();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                // No free slot: the finger is ignored, and its later events find no slot either.
                Touch t = touch(-1);
                if (t == null) break;
                float px = event.getX(index), py = event.getY(index);
                t.id = event.getPointerId(index);
                t.x = px; t.lastX = px; t.startX = px;
                t.y = py; t.lastY = py; t.startY = py;
                // Buttons win over the stick and look areas, so a press on a button left of the
                // split never grabs the stick.
                Button face = buttonAt(px, py, false);
                if (face != null) {
                    t.kind = KIND_BUTTON;
                    t.button = face;
                    performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                } else if (px < stickSplit) {
                    t.kind = KIND_STICK;
                    // The stick ring centres under the finger.
                    stickX = px;
                    stickY = py;
                    moveY = 0;
                    moveX = 0;
                } else {
                    t.kind = KIND_LOOK;
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP: {
                Touch t = touch(event.getPointerId(index));
                if (t == null) break;
                // A look finger in a minigame drops its output at once; outside minigames stepLook
                // lets it ease out instead.
                if (t.kind == KIND_STICK) {
                    moveY = 0;
                    moveX = 0;
                } else if (t.kind == KIND_LOOK && minigame) {
                    lookY = 0;
                    lookX = 0;
                }
                t.id = -1;
                t.button = null;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                for (int i = 0, n = event.getPointerCount(); i < n; i++) {
                    Touch t = touch(event.getPointerId(i));
                    if (t == null) continue;
                    t.x = event.getX(i);
                    t.y = event.getY(i);
                    if (t.kind == KIND_STICK) {
                        // Past the rim the thumb drags the ring along.
                        float dx = (t.x - stickX) / stickRadius, dy = (t.y - stickY) / stickRadius;
                        float d = (float) Math.hypot(dx, dy);
                        if (d > 1) {
                            dx /= d;
                            dy /= d;
                            stickX += (t.x - stickX) - dx * stickRadius;
                            stickY += (t.y - stickY) - dy * stickRadius;
                        }
                        moveX = dx;
                        moveY = -dy; // screen y grows downward
                    } else if (t.kind == KIND_LOOK) {
                        if (minigame) {
                            // In minigames the look finger works as a floating stick around where
                            // it went down, dragging its ring along past the rim.
                            float dx = (t.x - t.startX) / stickRadius, dy = (t.y - t.startY) / stickRadius;
                            float d = (float) Math.hypot(dx, dy);
                            if (d > 1) {
                                dx /= d;
                                dy /= d;
                                t.startX += (t.x - t.startX) - dx * stickRadius;
                                t.startY += (t.y - t.startY) - dy * stickRadius;
                            }
                            lookX = dx;
                            lookY = -dy;
                        } else {
                            // Elsewhere the drag is gathered and turned into look speed each frame.
                            lookDX += t.x - t.lastX;
                            lookDY += t.y - t.lastY;
                            queueFrame();
                        }
                    } else if (t.button != null && t.button.face
                            && !t.button.hit(t.x, t.y, unit * 4)) {
                        // Sliding off a face button onto another switches to it.
                        Button over = buttonAt(t.x, t.y, true);
                        if (over != null && over != t.button) {
                            t.button = over;
                            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                        }
                    }
                    // Updated for every kind of finger; only look fingers outside minigames read
                    // lastX and lastY.
                    t.lastX = t.x;
                    t.lastY = t.y;
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                releaseAll();
                break;
            }
            default:
                break;
        }
        // Runs after every handled event; send() itself drops unchanged snapshots.
        send();
        invalidate();
        return true;
    }

    // Menu gestures: a tap clicks where it lands, a mostly horizontal drag moves the pointer with
    // the button held, a mostly vertical drag turns the mouse wheel.
    private boolean menuTouch(MotionEvent event) {
        int action = event.getActionMasked();
        int index = event.getActionIndex();
        // menuPointer divides by the view size, so nothing is handled before layout.
        if (getWidth() <= 0 || getHeight() <= 0) return false;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // A new gesture first completes any click still queued from the last one, so press
                // and release stay paired.
                menuFlush();
                menuId = event.getPointerId(index);
                menuKind = MENU_PENDING;
                menuPressed = false;
                menuX = menuStartX = event.getX(index);
                menuY = menuStartY = event.getY(index);
                menuScroll = 0;
                menuPointer(menuX, menuY);
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                return true; // only the first finger counts
            case MotionEvent.ACTION_MOVE: {
                int pointer = event.findPointerIndex(menuId);
                if (pointer < 0) return true;
                float x = event.getX(pointer), y = event.getY(pointer);
                float slop = unit * 10;
                // The direction is chosen once, after 10 units of travel; equal travel goes to a
                // drag.
                if (menuKind == MENU_PENDING
                        && Math.hypot(x - menuStartX, y - menuStartY) > slop) {
                    if (Math.abs(y - menuStartY) > Math.abs(x - menuStartX)) {
                        menuKind = MENU_SCROLL;
                        // Measuring from the down point counts the slop distance toward the first
                        // wheel step.
                        menuY = menuStartY;
                    } else {
                        menuKind = MENU_DRAG;
                        // The press goes out 50 ms later; until then the pointer is not moved, but
                        // menuX and menuY keep tracking the finger for menuDragPress.
                        handler.postDelayed(menuDragPress, 50);
                    }
                }
                if (menuKind == MENU_SCROLL) {
                    menuScroll += y - menuY;
                    menuY = y;
                    // Example at 2.7 px per unit: a step is 75.6 px, so a 200 px downward drag
                    // emits two positive steps and keeps 48.8 px for later.
                    float step = unit * 28;
                    while (Math.abs(menuScroll) >= step) {
                        int lines = menuScroll > 0 ? 1 : -1;
                        GameActivity.nativeMouseWheel(lines * 120);
                        menuScroll -= lines * step;
                    }
                } else {
                    menuX = x;
                    menuY = y;
                    if (menuKind == MENU_PENDING || menuPressed) menuPointer(x, y);
                }
                return true;
            }
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP: {
                // Only the tracked finger ends the gesture, even while others stay down. A scroll
                // needs no release because it never pressed.
                if (event.getPointerId(index) != menuId) return true;
                menuId = -1;
                float x = event.getX(index), y = event.getY(index);
                // A tap puts the pointer where the finger lifted, presses 50 ms later and releases
                // at 100 ms.
                if (menuKind == MENU_PENDING) {
                    menuPointer(x, y);
                    handler.postDelayed(menuPress, 50);
                    handler.postDelayed(menuRelease, 100);
                } else if (menuKind == MENU_DRAG) {
                    menuX = x;
                    menuY = y;
                    if (menuPressed) {
                        menuPointer(x, y);
                        handler.postDelayed(menuRelease, 50);
                    } else {
                        // The drag press is still queued; release after it.
                        handler.postDelayed(menuRelease, 100);
                    }
                }
                return true;
            }
            case MotionEvent.ACTION_CANCEL:
                menuCancel();
                return true;
            default:
                return true;
        }
    }

    private void menuPointer(float x, float y) {
        // Coordinates are passed as fractions of the view size, from 0 to 1.
        GameActivity.nativePointer(x / getWidth(), y / getHeight(), false);
    }

    // Delivers any queued press and release at once, before a new gesture starts.
    private void menuFlush() {
        if (handler.hasCallbacks(menuPress) || handler.hasCallbacks(menuDragPress)) {
            handler.removeCallbacks(menuPress);
            handler.removeCallbacks(menuDragPress);
            GameActivity.nativeButton(true);
            menuPressed = true;
        }
        if (handler.hasCallbacks(menuRelease) || menuPressed) {
            handler.removeCallbacks(menuRelease);
            GameActivity.nativeButton(false);
        }
        menuPressed = false;
    }

    // Drops queued press and release; releases the button if a press may already have gone out.
    private void menuCancel() {
        menuId = -1;
        // A press still queued means none has gone out, so no release is needed; for example,
        // cancelling after a tap's press but before its release sends one release.
        boolean pressed = handler.hasCallbacks(menuPress) || handler.hasCallbacks(menuDragPress);
        boolean released = handler.hasCallbacks(menuRelease);
        handler.removeCallbacks(menuPress);
        handler.removeCallbacks(menuDragPress);
        handler.removeCallbacks(menuRelease);
        if ((menuPressed || released) && !pressed) GameActivity.nativeButton(false);
        menuPressed = false;
    }

    /**
     * Posts at most one frame callback until the frame runs.
     */
    private void queueFrame() {
        if (frameQueued) return;
        frameQueued = true;
        Choreographer.getInstance().postFrameCallback(frame);
    }

    // Look sensitivity in percent from the environment, 25 to 200, default 150.
    private static float lookSensitivity() {
        int level;
        try {
            String raw = Os.getenv("PORT_OPTION_TOUCH_LOOK_SENSITIVITY");
            // Out-of-range values are clamped, so "500" gives 2.0; text that is not a number gives
            // 1.5, the same as the default.
            level = Math.max(25, Math.min(200, raw == null ? 150 : Integer.parseInt(raw.trim())));
        } catch (NumberFormatException e) {
            return 1.5f;
        }
        return level / 100f;
    }

    // Turns the drag gathered since the last frame into a smoothed right stick deflection.
    private void stepLook() {
        if (minigame) return; // minigames read the look ring directly

        boolean held = false;
        for (Touch t : touches) {
            held |= t.id >= 0 && t.kind == KIND_LOOK;
        }
        // Example: sensitivity 1.5 at 2.7 px per unit gives about 0.079 per pixel, so a 12.6 px
        // drag in one frame reaches full deflection.
        float rate = lookSensitivity / (unit * 7);
        float targetX = clamp(lookDX * rate);
        float targetY = clamp(-lookDY * rate); // screen y grows downward
        lookDY = 0;
        lookDX = 0;
        // Each frame keeps that share of the old value; with a finger held and a target of 1,
        // output goes from 0 to 0.55.
        float decay = held ? 0.45f : 0.2f; // eases out faster once no finger is down
        lookX = lookX * decay + targetX * (1 - decay);
        lookY = lookY * decay + targetY * (1 - decay);
        // Snapping tiny values to zero lets the frame loop stop once the stick has settled.
        if (Math.abs(lookX) < 0.01f) lookX = 0;
        if (Math.abs(lookY) < 0.01f) lookY = 0;
        send();
        // Frames continue while a look finger is held, even without movement, so the output decays
        // toward the zero target.
        if (held || lookX != 0 || lookY != 0) queueFrame();
    }

    private static float clamp(float v) {
        return v > 1 ? 1 : v < -1 ? -1 : v;
    }

    // Forwards the pad state to the game, only when something changed.
    private void send() {
        // Inactive when hidden by the poll or by the user; the game still receives the change
        // once.
        boolean active = shown && !userHidden;
        int buttons = 0;
        for (Touch t : touches) {
            if (t.id >= 0 && t.button != null) buttons |= t.button.mask;
        }
        // Deflections are scaled to ±32767 and rounded, so 0.5 becomes 16384.
        int lx = Math.round(moveX * 32767), ly = Math.round(moveY * 32767);
        int rx = Math.round(lookX * 32767), ry = Math.round(lookY * 32767);
        if (active == sentActive && buttons == sentButtons && lx == sentLX && ly == sentLY
                && rx == sentRX && ry == sentRY) return;
        sentActive = active;
        sentButtons = buttons;
        sentLX = lx;
        sentLY = ly;
        sentRX = rx;
        sentRY = ry;
        GameActivity.nativeTouchPad(active, buttons & 0xFFFF,
                (buttons & LT) != 0 ? 255 : 0, (buttons & RT) != 0 ? 255 : 0, lx, ly, rx, ry);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The toggle is drawn even when the user has hidden the controls, so it can be found
        // again.
        if (!shown) return;
        drawToggle(canvas);
        if (userHidden) return;

        int held = 0;
        for (Touch t : touches) {
            if (t.id >= 0 && t.button != null) held |= t.button.mask;
        }
        boolean captured = false;
        for (Touch t : touches) {
            captured |= t.id >= 0 && t.kind == KIND_STICK;
        }
        // An uncaptured stick sits at its home position.
        float cx = captured ? stickX : stickHomeX;
        float cy = captured ? stickY : stickHomeY;

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(captured ? 0x40FFFFFF : 0x24FFFFFF);
        canvas.drawCircle(cx, cy, stickRadius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(unit * 2);
        paint.setColor(0x60FFFFFF);
        canvas.drawCircle(cx, cy, stickRadius, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(captured ? 0xA0FFFFFF : 0x50FFFFFF);
        // The knob sits within the ring at 45% of its radius, with moveY flipped back to screen
        // direction.
        canvas.drawCircle(cx + moveX * stickRadius, cy - moveY * stickRadius, stickRadius * 0.45f, paint);

        // Look rings are drawn only in minigames; elsewhere the look finger has no visible state.
        if (minigame) {
            for (Touch t : touches) {
                if (t.id < 0 || t.kind != KIND_LOOK) continue;
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(0x40FFFFFF);
                canvas.drawCircle(t.startX, t.startY, stickRadius, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(unit * 2);
                paint.setColor(0x60FFFFFF);
                canvas.drawCircle(t.startX, t.startY, stickRadius, paint);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(0xA0FFFFFF);
                canvas.drawCircle(t.startX + lookX * stickRadius, t.startY - lookY * stickRadius,
                        stickRadius * 0.45f, paint);
            }
        }

        for (Button b : buttons) {
            drawButton(canvas, b, (held & b.mask) != 0);
        }
    }

    private void drawToggle(Canvas canvas) {
        boolean on = toggleId >= 0; // lit while the finger is on it, like a held button
        rect.set(toggleX - toggleW / 2, toggleY - toggleH / 2,
                toggleX + toggleW / 2, toggleY + toggleH / 2);
        float r = toggleH / 2;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(on ? 0x90FFFFFF : 0x38000000);
        canvas.drawRoundRect(rect, r, r, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(unit * 2);
        paint.setColor(0x80FFFFFF);
        canvas.drawRoundRect(rect, r, r, paint);

        // Chevrons point down while the pads are shown, up while they are hidden.
        paint.setColor(on ? 0xFFFFFFFF : 0xB0FFFFFF);
        paint.setStrokeWidth(unit * 2);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // Two chevrons a gap apart; toward flips which way their tips point.
        float half = unit * 6, rise = unit * 2.5f, gap = unit * 4;
        float toward = userHidden ? -1 : 1;
        for (int i = 0; i < 2; i++) {
            float tip = toggleY + toward * (gap / 2 * (i == 0 ? -1 : 1) + rise);
            float foot = tip - toward * rise * 2;
            path.reset();
            path.moveTo(toggleX - half, foot);
            path.lineTo(toggleX, tip);
            path.lineTo(toggleX + half, foot);
            canvas.drawPath(path, paint);
        }
        // The paint is shared with drawButton, so its cap and join are reset to their defaults.
        paint.setStrokeCap(Paint.Cap.BUTT);
        paint.setStrokeJoin(Paint.Join.MITER);
    }

    private void drawButton(Canvas canvas, Button b, boolean down) {
        // A pressed face button keeps its own colour with the alpha byte replaced; other pressed
        // buttons go light and released ones dark.
        int fill = down ? b.face ? (b.color & 0x00FFFFFF) | 0xC0000000 : 0x90FFFFFF : 0x38000000;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(fill);
        if (b.round) {
            canvas.drawCircle(b.x, b.y, b.w / 2, paint);
        } else {
            rect.set(b.x - b.w / 2, b.y - b.h / 2, b.x + b.w / 2, b.y + b.h / 2);
            canvas.drawRoundRect(rect, unit * 8, unit * 8, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(unit * 2);
        paint.setColor(b.face ? (b.color & 0x00FFFFFF) | 0xB0000000 : 0x80FFFFFF);
        if (b.round) {
            canvas.drawCircle(b.x, b.y, b.w / 2, paint);
        } else {
            canvas.drawRoundRect(rect, unit * 8, unit * 8, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(down ? 0xFFFFFFFF : b.face ? (b.color & 0x00FFFFFF) | 0xD0000000 : 0xB0FFFFFF);
        // Labels longer than two characters use 11 units, face labels 24, others 15; the baseline
        // is moved down by 0.36 of the size to centre the text vertically.
        float textSize = b.label.length() > 2 ? 11 : b.face ? 24 : 15;
        paint.setTextSize(unit * textSize);
        canvas.drawText(b.label, b.x, b.y + unit * textSize * 0.36f, paint);
    }
}
