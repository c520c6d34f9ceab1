package com.evlelia.port.launcher;

import java.io.File;
import java.io.IOException;

/**
 * The texture converter that spec.textureBackend names. The launcher loads it by name, so an implementation
 * is public with a public no-argument constructor. One instance serves the whole screen: its calls come one
 * after another from different threads, and progress() and cancel() come while one of them runs.
 */
public interface TextureBackend {
    /** The texture state of a game folder: either not converted, or converted to a format. */
    class Scan {
        /** Why the scan failed; null when it did not. */
        public String failure;
        /** 0 not converted, 1 ETC2, 2 ASTC. */
        public int converted;
        /** Size of the converted textures. */
        public long convertedBytes;
        public boolean originalsRemoved;
        /** Size of the kept originals, which removing frees. */
        public long removable;
        /** Count and size of the textures a conversion would convert. */
        public int textures;
        public long bytes;
        /** The count is an estimate rather than exact. */
        public boolean estimated;
    }

    Scan scan(File folder) throws IOException;

    /**
     * Converts the folder's textures to ETC2 (1) or ASTC (2), keeping the originals. A mounted part's
     * textures are read from the archive through descriptor, located by the index; otherwise index is null
     * and descriptor -1. The descriptor is neither kept nor closed. Returns 0, or non-zero with message().
     */
    int convert(File folder, int format, int threads, File index, int descriptor);

    /** Puts the originals back and removes the converted textures. Returns 0, or non-zero with message(). */
    int undo(File folder) throws IOException;

    /** Deletes the kept originals. Returns 0, or non-zero with message(). */
    int removeOriginals(File folder) throws IOException;

    /** Items done, items total, bytes done, bytes total of the running operation. */
    long[] progress();

    /** What the last failed operation reported. */
    String message();

    /** Asks the running operation to stop soon. */
    void cancel();
}
