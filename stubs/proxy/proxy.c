/*
 * Stand-in for the game's native engine library "proxy" (libproxy.so), which can't be had.
 * It keeps the engine's state in a table of system values and computes from what it is sent,
 * so that the Java side can run and see what reached the engine. It does not play the game.
 *
 * Api numbers it answers (the rest return 0):
 *   28673 load file    ints {mode}, strings {path}: reads the file, returns its size or -1;
 *                      the file's name becomes a module name
 *   28688 touch, 28689 touch pair, 28690 touch triple
 *                      ints {x, y, flags} once, twice or three times
 *   28704 send button  ints {button}
 *   28720 get value    ints {index}: the value, 0 when never set or out of range
 *   28721 set value    ints {index, value}
 *   28800 find module  strings {name}: a positive handle for a loaded module, else 0
 *   28736 bitmap step  (bitmapStep only) fills the bitmap with one colour made from the last
 *                      touch and the frame count
 *
 * Table indices it writes besides the set values:
 *   40 touch points received, 41 last x, 42 last y, 43 last flags,
 *   44 buttons received, 45 last button, 46 frames drawn
 * init() and quit() clear the table and the modules.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define VALUE_COUNT 64
#define TOUCH_COUNT 40
#define BUTTON_COUNT 44
#define FRAME_COUNT 46
#define MODULE_MAX 8

static jint values[VALUE_COUNT];
static char modules[MODULE_MAX][256];

static void clear_state(void) {
    memset(values, 0, sizeof(values));
    memset(modules, 0, sizeof(modules));
}

static jint load_file(const char *path) {
    FILE *f = fopen(path, "rb");
    if (f == NULL) return -1;
    jint size = 0;
    char buf[4096];
    size_t n;
    while ((n = fread(buf, 1, sizeof(buf), f)) > 0) size += (jint)n;
    fclose(f);
    const char *name = strrchr(path, '/');
    name = name ? name + 1 : path;
    for (int i = 0; i < MODULE_MAX; i++) {
        if (modules[i][0] == 0 || strcmp(modules[i], name) == 0) {
            snprintf(modules[i], sizeof(modules[i]), "%s", name);
            break;
        }
    }
    return size;
}

static jint find_module(const char *name) {
    for (int i = 0; i < MODULE_MAX && modules[i][0] != 0; i++) {
        if (strcmp(modules[i], name) == 0) return i + 1;
    }
    return 0;
}

static jint call(jint api, const jint *p, jint count, const char *s) {
    switch (api) {
    case 28673:
        return s ? load_file(s) : -1;
    case 28688: case 28689: case 28690:
        for (jint i = 0; i + 2 < count; i += 3) {
            values[TOUCH_COUNT]++;
            memcpy(&values[TOUCH_COUNT + 1], &p[i], 3 * sizeof(jint));
        }
        return 0;
    case 28704:
        if (count < 1) return -1;
        values[BUTTON_COUNT]++;
        values[BUTTON_COUNT + 1] = p[0];
        return 0;
    case 28720:
        return (count >= 1 && p[0] >= 0 && p[0] < VALUE_COUNT) ? values[p[0]] : 0;
    case 28721:
        if (count < 2 || p[0] < 0 || p[0] >= VALUE_COUNT) return -1;
        values[p[0]] = p[1];
        return 0;
    case 28800:
        return s ? find_module(s) : 0;
    }
    return 0;
}

JNIEXPORT void JNICALL Java_jp_dalvavel_dalvavel3_chiraksw_AppMain_init(JNIEnv *env, jclass cls, jint skipCount) {
    clear_state();
}

JNIEXPORT void JNICALL Java_jp_dalvavel_dalvavel3_chiraksw_AppMain_quit(JNIEnv *env, jclass cls) {
    clear_state();
}

JNIEXPORT jint JNICALL Java_jp_dalvavel_dalvavel3_chiraksw_AppMain_callApi32II(
        JNIEnv *env, jclass cls, jint api, jintArray params, jint count) {
    jint *p = (*env)->GetIntArrayElements(env, params, NULL);
    jint result = call(api, p, count, NULL);
    (*env)->ReleaseIntArrayElements(env, params, p, JNI_ABORT);
    return result;
}

JNIEXPORT jint JNICALL Java_jp_dalvavel_dalvavel3_chiraksw_AppMain_callApi32IS(
        JNIEnv *env, jclass cls, jint api, jintArray iParams, jint iCount, jobjectArray sParams, jint sCount) {
    jint *p = (*env)->GetIntArrayElements(env, iParams, NULL);
    jstring str = sCount > 0 ? (jstring)(*env)->GetObjectArrayElement(env, sParams, 0) : NULL;
    const char *s = str ? (*env)->GetStringUTFChars(env, str, NULL) : NULL;
    jint result = call(api, p, iCount, s);
    if (s) (*env)->ReleaseStringUTFChars(env, str, s);
    (*env)->ReleaseIntArrayElements(env, iParams, p, JNI_ABORT);
    return result;
}

JNIEXPORT void JNICALL Java_jp_dalvavel_dalvavel3_chiraksw_AppMain_bitmapStep(
        JNIEnv *env, jclass cls, jobject bmp, jint api) {
    if (api != 28736 || bmp == NULL) return;
    jmethodID erase = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, bmp), "eraseColor", "(I)V");
    if (erase == NULL) return;
    values[FRAME_COUNT]++;
    jint color = (jint)(0xFF000000u | (values[TOUCH_COUNT + 1] & 0xFF) << 16
                        | (values[TOUCH_COUNT + 2] & 0xFF) << 8 | (values[FRAME_COUNT] & 0xFF));
    (*env)->CallVoidMethod(env, bmp, erase, color);
}
