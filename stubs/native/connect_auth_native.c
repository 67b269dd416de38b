/*
 * Stand-in for the native HiChain library libConnectAuthNative.so (outside native code): every
 * native method of com.huawei.authagent.service.auth.ConnectAuthNative, with a plain PIN exchange.
 * Its phone side is com.huawei.hichain.HiChainPhone (stubs/main). Messages are text, each one the
 * "data" of an oper_type 3 packet; pn and cn are 16-byte nonces of phone and car, in hex:
 *   phone -> car  "PIN <pn>" (first pairing) or "TRUST <pn>" (a trusted phone, no PIN)
 *   car -> phone  "CHALLENGE <cn>"                       result 2 (in progress)
 *   phone -> car  "PROOF <HMAC(s, "phone" pn cn)>"
 *   car -> phone  "CONFIRM <HMAC(s, "car" pn cn)>", saveSessionKey(HMAC(s, "key" pn cn)[0..16]),
 *                 result 0; or "FAILED" and result 1 (wrong PIN, unknown peer, unexpected message)
 * s is SHA-256 of the PIN, or for TRUST the bind key HMAC(s, "bind" pn cn) that the car stored for
 * the peer after its PIN success. HMAC is HMAC-SHA256. The trust list lives in the secure file
 * "hichainTrust" (lines "<selfId> <peerId> <bindKeyHex>") through ConnectAuthCallBack.
 * nativeHksEncrypt/Decrypt: AES-128-GCM, the header as AAD, under a key kept in the secure file
 * "hichainHksKey"; encrypt returns [iv(12) + ciphertext, tag(16)], decrypt takes them back.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/crypto.h>
#include <openssl/evp.h>
#include <openssl/hmac.h>
#include <openssl/rand.h>
#include <openssl/sha.h>

#define CALLBACK_CLASS "com/huawei/authagent/service/auth/ConnectAuthCallBack"
#define JNI_NAME(name) Java_com_huawei_authagent_service_auth_ConnectAuthNative_##name
#define TRUST_FILE "hichainTrust"
#define HKS_FILE "hichainHksKey"
#define ID_LEN 128
#define NONCE_LEN 16
#define KEY_LEN 32
#define SESSION_KEY_LEN 16
#define HKS_KEY_LEN 16
#define IV_LEN 12
#define TAG_LEN 16
#define MAX_PEERS 64
#define MSG_LEN 256
#define RESULT_SUCCESS 0
#define RESULT_FAILED 1
#define RESULT_IN_PROGRESS 2

typedef struct {
    char self[ID_LEN];
    char peer[ID_LEN];
    unsigned char key[KEY_LEN];
} Peer;

static char g_device_id[ID_LEN];
static char g_self_id[ID_LEN];
static char g_peer_id[ID_LEN];
static char g_pin[ID_LEN];
static int g_has_pin;
static int g_has_instance;
static int g_step;          /* 0 waiting for PIN/TRUST, 1 challenge sent, 2 finished */
static int g_is_trust_mode;
static unsigned char g_secret[KEY_LEN];
static unsigned char g_phone_nonce[NONCE_LEN];
static unsigned char g_car_nonce[NONCE_LEN];
static Peer g_peers[MAX_PEERS];
static unsigned char g_hks_key[HKS_KEY_LEN];
static int g_has_hks_key;

static void copy_jstring(JNIEnv *env, jstring str, char *buf)
{
    buf[0] = '\0';
    if (str != NULL) {
        const char *chars = (*env)->GetStringUTFChars(env, str, NULL);
        snprintf(buf, ID_LEN, "%s", chars);
        (*env)->ReleaseStringUTFChars(env, str, chars);
    }
}

static jmethodID callback(JNIEnv *env, jclass *clazz, const char *name, const char *sig)
{
    *clazz = (*env)->FindClass(env, CALLBACK_CLASS);
    return *clazz == NULL ? NULL : (*env)->GetStaticMethodID(env, *clazz, name, sig);
}

static void send_message(JNIEnv *env, const char *msg)
{
    jclass clazz;
    jmethodID method = callback(env, &clazz, "onDataTransmit", "(Ljava/lang/String;)V");
    if (method != NULL) {
        (*env)->CallStaticVoidMethod(env, clazz, method, (*env)->NewStringUTF(env, msg));
    }
}

static void save_result(JNIEnv *env, int result)
{
    jclass clazz;
    jmethodID method = callback(env, &clazz, "saveServiceResult", "(I)V");
    if (method != NULL && !(*env)->ExceptionCheck(env)) {
        (*env)->CallStaticVoidMethod(env, clazz, method, result);
    }
}

static jbyteArray to_bytes(JNIEnv *env, const unsigned char *data, int len)
{
    jbyteArray array = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, array, 0, len, (const jbyte *)data);
    return array;
}

/* Reads a secure file into a new NUL-terminated buffer; returns its length, -1 if empty. */
static int read_file(JNIEnv *env, const char *name, unsigned char **out)
{
    jclass clazz;
    jmethodID method = callback(env, &clazz, "readSecureFile", "(Ljava/lang/String;)[B");
    jbyteArray array = method == NULL ? NULL
        : (jbyteArray)(*env)->CallStaticObjectMethod(env, clazz, method, (*env)->NewStringUTF(env, name));
    int len = (array == NULL || (*env)->ExceptionCheck(env)) ? 0 : (*env)->GetArrayLength(env, array);
    if (len <= 0) {
        return -1;
    }
    *out = malloc(len + 1);
    (*env)->GetByteArrayRegion(env, array, 0, len, (jbyte *)*out);
    (*out)[len] = '\0';
    return len;
}

static void write_file(JNIEnv *env, const char *name, const unsigned char *data, int len)
{
    jclass clazz;
    jmethodID method = len > 0 ? callback(env, &clazz, "writeSecureFile", "(Ljava/lang/String;[B)Z")
        : callback(env, &clazz, "removeSecureFile", "(Ljava/lang/String;)Z");
    if (method == NULL) {
        return;
    }
    jstring jname = (*env)->NewStringUTF(env, name);
    if (len > 0) {
        (*env)->CallStaticBooleanMethod(env, clazz, method, jname, to_bytes(env, data, len));
    } else {
        (*env)->CallStaticBooleanMethod(env, clazz, method, jname);
    }
}

static void hex_encode(const unsigned char *in, int len, char *out)
{
    for (int i = 0; i < len; i++) {
        sprintf(out + 2 * i, "%02x", in[i]);
    }
    out[2 * len] = '\0';
}

/* Returns the number of bytes decoded, or -1 unless hex holds exactly len bytes. */
static int hex_decode(const char *hex, unsigned char *out, int len)
{
    if ((int)strlen(hex) != 2 * len) {
        return -1;
    }
    for (int i = 0; i < len; i++) {
        if (sscanf(hex + 2 * i, "%2hhx", &out[i]) != 1) {
            return -1;
        }
    }
    return len;
}

static int load_peers(JNIEnv *env)
{
    unsigned char *data = NULL;
    int count = 0;
    if (read_file(env, TRUST_FILE, &data) < 0) {
        return 0;
    }
    char *save = NULL;
    for (char *line = strtok_r((char *)data, "\n", &save); line != NULL && count < MAX_PEERS;
         line = strtok_r(NULL, "\n", &save)) {
        char key[2 * KEY_LEN + 2];
        Peer *peer = &g_peers[count];
        if (sscanf(line, "%127s %127s %65s", peer->self, peer->peer, key) == 3
            && hex_decode(key, peer->key, KEY_LEN) == KEY_LEN) {
            count++;
        }
    }
    free(data);
    return count;
}

static void save_peers(JNIEnv *env, int count)
{
    char *text = malloc(count * (3 * ID_LEN) + 1);
    int len = 0;
    for (int i = 0; i < count; i++) {
        char key[2 * KEY_LEN + 1];
        hex_encode(g_peers[i].key, KEY_LEN, key);
        len += sprintf(text + len, "%s %s %s\n", g_peers[i].self, g_peers[i].peer, key);
    }
    write_file(env, TRUST_FILE, (unsigned char *)text, len);
    free(text);
}

static int find_peer(int count, const char *peer_id)
{
    for (int i = 0; i < count; i++) {
        if (strcmp(g_peers[i].peer, peer_id) == 0) {
            return i;
        }
    }
    return -1;
}

/* HMAC-SHA256(secret, label + phone nonce + car nonce). */
static void derive(const char *label, unsigned char *out)
{
    unsigned char data[16 + 2 * NONCE_LEN];
    size_t label_len = strlen(label);
    memcpy(data, label, label_len);
    memcpy(data + label_len, g_phone_nonce, NONCE_LEN);
    memcpy(data + label_len + NONCE_LEN, g_car_nonce, NONCE_LEN);
    HMAC(EVP_sha256(), g_secret, KEY_LEN, data, label_len + 2 * NONCE_LEN, out, NULL);
}

static void fail(JNIEnv *env)
{
    g_step = 2;
    send_message(env, "FAILED");
    save_result(env, RESULT_FAILED);
}

/* First message: pick the secret (PIN or the peer's bind key) and send the challenge. */
static void on_start(JNIEnv *env, const char *word, const char *hex)
{
    g_is_trust_mode = strcmp(word, "TRUST") == 0;
    if (hex_decode(hex, g_phone_nonce, NONCE_LEN) < 0 || (!g_is_trust_mode && strcmp(word, "PIN") != 0)) {
        fail(env);
        return;
    }
    if (g_is_trust_mode) {
        int index = find_peer(load_peers(env), g_peer_id);
        if (index < 0) {
            fail(env);
            return;
        }
        memcpy(g_secret, g_peers[index].key, KEY_LEN);
    } else {
        if (!g_has_pin) {
            fail(env);
            return;
        }
        SHA256((const unsigned char *)g_pin, strlen(g_pin), g_secret);
    }
    char msg[MSG_LEN] = "CHALLENGE ";
    RAND_bytes(g_car_nonce, NONCE_LEN);
    hex_encode(g_car_nonce, NONCE_LEN, msg + strlen(msg));
    g_step = 1;
    send_message(env, msg);
    save_result(env, RESULT_IN_PROGRESS);
}

/* Second message: check the phone's proof, confirm, bind a new peer, hand over the session key. */
static void on_proof(JNIEnv *env, const char *hex)
{
    unsigned char expected[KEY_LEN];
    unsigned char proof[KEY_LEN];
    derive("phone", expected);
    if (hex_decode(hex, proof, KEY_LEN) < 0 || CRYPTO_memcmp(expected, proof, KEY_LEN) != 0) {
        fail(env);
        return;
    }
    if (!g_is_trust_mode) {
        int count = load_peers(env);
        int index = find_peer(count, g_peer_id);
        if (index < 0) {
            index = count < MAX_PEERS ? count++ : MAX_PEERS - 1;
        }
        snprintf(g_peers[index].self, ID_LEN, "%s", g_self_id[0] != '\0' ? g_self_id : g_device_id);
        snprintf(g_peers[index].peer, ID_LEN, "%s", g_peer_id);
        derive("bind", g_peers[index].key);
        save_peers(env, count);
    }
    char msg[MSG_LEN] = "CONFIRM ";
    unsigned char out[KEY_LEN];
    derive("car", out);
    hex_encode(out, KEY_LEN, msg + strlen(msg));
    g_step = 2;
    send_message(env, msg);
    derive("key", out);
    jclass clazz;
    jmethodID method = callback(env, &clazz, "saveSessionKey", "([B)V");
    if (method != NULL && !(*env)->ExceptionCheck(env)) {
        (*env)->CallStaticVoidMethod(env, clazz, method, to_bytes(env, out, SESSION_KEY_LEN));
    }
    save_result(env, RESULT_SUCCESS);
}

JNIEXPORT void JNICALL JNI_NAME(nativeSetup)(JNIEnv *env, jclass clazz)
{
    /* OpenSSL 3 needs no set-up; the state below is set by the calls that follow. */
}

JNIEXPORT void JNICALL JNI_NAME(nativeTransmitDeviceId)(JNIEnv *env, jclass clazz, jstring deviceId)
{
    copy_jstring(env, deviceId, g_device_id);
}

JNIEXPORT void JNICALL JNI_NAME(nativeGetInstance)(JNIEnv *env, jclass clazz, jint sessionId)
{
    g_has_instance = 1;
    g_step = 0;
}

JNIEXPORT void JNICALL JNI_NAME(nativeDestroy)(JNIEnv *env, jclass clazz)
{
    g_has_instance = 0;
    g_step = 0;
    OPENSSL_cleanse(g_secret, KEY_LEN);
}

JNIEXPORT void JNICALL JNI_NAME(nativeClearPin)(JNIEnv *env, jclass clazz)
{
    g_pin[0] = '\0';
    g_has_pin = 0;
}

JNIEXPORT void JNICALL JNI_NAME(nativeTransmitHiChainParams)(JNIEnv *env, jclass clazz, jstring selfId,
    jstring peerId, jstring pin)
{
    copy_jstring(env, selfId, g_self_id);
    copy_jstring(env, peerId, g_peer_id);
    copy_jstring(env, pin, g_pin);
    g_has_pin = pin != NULL;
}

JNIEXPORT void JNICALL JNI_NAME(nativeHandleReceivedData)(JNIEnv *env, jclass clazz, jbyteArray data)
{
    char msg[MSG_LEN];
    char word[16];
    char hex[MSG_LEN];
    int len = data == NULL ? 0 : (*env)->GetArrayLength(env, data);
    if (!g_has_instance || len <= 0 || len >= MSG_LEN) {
        fail(env);
        return;
    }
    (*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *)msg);
    msg[len] = '\0';
    if (sscanf(msg, "%15s %255s", word, hex) != 2) {
        fail(env);
    } else if (g_step == 0) {
        on_start(env, word, hex);
    } else if (g_step == 1 && strcmp(word, "PROOF") == 0) {
        on_proof(env, hex);
    } else {
        fail(env);
    }
}

JNIEXPORT jint JNICALL JNI_NAME(nativeDeleteTrustPeer)(JNIEnv *env, jclass clazz, jstring authId)
{
    char id[ID_LEN];
    copy_jstring(env, authId, id);
    int count = load_peers(env);
    int index = find_peer(count, id);
    if (index < 0) {
        return 1;
    }
    memmove(&g_peers[index], &g_peers[index + 1], (count - index - 1) * sizeof(Peer));
    save_peers(env, count - 1);
    return 0;
}

JNIEXPORT jint JNICALL JNI_NAME(nativeIsTrustPeer)(JNIEnv *env, jclass clazz, jstring authId)
{
    char id[ID_LEN];
    copy_jstring(env, authId, id);
    return find_peer(load_peers(env), id) < 0 ? 1 : 0;
}

static jobject new_list(JNIEnv *env, jmethodID *add)
{
    jclass listClass = (*env)->FindClass(env, "java/util/ArrayList");
    *add = (*env)->GetMethodID(env, listClass, "add", "(Ljava/lang/Object;)Z");
    return (*env)->NewObject(env, listClass, (*env)->GetMethodID(env, listClass, "<init>", "()V"));
}

/* Copies a Java byte array (null as empty) into a new buffer with room for a NUL. */
static unsigned char *get_bytes(JNIEnv *env, jbyteArray array, int *len)
{
    *len = array == NULL ? 0 : (*env)->GetArrayLength(env, array);
    unsigned char *bytes = malloc(*len + 1);
    if (*len > 0) {
        (*env)->GetByteArrayRegion(env, array, 0, *len, (jbyte *)bytes);
    }
    return bytes;
}

JNIEXPORT jobject JNICALL JNI_NAME(nativeListTrustPeers)(JNIEnv *env, jclass clazz, jstring groupType)
{
    char group[ID_LEN];
    jmethodID add;
    copy_jstring(env, groupType, group);
    jobject list = new_list(env, &add);
    int count = load_peers(env);
    for (int i = 0; i < count; i++) {
        if (group[0] == '\0' || strcmp(group, g_peers[i].self) == 0) {
            (*env)->CallBooleanMethod(env, list, add, (*env)->NewStringUTF(env, g_peers[i].peer));
        }
    }
    return list;
}

/* The HKS key: kept in memory, read from its secure file, or made and stored on first use. */
static void hks_key(JNIEnv *env, unsigned char *key)
{
    if (!g_has_hks_key) {
        unsigned char *data = NULL;
        if (read_file(env, HKS_FILE, &data) == HKS_KEY_LEN) {
            memcpy(g_hks_key, data, HKS_KEY_LEN);
        } else {
            RAND_bytes(g_hks_key, HKS_KEY_LEN);
            write_file(env, HKS_FILE, g_hks_key, HKS_KEY_LEN);
        }
        free(data);
        g_has_hks_key = 1;
    }
    memcpy(key, g_hks_key, HKS_KEY_LEN);
}

/* AES-128-GCM over in, header as AAD; the tag is written (encrypt) or checked (decrypt). */
static int gcm(int encrypt, const unsigned char *key, const unsigned char *iv, const unsigned char *aad,
    int aad_len, const unsigned char *in, int len, unsigned char *out, unsigned char *tag)
{
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    int out_len = 0;
    int final_len = 0;
    int ok = EVP_CipherInit_ex(ctx, EVP_aes_128_gcm(), NULL, key, iv, encrypt)
        && (aad_len == 0 || EVP_CipherUpdate(ctx, NULL, &out_len, aad, aad_len))
        && EVP_CipherUpdate(ctx, out, &out_len, in, len)
        && (encrypt || EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_GCM_SET_TAG, TAG_LEN, tag))
        && EVP_CipherFinal_ex(ctx, out + out_len, &final_len)
        && (!encrypt || EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_GCM_GET_TAG, TAG_LEN, tag));
    EVP_CIPHER_CTX_free(ctx);
    return ok;
}

JNIEXPORT jobject JNICALL JNI_NAME(nativeHksEncrypt)(JNIEnv *env, jclass clazz, jbyteArray header,
    jbyteArray payload)
{
    unsigned char key[HKS_KEY_LEN];
    unsigned char tag[TAG_LEN];
    int aad_len;
    int len;
    unsigned char *aad = get_bytes(env, header, &aad_len);
    unsigned char *in = get_bytes(env, payload, &len);
    unsigned char *out = malloc(IV_LEN + len);
    jobject list = NULL;
    hks_key(env, key);
    RAND_bytes(out, IV_LEN);
    if (payload != NULL && gcm(1, key, out, aad, aad_len, in, len, out + IV_LEN, tag)) {
        jmethodID add;
        list = new_list(env, &add);
        (*env)->CallBooleanMethod(env, list, add, to_bytes(env, out, IV_LEN + len));
        (*env)->CallBooleanMethod(env, list, add, to_bytes(env, tag, TAG_LEN));
    }
    free(aad);
    free(in);
    free(out);
    return list;
}

JNIEXPORT jstring JNICALL JNI_NAME(nativeHksDecrypt)(JNIEnv *env, jclass clazz, jbyteArray inputData,
    jbyteArray tagData, jbyteArray header)
{
    unsigned char key[HKS_KEY_LEN];
    int aad_len;
    int len;
    int tag_len;
    unsigned char *aad = get_bytes(env, header, &aad_len);
    unsigned char *in = get_bytes(env, inputData, &len);
    unsigned char *tag = get_bytes(env, tagData, &tag_len);
    unsigned char *out = malloc(len + 1);
    jstring result = NULL;
    hks_key(env, key);
    if (len >= IV_LEN && tag_len == TAG_LEN && gcm(0, key, in, aad, aad_len, in + IV_LEN, len - IV_LEN, out, tag)) {
        out[len - IV_LEN] = '\0';
        result = (*env)->NewStringUTF(env, (const char *)out);
    }
    free(aad);
    free(in);
    free(tag);
    free(out);
    return result;
}
