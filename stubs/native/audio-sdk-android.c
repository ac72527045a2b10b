/*
 * Stand-in for the maker's native noise-suppression engine (libaudio-sdk-android), which can't be had.
 * It implements every external function of AudioSelveNo, AudioSDKFactoryImpl and AudioPipelineImpl
 * with a plain model: a noise gate below 0.02, clamping to the configured range, and a 10 ms delay
 * line. The model data is taken and not interpreted. The ByteBuffer call counts frames of one value per
 * channel; the array calls count values. Licence checks always refuse.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>

#define LICENSE_INACTIVE 1
#define NOISE_FLOOR 0.02f

typedef struct {
    jint latencyMode;
    jfloat min, max, power;
    jboolean noiseSuppression;
    float *delay;   /* ring of `length` values, `held` of them real input */
    int length, position, held, channels;
} Pipeline;

#define PIPELINE(handle) ((Pipeline *) (intptr_t) (handle))

static float step(Pipeline *p, float x) {
    if (p->noiseSuppression && fabsf(x) < NOISE_FLOOR) x *= 1.0f - p->power;
    if (x < p->min) x = p->min;
    if (x > p->max) x = p->max;
    if (p->length == 0) return x;
    float out = p->delay[p->position];
    p->delay[p->position] = x;
    p->position = (p->position + 1) % p->length;
    if (p->held < p->length) p->held++;
    return out;
}

/* Runs n values through the pipeline and keeps the first outputCount results; returns how many were kept. */
static int run(Pipeline *p, const float *in, long n, float *out, long outputCount) {
    int written = 0;
    for (long i = 0; i < n; i++) {
        float y = step(p, in[i]);
        if (i < outputCount) out[written++] = y;
    }
    return written;
}

static void clear(Pipeline *p) {
    for (int i = 0; i < p->length; i++) p->delay[i] = 0.0f;
    p->position = 0;
    p->held = 0;
}

JNIEXPORT jlong JNICALL Java_com_selveno_audio_AudioSelveNo_getNativeSdkFactory(JNIEnv *env, jobject self) {
    return (jlong) (intptr_t) malloc(1);
}

JNIEXPORT void JNICALL Java_com_selveno_audio_AudioSDKFactoryImpl_releaseNativeSdkFactory(
        JNIEnv *env, jobject self, jlong factory) {
    free((void *) (intptr_t) factory);
}

JNIEXPORT jlong JNICALL Java_com_selveno_audio_AudioSDKFactoryImpl_createNativePipeline(
        JNIEnv *env, jobject self, jlong factory, jint sampleRate, jint channels, jint inputType,
        jint latencyMode, jfloat min, jfloat max, jbyteArray decx, jbyteArray encx, jbyteArray erbDecx) {
    Pipeline *p = calloc(1, sizeof(Pipeline));
    p->latencyMode = latencyMode;
    p->min = min;
    p->max = max;
    p->power = 1.0f;
    p->noiseSuppression = JNI_TRUE;
    p->channels = channels > 0 ? channels : 1;
    p->length = sampleRate / 100 * channels;
    p->delay = calloc(p->length > 0 ? p->length : 1, sizeof(float));
    return (jlong) (intptr_t) p;
}

/* Always refuses: no key is ever accepted. */
JNIEXPORT jint JNICALL Java_com_selveno_audio_AudioSDKFactoryImpl_nativeLocalAuth(
        JNIEnv *env, jobject self, jlong factory, jstring localKey) {
    return LICENSE_INACTIVE;
}

/* Always refuses: no server is contacted, and the callback gets INACTIVE's code. */
JNIEXPORT void JNICALL Java_com_selveno_audio_AudioSDKFactoryImpl_nativeAuth(
        JNIEnv *env, jobject self, jlong factory, jstring customerId, jstring userId, jstring url, jobject callback) {
    jclass integerClass = (*env)->FindClass(env, "java/lang/Integer");
    jmethodID valueOf = (*env)->GetStaticMethodID(env, integerClass, "valueOf", "(I)Ljava/lang/Integer;");
    jobject status = (*env)->CallStaticObjectMethod(env, integerClass, valueOf, LICENSE_INACTIVE);
    jmethodID invoke = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, callback), "invoke",
                                           "(Ljava/lang/Object;)Ljava/lang/Object;");
    (*env)->CallObjectMethod(env, callback, invoke, status);
}

JNIEXPORT jint JNICALL Java_com_selveno_audio_pipeline_AudioPipelineImpl_nativeProcess(
        JNIEnv *env, jobject self, jlong handle, jobject input, jint inputCount, jobject output, jint outputCount) {
    float *in = (*env)->GetDirectBufferAddress(env, input);
    float *out = (*env)->GetDirectBufferAddress(env, output);
    Pipeline *p = PIPELINE(handle);
    jlong inCapacity = (*env)->GetDirectBufferCapacity(env, input) / (jlong) sizeof(float);
    jlong outCapacity = (*env)->GetDirectBufferCapacity(env, output) / (jlong) sizeof(float);
    jlong inValues = (jlong) inputCount * p->channels, outValues = (jlong) outputCount * p->channels;
    return run(p, in, inValues < inCapacity ? inValues : inCapacity,
               out, outValues < outCapacity ? outValues : outCapacity) / p->channels;
}

JNIEXPORT jfloatArray JNICALL Java_com_selveno_audio_pipeline_AudioPipelineImpl_nativeProcessArray(
        JNIEnv *env, jobject self, jlong handle, jfloatArray data, jint inputSamples, jint outputSamples,
        jboolean isCopy) {
    jfloatArray result = (*env)->NewFloatArray(env, outputSamples);
    jfloat *in = (*env)->GetFloatArrayElements(env, data, NULL);
    jfloat *out = (*env)->GetFloatArrayElements(env, result, NULL);
    jsize size = (*env)->GetArrayLength(env, data);
    run(PIPELINE(handle), in, inputSamples < size ? inputSamples : size, out, outputSamples);
    (*env)->ReleaseFloatArrayElements(env, data, in, JNI_ABORT);
    (*env)->ReleaseFloatArrayElements(env, result, out, 0);
    return result;
}

JNIEXPORT jfloatArray JNICALL Java_com_selveno_audio_pipeline_AudioPipelineImpl_nativeFlush(
        JNIEnv *env, jobject self, jlong handle) {
    Pipeline *p = PIPELINE(handle);
    jfloatArray result = (*env)->NewFloatArray(env, p->held);
    for (int i = 0; i < p->held; i++) {
        jfloat value = p->delay[(p->position - p->held + i + p->length) % p->length];
        (*env)->SetFloatArrayRegion(env, result, i, 1, &value);
    }
    clear(p);
    return result;
}

JNIEXPORT void JNICALL Java_com_selveno_audio_pipeline_AudioPipelineImpl_nativeReset(
        JNIEnv *env, jobject self, jlong handle) {
    clear(PIPELINE(handle));
}

JNIEXPORT void JNICALL Java_com_selveno_audio_pipeline_AudioPipelineImpl_nativeRelease(
        JNIEnv *env, jobject self, jlong handle) {
    free(PIPELINE(handle)->delay);
    free(PIPELINE(handle));
}

JNIEXPORT void JNICALL Java_com_selveno_audio_pipeline_AudioPipelineImpl_nativeEnableNoiseSuppression(
        JNIEnv *env, jobject self, jlong handle, jboolean enable) {
    PIPELINE(handle)->noiseSuppression = enable;
}

JNIEXPORT jboolean JNICALL Java_com_selveno_audio_pipeline_AudioPipelineImpl_nativeIsNoiseSuppressionEnabled(
        JNIEnv *env, jobject self, jlong handle) {
    return PIPELINE(handle)->noiseSuppression;
}

JNIEXPORT void JNICALL Java_com_selveno_audio_pipeline_AudioPipelineImpl_nativeSetNoiseSuppressionPower(
        JNIEnv *env, jobject self, jlong handle, jfloat power) {
    PIPELINE(handle)->power = power;
}

JNIEXPORT jfloat JNICALL Java_com_selveno_audio_pipeline_AudioPipelineImpl_nativeGetNoiseSuppressionPower(
        JNIEnv *env, jobject self, jlong handle) {
    return PIPELINE(handle)->power;
}

JNIEXPORT jint JNICALL Java_com_selveno_audio_pipeline_AudioPipelineImpl_nativeGetLatencyMode(
        JNIEnv *env, jobject self, jlong handle) {
    return PIPELINE(handle)->latencyMode;
}

JNIEXPORT void JNICALL Java_com_selveno_audio_pipeline_AudioPipelineImpl_nativeSetLatencyMode(
        JNIEnv *env, jobject self, jlong handle, jint latencyMode) {
    PIPELINE(handle)->latencyMode = latencyMode;
}
