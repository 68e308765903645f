/*
 * Stand-in for the native library private-info, which is missing (PrivateInfoProvider loads it).
 * authorize always refuses, and the hidden values come back empty: this holds no key and decodes
 * nothing.
 */
#include <jni.h>

JNIEXPORT jboolean JNICALL
Java_com_telnevia_jni_privateinfo_PrivateInfoProvider_authorize(JNIEnv *env, jclass cls, jobject context, jstring channel) {
    return JNI_FALSE;
}

JNIEXPORT jstring JNICALL
Java_com_telnevia_jni_privateinfo_PrivateInfoProvider_getDatabasePassphrase(JNIEnv *env, jclass cls, jstring packageName) {
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL
Java_com_telnevia_jni_privateinfo_PrivateInfoProvider_getEmailDecryptInfo(JNIEnv *env, jclass cls, jstring packageName) {
    return (*env)->NewStringUTF(env, "");
}
