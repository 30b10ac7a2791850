/*
 * Stand-in for the app's native libraries libimgblur and libimgblurhelp (not shipped with the
 * sources). Built twice by the pom, once under each name. blur1/blur2 hand out the request keys
 * that the server stand-in (stubs/java/server) shares; blurBitmap does a real box blur.
 * The natives that nothing calls (blurImg, blurLargeImg, bspatch) have no body.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

JNIEXPORT jstring JNICALL Java_com_obvetro_mythcall_utils_ObvetroNative_blur1(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "mythcall-stub-k1");
}

JNIEXPORT jstring JNICALL Java_com_obvetro_mythcall_utils_ObvetroNative_blur2(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "mythcall-stub-k2");
}

/* One horizontal then one vertical box pass of the given radius over ARGB pixels. */
static void box_pass(jint *src, jint *dst, int w, int h, int r, int horizontal) {
    int outer = horizontal ? h : w, inner = horizontal ? w : h;
    for (int o = 0; o < outer; o++) {
        for (int i = 0; i < inner; i++) {
            long sum[4] = {0, 0, 0, 0};
            int n = 0;
            for (int k = i - r; k <= i + r; k++) {
                if (k < 0 || k >= inner) continue;
                jint p = horizontal ? src[o * w + k] : src[k * w + o];
                for (int c = 0; c < 4; c++) sum[c] += (p >> (c * 8)) & 0xff;
                n++;
            }
            jint v = 0;
            for (int c = 0; c < 4; c++) v |= (jint) ((sum[c] / n) & 0xff) << (c * 8);
            if (horizontal) dst[o * w + i] = v; else dst[i * w + o] = v;
        }
    }
}

JNIEXPORT void JNICALL Java_com_obvetro_mythcall_utils_ObvetroNative_blurBitmap(JNIEnv *env, jclass cls,
        jobject bitmap, jint radius) {
    jclass bc = (*env)->GetObjectClass(env, bitmap);
    jint w = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bc, "getWidth", "()I"));
    jint h = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bc, "getHeight", "()I"));
    if (w <= 0 || h <= 0) return;
    jintArray arr = (*env)->NewIntArray(env, w * h);
    jmethodID getPixels = (*env)->GetMethodID(env, bc, "getPixels", "([IIIIIII)V");
    jmethodID setPixels = (*env)->GetMethodID(env, bc, "setPixels", "([IIIIIII)V");
    (*env)->CallVoidMethod(env, bitmap, getPixels, arr, 0, w, 0, 0, w, h);
    jint *px = (*env)->GetIntArrayElements(env, arr, NULL);
    jint *tmp = malloc(sizeof(jint) * w * h);
    box_pass(px, tmp, w, h, radius, 1);
    box_pass(tmp, px, w, h, radius, 0);
    free(tmp);
    (*env)->ReleaseIntArrayElements(env, arr, px, 0);
    (*env)->CallVoidMethod(env, bitmap, setPixels, arr, 0, w, 0, 0, w, h);
}
