/*
 * Stand-in of a host app's own native library (what a game engine plug-in ships): it implements
 * the native methods of com.quaderia.sdk.XplodeNativeListener with JNI and records every call it
 * receives as one "method:breakpoint[:event]" line. The test side reads the record and sets the
 * answer to promotionPresent through com.quaderia.sdk.HostNativeLibrary. Built with gcc against
 * the JDK's jni.h by the Maven build.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>

static char record[16384];
static size_t recordLength;
static jboolean presentAnswer = JNI_TRUE;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static void append(JNIEnv *env, const char *method, jstring breakpoint, const char *suffix)
{
	const char *name = breakpoint != NULL ? (*env)->GetStringUTFChars(env, breakpoint, NULL) : "null";

	pthread_mutex_lock(&lock);
	int n = snprintf(record + recordLength, sizeof(record) - recordLength, "%s:%s%s\n", method, name, suffix);
	if (n > 0 && recordLength + n < sizeof(record))
		recordLength += n;
	pthread_mutex_unlock(&lock);
	if (breakpoint != NULL)
		(*env)->ReleaseStringUTFChars(env, breakpoint, name);
}

JNIEXPORT void JNICALL Java_com_quaderia_sdk_XplodeNativeListener_sdkInitialized(JNIEnv *env, jclass cls,
		jboolean success)
{
	append(env, "sdkInitialized", (*env)->NewStringUTF(env, success ? "true" : "false"), "");
}

JNIEXPORT jboolean JNICALL Java_com_quaderia_sdk_XplodeNativeListener_promotionPresent(JNIEnv *env, jclass cls,
		jstring breakpoint)
{
	append(env, "promotionPresent", breakpoint, "");
	return presentAnswer;
}

JNIEXPORT void JNICALL Java_com_quaderia_sdk_XplodeNativeListener_promotionFailed(JNIEnv *env, jclass cls,
		jstring breakpoint)
{
	append(env, "promotionFailed", breakpoint, "");
}

JNIEXPORT void JNICALL Java_com_quaderia_sdk_XplodeNativeListener_promotionCancelled(JNIEnv *env, jclass cls,
		jstring breakpoint)
{
	append(env, "promotionCancelled", breakpoint, "");
}

JNIEXPORT void JNICALL Java_com_quaderia_sdk_XplodeNativeListener_promotionClosed(JNIEnv *env, jclass cls,
		jstring breakpoint)
{
	append(env, "promotionClosed", breakpoint, "");
}

JNIEXPORT void JNICALL Java_com_quaderia_sdk_XplodeNativeListener_promotionNativeEvent(JNIEnv *env, jclass cls,
		jstring breakpoint, jint event)
{
	char suffix[16];
	snprintf(suffix, sizeof(suffix), ":%d", (int) event);
	append(env, "promotionNativeEvent", breakpoint, suffix);
}

/* The test side (com.quaderia.sdk.HostNativeLibrary): the record so far, and promotionPresent's answer. */

JNIEXPORT jstring JNICALL Java_com_quaderia_sdk_HostNativeLibrary_received(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&lock);
	jstring text = (*env)->NewStringUTF(env, record);
	pthread_mutex_unlock(&lock);
	return text;
}

JNIEXPORT void JNICALL Java_com_quaderia_sdk_HostNativeLibrary_answerPresent(JNIEnv *env, jclass cls,
		jboolean answer)
{
	presentAnswer = answer;
}
