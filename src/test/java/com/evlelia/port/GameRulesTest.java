/*
 * Uses Robolectric tests to check rules of the game-side helpers: INI edits that keep each file's
 * encoding and line ends, section edits, crash status and report files, and which input devices
 * count as full gamepads. Each test builds its own input, mostly files under a fresh temporary
 * folder, so no test depends on another's files.
 */
package com.evlelia.port;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import android.view.InputDevice;
import android.view.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import port.app.CrashReport;

@RunWith(RobolectricTestRunner.class)
public class GameRulesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void iniFilesKeepTheirEncodingAndLineEnds() throws IOException {
        File root = folder.getRoot();
        File user = new File(root, ArkhamConfig.CONFIG + "/UserEngine.ini");
        // Seeded as UTF-16LE with its mark, then edited.
        assertEquals(2, ArkhamConfig.apply(root, "720", "high", "RUS", 60));
        byte[] bytes = Files.readAllBytes(user.toPath());
        // Reads the first two bytes big-endian, so the UTF-16LE mark (bytes ff then fe) reads as
        // 0xfffe.
        assertEquals(0xfffe, (bytes[0] & 0xff) << 8 | bytes[1] & 0xff);
        String text = GameSettings.decode(bytes);
        assertTrue(text.startsWith("[Configuration]\r\n"));
        // Up to date: nothing written, not a byte changed.
        assertEquals(0, ArkhamConfig.apply(root, "720", "high", "RUS", 60));
        // A second apply with the same values must leave every byte as it was.
        assertArrayEquals(bytes, Files.readAllBytes(user.toPath()));
        // UTF-8 goes back without its mark; keys and values match ignoring case.
        File engine = new File(root, ArkhamConfig.CONFIG + "/BmEngine.ini");
        Files.write(engine.toPath(), "\uFEFF[systemsettings]\nresx=1280\nfullscreen=true\n".getBytes(UTF_8));
        assertEquals(2, ArkhamConfig.apply(root, "1080", null, null, 0));
        assertEquals("[systemsettings]\nresx=1920\nfullscreen=true\nResY=1080\nScreenPercentage=100.000000\n",
                new String(Files.readAllBytes(engine.toPath()), UTF_8));
    }

    @Test
    public void sectionEditsEveryOccurrenceAndAddsWhatIsMissing() {
        String text = "[A]\r\nKey=1\r\n\r\n[a]\r\n  key = 2\r\n;Key=3\r\n\r\n[B]\r\nKey=4\r\n";
        // Both [A] and the lowercase [a] are edited, and "  key = 2" keeps its indent and key
        // spelling. The commented ";Key=3" and the [B] key stay as they are, and New=6 goes at the
        // end of the last matching section, before its blank line.
        assertEquals("[A]\r\nKey=5\r\n\r\n[a]\r\n  key=5\r\n;Key=3\r\nNew=6\r\n\r\n[B]\r\nKey=4\r\n",
                GameSettings.section(text, "A", Map.of("Key", "5", "New", "6")));
        // A missing section is appended after a blank line, using the text's own \n ending.
        assertEquals("[B]\nKey=4\n\n[C]\nX=1\n", GameSettings.section("[B]\nKey=4", "C", Map.of("X", "1")));
    }

    @Test
    public void crashFiles() throws IOException {
        File file = new File(folder.getRoot(), "a/b/status.txt");
        assertEquals("", CrashReport.tail(file, 9));
        CrashReport.write(file, "old");
        CrashReport.write(file, "abc\u00e9def");
        assertEquals("abc\u00e9def", CrashReport.tail(file, 99));
        // A window that starts inside a character skips its rest.
        assertEquals("def", CrashReport.tail(file, 4));
        assertEquals("\u00e9def", CrashReport.tail(file, 5));
        // The parent is the status file itself, not a folder, so the write must fail.
        assertThrows(IOException.class, () -> CrashReport.write(new File(file, "x"), ""));
        assertFalse(CrashReport.clean(""));
        assertFalse(CrashReport.clean("clean exit\nFatal: x"));
        assertTrue(CrashReport.clean("loading\nClean exit\n"));
        // Reason 5 is REASON_CRASH_NATIVE, so the signal is appended before the description.
        // Reason 1 is REASON_EXIT_SELF.
        assertEquals("The game crashed in native code (signal 11): tombstone",
                CrashReport.exitReason(5, 11, "tombstone", false));
        assertEquals("Игра завершилась с кодом 3", CrashReport.exitReason(1, 3, null, true));
    }

    @Test
    public void onlyFullGamepadsHideThePad() {
        assertFalse(GameControls.fullGamepad(null));
        assertEquals(-1, GameControls.fullGamepadId());
        InputDevice leftStickOnly = PlayTest.gamepad(1, 2, KeyEvent.KEYCODE_BUTTON_Y);
        InputDevice noY = PlayTest.gamepad(2, 4, KeyEvent.KEYCODE_BUTTON_L1);
        assertFalse(GameControls.fullGamepad(leftStickOnly) || GameControls.fullGamepad(noY));
        assertEquals(-1, GameControls.fullGamepadId());
        assertTrue(GameControls.fullGamepad(PlayTest.gamepad(3, 4, KeyEvent.KEYCODE_BUTTON_Y)));
        // The id stays -1 after the two rejected devices and is 3 once the device made with 3 is
        // accepted.
        assertEquals(3, GameControls.fullGamepadId());
    }
}
