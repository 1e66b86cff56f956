/*
 * Stand-in for the JNI library "pcscutiljni2" (libpcscutiljni2.so) that
 * it.sellatec.ellips.util.ATR.getATR loads: its one native, getATRdll, reads the ATR of the card in
 * the first PC/SC reader holding one, over pcsc-lite (libpcsclite.so.1, opened with dlopen).
 * Without a PC/SC service or a reader it throws ATRException("No pcsc reader found"), without a
 * card ATRException("Card not present or unexpected ATR length"), other PC/SC errors as
 * ATRException(code). Written for this project from its Java caller; built by
 * stubs/pkcs11bridge/build.sh.
 */
#include <jni.h>
#include <dlfcn.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef long LONG;
typedef unsigned long DWORD;
typedef LONG SCARDCONTEXT;
typedef LONG SCARDHANDLE;

#define SCARD_SCOPE_USER 0
#define SCARD_SHARE_SHARED 2
#define SCARD_PROTOCOL_ANY 3
#define SCARD_LEAVE_CARD 0
#define SCARD_E_NO_SERVICE ((LONG) 0x8010001D)
#define SCARD_E_NO_READERS_AVAILABLE ((LONG) 0x8010002E)
#define ATR_MAX 33

typedef LONG (*establish_t)(DWORD, const void *, const void *, SCARDCONTEXT *);
typedef LONG (*release_t)(SCARDCONTEXT);
typedef LONG (*list_t)(SCARDCONTEXT, const char *, char *, DWORD *);
typedef LONG (*connect_t)(SCARDCONTEXT, const char *, DWORD, DWORD, SCARDHANDLE *, DWORD *);
typedef LONG (*status_t)(SCARDHANDLE, char *, DWORD *, DWORD *, DWORD *, unsigned char *, DWORD *);
typedef LONG (*disconnect_t)(SCARDHANDLE, DWORD);

static void throwText(JNIEnv *env, const char *text) {
    jclass c = (*env)->FindClass(env, "it/sellatec/ellips/util/ATRException");
    if (c != NULL) (*env)->ThrowNew(env, c, text);
}

static void throwCode(JNIEnv *env, LONG rv) {
    jclass c = (*env)->FindClass(env, "it/sellatec/ellips/util/ATRException");
    if (c == NULL) return;
    jobject e = (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "(I)V"), (jint) rv);
    if (e != NULL) (*env)->Throw(env, (jthrowable) e);
}

JNIEXPORT jbyteArray JNICALL Java_it_sellatec_ellips_util_ATR_getATRdll(JNIEnv *env, jobject thiz, jboolean verbose) {
    void *lib = dlopen("libpcsclite.so.1", RTLD_NOW | RTLD_LOCAL);
    if (lib == NULL) { throwText(env, "No PC/SC library (libpcsclite.so.1)"); return NULL; }
    establish_t establish = (establish_t) dlsym(lib, "SCardEstablishContext");
    release_t release = (release_t) dlsym(lib, "SCardReleaseContext");
    list_t list = (list_t) dlsym(lib, "SCardListReaders");
    connect_t connect = (connect_t) dlsym(lib, "SCardConnect");
    status_t status = (status_t) dlsym(lib, "SCardStatus");
    disconnect_t disconnect = (disconnect_t) dlsym(lib, "SCardDisconnect");
    if (!establish || !release || !list || !connect || !status || !disconnect) {
        throwText(env, "No PC/SC library (libpcsclite.so.1)");
        return NULL;
    }
    SCARDCONTEXT ctx;
    LONG rv = establish(SCARD_SCOPE_USER, NULL, NULL, &ctx);
    if (rv == SCARD_E_NO_SERVICE) { throwText(env, "No pcsc reader found"); return NULL; }
    if (rv != 0) { throwCode(env, rv); return NULL; }
    DWORD n = 0;
    rv = list(ctx, NULL, NULL, &n);
    if (rv == SCARD_E_NO_READERS_AVAILABLE || (rv == 0 && n <= 1)) {
        release(ctx); throwText(env, "No pcsc reader found"); return NULL;
    }
    if (rv != 0) { release(ctx); throwCode(env, rv); return NULL; }
    char *readers = malloc(n + 1);
    rv = list(ctx, NULL, readers, &n);
    jbyteArray result = NULL;
    /* a multi-string: names end with \0, the list with a second \0 */
    for (char *r = readers; rv == 0 && *r != '\0' && result == NULL; r += strlen(r) + 1) {
        SCARDHANDLE card; DWORD proto, state, nameLen = 0, atrLen = ATR_MAX;
        unsigned char atr[ATR_MAX];
        if (verbose) printf("[getATRdll] reader %s\n", r);
        if (connect(ctx, r, SCARD_SHARE_SHARED, SCARD_PROTOCOL_ANY, &card, &proto) != 0) continue;
        if (status(card, NULL, &nameLen, &state, &proto, atr, &atrLen) == 0 && atrLen > 0) {
            result = (*env)->NewByteArray(env, atrLen);
            (*env)->SetByteArrayRegion(env, result, 0, atrLen, (jbyte *) atr);
        }
        disconnect(card, SCARD_LEAVE_CARD);
    }
    free(readers);
    release(ctx);
    if (rv != 0) throwCode(env, rv);
    else if (result == NULL) throwText(env, "Card not present or unexpected ATR length");
    return result;
}
