package com.evlelia.port;

import android.app.Activity;
import android.content.Intent;
import android.hardware.input.InputManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.system.ErrnoException;
import android.system.Os;
import android.util.Log;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.evlelia.port.launcher.Launch;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import port.app.CrashReport;

/**
 * Runs the game engine on a thread of its own, under the touch pad, and hands its exit code back
 * to the watcher that started it.
 */
public final class GameActivity extends Activity {
    static {
        System.loadLibrary("arkham");
    }

    // Engine state for TouchPad: a bitmask, or 0 or below for no menu and no minigame.
    static native int nativeTouchPadState();

    static native void nativeTouchPad(boolean active, int buttons, int leftTrigger,
                                      int rightTrigger, int lx, int ly, int rx, int ry);

    static native void nativePointer(float x, float y, boolean relative);

    static native void nativeButton(boolean down);

    static native void nativeMouseWheel(int delta);

    /** Android's Back key, which the game takes as its controller's BACK button. */
    static native void nativeBack();

    /** Blocks until the game quits and returns its exit code. */
    static native int nativeRun(String[] arguments, String userdata);

    private final Handler handler = new Handler(Looper.getMainLooper());
    private TouchPad touchPad;
    private final InputManager.InputDeviceListener devices = new InputManager.InputDeviceListener() {
        @Override
        public void onInputDeviceAdded(int id) {
            touchPad.deviceAdded(id);
        }

        @Override
        public void onInputDeviceRemoved(int id) {
            touchPad.deviceRemoved();
        }

        @Override
        public void onInputDeviceChanged(int id) {
            // Added and removed already track the gamepad in use.
        }
    };

    // The game counts as reached once the engine reports a state; checked like TouchPad's poll.
    private final Runnable reach = new Runnable() {
        @Override
        public void run() {
            if (nativeTouchPadState() >= 0) {
                Launch.reached(GameActivity.this, getIntent().getStringExtra("launcher.distribution"));
            } else {
                handler.postDelayed(this, 100);
            }
        }
    };

    private File userdata() { return new File(getExternalFilesDir(null), "userdata"); }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        Intent intent = getIntent();
        // Android passes no environment between processes, so the options travel as extras and
        // become variables here, before the pad and the engine read them.
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                if (!key.startsWith("option.") || extras.getString(key) == null) {
                    continue;
                }
                String value = extras.getString(key);
                String name = "PORT_OPTION_" + key.substring(7).toUpperCase(Locale.ROOT);
                try {
                    Os.setenv(name, value, true);
                } catch (ErrnoException e) {
                    Log.e("Arkham", "setenv " + name, e);
                }
            }
        }

        File userdata = userdata();
        // Before the engine starts, as it reads its ini files only then. A failure is logged and
        // the game runs with the files as they are.
        try {
            ArkhamConfig.apply(userdata, intent.getStringExtra("option.resolution"),
                    intent.getStringExtra("option.graphics"),
                    intent.getStringExtra("option.game_language"), maxFps());
        } catch (IOException e) {
            Log.e("Arkham", "game settings", e);
        }

        FrameLayout root = new FrameLayout(this);
        View game = new View(this);
        game.setBackgroundColor(0xFF000000);
        root.addView(game, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        String mode = intent.getStringExtra("option.touch_pad");
        if (!"off".equals(mode)) {
            // On top of the game's view and exactly its size: pointer input is sent as fractions
            // of the pad's size.
            touchPad = new TouchPad(this, mode);
            root.addView(touchPad, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            ((InputManager) getSystemService(INPUT_SERVICE)).registerInputDeviceListener(devices,
                    handler);
        }
        setContentView(root);

        String[] arguments = arguments(intent);
        String path = userdata.getAbsolutePath();
        new Thread(() -> {
            int code = nativeRun(arguments, path);
            runOnUiThread(() -> ended(code));
        }, "arkham-engine").start();
        handler.post(reach);
    }

    /** The frame limit option; anything that is not a number counts as off. */
    private int maxFps() {
        String value = getIntent().getStringExtra("option.max_fps");
        try {
            return value == null ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Only the extras that are present become arguments. */
    private static String[] arguments(Intent intent) {
        List<String> arguments = new ArrayList<>();
        String[][] named = {
                {"game.folder", "--game="},
                {"game.mount", "--mount="},
                {"game.index", "--index="},
                {"renderer", "--renderer="},
                {"turnip.driver", "--driver="},
        };
        for (String[] pair : named) {
            String value = intent.getStringExtra(pair[0]);
            if (value != null) {
                arguments.add(pair[1] + value);
            }
        }
        if (!intent.getBooleanExtra("intro", true)) {
            arguments.add("--no-intro");
        }
        return arguments.toArray(new String[0]);
    }

    /**
     * A clean quit leaves the marker the watcher looks for; any other code is handed back for the
     * watcher to report. Both finish with RESULT_OK, as only an unexpected end may lack it.
     */
    private void ended(int code) {
        handler.removeCallbacks(reach);
        if (code == 0) {
            try {
                CrashReport.write(new File(userdata(), "arkham-crash.txt"), CrashReport.CLEAN);
            } catch (IOException e) {
                Log.e("Arkham", "clean marker", e);
            }
        }
        setResult(RESULT_OK, new Intent().putExtra("crash.exitCode", code));
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (touchPad != null) {
            touchPad.start();
        }
    }

    @Override
    protected void onPause() {
        if (touchPad != null) {
            touchPad.stop();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(reach);
        if (touchPad != null) {
            ((InputManager) getSystemService(INPUT_SERVICE)).unregisterInputDeviceListener(devices);
        }
        super.onDestroy();
    }

    /**
     * The default would finish without a result, which the watcher reports as a crash; the game
     * decides what Back does and quits itself.
     */
    @Override
    @SuppressWarnings("deprecation")
    public void onBackPressed() {
        nativeBack();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        padUsed(event);
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        padUsed(event);
        return super.dispatchGenericMotionEvent(event);
    }

    // Only full gamepads hide the pad; padUsed itself does not check the device.
    private void padUsed(InputEvent event) {
        if (touchPad != null && GameControls.fullGamepad(event.getDevice())) {
            touchPad.padUsed(event.getDeviceId());
        }
    }
}
