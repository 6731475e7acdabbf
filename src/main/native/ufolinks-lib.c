/*
 * The native library that MyApplicationVariables loads. Its five values come from the build's
 * settings (Maven properties, passed to gcc with -D): the backend's base URL, the team code,
 * the key, and the ads URL and key.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL Java_www_ufovideonewslinks_com_MyApplicationVariables_APPTEAM(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, APP_TEAM);
}

JNIEXPORT jstring JNICALL Java_www_ufovideonewslinks_com_MyApplicationVariables_APPURL(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, APP_URL);
}

JNIEXPORT jstring JNICALL Java_www_ufovideonewslinks_com_MyApplicationVariables_APPADSURL(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, APP_ADSURL);
}

JNIEXPORT jstring JNICALL Java_www_ufovideonewslinks_com_MyApplicationVariables_APPKEY(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, APP_KEY);
}

JNIEXPORT jstring JNICALL Java_www_ufovideonewslinks_com_MyApplicationVariables_APPADSKEY(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, APP_ADSKEY);
}
