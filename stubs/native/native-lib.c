/*
 * Stand-in for the native AR engine (libnative-lib), which can't be had here. It holds every
 * native method of world.dimx.core.JniInterface and reports each call with its arguments through
 * world.dimx.core.Logger, so the log shows what the engine received. No engine logic beyond:
 * onBackPressed answers false, convertAppUrlToWebUrl puts baseUrl's scheme and host in place of
 * appUrl's, getAnchorsTrackingStatus answers a small JSON object naming its argument ("" for an
 * empty one) and saveTextFile writes the text to the file.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define JNI(ret, name) JNIEXPORT ret JNICALL Java_world_dimx_core_JniInterface_##name

/* A copy of the string's UTF-8 text, to be freed; "null" for null. */
static char *utf(JNIEnv *env, jstring s) {
    if (s == NULL) return strdup("null");
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return copy;
}

static char *format(const char *fmt, va_list args) {
    va_list again;
    va_copy(again, args);
    int size = vsnprintf(NULL, 0, fmt, args) + 1;
    char *text = malloc(size);
    vsnprintf(text, size, fmt, again);
    va_end(again);
    return text;
}

static void report(JNIEnv *env, const char *fmt, ...) {
    va_list args;
    va_start(args, fmt);
    char *text = format(fmt, args);
    va_end(args);
    jclass logger = (*env)->FindClass(env, "world/dimx/core/Logger");
    jmethodID info = (*env)->GetStaticMethodID(env, logger, "info", "(Ljava/lang/String;)V");
    jstring msg = (*env)->NewStringUTF(env, text);
    (*env)->CallStaticVoidMethod(env, logger, info, msg);
    (*env)->DeleteLocalRef(env, msg);
    (*env)->DeleteLocalRef(env, logger);
    free(text);
}

JNI(void, initServices)(JNIEnv *env, jclass cls, jstring appInstanceId, jobject assetMgr,
        jstring assetRoot, jstring assetFiles, jstring filesDir, jstring cacheDir,
        jstring extMediaDir, jstring dimxConfig) {
    char *id = utf(env, appInstanceId), *root = utf(env, assetRoot), *files = utf(env, assetFiles),
         *filesPath = utf(env, filesDir), *cachePath = utf(env, cacheDir),
         *media = utf(env, extMediaDir), *config = utf(env, dimxConfig);
    report(env, "engine initServices(appInstanceId=%s, assetRoot=%s, assetFiles=%s, filesDir=%s, "
            "cacheDir=%s, extMediaDir=%s, dimxConfig=%s)", id, root, files, filesPath, cachePath,
            media, config);
    free(id); free(root); free(files); free(filesPath); free(cachePath); free(media); free(config);
}

JNI(void, onCreate)(JNIEnv *env, jclass cls, jobject activity) {
    report(env, "engine onCreate");
}

JNI(void, saveTextFile)(JNIEnv *env, jclass cls, jstring filePath, jstring fileString) {
    char *path = utf(env, filePath), *text = utf(env, fileString);
    FILE *file = fopen(path, "w");
    if (file != NULL) {
        fputs(text, file);
        fclose(file);
    }
    report(env, "engine saveTextFile(filePath=%s, written=%s)", path, file != NULL ? "yes" : "no");
    free(path); free(text);
}

JNI(jstring, getAnchorsTrackingStatus)(JNIEnv *env, jclass cls, jstring targetUrl) {
    char *target = utf(env, targetUrl);
    report(env, "engine getAnchorsTrackingStatus(targetUrl=%s)", target);
    size_t size = strlen(target) + 32;
    char *status = malloc(size);
    snprintf(status, size, "{\"dimension\":\"%s\"}", target);
    if (target[0] == '\0') status[0] = '\0';
    jstring res = (*env)->NewStringUTF(env, status);
    free(target); free(status);
    return res;
}

JNI(jstring, convertAppUrlToWebUrl)(JNIEnv *env, jclass cls, jstring baseUrl, jstring appUrl) {
    char *base = utf(env, baseUrl), *app = utf(env, appUrl);
    /* Path and query of appUrl: what follows its scheme and host. */
    const char *rest = app;
    const char *scheme = strstr(app, "://");
    if (scheme != NULL) {
        rest = scheme + 3;
        rest += strcspn(rest, "/?#");
    }
    size_t size = strlen(base) + strlen(rest) + 1;
    char *web = malloc(size);
    snprintf(web, size, "%s%s", base, rest);
    report(env, "engine convertAppUrlToWebUrl(baseUrl=%s, appUrl=%s) = %s", base, app, web);
    jstring res = (*env)->NewStringUTF(env, web);
    free(base); free(app); free(web);
    return res;
}

JNI(void, onResume)(JNIEnv *env, jclass cls, jobject context, jstring appUrl, jstring settings,
        jstring account) {
    char *url = utf(env, appUrl), *settingsData = utf(env, settings), *accountData = utf(env, account);
    report(env, "engine onResume(appUrl=%s, settings=%s, account=%s)", url, settingsData, accountData);
    free(url); free(settingsData); free(accountData);
}

JNI(void, onPause)(JNIEnv *env, jclass cls) { report(env, "engine onPause"); }
JNI(void, onDestroy)(JNIEnv *env, jclass cls) { report(env, "engine onDestroy"); }
JNI(void, onSurfaceCreated)(JNIEnv *env, jclass cls) { report(env, "engine onSurfaceCreated"); }
JNI(void, onDrawFrame)(JNIEnv *env, jclass cls) { report(env, "engine onDrawFrame"); }

JNI(void, onSurfaceChanged)(JNIEnv *env, jclass cls, jint width, jint height) {
    report(env, "engine onSurfaceChanged(width=%d, height=%d)", width, height);
}

JNI(jboolean, onBackPressed)(JNIEnv *env, jclass cls) {
    report(env, "engine onBackPressed = false");
    return JNI_FALSE;
}

JNI(void, onGeolocationUpdate)(JNIEnv *env, jclass cls, jdouble latitude, jdouble longitude,
        jdouble altitude, jdouble accuracy, jdouble heading) {
    report(env, "engine onGeolocationUpdate(latitude=%g, longitude=%g, altitude=%g, accuracy=%g, "
            "heading=%g)", latitude, longitude, altitude, accuracy, heading);
}

JNI(void, onTouchDown)(JNIEnv *env, jclass cls, jfloat x, jfloat y) {
    report(env, "engine onTouchDown(x=%g, y=%g)", x, y);
}

JNI(void, onTouchUp)(JNIEnv *env, jclass cls, jfloat x, jfloat y) {
    report(env, "engine onTouchUp(x=%g, y=%g)", x, y);
}

JNI(void, onTouchMove)(JNIEnv *env, jclass cls, jfloat x, jfloat y) {
    report(env, "engine onTouchMove(x=%g, y=%g)", x, y);
}

JNI(void, onTouchPointerDown)(JNIEnv *env, jclass cls, jint pointer, jfloat x0, jfloat y0,
        jfloat x1, jfloat y1) {
    report(env, "engine onTouchPointerDown(pointer=%d, x0=%g, y0=%g, x1=%g, y1=%g)", pointer, x0,
            y0, x1, y1);
}

JNI(void, onTouchPointerUp)(JNIEnv *env, jclass cls, jint pointer, jfloat x0, jfloat y0,
        jfloat x1, jfloat y1) {
    report(env, "engine onTouchPointerUp(pointer=%d, x0=%g, y0=%g, x1=%g, y1=%g)", pointer, x0, y0,
            x1, y1);
}

JNI(void, onGlobalLayout)(JNIEnv *env, jclass cls, jint width, jint height, jint visibleWidth,
        jint visibleHeight) {
    report(env, "engine onGlobalLayout(%d, %d, %d, %d)", width, height, visibleWidth, visibleHeight);
}

JNI(void, onKeyDown)(JNIEnv *env, jclass cls, jint keycode, jint chars) {
    report(env, "engine onKeyDown(keycode=%d, chars=%d)", keycode, chars);
}

JNI(void, onKeyLongPress)(JNIEnv *env, jclass cls, jint keycode, jint chars) {
    report(env, "engine onKeyLongPress(keycode=%d, chars=%d)", keycode, chars);
}

JNI(void, onKeyUp)(JNIEnv *env, jclass cls, jint keycode, jint chars) {
    report(env, "engine onKeyUp(keycode=%d, chars=%d)", keycode, chars);
}

JNI(void, onKeyMultiple)(JNIEnv *env, jclass cls, jint keycode, jint n, jint chars) {
    report(env, "engine onKeyMultiple(keycode=%d, n=%d, chars=%d)", keycode, n, chars);
}
