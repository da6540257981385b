/*
 * Stand-in for the native webrtc_aec echo canceller that WebRTCEchoCanceller loads: the JNI
 * methods it declares, as a pass-through (the near-end signal is left unchanged). Each returns 0,
 * success.
 */
#include <jni.h>

JNIEXPORT jint JNICALL Java_com_elvalio_itelmobiledialer_media_WebRTCEchoCanceller_initializeAECPJ(
        JNIEnv *env, jobject self, jint sr, jint playoutDelay, jint androidLev) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_elvalio_itelmobiledialer_media_WebRTCEchoCanceller_cancelEchoDataPJ(
        JNIEnv *env, jobject self, jshortArray dest, jint nsmp) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_elvalio_itelmobiledialer_media_WebRTCEchoCanceller_feedPlayerDataPJ(
        JNIEnv *env, jobject self, jshortArray playbackData, jint packetPerFrame) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_elvalio_itelmobiledialer_media_WebRTCEchoCanceller_resetEchoCancellerPJ(
        JNIEnv *env, jobject self) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_elvalio_itelmobiledialer_media_WebRTCEchoCanceller_cancelEchoPJ(
        JNIEnv *env, jobject self, jshortArray playbackData, jshortArray captureData, jint packetPerFrame) {
    return 0;
}
