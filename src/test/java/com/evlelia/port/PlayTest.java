/*
 * Drives play end to end under Robolectric: the launcher's Play button yields an intent for
 * GameWatchActivity, the watcher starts GameActivity for a result, and the engine, on its own
 * thread, records menu events, clicks and pad frames in a log under userdata that the tests read
 * back. The helpers keep the watcher and the game's intent in fields between game() and the quit
 * test. They move time by idling the main looper while polling the log. A mark taken as the log's
 * length lets later reads see only new lines. The tests also cover crash reports, Android exit
 * reasons, auto-launch and the launch state kept under files/state.
 */
package com.evlelia.port;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static android.view.MotionEvent.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.hardware.input.InputManager;
import android.os.Environment;
import android.os.Looper;
import android.system.Os;
import android.view.*;
import com.evlelia.port.launcher.LauncherActivity;
import com.evlelia.port.launcher.Screen;
import java.io.*;
import java.nio.file.*;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.Callable;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;
import port.app.CrashReport;

/** Play, through the watcher into the stand-in engine; landscape, as the game runs. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayTest.Env.class, qualifiers = "land")
public class PlayTest {
    /** Os.setenv does nothing under Robolectric: this keeps what the game exports. */
    @Implements(Os.class)
    public static class Env {
        /**
         * Static, so every shadowed setenv call lands in this one map, which the tests read back
         * as Env.vars.
         */
        static final Map<String, String> vars = new HashMap<>();

        /**
         * Stores the value whatever overwrite says, so a second export of the same name replaces
         * the first.
         */
        @Implementation
        protected static void setenv(String name, String value, boolean overwrite) {
            vars.put(name, value);
        }

        @Implementation
        protected static String getenv(String name) {
            return vars.get(name);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The game's writable data lives here: its log, crash status file, crash reports and
     * UserEngine.ini.
     */
    private final File userdata = new File(app.getExternalFilesDir(null), "userdata");
    /**
     * Launcher state stores, each read back by state() as <store>.properties.
     */
    private final File state = new File(app.getFilesDir(), "state");
    /**
     * Set by game() and kept so that cleanQuitReturnsToTheLauncher can hand the game's result back
     * to the same watcher, with the intent that watcher started.
     */
    private GameWatchActivity watcher;
    private Intent gameIntent;

    @Before
    public void ready() throws IOException {
        // Each of the three files the game folder needs is written with the content "x", so the
        // launcher finds a complete game in the default folder; granting all-files access keeps
        // tests from stopping at the access prompt.
        for (String name : new String[] {"Binaries/Win32/BatmanAC.exe", "BmGame/Config/DefaultEngine.ini",
                "BmGame/CookedPCConsole/Startup.upk"}) {
            CrashReport.write(new File(Environment.getExternalStorageDirectory(), "ArkhamCity/" + name), "x");
        }
        shadowOf(app).grantPermissions("android.permission.MANAGE_EXTERNAL_STORAGE");
    }

    private static void idle(int ms) {
        // Advances the main looper's fake clock by ms, running posted work that falls due; it does
        // not hold up the engine thread.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private String log(int mark) throws IOException {
        // Reads up to 1 << 20 characters from the log's tail and drops the first mark of them, so
        // a mark taken as an earlier length leaves only the lines added since.
        return CrashReport.tail(new File(userdata, "arkham.log"), 1 << 20).substring(mark);
    }

    /** The engine runs on a thread of its own. */
    private static void until(Callable<Boolean> done) throws Exception {
        // Polls at most 300 times, sleeping 10 ms of real time for the engine thread and idling 10
        // ms of looper time for the main thread, about 3 s in all; on timeout it returns quietly
        // and the caller's next assertion fails instead.
        for (int i = 0; i < 300 && !done.call(); i++) {
            Thread.sleep(10);
            idle(10);
        }
    }

    private String state(String store) throws IOException {
        // Reads at most 999 characters of files/state/<store>.properties.
        return CrashReport.tail(new File(state, store + ".properties"), 999);
    }

    private Intent play() {
        // Opens the launcher with no intent, as the home screen would; pressing Play must finish
        // it, leaving the watcher's start intent as its next started activity.
        LauncherActivity launcher = Screen.open(null);
        Screen.click(launcher, "Play");
        assertTrue(launcher.isFinishing());
        return shadowOf(launcher).getNextStartedActivity();
    }

    /** The watcher as the launcher starts it, then its game, up to the engine's menu. */
    private GameActivity game(Intent watch) throws Exception {
        // setup() runs the watcher's create, start and resume, during which it starts the game for
        // a result; that intent is kept in gameIntent.
        watcher = Robolectric.buildActivity(GameWatchActivity.class, watch).setup().get();
        gameIntent = shadowOf(watcher).getNextStartedActivityForResult().intent;
        // Drops that start from the app's queue, so later getNextStartedActivity checks see only
        // starts made after this point.
        shadowOf(app).clearNextStartedActivities();
        GameActivity game = Robolectric.buildActivity(GameActivity.class, gameIntent).setup().get();
        // Waits until the engine thread logs "state 0x20", then idles 100 ms so that main-thread
        // work posted around then has run.
        until(() -> log(0).contains("state 0x20"));
        idle(100);
        return game;
    }

    private static ViewGroup root(Activity activity) {
        // The activity's own layout is the content frame's first child; the tests find the touch
        // pad as that layout's second child.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time, event time and meta state are all 0, so each event carries only its action
        // and position; dispatch is synchronous.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /**
     * Down, one move by (dx, dy), then up at the moved point, with no idling in between; a zero
     * offset makes it a press and release in place.
     */
    private static void drag(View view, float x, float y, float dx, float dy) {
        touch(view, ACTION_DOWN, x, y);
        touch(view, ACTION_MOVE, x + dx, y + dy);
        touch(view, ACTION_UP, x + dx, y + dy);
    }

    private static void tap(View view, float x, float y) {
        touch(view, ACTION_DOWN, x, y);
        touch(view, ACTION_UP, x, y);
        // Gives 200 ms of looper time after the release, so whatever the game posts after a tap
        // runs before the next step.
        idle(200);
    }

    private static String pad(int buttons, int rt, int lx, int rx) {
        // One pad frame as the engine logs it: buttons as four hex digits, the other values in
        // decimal, with lt, ly and ry fixed at 0. For example pad(0x1000, 0, 0, 0) gives "pad
        // active=1 buttons=0x1000 lt=0 rt=0 lx=0 ly=0 rx=0 ry=0".
        return String.format("pad active=1 buttons=0x%04x lt=0 rt=%d lx=%d ly=0 rx=%d ry=0\n", buttons, rt, lx, rx);
    }

    @Test
    public void playStartsTheGameWithItsSettings() throws Exception {
        state.mkdirs();
        // Saved choices that the launcher turns into the game's settings; touch_pad=off keeps the
        // pad out of the game's layout, so root(game) has one child below.
        Files.write(new File(state, "choices.properties").toPath(), ("option.resolution=1080\noption.graphics=high\n"
                + "option.game_language=RUS\noption.max_fps=90\noption.touch_pad=off\n").getBytes(UTF_8));
        Intent watch = play();
        String folder = new File(Environment.getExternalStorageDirectory(), "ArkhamCity").getPath();
        // A single assertion compares the watcher component, distribution, renderer, crash
        // language, game folder and intro flag, joined by spaces.
        assertEquals(".GameWatchActivity arkham gl en " + folder + " true", watch.getComponent().getShortClassName()
                + " " + watch.getStringExtra("launcher.distribution") + " "
                + watch.getStringExtra("renderer") + " " + watch.getStringExtra("crash.language") + " "
                + watch.getStringExtra("game.folder") + " " + watch.getBooleanExtra("intro", false));
        GameActivity game = game(watch);
        assertTrue(log(0).contains("argument --game=" + folder + "\nargument --renderer=gl\n"));
        // The game exported 8 variables through Os.setenv, caught by Env, among them
        // PORT_OPTION_RESOLUTION from option.resolution.
        assertEquals(8, Env.vars.size());
        assertEquals("1080", Env.vars.get("PORT_OPTION_RESOLUTION"));
        assertEquals(1, root(game).getChildCount());
        // UserEngine.ini is stored encoded; GameSettings.decode gives text with CRLF line ends.
        String ini = GameSettings.decode(Files.readAllBytes(new File(userdata, ArkhamConfig.CONFIG
                + "/UserEngine.ini").toPath()));
        // Resolution 1080 gives ResX=1920, graphics high gives DetailMode=2, and max_fps 90 gives
        // MaxSmoothedFrameRate=92, which appears both right after Language and under
        // [Engine.GameEngine].
        for (String line : new String[] {"ResX=1920\r\n", "DetailMode=2\r\n",
                "Language=RUS\r\nMaxSmoothedFrameRate=92\r\n", "[Engine.GameEngine]\r\nMaxSmoothedFrameRate=92\r\n"}) {
            assertTrue(ini.contains(line));
        }
        // The launcher remembers the distribution last played, and the launch record shows the
        // game was reached, with a non-empty build value.
        assertTrue(state("choices").contains("last=arkham\n"));
        assertTrue(state("launch-arkham").contains("reached=1"));
        assertTrue(state("launch-arkham").matches("(?s).*build=[^\n].*"));
    }

    @Test
    public void touchPadDrivesTheGame() throws Exception {
        // The watcher is started directly from an intent that carries the options as extras,
        // bypassing the launcher; look sensitivity 50 is read as 0.5 in the pad.
        GameActivity game = game(new Intent(app, GameWatchActivity.class).putExtra("option.touch_pad", "auto")
                .putExtra("option.touch_look_sensitivity", "50"));
        TouchPad pad = (TouchPad) root(game).getChildAt(1);
        assertEquals(0.5f, (float) ReflectionHelpers.getField(pad, "lookSensitivity"), 0);
        // Positions are given in u, a four-hundredth of the pad's height, so they hold at any
        // size: on a pad 800 px high, u is 2 and 40 * u is 80 px.
        float w = pad.getWidth(), h = pad.getHeight(), u = h / 400;
        // In the engine's menu the pad is hidden: a vertical drag turns the wheel, a tap clicks.
        drag(pad, w / 2, h / 2, 0, 40 * u);
        tap(pad, w / 4, h / 4);
        // The 40u drag down logs a wheel of 120; the tap at a quarter of width and height is
        // logged in 0..1 coordinates as 0.2500, followed by state 0x00 and an all-zero pad frame.
        assertTrue(log(0).contains("wheel 120\n"));
        assertTrue(log(0).contains("button down at x=0.2500 y=0.2500\nbutton up at x=0.2500 y=0.2500\nstate 0x00\n"
                + pad(0, 0, 0, 0)));
        // In play: A, the right trigger, the stick.
        int mark = log(0).length();
        // Three presses in place, each logged as one frame while held and a zero frame on release:
        // bottom right sets buttons 0x1000, top right sets rt to 255, and the bottom-left press
        // moved 52u right sets lx to 32767, full deflection; startsWith also checks their order.
        drag(pad, w - 100 * u, h - 58 * u, 0, 0);
        drag(pad, w - 60 * u, 50 * u, 0, 0);
        drag(pad, 115 * u, h - 110 * u, 52 * u, 0);
        assertTrue(log(mark).startsWith(pad(0x1000, 0, 0, 0) + pad(0, 0, 0, 0) + pad(0, 255, 0, 0) + pad(0, 0, 0, 0)
                + pad(0, 0, 32767, 0)));
        // Look: a drag becomes right-stick speed on the next frames, which follow the clock.
        ShadowChoreographer.setPaused(true);
        mark = log(0).length();
        // While the choreographer is paused, frames run only when the looper clock moves, so
        // idle(50) is what lets the drag reach the log.
        drag(pad, w * 0.6f, h * 0.4f, 10 * u, 0);
        idle(50);
        // The regex needs rx to begin with a digit from 1 to 9, so any positive right-stick value
        // passes.
        assertTrue(log(mark).matches("(?s)pad active=1 buttons=0x0000 lt=0 rt=0 lx=0 ly=0 rx=[1-9].*"));
        // Y starts a minigame, where the look finger is a ring: full deflection at once.
        idle(500);
        // The tap 104u above the A spot is the button the test calls Y; the log must then show
        // state 0x80.
        tap(pad, w - 100 * u, h - 162 * u);
        assertTrue(log(mark).contains("state 0x80"));
        mark = log(0).length();
        // The same kind of drag now logs rx=32767 on the very first frame after it.
        drag(pad, w * 0.6f, h * 0.4f, 104 * u, 0);
        assertTrue(log(mark).startsWith(pad(0, 0, 0, 32767)));
        // A full gamepad in use hides the pad in auto mode; a touch brings it back.
        InputDevice gamepad = gamepad(7, 4, KeyEvent.KEYCODE_BUTTON_Y);
        KeyEvent key = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0, 0, 7, 0);
        shadowOf(key).setDevice(gamepad);
        // Hidden while a finger holds the visibility toggle, the pad lets go of it too, so a
        // later finger's release reaches its button.
        touch(pad, ACTION_DOWN, w / 2, h - 13 * u);
        mark = log(0).length();
        game.dispatchKeyEvent(key);
        assertTrue(log(mark).startsWith("pad active=0"));
        drag(pad, w - 100 * u, h - 58 * u, 0, 0);
        assertTrue(log(mark).contains(pad(0x1000, 0, 0, 0) + pad(0, 0, 0, 0)));
        // START pauses the game, and the pad hides under the pause menu.
        mark = log(0).length();
        // The tap 50u right of centre and 24u from the top is the button the test calls START.
        tap(pad, w / 2 + 50 * u, 24 * u);
        // After state 0x40, the log must end with a pad frame that has active=0, because matches()
        // needs the regex to reach the end of the text.
        assertTrue(log(mark).matches("(?s).*state 0x40\n.*pad active=0[^\n]*\n"));
        game.onBackPressed();
    }

    /** A gamepad with the first axes of X, Y, Z, RZ and the keys A, B, X and the given one. */
    static InputDevice gamepad(int id, int axes, int key) {
        // Gamepad and joystick sources together; axes takes the first that many of X, Y, Z and RZ,
        // each ranging from -1 to 1 with zero flat, fuzz and resolution.
        InputDeviceBuilder builder = InputDeviceBuilder.newBuilder().setId(id)
                .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK);
        for (int axis : Arrays.copyOf(new int[] {AXIS_X, AXIS_Y, AXIS_Z, AXIS_RZ}, axes)) {
            builder.addMotionRange(axis, InputDevice.SOURCE_JOYSTICK, -1, 1, 0, 0, 0);
        }
        InputDevice device = builder.build();
        InputManager input = RuntimeEnvironment.getApplication().getSystemService(InputManager.class);
        // Registering the device and its key list with the shadow InputManager makes lookups by id
        // and key queries find this device.
        shadowOf(input).addInputDevice(device);
        shadowOf(input).addInputDeviceKeys(id, new int[] {KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B,
                KeyEvent.KEYCODE_BUTTON_X, key});
        return device;
    }

    @Test
    public void cleanQuitReturnsToTheLauncher() throws Exception {
        GameActivity game = game(play());
        View pad = root(game).getChildAt(1);
        float u = pad.getHeight() / 400f;
        // A tap at (100, 100) in the menu, START, then back; after this sequence the test waits
        // until the game activity is finishing.
        tap(pad, 100, 100);
        tap(pad, pad.getWidth() / 2f + 50 * u, 24 * u);
        game.onBackPressed();
        until(game::isFinishing);
        // A clean exit: the log ends with quit 0 and exit 0, and the crash status file holds
        // exactly "clean exit".
        assertTrue(log(0).endsWith("quit 0\nexit 0\n"));
        assertEquals("clean exit", CrashReport.tail(new File(userdata, "arkham-crash.txt"), 99));
        // The game's result is handed over by hand; with it the watcher finishes, removes its
        // session file and starts the launcher.
        shadowOf(watcher).receiveResult(gameIntent, shadowOf(game).getResultCode(), shadowOf(game).getResultIntent());
        assertTrue(watcher.isFinishing());
        assertFalse(new File(app.getFilesDir(), "arkham-crash-session.txt").exists());
        Intent back = shadowOf(watcher).getNextStartedActivity();
        assertEquals(".launcher.LauncherActivity arkham",
                back.getComponent().getShortClassName() + " " + back.getStringExtra("launcher.distribution"));
        // The launch reached the game, yet the launcher opened after it stays open.
        LauncherActivity launcher = Screen.open(back);
        assertFalse(launcher.isFinishing());
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }

    @Test
    public void crashIsReported() throws Exception {
        // Only the renderer is given, and no GameActivity is built: files and a cancelled result
        // play the game's part.
        Intent watch = new Intent(app, GameWatchActivity.class).putExtra("renderer", "gl");
        watcher = Robolectric.buildActivity(GameWatchActivity.class, watch).setup().get();
        Intent game = shadowOf(watcher).getNextStartedActivityForResult().intent;
        // The game logs, writes its status, and its process dies without a result.
        CrashReport.write(new File(userdata, "arkham.log"), "loading map\n");
        CrashReport.write(new File(userdata, "arkham-crash.txt"), "Fatal: out of video memory");
        // RESULT_CANCELED with no data and a non-clean crash status make the watcher write a
        // report under userdata/crashes and show a dialog; idle(700) gives it time.
        shadowOf(watcher).receiveResult(game, Activity.RESULT_CANCELED, null);
        idle(700);
        File[] reports = new File(userdata, "crashes").listFiles();
        // Only one report is expected here, so reports[0] is that report.
        String report = CrashReport.tail(reports[0], 1 << 20);
        assertTrue(report.contains("Renderer: gl\n\nFatal: out of video memory\n"));
        assertTrue(report.contains("--- arkham.log (tail) ---\nloading map\n"));
        // The dialog's texts in order: the title, the message with the status and the report path,
        // then the two buttons.
        assertEquals(List.of("The game crashed", "Fatal: out of video memory\n\nReport saved: " + reports[0],
                "Copy to clipboard", "Exit"), Screen.dialogTexts());
        View dialog = Screen.dialog().getWindow().getDecorView();
        Screen.click(dialog, "Copy to clipboard");
        // Copying puts the whole report on the clipboard and leaves the dialog open; only Exit
        // finishes the watcher.
        assertEquals(report, app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
        assertTrue(Screen.dialog().isShowing());
        Screen.click(dialog, "Exit");
        assertTrue(watcher.isFinishing());
        // A run that never ended leaves its session: the next start reports how Android ended it.
        CrashReport.write(new File(app.getFilesDir(), "arkham-crash-session.txt"), "1");
        CrashReport.write(new File(userdata, "arkham-crash.txt"), "");
        exit(ApplicationExitInfo.REASON_CRASH_NATIVE, 11);
        watcher = Robolectric.buildActivity(GameWatchActivity.class, watch).setup().get();
        assertNull(shadowOf(watcher).getNextStartedActivityForResult());
        assertTrue(Screen.dialogTexts().get(1).startsWith(
                "The game crashed in native code (signal 11)\nAndroid exit reason: 5, status: 11\n"));
    }

    private void exit(int reason, int status) {
        // Records an exit of this package at the current time in the shadow ActivityManager's exit
        // history.
        shadowOf(app.getSystemService(ActivityManager.class)).addApplicationExitInfo(ShadowActivityManager
                .ApplicationExitInfoBuilder.newBuilder().setProcessName(app.getPackageName())
                .setTimestamp(System.currentTimeMillis()).setReason(reason).setStatus(status).build());
    }

    @Test
    public void autoLaunchStartsOrResumesTheGame() throws Exception {
        // Once a game has been launched, a launcher opened from the home screen finishes at once
        // and starts the watcher, with no press of Play.
        game(play());
        LauncherActivity launcher = Screen.open(null);
        assertTrue(launcher.isFinishing());
        assertEquals(GameWatchActivity.class.getName(),
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        // While the game's task lives, it is brought to the front instead.
        ActivityManager.AppTask task = ShadowAppTask.newInstance();
        ActivityManager.RecentTaskInfo info = new ActivityManager.RecentTaskInfo();
        info.baseActivity = new ComponentName(app, GameWatchActivity.class);
        shadowOf(task).setTaskInfo(info);
        shadowOf(app.getSystemService(ActivityManager.class)).setAppTasks(List.of(task));
        launcher = Screen.open(null);
        assertTrue(launcher.isFinishing());
        assertNull(shadowOf(launcher).getNextStartedActivity());
        assertTrue(shadowOf(task).hasMovedToFront());
    }

    @Test
    public void cardShowsFailedAndRefusedLaunches() throws Exception {
        play();
        // play() records a launch; the card shows the low-memory exit added after it as the last
        // exit.
        exit(ApplicationExitInfo.REASON_LOW_MEMORY, 0);
        assertTrue(Screen.texts(Screen.open(null)).contains("The game stopped unexpectedly. Last exit: "
                + "Android closed the game because the device ran out of memory."));
        // A refusal, as the game side records it.
        Files.write(new File(state, "launch-arkham.properties").toPath(), "refusal=No licence\n".getBytes(UTF_8),
                StandardOpenOption.APPEND);
        assertTrue(Screen.texts(Screen.open(null)).contains("The game refused to start: No licence"));
    }

    @Test
    public void playExtraPlaysTheNamedDistribution() {
        // launcher.play with a distribution id plays at once: the launcher finishes and passes the
        // same id on to the watcher.
        LauncherActivity launcher = Screen.open(new Intent().putExtra("launcher.play", true)
                .putExtra("launcher.distribution", "arkham"));
        assertTrue(launcher.isFinishing());
        assertEquals("arkham", shadowOf(launcher).getNextStartedActivity().getStringExtra("launcher.distribution"));
    }
}
