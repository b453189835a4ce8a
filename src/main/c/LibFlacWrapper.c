/*
 * Native side of vallelin.xvrclientandroid.FLACStreamEncoder: a libFLAC stream encoder whose
 * frames go to the Java object's handleCompressedAudio(byte[]) and, when an out path was given,
 * to that file as well. One encoder at a time.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <FLAC/stream_encoder.h>

typedef struct {
    FLAC__StreamEncoder *encoder;
    JNIEnv *env;
    jobject target;
    jmethodID handle;
    FILE *out;
    int channels;
} Wrapper;

static Wrapper wrapper;

static FLAC__StreamEncoderWriteStatus write_callback(const FLAC__StreamEncoder *encoder,
        const FLAC__byte buffer[], size_t bytes, uint32_t samples, uint32_t current_frame,
        void *client_data) {
    Wrapper *w = (Wrapper *) client_data;
    JNIEnv *env = w->env;
    if (w->out != NULL) {
        fwrite(buffer, 1, bytes, w->out);
    }
    if (w->target == NULL) {
        return FLAC__STREAM_ENCODER_WRITE_STATUS_OK;
    }
    jbyteArray array = (*env)->NewByteArray(env, (jsize) bytes);
    (*env)->SetByteArrayRegion(env, array, 0, (jsize) bytes, (const jbyte *) buffer);
    (*env)->CallVoidMethod(env, w->target, w->handle, array);
    (*env)->DeleteLocalRef(env, array);
    // An exception thrown by the handler stays pending and reaches the Java caller.
    return (*env)->ExceptionCheck(env) ? FLAC__STREAM_ENCODER_WRITE_STATUS_FATAL_ERROR
                                       : FLAC__STREAM_ENCODER_WRITE_STATUS_OK;
}

static void release(JNIEnv *env) {
    if (wrapper.encoder != NULL) {
        // Frames still flushed by delete go to the file only.
        if (wrapper.target != NULL) {
            (*env)->DeleteGlobalRef(env, wrapper.target);
            wrapper.target = NULL;
        }
        FLAC__stream_encoder_delete(wrapper.encoder);
        wrapper.encoder = NULL;
    }
    if (wrapper.out != NULL) {
        fclose(wrapper.out);
        wrapper.out = NULL;
    }
}

JNIEXPORT void JNICALL Java_vallelin_xvrclientandroid_FLACStreamEncoder_init(JNIEnv *env, jobject thiz,
        jint sampleRate, jint channels, jint bitsPerSample, jint compressionLevel, jint blockSize,
        jstring outPath) {
    wrapper.env = env;
    release(env);
    if (outPath != NULL) {
        const char *path = (*env)->GetStringUTFChars(env, outPath, NULL);
        wrapper.out = fopen(path, "wb");
        (*env)->ReleaseStringUTFChars(env, outPath, path);
    }
    wrapper.encoder = FLAC__stream_encoder_new();
    wrapper.target = (*env)->NewGlobalRef(env, thiz);
    wrapper.handle = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz),
                                         "handleCompressedAudio", "([B)V");
    wrapper.channels = channels;
    FLAC__stream_encoder_set_channels(wrapper.encoder, channels);
    FLAC__stream_encoder_set_bits_per_sample(wrapper.encoder, bitsPerSample);
    FLAC__stream_encoder_set_sample_rate(wrapper.encoder, sampleRate);
    FLAC__stream_encoder_set_compression_level(wrapper.encoder, compressionLevel);
    if (blockSize > 0) {
        FLAC__stream_encoder_set_blocksize(wrapper.encoder, blockSize);
    }
    FLAC__StreamEncoderInitStatus status = FLAC__stream_encoder_init_stream(wrapper.encoder,
            write_callback, NULL, NULL, NULL, &wrapper);
    if (status != FLAC__STREAM_ENCODER_INIT_STATUS_OK && !(*env)->ExceptionCheck(env)) {
        release(env);
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"),
                         FLAC__StreamEncoderInitStatusString[status]);
    }
}

JNIEXPORT void JNICALL Java_vallelin_xvrclientandroid_FLACStreamEncoder_compressChunk(JNIEnv *env,
        jobject thiz, jshortArray buff) {
    wrapper.env = env;
    jsize length = (*env)->GetArrayLength(env, buff);
    jshort *samples = (*env)->GetShortArrayElements(env, buff, NULL);
    FLAC__int32 *pcm = malloc(sizeof(FLAC__int32) * (length > 0 ? length : 1));
    for (jsize i = 0; i < length; i++) {
        pcm[i] = samples[i];
    }
    (*env)->ReleaseShortArrayElements(env, buff, samples, JNI_ABORT);
    if (!FLAC__stream_encoder_process_interleaved(wrapper.encoder, pcm, length / wrapper.channels)
            && !(*env)->ExceptionCheck(env)) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"),
                         FLAC__stream_encoder_get_resolved_state_string(wrapper.encoder));
    }
    free(pcm);
}

JNIEXPORT void JNICALL Java_vallelin_xvrclientandroid_FLACStreamEncoder_finishIt(JNIEnv *env,
        jobject thiz) {
    wrapper.env = env;
    FLAC__stream_encoder_finish(wrapper.encoder);
    release(env);
}
