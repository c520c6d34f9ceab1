/*
 * Stand-in for the native game engine (the port runtime that runs the game), which is not rebuilt
 * here. It keeps the pad, pointer, button and wheel input GameActivity sends, appends what it
 * receives (arguments, PORT_OPTION_* variables, input) to <userdata>/arkham.log, and plays a plain
 * game flow so every TouchPad mode can be reached:
 *   menu (state MENU) --click--> play (state 0) --START--> pause (state PAUSED)
 *   pause --click--> play;  pause --BACK--> quit with exit code 0;  play --Y--> minigame on/off.
 * Nothing is drawn and nothing else is simulated.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* Bits of nativeTouchPadState(), as TouchPad reads them. */
#define STATE_MENU 0x20
#define STATE_PAUSED 0x40
#define STATE_MINIGAME 0x80

/* XInput button bits, as TouchPad sends them. */
#define BUTTON_START 0x0010
#define BUTTON_BACK 0x0020
#define BUTTON_Y 0x8000

extern char **environ;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t changed = PTHREAD_COND_INITIALIZER;

/* Counts runs; a newer run ends the one before it, since one process holds one engine. */
static long generation;
static int running;
static int quit;
static int menu, paused, minigame;
static char *logPath;

/* Input as last received. */
static int padActive, padButtons, padLeftTrigger, padRightTrigger, padLX, padLY, padRX, padRY;
static float pointerX, pointerY;
static int buttonDown;
static int wheel;

/* Called with the lock held. Input arriving outside a run has no log to go to. */
static void say(const char *format, ...) {
    if (logPath == NULL) {
        return;
    }
    FILE *file = fopen(logPath, "a");
    if (file == NULL) {
        return;
    }
    va_list arguments;
    va_start(arguments, format);
    vfprintf(file, format, arguments);
    va_end(arguments);
    fputc('\n', file);
    fclose(file);
}

static int state(void) {
    if (!running) {
        return -1;
    }
    return menu ? STATE_MENU : paused ? STATE_PAUSED : minigame ? STATE_MINIGAME : 0;
}

/* Called with the lock held after any input; logs the state when the flow moved. */
static void moved(int before) {
    int after = state();
    if (after != before) {
        say("state 0x%02x", after);
    }
}

static void click(void) {
    if (menu) {
        menu = 0;
    } else if (paused) {
        paused = 0;
    }
}

static void back(void) {
    if (running && paused) {
        quit = 1;
        say("quit 0");
        pthread_cond_broadcast(&changed);
    }
}

JNIEXPORT jint JNICALL Java_com_evlelia_port_GameActivity_nativeRun(
        JNIEnv *env, jclass type, jobjectArray arguments, jstring userdata) {
    const char *folder = (*env)->GetStringUTFChars(env, userdata, NULL);
    char *path = malloc(strlen(folder) + sizeof("/arkham.log"));
    strcpy(path, folder);
    strcat(path, "/arkham.log");
    (*env)->ReleaseStringUTFChars(env, userdata, folder);

    pthread_mutex_lock(&lock);
    long mine = ++generation;
    /* Wakes an earlier run, which sees it has been replaced. */
    pthread_cond_broadcast(&changed);
    free(logPath);
    logPath = path;
    running = 1;
    quit = 0;
    menu = 1;
    paused = 0;
    minigame = 0;
    say("run %s", path);
    jsize count = (*env)->GetArrayLength(env, arguments);
    for (jsize i = 0; i < count; i++) {
        jstring argument = (*env)->GetObjectArrayElement(env, arguments, i);
        const char *text = (*env)->GetStringUTFChars(env, argument, NULL);
        say("argument %s", text);
        (*env)->ReleaseStringUTFChars(env, argument, text);
        (*env)->DeleteLocalRef(env, argument);
    }
    for (char **variable = environ; *variable != NULL; variable++) {
        if (strncmp(*variable, "PORT_OPTION_", 12) == 0) {
            say("env %s", *variable);
        }
    }
    say("state 0x%02x", state());
    while (!quit && generation == mine) {
        pthread_cond_wait(&changed, &lock);
    }
    int code = 0;
    if (generation == mine) {
        running = 0;
        say("exit %d", code);
        free(logPath);
        logPath = NULL;
    } else {
        code = 1;
    }
    pthread_mutex_unlock(&lock);
    return code;
}

JNIEXPORT jint JNICALL Java_com_evlelia_port_GameActivity_nativeTouchPadState(
        JNIEnv *env, jclass type) {
    pthread_mutex_lock(&lock);
    int result = state();
    pthread_mutex_unlock(&lock);
    return result;
}

JNIEXPORT void JNICALL Java_com_evlelia_port_GameActivity_nativeTouchPad(
        JNIEnv *env, jclass type, jboolean active, jint buttons, jint leftTrigger,
        jint rightTrigger, jint lx, jint ly, jint rx, jint ry) {
    pthread_mutex_lock(&lock);
    int before = state();
    int pressed = buttons & ~padButtons;
    padActive = active;
    padButtons = buttons;
    padLeftTrigger = leftTrigger;
    padRightTrigger = rightTrigger;
    padLX = lx;
    padLY = ly;
    padRX = rx;
    padRY = ry;
    say("pad active=%d buttons=0x%04x lt=%d rt=%d lx=%d ly=%d rx=%d ry=%d",
            active ? 1 : 0, buttons, leftTrigger, rightTrigger, lx, ly, rx, ry);
    if (running && !menu && !paused) {
        if (pressed & BUTTON_START) {
            paused = 1;
        } else if (pressed & BUTTON_Y) {
            minigame = !minigame;
        }
    } else if (pressed & BUTTON_BACK) {
        back();
    }
    moved(before);
    pthread_mutex_unlock(&lock);
}

static float clamp(float value) {
    return value < 0 ? 0 : value > 1 ? 1 : value;
}

JNIEXPORT void JNICALL Java_com_evlelia_port_GameActivity_nativePointer(
        JNIEnv *env, jclass type, jfloat x, jfloat y, jboolean relative) {
    pthread_mutex_lock(&lock);
    /* Relative positions move the pointer; absolute ones are fractions of the view. Fingers can
     * leave the view during a drag, so both end up clamped to it. */
    pointerX = clamp(relative ? pointerX + x : x);
    pointerY = clamp(relative ? pointerY + y : y);
    say("pointer x=%.4f y=%.4f relative=%d", x, y, relative ? 1 : 0);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_evlelia_port_GameActivity_nativeButton(
        JNIEnv *env, jclass type, jboolean down) {
    pthread_mutex_lock(&lock);
    int before = state();
    say("button %s at x=%.4f y=%.4f", down ? "down" : "up", pointerX, pointerY);
    /* A click is a press followed by its release. */
    if (!down && buttonDown && running) {
        click();
    }
    buttonDown = down;
    moved(before);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_evlelia_port_GameActivity_nativeMouseWheel(
        JNIEnv *env, jclass type, jint delta) {
    pthread_mutex_lock(&lock);
    wheel += delta;
    say("wheel %d", delta);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_evlelia_port_GameActivity_nativeBack(JNIEnv *env, jclass type) {
    pthread_mutex_lock(&lock);
    int before = state();
    say("back");
    back();
    moved(before);
    pthread_mutex_unlock(&lock);
}
