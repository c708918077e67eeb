/*
 * libupuavtrack.so: a plain stand-in for the object-tracking engine, which is not rebuilt here.
 * UPTrackView loads it and stops a track before it starts a new box; no track ever runs.
 */
#include <jni.h>

JNIEXPORT void JNICALL Java_alranix_ufo_sdk_view_UPTrackView_nativeStopTrack(JNIEnv *env, jobject view) {}
