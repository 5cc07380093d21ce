#include <jni.h>

/* MAINCONFIG: the card server's base address in base64, handed in by the build (pom property keys.server). */
JNIEXPORT jstring JNICALL
Java_com_brinotra_chinesenewyearcard_utils_Constants_mainconfig(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, MAINCONFIG);
}
