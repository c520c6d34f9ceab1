/*
 * Probes the GPU once per process and keeps the answer in a static field. get() first reads the
 * packed Vulkan version from the package manager's features. scan() then makes a throwaway EGL
 * display, context and 1x1 pbuffer current on the calling thread and reads the GL renderer, vendor
 * and extension strings. release() tears all of that down in a finally block, whichever way the
 * scan ends. When any step fails, the result is "not probed": its strings are empty, s3tc and astc
 * are false, and the Vulkan value is kept.
 */
package com.evlelia.port.launcher;

import android.content.Context;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Build;
import android.util.Log;

import java.util.Locale;

/** What the device's GL driver and package manager say about the GPU. */
final class Gpu {
    /** Whether the GL scan worked; s3tc and astc mean nothing without it. */
    final boolean probed;
    final boolean s3tc;
    final boolean astc;
    final String renderer;
    final String vendor;
    /** Vulkan API version as Android packs it (major << 22 | minor << 12 | patch); 0 for none. */
    final int vulkan;

    /** The GPU does not change while the process lives. */
    private static volatile Gpu known;

    private Gpu(boolean probed, String extensions, String renderer, String vendor, int vulkan) {
        this.probed = probed;
        // A plain substring test on the extension list, so the empty list of an unprobed result
        // gives false for both flags.
        this.s3tc = extensions.contains("GL_EXT_texture_compression_s3tc");
        this.astc = extensions.contains("GL_KHR_texture_compression_astc_ldr");
        this.renderer = renderer;
        this.vendor = vendor;
        this.vulkan = vulkan;
    }

    /** Never fails: a GL scan that does not work leaves the result "not probed". */
    static Gpu get(Context c) {
        Gpu gpu = known;
        if (gpu == null) {
            gpu = scan(vulkan(c));
            known = gpu;
        }
        return gpu;
    }

    static String version(int vulkan) {
        if (vulkan == 0) {
            return "\u2014";
        }
        // For 1.3.0 Android packs 1 << 22 | 3 << 12 = 4206592, which gives 4206592 >>> 22 = 1,
        // then (4206592 >> 12) & 0x3ff = 3, then 4206592 & 0xfff = 0.
        return (vulkan >>> 22) + "." + (vulkan >> 12 & 0x3ff) + "." + (vulkan & 0xfff);
    }

    /** Qualcomm's GPUs are Adreno; without the GL scan the board's maker decides. */
    boolean qualcomm() {
        if (probed) {
            // The two strings are joined and lowercased, so "Qualcomm" in the vendor or "Adreno"
            // in the renderer is found whatever its case.
            String names = (vendor + " " + renderer).toLowerCase(Locale.ROOT);
            return names.contains("qualcomm") || names.contains("adreno");
        }
        // Build.SOC_MANUFACTURER exists only from API 31, and the SDK check short-circuits before
        // that field is read.
        return "qcom".equalsIgnoreCase(Build.HARDWARE)
            || Build.VERSION.SDK_INT >= 31 && "QTI".equalsIgnoreCase(Build.SOC_MANUFACTURER);
    }

    private static int vulkan(Context c) {
        try {
            // The first Vulkan hardware-version feature found gives the result. With no such
            // feature, or when the lookup throws, the result is 0.
            for (FeatureInfo feature : c.getPackageManager().getSystemAvailableFeatures()) {
                if (PackageManager.FEATURE_VULKAN_HARDWARE_VERSION.equals(feature.name)) {
                    return feature.version;
                }
            }
        } catch (RuntimeException unknown) {
            Log.w("Gpu", "features: " + unknown);
        }
        return 0;
    }

    /** Asks GL for its strings through a 1x1 off-screen surface on the calling thread. */
    private static Gpu scan(int vulkan) {
        EGLDisplay display = null;
        EGLContext context = null;
        EGLSurface surface = null;
        try {
            display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] version = new int[2];
            if (display == null || display == EGL14.EGL_NO_DISPLAY
                || !EGL14.eglInitialize(display, version, 0, version, 1)) {
                return unprobed(vulkan);
            }
            int[] wanted = {
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_NONE
            };
            EGLConfig[] configs = new EGLConfig[1];
            int[] count = new int[1];
            // At most one config is requested, and count[0] reports how many matched, so 0 means
            // no ES2 pbuffer config exists.
            if (!EGL14.eglChooseConfig(display, wanted, 0, configs, 0, 1, count, 0) || count[0] < 1) {
                return unprobed(vulkan);
            }
            context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                new int[] {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
            // Only strings are read and nothing is drawn, so a 1x1 pbuffer is enough to make the
            // context current.
            surface = EGL14.eglCreatePbufferSurface(display, configs[0],
                new int[] {EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
            if (context == null || context == EGL14.EGL_NO_CONTEXT || surface == null
                || surface == EGL14.EGL_NO_SURFACE || !EGL14.eglMakeCurrent(display, surface, surface, context)) {
                return unprobed(vulkan);
            }
            // glGetString reads from the context current on this thread, so it only works after
            // the eglMakeCurrent above succeeded.
            String renderer = GLES20.glGetString(GLES20.GL_RENDERER);
            String vendor = GLES20.glGetString(GLES20.GL_VENDOR);
            String extensions = GLES20.glGetString(GLES20.GL_EXTENSIONS);
            // A context that answers nothing has not really been made.
            if (renderer == null) {
                return unprobed(vulkan);
            }
            // A null extension or vendor string becomes "", because the constructor calls
            // contains() on the extensions.
            return new Gpu(true, extensions == null ? "" : extensions, renderer,
                vendor == null ? "" : vendor, vulkan);
        } catch (RuntimeException | LinkageError failed) {
            Log.w("Gpu", "GL scan: " + failed);
            return unprobed(vulkan);
        } finally {
            // The finally block runs after every return above, including the early unprobed ones,
            // with whatever handles were created by then.
            release(display, context, surface);
        }
    }

    private static void release(EGLDisplay display, EGLContext context, EGLSurface surface) {
        if (display == null || display == EGL14.EGL_NO_DISPLAY) {
            return;
        }
        try {
            // The context is unbound from this thread first, then the surface and context are
            // destroyed, and the display is terminated last.
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            if (surface != null && surface != EGL14.EGL_NO_SURFACE) {
                EGL14.eglDestroySurface(display, surface);
            }
            if (context != null && context != EGL14.EGL_NO_CONTEXT) {
                EGL14.eglDestroyContext(display, context);
            }
            EGL14.eglTerminate(display);
        } catch (RuntimeException | LinkageError failed) {
            Log.w("Gpu", "GL release: " + failed);
        }
    }

    private static Gpu unprobed(int vulkan) {
        // The Vulkan version comes from the package manager, not from GL, so it survives a failed
        // GL scan.
        return new Gpu(false, "", "", "", vulkan);
    }
}
