/*
 * Stand-in for the native library sotpcomm, which can't be had: the plugin's natives of
 * com.jallanex.sotp.SotpClient that the code calls, over the keyed cipher in cipher.h.
 * The plugin is the file "plugin" in the plugin folder: its serial and key, separated by a line
 * break.
 */
#include "cipher.h"

static char plugin_key[128];
static char session_key[512];

JNIEXPORT jint JNICALL Java_com_jallanex_sotp_SotpClient_sotpInit__Landroid_content_Context_2Ljava_lang_String_2(
        JNIEnv *env, jclass cls, jobject ctx, jstring dir_path) {
    if (dir_path == NULL) return -1;
    const char *dir = (*env)->GetStringUTFChars(env, dir_path, NULL);
    char path[4096], serial[64], key[128];
    snprintf(path, sizeof path, "%s/plugin", dir);
    (*env)->ReleaseStringUTFChars(env, dir_path, dir);
    FILE *file = fopen(path, "r");
    if (file == NULL) return -1;
    int found = fscanf(file, "%63s %127s", serial, key);
    fclose(file);
    if (found != 2) return -2;
    strcpy(plugin_key, key);
    session_key[0] = '\0';
    return 0;
}

JNIEXPORT jstring JNICALL Java_com_jallanex_sotp_SotpClient_sotpAuthEncrypt(
        JNIEnv *env, jclass cls, jstring text) {
    return crypt_text(env, plugin_key, text, 1);
}

JNIEXPORT jstring JNICALL Java_com_jallanex_sotp_SotpClient_sotpAuthDecrypt(
        JNIEnv *env, jclass cls, jstring text) {
    return crypt_text(env, plugin_key, text, 0);
}

/* The session key comes from the plugin key, the timestamp and the server's part. */
JNIEXPORT jint JNICALL Java_com_jallanex_sotp_SotpClient_sotpSetSessionKey(
        JNIEnv *env, jclass cls, jstring timestamp, jstring part) {
    if (plugin_key[0] == '\0' || timestamp == NULL || part == NULL) return -1;
    const char *t = (*env)->GetStringUTFChars(env, timestamp, NULL);
    const char *p = (*env)->GetStringUTFChars(env, part, NULL);
    snprintf(session_key, sizeof session_key, "%s|%s|%s", plugin_key, t, p);
    (*env)->ReleaseStringUTFChars(env, timestamp, t);
    (*env)->ReleaseStringUTFChars(env, part, p);
    return 0;
}

JNIEXPORT jstring JNICALL Java_com_jallanex_sotp_SotpClient_sotpSessionEncrypt(
        JNIEnv *env, jclass cls, jint app_id, jint session_id, jstring text) {
    return crypt_text(env, session_key, text, 1);
}

JNIEXPORT jstring JNICALL Java_com_jallanex_sotp_SotpClient_sotpSessionDecrypt(
        JNIEnv *env, jclass cls, jint app_id, jint session_id, jstring text) {
    return crypt_text(env, session_key, text, 0);
}

/* A six-digit code from the plugin key, the app id, the device data and the time. */
JNIEXPORT jstring JNICALL Java_com_jallanex_sotp_SotpClient_sotpGenOtp(
        JNIEnv *env, jclass cls, jint app_id, jstring dev_id, jstring time) {
    if (plugin_key[0] == '\0' || dev_id == NULL || time == NULL) return NULL;
    const char *d = (*env)->GetStringUTFChars(env, dev_id, NULL);
    const char *t = (*env)->GetStringUTFChars(env, time, NULL);
    char app[16], code[8];
    snprintf(app, sizeof app, "%d", app_id);
    uint64_t h = fnv(FNV_START, plugin_key, strlen(plugin_key));
    h = fnv(fnv(h, app, strlen(app) + 1), d, strlen(d) + 1);
    h = fnv(h, t, strlen(t));
    (*env)->ReleaseStringUTFChars(env, dev_id, d);
    (*env)->ReleaseStringUTFChars(env, time, t);
    snprintf(code, sizeof code, "%06u", (unsigned) (h % 1000000));
    return (*env)->NewStringUTF(env, code);
}
