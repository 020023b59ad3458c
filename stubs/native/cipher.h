/*
 * Stand-in for the native libraries sotpcomm and localInterface, which can't be had: the plain
 * keyed cipher that both use. A sealed text is a 4-byte tag of key and data, then the data, all
 * XORed with a stream derived from the key; opening with another key fails on the tag.
 * The auth server stand-in (stubs/server) implements the same cipher.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FNV_START 14695981039346656037ULL

static uint64_t fnv(uint64_t h, const void *data, size_t n) {
    const unsigned char *p = data;
    for (size_t i = 0; i < n; i++) {
        h ^= p[i];
        h *= 1099511628211ULL;
    }
    return h;
}

static void xor_stream(const char *key, unsigned char *buf, size_t n) {
    uint64_t s = fnv(FNV_START, key, strlen(key)) | 1;
    for (size_t i = 0; i < n; i++) {
        s ^= s >> 12;
        s ^= s << 25;
        s ^= s >> 27;
        buf[i] ^= (unsigned char) ((s * 2685821657736338717ULL) >> 56);
    }
}

/* Returns a malloc'd buffer of n + 4 bytes. */
static unsigned char *seal(const char *key, const unsigned char *data, size_t n) {
    unsigned char *buf = malloc(n + 4);
    uint32_t tag = (uint32_t) fnv(fnv(FNV_START, key, strlen(key)), data, n);
    for (int i = 0; i < 4; i++) buf[i] = (unsigned char) (tag >> (24 - 8 * i));
    memcpy(buf + 4, data, n);
    xor_stream(key, buf, n + 4);
    return buf;
}

/* Opens buf (n bytes) in place; the data is then at buf + 4. Returns 0, or -1 for another key. */
static int unseal(const char *key, unsigned char *buf, size_t n) {
    if (n < 4) return -1;
    xor_stream(key, buf, n);
    uint32_t tag = (uint32_t) fnv(fnv(FNV_START, key, strlen(key)), buf + 4, n - 4);
    for (int i = 0; i < 4; i++)
        if (buf[i] != (unsigned char) (tag >> (24 - 8 * i))) return -1;
    return 0;
}

static int hex_value(char c) {
    if (c >= '0' && c <= '9') return c - '0';
    if (c >= 'a' && c <= 'f') return c - 'a' + 10;
    return -1;
}

/* Encrypts (encrypt != 0) text to lower-case hex, or decrypts such hex; NULL on failure. */
static jstring crypt_text(JNIEnv *env, const char *key, jstring text, int encrypt) {
    if (key == NULL || *key == '\0' || text == NULL) return NULL;
    const char *in = (*env)->GetStringUTFChars(env, text, NULL);
    size_t n = strlen(in);
    char *out = NULL;
    if (encrypt) {
        unsigned char *sealed = seal(key, (const unsigned char *) in, n);
        out = malloc(2 * (n + 4) + 1);
        for (size_t i = 0; i < n + 4; i++) sprintf(out + 2 * i, "%02x", sealed[i]);
        free(sealed);
    } else if (n % 2 == 0) {
        unsigned char *buf = malloc(n / 2 + 1);
        size_t i = 0;
        for (; i < n / 2; i++) {
            int hi = hex_value(in[2 * i]), lo = hex_value(in[2 * i + 1]);
            if (hi < 0 || lo < 0) break;
            buf[i] = (unsigned char) (hi << 4 | lo);
        }
        if (i == n / 2 && unseal(key, buf, n / 2) == 0) {
            buf[n / 2] = '\0';
            out = strdup((char *) buf + 4);
        }
        free(buf);
    }
    (*env)->ReleaseStringUTFChars(env, text, in);
    jstring result = out == NULL ? NULL : (*env)->NewStringUTF(env, out);
    free(out);
    return result;
}
