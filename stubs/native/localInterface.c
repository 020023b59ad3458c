/*
 * Stand-in for the native library localInterface, which can't be had: local encryption of text
 * and files keyed to the app (its package name), over the keyed cipher in cipher.h.
 * Mode 1 encrypts, 0 decrypts.
 */
#include "cipher.h"

static char *package_name(JNIEnv *env, jobject ctx) {
    jclass cls = (*env)->GetObjectClass(env, ctx);
    jmethodID method = (*env)->GetMethodID(env, cls, "getPackageName", "()Ljava/lang/String;");
    jstring name = (*env)->CallObjectMethod(env, ctx, method);
    const char *chars = (*env)->GetStringUTFChars(env, name, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, name, chars);
    return copy;
}

JNIEXPORT jstring JNICALL Java_com_jallanex_sotp_SotpClient_localEnc(
        JNIEnv *env, jclass cls, jobject ctx, jstring msg, jint enc_type) {
    if (ctx == NULL || (enc_type != 0 && enc_type != 1)) return NULL;
    char *key = package_name(env, ctx);
    jstring result = crypt_text(env, key, msg, enc_type);
    free(key);
    return result;
}

/* Encrypts or decrypts src_path into dst_path (which may be the same file) with the app and
 * key_path as key. Returns 0, -1 when a file can't be read or written, -2 for another key. */
JNIEXPORT jint JNICALL Java_com_jallanex_sotp_SotpClient_encFile(
        JNIEnv *env, jclass cls, jobject ctx, jint mode, jstring key_path, jstring src_path,
        jstring dst_path) {
    if (ctx == NULL || (mode != 0 && mode != 1) || key_path == NULL || src_path == NULL
            || dst_path == NULL) return -1;
    char *name = package_name(env, ctx);
    const char *k = (*env)->GetStringUTFChars(env, key_path, NULL);
    char *key = malloc(strlen(name) + strlen(k) + 2);
    sprintf(key, "%s|%s", name, k);
    (*env)->ReleaseStringUTFChars(env, key_path, k);
    free(name);

    int result = -1;
    unsigned char *data = NULL, *out = NULL;
    const char *src = (*env)->GetStringUTFChars(env, src_path, NULL);
    FILE *file = fopen(src, "rb");
    (*env)->ReleaseStringUTFChars(env, src_path, src);
    if (file != NULL) {
        fseek(file, 0, SEEK_END);
        long n = ftell(file);
        rewind(file);
        data = malloc(n > 0 ? n : 1);
        size_t read = fread(data, 1, n, file);
        fclose(file);
        size_t out_n = 0;
        if (read == (size_t) n) {
            if (mode == 1) {
                out = seal(key, data, n);
                out_n = n + 4;
            } else if (unseal(key, data, n) == 0) {
                out = data + 4;
                out_n = n - 4;
            } else {
                result = -2;
            }
        }
        if (out != NULL) {
            const char *dst = (*env)->GetStringUTFChars(env, dst_path, NULL);
            FILE *target = fopen(dst, "wb");
            (*env)->ReleaseStringUTFChars(env, dst_path, dst);
            if (target != NULL) {
                result = fwrite(out, 1, out_n, target) == out_n ? 0 : -1;
                if (fclose(target) != 0) result = -1;
            }
        }
    }
    if (mode == 1) free(out);
    free(data);
    free(key);
    return result;
}
