/*
 * Robolectric tests that drive LauncherActivity through its own screen. They open it through
 * Screen, click visible texts, answer dialogs and pickers, and then check both what the screen
 * shows and what State stored under "choices". Each test starts from Texts.reset, so the language
 * in use comes from the device and State, not from an earlier test. Tests that follow a language
 * change build the activity with a controller, because the change replaces the activity with a new
 * instance. Screen.settle and Screen.await let posted work and background jobs finish before
 * anything is asserted.
 */
package com.evlelia.port.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import java.io.File;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;

/** The model's jobs, driven through the launcher's screen. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    /**
     * The application context, shared by every State read and write in these tests.
     */
    Context app = RuntimeEnvironment.getApplication();

    @Before
    public void systemLanguage() {
        Texts.reset();
    }

    /**
     * Reads a stored option and returns null when it was never stored. A choice can also be stored
     * as an empty string, as the language is after "System default".
     */
    String choice(String key) {
        return State.get(app, "choices", key, null);
    }

    /**
     * Depth-first search that returns the first shown view of the type, or null if there is none.
     * A match that is not shown is skipped. Because isShown also checks the view's ancestors,
     * views below a hidden one cannot match either.
     */
    static <T extends View> T first(View view, Class<T> type) {
        if (type.isInstance(view) && view.isShown()) {
            return type.cast(view);
        }
        // The instanceof test sits in the loop condition, so a plain View ends the search at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = first(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Gives lookups and clicks the dialog that Screen is tracking, whose views live outside the
     * activity's window.
     */
    static View dialogView() {
        return Screen.dialog().getWindow().getDecorView();
    }

    @Test
    public void navigationShowsPagesWithContentAndSwitches() {
        LauncherActivity a = Screen.open(null);
        List<String> shown = Screen.texts(a);
        // The navigation row starts at the first "Game". The entry after About is the Game page's
        // own "Game" text, which shows that page opened first.
        int nav = shown.indexOf("Game");
        assertEquals(List.of("Game", "Display", "Controls", "Diagnostics", "About", "Game"),
            shown.subList(nav, nav + 6));
        assertTrue(shown.contains("Play intro videos"));
        Screen.click(a, "Display");
        assertTrue(Screen.texts(a).contains("RENDERER"));
        assertFalse(Screen.texts(a).contains("Play intro videos"));
        Screen.click(a, "About");
        assertTrue(Screen.texts(a).contains("ABOUT THIS APP"));
    }

    @Test
    public void everyOptionTypeShowsAndKeepsItsValue() {
        // A stored value that is not a number. The Controls page then shows 25%, and one right
        // step stores 30.
        State.put(app, "choices", "option.touch_look_sensitivity", "fast");
        LauncherActivity a = Screen.open(null);
        Screen.click(a, "Play intro videos");
        // The eighth entry of the language list, which the checks below see stored as "POL" and
        // shown as "Polski".
        Screen.click(a, "English  \u25be");
        shadowOf(Screen.dialog()).clickOnItem(7);
        Screen.click(a, "Controls");
        assertTrue(Screen.texts(a).contains("25%"));
        // One right-arrow key press on the first visible slider, which moves the sensitivity from
        // 25 to 30.
        first(a.getWindow().getDecorView(), SeekBar.class).onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT,
            new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        Screen.click(a, "Always");
        Screen.click(a, "Diagnostics");
        Screen.click(a, "Show frame rate");
        Screen.click(a, "Extra arguments");
        // The surrounding spaces are dropped before storing, as the "-nomovie" below shows.
        first(dialogView(), EditText.class).setText(" -nomovie ");
        Screen.click(dialogView(), "OK");
        // Playing intro videos starts on, so the click stores "0". Turning on the frame rate
        // display stores "1".
        assertEquals("[0, POL, 30, always, 1, -nomovie]", List.of(choice("intro.arkham"),
            choice("option.game_language"), choice("option.touch_look_sensitivity"), choice("option.touch_pad"),
            choice("option.show_fps"), choice("option.extra_arguments")).toString());

        // A fresh activity reads every value back from State, not from the previous screen.
        a = Screen.open(null);
        assertTrue(Screen.texts(a).contains("Polski  \u25be"));
        Screen.click(a, "Diagnostics");
        assertTrue(Screen.texts(a).contains("-nomovie"));
        Screen.click(a, "Controls");
        assertTrue(Screen.texts(a).contains("30%"));
        State.put(app, "choices", "option.touch_look_sensitivity", "500");
        a = Screen.open(null);
        Screen.click(a, "Controls");
        assertTrue(Screen.texts(a).contains("200%"));
    }

    /** The launcher the language choice recreated in place of the old one. */
    static Activity recreated(ActivityController<LauncherActivity> launcher, Activity old) {
        Screen.settle();
        assertTrue(old.isDestroyed());
        return launcher.get();
    }

    @Test
    public void russianRecreatesTheLauncherAndSystemGoesBack() {
        // Built with a controller rather than Screen.open, so recreated can reach the instance
        // that replaces this one.
        ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
        Activity a = launcher.get();
        Screen.settle();
        Screen.click(a, "About");
        Screen.click(a, "Language: System default");
        // The dialog title comes first, so clickOnItem(2) below picks "русский" among the three
        // choices.
        assertEquals(List.of("Language", "System default", "English", "русский"), Screen.dialogTexts());
        shadowOf(Screen.dialog()).clickOnItem(2);
        Activity russian = recreated(launcher, a);
        Screen.click(russian, "О программе");
        List<String> shown = Screen.texts(russian);
        // In Russian the About label shows the stored code rather than the language's name.
        assertTrue(shown.toString(), shown.containsAll(List.of("Играть", "О ПРИЛОЖЕНИИ", "Язык: RU")));
        Screen.click(russian, "Язык: RU");
        shadowOf(Screen.dialog()).clickOnItem(0);
        assertTrue(Screen.texts(recreated(launcher, russian)).contains("Language: System default"));
        // Choosing "System default" stores an empty language, not a removed key.
        assertEquals("", choice("language"));
    }

    @Test
    public void systemDefaultFollowsTheDevicesLanguageAndAStoredChoiceWins() {
        ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
        Screen.settle();
        assertTrue(Screen.texts(launcher.get()).contains("Play"));
        // Changes the device locale. With no stored language, the recreated launcher follows it.
        RuntimeEnvironment.setQualifiers("ru");
        launcher.recreate();
        Screen.settle();
        assertTrue(Screen.texts(launcher.get()).contains("Играть"));
        // English chosen in About, as its list stores it, while the device stays Russian.
        State.put(app, "choices", "language", "en");
        // Without this reset the stored "en" would not be read, just as ModelTest resets after
        // each State.put of the language.
        Texts.reset();
        launcher.recreate();
        Screen.settle();
        assertTrue(Screen.texts(launcher.get()).contains("Play"));
    }

    @Test
    public void diagnosticsCopySaysSoAndAFailedOneOffersACopyAgain() {
        LauncherActivity a = Screen.open(null);
        Screen.click(a, "Diagnostics");
        ClipboardManager clipboard = a.getSystemService(ClipboardManager.class);
        // The shadow of the base context lets the clipboard service be replaced with null, which
        // makes the first copy fail.
        ShadowContextImpl context = Shadow.extract(a.getBaseContext());
        context.setSystemService(Context.CLIPBOARD_SERVICE, null);
        Screen.click(a, "Copy diagnostics");
        List<String> shown = Screen.texts(a);
        // The note offers a copy again under the page's own button.
        assertEquals(List.of("Copy diagnostics", "The diagnostics could not be copied.", "Copy diagnostics"),
            shown.subList(shown.size() - 3, shown.size()));
        // Restores the clipboard, so the second copy succeeds and the report can be read back.
        context.setSystemService(Context.CLIPBOARD_SERVICE, clipboard);
        Screen.click(a, "Copy diagnostics");
        assertTrue(Screen.texts(a).contains("Diagnostics copied."));
        String report = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        // The report carries the earlier failed copy as its last error.
        assertTrue(report, report.contains("Distribution: Game of the Year Edition\n")
            && report.contains("Last error: The diagnostics could not be copied."));
    }

    @Test
    public void aFailedJobShowsItsFailureWithTheSectionsWaysOut() throws Exception {
        // Grants the all-files storage operation, so the folder install can read the storage root.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
            app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // The game's files lie loose in the storage root, which holds the target folder too.
        File root = Environment.getExternalStorageDirectory();
        // Creates an empty file, with its folders, for every name the first part of the first
        // distribution needs.
        for (String name : Spec.get(app).distributions.get(0).parts.get(0).needed) {
            new File(root, name).getParentFile().mkdirs();
            new File(root, name).createNewFile();
        }
        LauncherActivity a = Screen.open(null);
        Screen.click(a, "Install from folder…");
        // Answers the folder picker with a result that carries the chosen root in the "path"
        // extra.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
            new Intent().putExtra("path", root.getPath()));
        Screen.settle();
        Screen.click(dialogView(), "Copy");
        // The copy job runs in the background. Work.current returns to null once it ends.
        Screen.await(() -> Work.current == null);
        // The job fails on the ArkhamCity target folder inside that same root.
        String failure = "A file could not be written, moved or deleted: " + new File(root, "ArkhamCity");
        List<String> shown = Screen.texts(a);
        int note = shown.indexOf(failure);
        assertEquals(List.of(failure, "Choose folder…", "Choose archive…"), shown.subList(note, note + 3));
        Screen.click(a, "Choose archive…");
        // The archive picker is asked for with request code 2.
        assertEquals(2, shadowOf(a).getNextStartedActivityForResult().requestCode);
    }
}
