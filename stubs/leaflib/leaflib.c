/*
 * Stand-in for leaflib, the native library behind WlTransaction, which is not served.
 * A plain protocol of its own; every frame is computed from the credential passed to
 * startTransaction and from a sequence count that clearSequence resets:
 *   frame 1: 01 | dUid | sequence (2 bytes, big endian) | kmd
 *   frame 2: 02 | cp
 * NFC: a SELECT of AID F222222222 gets frame 1 then 90 00; the reader's challenge (class byte 80)
 * gets frame 2 then 90 00; the reader's closing 90 00 completes (0). An empty command fails (-1);
 * any other command gets 6F 00.
 * BLE: centralNextMessage gives the frame that the reader has not accepted yet, or 0 once both
 * are. A reader frame whose first byte is 00 accepts the frame sent (state 1, authenticated, after
 * the first; 3, complete, after the second); any other, or an empty one, fails (-1).
 */
#include <jni.h>
#include <string.h>

#define MAX_FIELD 420
#define CERT_SIZE 500

static unsigned char cp[MAX_FIELD], kmd[MAX_FIELD], duid[MAX_FIELD];
static int cp_len, kmd_len, duid_len;
static int sequence;
static int sent;      /* frames handed out */
static int accepted;  /* frames the reader accepted */
static int failed;
static int state;
static unsigned char cert[CERT_SIZE];
static int cert_len;

static int copy_in(JNIEnv *env, jbyteArray from, int length, unsigned char *to) {
    int n = from == NULL ? 0 : (*env)->GetArrayLength(env, from);
    if (length >= 0 && length < n) n = length;
    if (n > MAX_FIELD) n = MAX_FIELD;
    if (n > 0) (*env)->GetByteArrayRegion(env, from, 0, n, (jbyte *) to);
    return n;
}

/* Writes frame 1 or 2 into out, records it in the transaction certificate, returns its length. */
static int frame(int which, unsigned char *out) {
    int n = 0;
    out[n++] = (unsigned char) which;
    if (which == 1) {
        memcpy(out + n, duid, duid_len);
        n += duid_len;
        out[n++] = (unsigned char) (sequence >> 8);
        out[n++] = (unsigned char) sequence;
        memcpy(out + n, kmd, kmd_len);
        n += kmd_len;
    } else {
        memcpy(out + n, cp, cp_len);
        n += cp_len;
    }
    if (sent < which) {
        sent = which;
        int room = CERT_SIZE - cert_len;
        int take = n < room ? n : room;
        memcpy(cert + cert_len, out, take);
        cert_len += take;
    }
    return n;
}

JNIEXPORT void JNICALL Java_com_galvavel_leafble_WlTransaction_startTransaction(
        JNIEnv *env, jobject thiz, jboolean useNfc, jbyteArray cpIn, jint cpLength,
        jbyteArray kmdIn, jbyteArray dUid, jint clearSequence) {
    cp_len = copy_in(env, cpIn, cpLength, cp);
    kmd_len = copy_in(env, kmdIn, -1, kmd);
    duid_len = copy_in(env, dUid, -1, duid);
    if (clearSequence) sequence = 0;
    sequence = (sequence + 1) & 0xFFFF;
    sent = accepted = failed = state = cert_len = 0;
}

JNIEXPORT jint JNICALL Java_com_galvavel_leafble_WlTransaction_centralNextMessage(
        JNIEnv *env, jobject thiz, jbyteArray msg) {
    unsigned char out[1 + 2 * MAX_FIELD + 2];
    if (failed) return -1;
    if (accepted >= 2) return 0;
    int n = frame(accepted + 1, out);
    if (n > (*env)->GetArrayLength(env, msg)) return -1;
    (*env)->SetByteArrayRegion(env, msg, 0, n, (jbyte *) out);
    return n;
}

JNIEXPORT jint JNICALL Java_com_galvavel_leafble_WlTransaction_centralHandleMessage(
        JNIEnv *env, jobject thiz, jbyteArray msg, jint length) {
    jbyte first = 1;
    if (length > 0) (*env)->GetByteArrayRegion(env, msg, 0, 1, &first);
    if (failed || first != 0 || sent <= accepted) {
        failed = 1;
        return -1;
    }
    accepted++;
    state = accepted == 1 ? 1 : 3;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_galvavel_leafble_WlTransaction_nfcSlaveTranseive(
        JNIEnv *env, jobject thiz, jbyteArray rspOut, jbyteArray cmdIn, jint length) {
    static const unsigned char select[] = {0x00, 0xA4, 0x04, 0x00, 0x05, 0xF2, 0x22, 0x22, 0x22, 0x22};
    unsigned char cmd[MAX_FIELD], out[1 + 2 * MAX_FIELD + 2];
    int n;
    length = copy_in(env, cmdIn, length, cmd);
    if (length <= 0) return -1;
    if (sent == 0 && length >= (int) sizeof(select) && memcmp(cmd, select, sizeof(select)) == 0) {
        n = frame(1, out);
    } else if (sent == 1 && cmd[0] == 0x80) {
        n = frame(2, out);
    } else if (sent == 2 && length == 2 && cmd[0] == 0x90 && cmd[1] == 0x00) {
        accepted = 2;
        state = 3;
        return 0;
    } else {
        out[0] = 0x6F;
        out[1] = 0x00;
        (*env)->SetByteArrayRegion(env, rspOut, 0, 2, (jbyte *) out);
        return 2;
    }
    out[n++] = 0x90;
    out[n++] = 0x00;
    if (n > (*env)->GetArrayLength(env, rspOut)) return -1;
    (*env)->SetByteArrayRegion(env, rspOut, 0, n, (jbyte *) out);
    return n;
}

JNIEXPORT jint JNICALL Java_com_galvavel_leafble_WlTransaction_getTransactionCert(
        JNIEnv *env, jobject thiz, jbyteArray tc) {
    int n = cert_len < (*env)->GetArrayLength(env, tc) ? cert_len : (*env)->GetArrayLength(env, tc);
    (*env)->SetByteArrayRegion(env, tc, 0, n, (jbyte *) cert);
    return n;
}

/* Metadata: the sequence (2 bytes), the frames sent and the frames accepted. */
JNIEXPORT void JNICALL Java_com_galvavel_leafble_WlTransaction_getMetadata(
        JNIEnv *env, jobject thiz, jbyteArray metadata) {
    jbyte md[4] = {(jbyte) (sequence >> 8), (jbyte) sequence, (jbyte) sent, (jbyte) accepted};
    int n = (*env)->GetArrayLength(env, metadata);
    (*env)->SetByteArrayRegion(env, metadata, 0, n < 4 ? n : 4, md);
}

JNIEXPORT jint JNICALL Java_com_galvavel_leafble_WlTransaction_getState(JNIEnv *env, jobject thiz) {
    return state;
}
