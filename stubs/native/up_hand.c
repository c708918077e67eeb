/*
 * libup_handSDK.so: a plain stand-in for the hand-gesture engine, which is not rebuilt here.
 * UPHandView loads it and calls its init, which has nothing to set up.
 */
#include <jni.h>

JNIEXPORT void JNICALL Java_alranix_ufo_sdk_view_UPHandView_nativeHandInit(JNIEnv *env, jobject view) {}
