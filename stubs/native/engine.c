/* Stand-in for the native game engine libDeathRallyHD.so. It exports every native method that the
 * three packages declare; each writes one line, its name and its arguments, to android.util.Log
 * with the tag "engine", and does nothing else. The hardware check answers compatible. */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

static void say(JNIEnv *env, const char *format, ...)
{
	char line[1024];
	va_list args;
	va_start(args, format);
	vsnprintf(line, sizeof line, format, args);
	va_end(args);
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "engine"), (*env)->NewStringUTF(env, line));
}

/* the text of a Java string, copied into buffer; "null" for null */
static const char *text(JNIEnv *env, jstring s, char *buffer, size_t size)
{
	if (s == NULL)
		return "null";
	const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
	snprintf(buffer, size, "%s", chars);
	(*env)->ReleaseStringUTFChars(env, s, chars);
	return buffer;
}

/* P is expanded before the method name is joined to it */
#define NAME(P, method) JOIN(P, _##method)
#define JOIN(a, b) a##b

#define NO_ARGS(P, name) \
	JNIEXPORT void JNICALL NAME(P, name)(JNIEnv *env, jclass c) { say(env, #name "()"); }

#define RENDERER(P) \
	JNIEXPORT void JNICALL NAME(P, nativeInit)(JNIEnv *env, jclass c, jstring dir) \
	{ char b[512]; say(env, "nativeInit(%s)", text(env, dir, b, sizeof b)); } \
	JNIEXPORT void JNICALL NAME(P, nativeResize)(JNIEnv *env, jclass c, jint w, jint h) \
	{ say(env, "nativeResize(%d, %d)", w, h); } \
	NO_ARGS(P, nativeUpdate) NO_ARGS(P, nativeRender) NO_ARGS(P, nativeDone)

#define ACTIVITY(P) \
	JNIEXPORT void JNICALL NAME(P, nativeInit)(JNIEnv *env, jclass c, jint sdk, jstring codename, jstring device, \
			jstring manufacturer, jstring model, jstring product, jstring id) \
	{ \
		char b[6][128]; \
		say(env, "nativeInit(%d, %s, %s, %s, %s, %s, %s)", sdk, text(env, codename, b[0], 128), text(env, device, b[1], 128), \
			text(env, manufacturer, b[2], 128), text(env, model, b[3], 128), text(env, product, b[4], 128), text(env, id, b[5], 128)); \
	} \
	JNIEXPORT void JNICALL NAME(P, nativePurchaseDone)(JNIEnv *env, jclass c, jint product, jint state) \
	{ say(env, "nativePurchaseDone(%d, %d)", product, state); }

#define STORE(P) \
	JNIEXPORT void JNICALL NAME(P, nativeStoreEnabled)(JNIEnv *env, jclass c, jboolean enabled) \
	{ say(env, "nativeStoreEnabled(%s)", enabled ? "true" : "false"); }

#define TAPJOY_POINTS(P) \
	JNIEXPORT void JNICALL NAME(P, nativeSetTapjoyPoints)(JNIEnv *env, jclass c, jint points) \
	{ say(env, "nativeSetTapjoyPoints(%d)", points); }

#define VIEW(P) \
	NO_ARGS(P, nativeBack) \
	JNIEXPORT void JNICALL NAME(P, nativePause)(JNIEnv *env, jclass c, jboolean pause) \
	{ say(env, "nativePause(%s)", pause ? "true" : "false"); } \
	JNIEXPORT void JNICALL NAME(P, nativeTouch)(JNIEnv *env, jclass c, jint count, \
			jint i0, jfloat x0, jfloat y0, jfloat s0, jfloat p0, jint i1, jfloat x1, jfloat y1, jfloat s1, jfloat p1, \
			jint i2, jfloat x2, jfloat y2, jfloat s2, jfloat p2, jint i3, jfloat x3, jfloat y3, jfloat s3, jfloat p3, \
			jint i4, jfloat x4, jfloat y4, jfloat s4, jfloat p4) \
	{ \
		say(env, "nativeTouch(%d, %d %g %g %g %g, %d %g %g %g %g, %d %g %g %g %g, %d %g %g %g %g, %d %g %g %g %g)", count, \
			i0, x0, y0, s0, p0, i1, x1, y1, s1, p1, i2, x2, y2, s2, p2, i3, x3, y3, s3, p3, i4, x4, y4, s4, p4); \
	}

#define BUTTONS "%d %d %d %d %d %d %d %d %d %d %d %d"
#define GAMEPAD12(P) \
	JNIEXPORT void JNICALL NAME(P, nativeGamepad)(JNIEnv *env, jclass c, jint b0, jint b1, jint b2, jint b3, jint b4, jint b5, \
			jint b6, jint b7, jint b8, jint b9, jint b10, jint b11) \
	{ say(env, "nativeGamepad(" BUTTONS ")", b0, b1, b2, b3, b4, b5, b6, b7, b8, b9, b10, b11); }

/* com.prilevel.DeathRallyFREE */
#define FREE(name) Java_com_prilevel_DeathRallyFREE_DeathRally##name
ACTIVITY(FREE(Activity))
STORE(FREE(Activity))
JNIEXPORT jboolean JNICALL FREE(Activity_nativeCheckHardwareForCompatibility)(JNIEnv *env, jclass c)
{
	say(env, "nativeCheckHardwareForCompatibility()");
	return JNI_TRUE;
}
VIEW(FREE(GLSurfaceView))
JNIEXPORT void JNICALL FREE(GLSurfaceView_nativePauseSound)(JNIEnv *env, jclass c, jint pause)
{
	say(env, "nativePauseSound(%d)", pause);
}
JNIEXPORT void JNICALL FREE(GLSurfaceView_nativeGamepad)(JNIEnv *env, jclass c, jboolean enabled,
		jfloat lx, jfloat ly, jfloat rx, jfloat ry, jint b0, jint b1, jint b2, jint b3, jint b4, jint b5,
		jint b6, jint b7, jint b8, jint b9, jint b10, jint b11)
{
	say(env, "nativeGamepad(%s, %g %g %g %g, " BUTTONS ")", enabled ? "true" : "false", lx, ly, rx, ry,
		b0, b1, b2, b3, b4, b5, b6, b7, b8, b9, b10, b11);
}
RENDERER(FREE(Renderer))
NO_ARGS(FREE(Renderer), nativeSave)

/* com.prilevel.DeathRallyHD */
#define HD(name) Java_com_prilevel_DeathRallyHD_DeathRally##name
ACTIVITY(HD(Activity))
VIEW(HD(GLSurfaceView))
GAMEPAD12(HD(GLSurfaceView))
RENDERER(HD(Renderer))

/* com.prilevel.free.DeathRallyHD */
#define FREE_HD(name) Java_com_prilevel_free_DeathRallyHD_DeathRally##name
ACTIVITY(FREE_HD(Activity))
STORE(FREE_HD(Activity))
TAPJOY_POINTS(FREE_HD(Activity))
VIEW(FREE_HD(GLSurfaceView))
GAMEPAD12(FREE_HD(GLSurfaceView))
TAPJOY_POINTS(FREE_HD(GLSurfaceView))
RENDERER(FREE_HD(Renderer))
NO_ARGS(FREE_HD(Renderer), nativeSave)
