/*
 * Robolectric tests for the launcher's model classes, run without any screen. They cover language
 * choice and size formatting in Texts, sentences built from Failure codes, concurrent and removing
 * updates in State, and lookups of distributions and modes in Spec. Each test starts from
 * Texts.reset, so a language stored by another test is not in effect.
 */
package com.evlelia.port.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules Spec, Texts, State and Failure give the launcher. */
@RunWith(RobolectricTestRunner.class)
public class ModelTest {
    Context app = RuntimeEnvironment.getApplication();

    @Before
    public void systemLanguage() {
        Texts.reset();
    }

    @Test
    public void localisedValuesFollowTheChosenLanguage() throws Exception {
        JSONObject play = new JSONObject("{\"en\": \"Play\", \"ru\": \"Играть\"}");
        // With the system language in use, the English value is chosen.
        assertEquals("Play", Texts.of(app, play));
        // Sizes are counted in 1024s: 512 stays "512 B" and 1536 / 1024 gives "1.5 KB".
        assertEquals("512 B|1.5 KB", Texts.size(app, 512) + "|" + Texts.size(app, 1536));
        State.put(app, "choices", "language", "ru");
        // The reset makes the newly stored Russian choice take effect.
        Texts.reset();
        // Without a Russian value the English one is used, and with neither, the only value given.
        // A plain string is returned unchanged and null gives an empty string. 3L << 29 is
        // 1610612736 bytes, and 1610612736 / 1024³ = 1.5, written with a Russian decimal comma.
        assertEquals("Играть|Play|Spielen|plain||1,5 ГБ", String.join("|", Texts.of(app, play),
            Texts.of(app, new JSONObject("{\"de\": \"Spielen\", \"en\": \"Play\"}")),
            Texts.of(app, new JSONObject("{\"de\": \"Spielen\"}")), Texts.of(app, "plain"), Texts.of(app, null),
            Texts.size(app, 3L << 29)));
        assertEquals("Играть", Texts.t(app, 0));
        // A language code that is not known maps to index 0.
        assertEquals(1, Texts.index("ru"));
        assertEquals(0, Texts.index("de"));
    }

    @Test
    public void formatsReplaceEachPlaceholderOnce() {
        // The first argument contains "%2", yet it stays literal, so each placeholder is filled
        // once and never again from substituted text.
        assertEquals("Update available: %2 (installed: 1.0)", Texts.fmt(app, 90, "%2", "1.0"));
        // A placeholder with no argument stays in the text.
        assertEquals("Missing: %1", Texts.fmt(app, 3));
    }

    @Test
    public void everyFailureCodeHasItsOwnSentence() {
        Set<String> sentences = new HashSet<>();
        // Codes 1 to 11 must each give a sentence with no placeholder left and differ from all the
        // others; Set.add returns false on a repeat.
        for (int code = 1; code <= 11; code++) {
            String sentence = Texts.failure(app, new Failure(code, "x.upk"));
            assertTrue(sentence, !sentence.contains("%") && sentences.add(sentence));
        }
        assertEquals("The archive contains no recognised game files.", Texts.failure(app, new Failure(3, null)));
        assertEquals("The archive is damaged: x.upk failed its checksum.", Texts.failure(app, new Failure(7, "x.upk")));
        Failure failure = new Failure(9, "/a");
        // Failure.of returns a Failure it is given as the same object.
        assertSame(failure, Failure.of(failure));
        assertEquals("Something went wrong: boom", Texts.failure(app, Failure.of(new IllegalStateException("boom"))));
        // An exception without a message is described by its class name instead.
        assertEquals("Something went wrong: java.lang.NullPointerException",
            Texts.failure(app, Failure.of(new NullPointerException())));
    }

    @Test
    public void updatesAreAtomicAndStoredAndNullRemoves() throws Exception {
        // Eight threads each add 1 twenty-five times, so 8 × 25 = 200 is reached only if each
        // read-modify-write in State.update is atomic.
        List<Thread> threads = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            Thread thread = new Thread(() -> {
                for (int n = 0; n < 25; n++) {
                    State.update(app, "count", values -> values.setProperty("n",
                        Integer.toString(Integer.parseInt(values.getProperty("n", "0")) + 1)));
                }
            });
            thread.start();
            threads.add(thread);
        }
        for (Thread thread : threads) {
            thread.join();
        }
        Properties stored = new Properties();
        // Reads the properties file directly to prove the count was written to disk, not just held
        // in memory.
        try (FileInputStream file = new FileInputStream(new File(State.folder(app), "count.properties"))) {
            stored.load(file);
        }
        assertEquals("200", stored.getProperty("n"));
        // Storing null removes the key, so get returns the default and the store ends up empty.
        State.put(app, "count", "n", null);
        assertEquals("gone", State.get(app, "count", "n", "gone"));
        assertTrue(State.read(app, "count").isEmpty());
    }

    @Test
    public void unknownIdsFindNoDistributionOrMode() {
        Spec spec = Spec.get(app);
        assertSame(spec.distributions.get(0), spec.distribution("arkham"));
        assertNull(spec.distribution("other"));
        assertNull(spec.distribution(""));
        assertEquals("turnip", spec.mode("turnip").kind);
        assertNull(spec.mode("metal"));
        assertNull(spec.mode(null));
    }
}
