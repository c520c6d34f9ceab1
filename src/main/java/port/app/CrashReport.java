package port.app;

import android.app.ApplicationExitInfo;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Status, log and report files of a game run, and the words for how Android ended it. */
public final class CrashReport {
    /**
     * The line the game side writes into the status file at a clean end. The status is cleared
     * before each run, so only a run that reached its end holds it.
     */
    public static final String CLEAN = "clean exit";

    private CrashReport() {}

    /**
     * The last maxBytes of the file as UTF-8; a missing file reads as "". A window that starts
     * inside a character skips its continuation bytes.
     */
    public static String tail(File file, int maxBytes) throws IOException {
        // Missing is the normal state of the session file, so it is no error.
        if (!file.exists()) {
            return "";
        }
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            long length = in.length();
            int size = (int) Math.min(length, maxBytes);
            byte[] bytes = new byte[size];
            in.seek(length - size);
            in.readFully(bytes);
            int start = 0;
            while (length > size && start < Math.min(size, 3) && (bytes[start] & 0xc0) == 0x80) {
                start++;
            }
            return new String(bytes, start, size - start, StandardCharsets.UTF_8);
        }
    }

    /** Replaces the file's content with text as UTF-8, creating missing folders first. */
    public static void write(File file, String text) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Cannot create " + parent);
        }
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * True when the last line of the status is the clean marker, whether the game wrote it alone
     * or after other lines.
     */
    public static boolean clean(String status) {
        String[] lines = status.trim().split("\\r?\\n");
        return lines[lines.length - 1].trim().equalsIgnoreCase(CLEAN);
    }

    /** One sentence for an Android exit reason; description may be null. */
    public static String exitReason(int reason, int status, String description, boolean russian) {
        String text;
        switch (reason) {
            case ApplicationExitInfo.REASON_EXIT_SELF:
                text = russian ? "Игра завершилась с кодом " + status
                        : "The game exited with code " + status;
                break;
            case ApplicationExitInfo.REASON_SIGNALED:
                text = russian ? "Процесс игры был завершён сигналом " + status
                        : "The game process was killed by signal " + status;
                break;
            case ApplicationExitInfo.REASON_LOW_MEMORY:
                text = russian ? "Android закрыл игру из-за нехватки памяти"
                        : "Android closed the game because the device ran out of memory";
                break;
            case ApplicationExitInfo.REASON_CRASH:
                text = russian ? "Игра аварийно завершилась (исключение Java)"
                        : "The game crashed (Java exception)";
                break;
            case ApplicationExitInfo.REASON_CRASH_NATIVE:
                text = russian ? "Игра аварийно завершилась в нативном коде"
                        : "The game crashed in native code";
                // For native crashes the status is usually the signal.
                if (status != 0) {
                    text += russian ? " (сигнал " + status + ")" : " (signal " + status + ")";
                }
                break;
            case ApplicationExitInfo.REASON_ANR:
                text = russian ? "Игра перестала отвечать" : "The game stopped responding";
                break;
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE:
                text = russian ? "Не удалось запустить процесс игры"
                        : "The game process failed to start";
                break;
            default:
                text = russian ? "Android завершил процесс игры" : "Android ended the game process";
                break;
        }
        if (description != null && !description.isEmpty()) {
            text += ": " + description;
        }
        return text;
    }
}
