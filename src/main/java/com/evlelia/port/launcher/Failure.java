package com.evlelia.port.launcher;

import java.io.IOException;

/**
 * A failure the launcher can explain: a code that selects its sentence in Texts (id 103 + code) and
 * an optional detail filled into that sentence.
 *
 * <p>Codes: 1 not enough free space, 2 a needed file is missing, 3 no recognised part in the
 * archive, 4 archive unreadable, 5 source cannot be read, 6 unsafe entry name, 7 CRC mismatch,
 * 8 a file could not be written, 9 a folder could not be created, 10 any other error with its
 * message, 11 stopped by the user.
 */
final class Failure extends IOException {
    final int code;
    /** Nullable; the sentence then gets an empty detail. */
    final String detail;

    Failure(int code, String detail) {
        // The detail is the message too, so code that prints getMessage() still shows something.
        super(detail);
        this.code = code;
        this.detail = detail;
    }

    /** A Failure stays as it is; anything else becomes the generic code 10 with its message. */
    static Failure of(Throwable thrown) {
        if (thrown instanceof Failure) {
            return (Failure) thrown;
        }
        String message = thrown.getMessage();
        Failure failure = new Failure(10, message != null ? message : thrown.toString());
        failure.initCause(thrown);
        return failure;
    }
}
