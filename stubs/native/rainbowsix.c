/*
 * Stand-in for the game's native engine (librainbowsix.so), which is not rebuilt here.
 * It holds every native method that Game, GameRenderer and GameGLSurfaceView declare, under its
 * JNI name. Each reports one line on Java's System.out ("engine: <name> <arguments>") so that a
 * run can see what reached the engine; nativeCanInterrupt answers 1, the others 0, false or
 * nothing.
 */
#include <jni.h>
#include <stdio.h>

static void say(JNIEnv *env, const char *line)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jfieldID outField = (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;");
    jobject out = (*env)->GetStaticObjectField(env, system, outField);
    jclass stream = (*env)->GetObjectClass(env, out);
    jmethodID println = (*env)->GetMethodID(env, stream, "println", "(Ljava/lang/String;)V");
    jstring text = (*env)->NewStringUTF(env, line);
    (*env)->CallVoidMethod(env, out, println, text);
    (*env)->DeleteLocalRef(env, text);
}

#define SAY(...) do { char line[160]; snprintf(line, sizeof line, "engine: " __VA_ARGS__); say(env, line); } while (0)
#define GAME(name) Java_com_solsatra_android_ANMP_game_Game_##name
#define RENDERER(name) Java_com_solsatra_android_ANMP_game_GameRenderer_##name
#define VIEW(name) Java_com_solsatra_android_ANMP_game_GameGLSurfaceView_##name

/* Game */
JNIEXPORT void JNICALL GAME(nativeAccelerometer)(JNIEnv *env, jobject self, jfloat x, jfloat y, jfloat z) { SAY("nativeAccelerometer %g %g %g", x, y, z); }
JNIEXPORT jint JNICALL GAME(nativeCanInterrupt)(JNIEnv *env, jobject self) { SAY("nativeCanInterrupt"); return 1; }
JNIEXPORT void JNICALL GAME(nativeEnd)(JNIEnv *env, jobject self) { SAY("nativeEnd"); }
JNIEXPORT void JNICALL GAME(nativeGyro)(JNIEnv *env, jobject self, jfloat x, jfloat y, jfloat z) { SAY("nativeGyro %g %g %g", x, y, z); }
JNIEXPORT void JNICALL GAME(nativeInit)(JNIEnv *env, jclass cls) { SAY("Game.nativeInit"); }
JNIEXPORT jint JNICALL GAME(nativeIsLeftTouchPad)(JNIEnv *env, jclass cls, jint value) { SAY("nativeIsLeftTouchPad %d", value); return 0; }
JNIEXPORT jint JNICALL GAME(nativeIsRightTouchPad)(JNIEnv *env, jclass cls, jint value) { SAY("nativeIsRightTouchPad %d", value); return 0; }
JNIEXPORT jint JNICALL GAME(nativeIsSlideChange)(JNIEnv *env, jclass cls, jint value) { SAY("nativeIsSlideChange %d", value); return 0; }
JNIEXPORT jint JNICALL GAME(nativeIsSlideEnable)(JNIEnv *env, jclass cls, jint value) { SAY("nativeIsSlideEnable %d", value); return 0; }
JNIEXPORT jint JNICALL GAME(nativeIsTouchPad)(JNIEnv *env, jclass cls, jint value) { SAY("nativeIsTouchPad %d", value); return 0; }
JNIEXPORT void JNICALL GAME(nativeOnTouchGame)(JNIEnv *env, jclass cls, jint type, jint x, jint y, jint id) { SAY("nativeOnTouchGame %d %d %d %d", type, x, y, id); }
JNIEXPORT void JNICALL GAME(nativeOrientation)(JNIEnv *env, jobject self, jfloat x, jfloat y, jfloat z) { SAY("nativeOrientation %g %g %g", x, y, z); }
JNIEXPORT void JNICALL GAME(nativeSetOnKeyDown)(JNIEnv *env, jclass cls, jint key) { SAY("nativeSetOnKeyDown %d", key); }
JNIEXPORT void JNICALL GAME(nativeSetOnKeyUp)(JNIEnv *env, jclass cls, jint key) { SAY("nativeSetOnKeyUp %d", key); }
JNIEXPORT void JNICALL GAME(nativeTouchMoved)(JNIEnv *env, jobject self, jint x, jint y, jint id) { SAY("nativeTouchMoved %d %d %d", x, y, id); }
JNIEXPORT void JNICALL GAME(nativeTouchPadMoved)(JNIEnv *env, jobject self, jint x, jint y, jint id) { SAY("nativeTouchPadMoved %d %d %d", x, y, id); }
JNIEXPORT void JNICALL GAME(nativeTouchPadPressed)(JNIEnv *env, jobject self, jint x, jint y, jint id) { SAY("nativeTouchPadPressed %d %d %d", x, y, id); }
JNIEXPORT void JNICALL GAME(nativeTouchPadReleased)(JNIEnv *env, jobject self, jint x, jint y, jint id) { SAY("nativeTouchPadReleased %d %d %d", x, y, id); }
JNIEXPORT void JNICALL GAME(nativeTouchPressed)(JNIEnv *env, jobject self, jint x, jint y, jint id) { SAY("nativeTouchPressed %d %d %d", x, y, id); }
JNIEXPORT void JNICALL GAME(nativeTouchReleased)(JNIEnv *env, jobject self, jint x, jint y, jint id) { SAY("nativeTouchReleased %d %d %d", x, y, id); }
JNIEXPORT jboolean JNICALL GAME(processTouchpadAsPointer)(JNIEnv *env, jclass cls, jint mode, jobject parent, jboolean enable) { SAY("processTouchpadAsPointer %d %d", mode, enable); return JNI_FALSE; }

/* GameRenderer */
JNIEXPORT void JNICALL RENDERER(nativeInit)(JNIEnv *env, jobject self) { SAY("GameRenderer.nativeInit"); }
JNIEXPORT void JNICALL RENDERER(nativeStart)(JNIEnv *env, jclass cls, jint id, jint w, jint h, jint lang) { SAY("nativeStart %d %d %d %d", id, w, h, lang); }
JNIEXPORT void JNICALL RENDERER(nativeResize)(JNIEnv *env, jclass cls, jint w, jint h) { SAY("nativeResize %d %d", w, h); }
JNIEXPORT void JNICALL RENDERER(nativeDestroy)(JNIEnv *env, jobject self) { SAY("nativeDestroy"); }
JNIEXPORT void JNICALL RENDERER(nativeRender)(JNIEnv *env, jclass cls) { SAY("nativeRender"); }
JNIEXPORT void JNICALL RENDERER(onKeyboardFinish)(JNIEnv *env, jclass cls) { SAY("onKeyboardFinish"); }

/* GameGLSurfaceView */
JNIEXPORT void JNICALL VIEW(nativeResume)(JNIEnv *env, jobject self) { SAY("nativeResume"); }
JNIEXPORT void JNICALL VIEW(nativePause)(JNIEnv *env, jobject self) { SAY("nativePause"); }
