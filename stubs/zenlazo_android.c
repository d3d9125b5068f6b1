/*
 * Stand-in for libzenlazo_android, the app's native core, which is not part of this repository.
 * It keeps only what the Kotlin side calls: opening the track state for a file, and appending the
 * GPS fixes that ZenlazoTrackService delivers to that file, one line per fix. It prints nothing.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>

typedef struct {
    FILE *file;
} Track;

/* ZenlazoActivity.nativeOpenTrack(path): the track state, 0 when the file cannot be opened. */
JNIEXPORT jlong JNICALL Java_nz_zenlazo_app_ZenlazoActivity_nativeOpenTrack(JNIEnv *env, jclass cls, jstring path) {
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *file = fopen(name, "a");
    (*env)->ReleaseStringUTFChars(env, path, name);
    if (file == NULL) return 0;
    Track *track = malloc(sizeof *track);
    track->file = file;
    return (jlong) (intptr_t) track;
}

/* Writes a value, or NaN for an absent value, as Java and Kotlin read it back. */
static void put(FILE *file, double value, int digits) {
    if (isnan(value)) fputs(",NaN", file);
    else fprintf(file, ",%.*g", digits, value);
}

static double doubleAt(JNIEnv *env, jdoubleArray column, jsize i) {
    jdouble value;
    (*env)->GetDoubleArrayRegion(env, column, i, 1, &value);
    return value;
}

static double floatAt(JNIEnv *env, jfloatArray column, jsize i) {
    jfloat value;
    (*env)->GetFloatArrayRegion(env, column, i, 1, &value);
    return value;
}

/* One line per fix: time, latitude, longitude, accuracy, height, vertical accuracy, speed, bearing. */
JNIEXPORT void JNICALL Java_nz_zenlazo_app_ZenlazoTrackService_nativeOnTrackFixes(
        JNIEnv *env, jobject self, jlong ptr, jdoubleArray lats, jdoubleArray lons, jfloatArray accs,
        jlongArray times, jdoubleArray heights, jfloatArray vaccs, jfloatArray speeds, jfloatArray bearings) {
    FILE *file = ((Track *) (intptr_t) ptr)->file;
    for (jsize i = 0; i < (*env)->GetArrayLength(env, times); i++) {
        jlong time;
        (*env)->GetLongArrayRegion(env, times, i, 1, &time);
        fprintf(file, "%lld", (long long) time);
        put(file, doubleAt(env, lats, i), 15);
        put(file, doubleAt(env, lons, i), 15);
        put(file, floatAt(env, accs, i), 7);
        put(file, doubleAt(env, heights, i), 15);
        put(file, floatAt(env, vaccs, i), 7);
        put(file, floatAt(env, speeds, i), 7);
        put(file, floatAt(env, bearings, i), 7);
        fputc('\n', file);
    }
    fflush(file);
}
