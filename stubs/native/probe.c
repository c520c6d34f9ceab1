/*
 * Stand-in for the native side of Probe, the Vulkan driver query. There is no GPU here, so it
 * reports a fixed Adreno-like device profile instead of asking a driver: the stock driver lacks
 * the BC texture formats ("bc=000"), and a custom driver file that exists supports BC1/BC2/BC3
 * ("bc=111"). A custom driver path that does not exist cannot be loaded, so it reports only
 * an "error", as a driver that does not start would.
 */
#include <jni.h>
#include <stdio.h>
#include <unistd.h>

JNIEXPORT jstring JNICALL Java_com_evlelia_port_launcher_Probe_nativeProbe(
        JNIEnv *env, jclass type, jstring driverPath) {
    const char *gpu = "Adreno (TM) 650";
    char report[512];
    const char *path = driverPath != NULL ? (*env)->GetStringUTFChars(env, driverPath, NULL) : NULL;
    if (path == NULL) {
        snprintf(report, sizeof report, "vulkan=1.1.128\ngpu=%s\ndriver=stock\nbc=000\n", gpu);
    } else if (access(path, F_OK) == 0) {
        snprintf(report, sizeof report, "vulkan=1.3.289\ngpu=%s\ndriver=%s\nbc=111\n", gpu, path);
    } else {
        snprintf(report, sizeof report, "error=cannot load %s\n", path);
    }
    if (path != NULL) {
        (*env)->ReleaseStringUTFChars(env, driverPath, path);
    }
    return (*env)->NewStringUTF(env, report);
}
