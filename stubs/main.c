/*
 * Stand-in for the native game, built into libmain.so. It answers the static native methods
 * that the project declares: the game mode comes from the Java system property "soldedor.mode"
 * (0 when unset), the FPS limit is kept, and the frame rate is the limit (60 when it is off)
 * while a surface is ready, else 0.
 */
#include <jni.h>
#include <stdlib.h>

static int fps_limit;
static int surface_ready;

JNIEXPORT jint JNICALL Java_com_soldedor_game_SporeControls_nativeGameMode(JNIEnv *env, jclass cls) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty",
                                              "(Ljava/lang/String;)Ljava/lang/String;");
    jstring value = (*env)->CallStaticObjectMethod(env, system, get,
                                                   (*env)->NewStringUTF(env, "soldedor.mode"));
    if (value == NULL) return 0;
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    int mode = atoi(chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
    return mode;
}

JNIEXPORT void JNICALL Java_com_soldedor_game_SporeControls_nativeSetFpsLimit(JNIEnv *env, jclass cls, jint fps) {
    fps_limit = fps;
}

JNIEXPORT jfloat JNICALL Java_com_soldedor_game_SporeControls_nativeFps(JNIEnv *env, jclass cls) {
    if (!surface_ready) return 0;
    return fps_limit == 0 ? 60 : fps_limit;
}

JNIEXPORT void JNICALL Java_com_soldedor_game_SporeSurface_nativeSurfaceReady(JNIEnv *env, jclass cls) {
    surface_ready = 1;
}

JNIEXPORT void JNICALL Java_com_soldedor_game_SporeSurface_nativeSurfaceGone(JNIEnv *env, jclass cls) {
    surface_ready = 0;
}
