// Stand-in for the third-party start-up module (notices) that the launcher calls once in onCreate.
// The module itself can't be had; this keeps the call and does nothing visible.
package io.avm.r7;

import android.app.Activity;

public final class s {
    private s() {
    }

    public static void g(Activity activity) {
    }
}
