/*
 * Stand-in for the JNI bridge library "actalisjpkcs11" (libactalisjpkcs11.so) that the
 * it.sellatec.pkcs11.nat classes load with System.loadLibrary. It implements the native methods of
 * the nat classes that are built (NativePKCS11 from 008, NativePKCS11Slot/Session/Object from 012)
 * over the PKCS#11 module whose path NativePKCS11 hands to loadPKCS11Library (dlopen +
 * C_GetFunctionList). The long handle the Slot/Session/Object natives take first is the
 * CK_FUNCTION_LIST pointer. Vendor calls that a standard module does not have (PIN rules, control,
 * token parameters, card status, on-board key generation) throw PKCS11Exception with
 * CKR_FUNCTION_NOT_SUPPORTED. Written for this project from the Java callers and the PKCS#11
 * standard; built by stubs/pkcs11bridge/build.sh.
 */
#include <jni.h>
#include <dlfcn.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <p11-kit/pkcs11.h>

#define BRIDGE_VERSION "1.0"
#define PKG "it/sellatec/pkcs11/"

typedef CK_RV (*crypt_fn)(CK_SESSION_HANDLE, CK_BYTE_PTR, CK_ULONG, CK_BYTE_PTR, CK_ULONG_PTR);
typedef CK_RV (*final_fn)(CK_SESSION_HANDLE, CK_BYTE_PTR, CK_ULONG_PTR);
typedef CK_RV (*update_fn)(CK_SESSION_HANDLE, CK_BYTE_PTR, CK_ULONG);
typedef CK_RV (*init_fn)(CK_SESSION_HANDLE, CK_MECHANISM_PTR, CK_OBJECT_HANDLE);

#define FL(h) ((CK_FUNCTION_LIST_PTR)(intptr_t)(h))

/* ---------------------------------------------------------------- helpers */

static void throwP11(JNIEnv *env, CK_RV rv) {
    jclass c = (*env)->FindClass(env, PKG "PKCS11Exception");
    if (c == NULL) return;
    jmethodID m = (*env)->GetMethodID(env, c, "<init>", "(I)V");
    jobject e = (*env)->NewObject(env, c, m, (jint) rv);
    if (e != NULL) (*env)->Throw(env, (jthrowable) e);
}

/* returns non-zero (and throws) when rv is an error */
static int failed(JNIEnv *env, CK_RV rv) {
    if (rv == CKR_OK) return 0;
    if (!(*env)->ExceptionCheck(env)) throwP11(env, rv);
    return 1;
}

static jint intField(JNIEnv *env, jobject o, const char *name) {
    jclass c = (*env)->GetObjectClass(env, o);
    return (*env)->GetIntField(env, o, (*env)->GetFieldID(env, c, name, "I"));
}

static jobject objField(JNIEnv *env, jobject o, const char *name, const char *sig) {
    jclass c = (*env)->GetObjectClass(env, o);
    return (*env)->GetObjectField(env, o, (*env)->GetFieldID(env, c, name, sig));
}

#define SLOT_ID(env, slot) ((CK_SLOT_ID) (unsigned int) intField(env, slot, "slotID"))
#define SESSION_ID(env, s) ((CK_SESSION_HANDLE) (unsigned int) intField(env, s, "sessionID"))

static CK_SESSION_HANDLE objectSession(JNIEnv *env, jobject obj) {
    jobject s = objField(env, obj, "session", "Lit/sellatec/pkcs11/nat/NativePKCS11Session;");
    return SESSION_ID(env, s);
}

static CK_OBJECT_HANDLE objectHandle(JNIEnv *env, jobject obj) {
    if (obj == NULL) return CK_INVALID_HANDLE;
    return (CK_OBJECT_HANDLE) (unsigned int) intField(env, obj, "objectID");
}

static jobject newSlot(JNIEnv *env, jobject pkcs11, CK_SLOT_ID id) {
    jclass c = (*env)->FindClass(env, PKG "nat/NativePKCS11Slot");
    jmethodID m = (*env)->GetMethodID(env, c, "<init>", "(Lit/sellatec/pkcs11/nat/NativePKCS11;I)V");
    return (*env)->NewObject(env, c, m, pkcs11, (jint) id);
}

static jobject newSession(JNIEnv *env, jobject slot, CK_SESSION_HANDLE h) {
    jclass c = (*env)->FindClass(env, PKG "nat/NativePKCS11Session");
    jmethodID m = (*env)->GetMethodID(env, c, "<init>", "(Lit/sellatec/pkcs11/nat/NativePKCS11Slot;I)V");
    return (*env)->NewObject(env, c, m, slot, (jint) h);
}

static jobject newObject(JNIEnv *env, jobject session, CK_OBJECT_HANDLE h) {
    jclass c = (*env)->FindClass(env, PKG "nat/NativePKCS11Object");
    jmethodID m = (*env)->GetMethodID(env, c, "<init>", "(Lit/sellatec/pkcs11/nat/NativePKCS11Session;I)V");
    return (*env)->NewObject(env, c, m, session, (jint) h);
}

/* a blank padded PKCS#11 text field as a Java string, trailing blanks cut */
static jstring padded(JNIEnv *env, const unsigned char *s, size_t n) {
    char buf[80];
    if (n > sizeof(buf) - 1) n = sizeof(buf) - 1;
    memcpy(buf, s, n);
    while (n > 0 && (buf[n - 1] == ' ' || buf[n - 1] == '\0')) n--;
    buf[n] = '\0';
    return (*env)->NewStringUTF(env, buf);
}

static jint version(CK_VERSION v) {
    return (jint) ((v.major << 8) | v.minor);
}

/* bytes of a Java string (UTF-8), or NULL */
static char *utf(JNIEnv *env, jstring s, CK_ULONG *len) {
    if (s == NULL) { *len = 0; return NULL; }
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    *len = strlen(c);
    char *r = malloc(*len + 1);
    memcpy(r, c, *len + 1);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

static unsigned char *bytes(JNIEnv *env, jbyteArray a, jint off, jint len) {
    if (a == NULL) return NULL;
    unsigned char *r = malloc(len > 0 ? len : 1);
    (*env)->GetByteArrayRegion(env, a, off, len, (jbyte *) r);
    return r;
}

static int isInstance(JNIEnv *env, jobject o, const char *cls) {
    return (*env)->IsInstanceOf(env, o, (*env)->FindClass(env, cls));
}

/* ---------------------------------------------------------------- templates */

typedef struct { CK_ATTRIBUTE *a; CK_ULONG n; } tmpl_t;

static void freeTemplate(tmpl_t *t) {
    for (CK_ULONG i = 0; i < t->n; i++) free(t->a[i].pValue);
    free(t->a);
    t->a = NULL; t->n = 0;
}

/* one Java value as an attribute value: Boolean, Integer, String, byte[], BigInteger, Date */
static int toAttribute(JNIEnv *env, jint type, jobject v, CK_ATTRIBUTE *a) {
    a->type = (CK_ATTRIBUTE_TYPE) (unsigned int) type;
    a->pValue = NULL; a->ulValueLen = 0;
    if (v == NULL) return 1;
    if (isInstance(env, v, "java/lang/Boolean")) {
        jclass c = (*env)->FindClass(env, "java/lang/Boolean");
        CK_BBOOL *b = malloc(sizeof(CK_BBOOL));
        *b = (*env)->CallBooleanMethod(env, v, (*env)->GetMethodID(env, c, "booleanValue", "()Z")) ? CK_TRUE : CK_FALSE;
        a->pValue = b; a->ulValueLen = sizeof(CK_BBOOL);
    } else if (isInstance(env, v, "java/lang/Integer")) {
        jclass c = (*env)->FindClass(env, "java/lang/Integer");
        CK_ULONG *u = malloc(sizeof(CK_ULONG));
        *u = (CK_ULONG) (unsigned int) (*env)->CallIntMethod(env, v, (*env)->GetMethodID(env, c, "intValue", "()I"));
        a->pValue = u; a->ulValueLen = sizeof(CK_ULONG);
    } else if (isInstance(env, v, "java/lang/String")) {
        a->pValue = utf(env, (jstring) v, &a->ulValueLen);
    } else if (isInstance(env, v, "[B")) {
        jint n = (*env)->GetArrayLength(env, (jbyteArray) v);
        a->pValue = bytes(env, (jbyteArray) v, 0, n); a->ulValueLen = n;
    } else if (isInstance(env, v, "java/math/BigInteger")) {
        jclass c = (*env)->FindClass(env, "java/math/BigInteger");
        jbyteArray arr = (*env)->CallObjectMethod(env, v, (*env)->GetMethodID(env, c, "toByteArray", "()[B"));
        jint n = (*env)->GetArrayLength(env, arr);
        unsigned char *b = bytes(env, arr, 0, n);
        jint skip = (n > 1 && b[0] == 0) ? 1 : 0;   /* unsigned big-endian */
        memmove(b, b + skip, n - skip);
        a->pValue = b; a->ulValueLen = n - skip;
    } else if (isInstance(env, v, "java/util/Date")) {
        jclass c = (*env)->FindClass(env, "java/util/Date");
        int y = 1900 + (*env)->CallIntMethod(env, v, (*env)->GetMethodID(env, c, "getYear", "()I"));
        int m = 1 + (*env)->CallIntMethod(env, v, (*env)->GetMethodID(env, c, "getMonth", "()I"));
        int d = (*env)->CallIntMethod(env, v, (*env)->GetMethodID(env, c, "getDate", "()I"));
        char *s = malloc(32);
        snprintf(s, 32, "%04d%02d%02d", y, m, d);
        a->pValue = s; a->ulValueLen = 8;
    } else {
        throwP11(env, CKR_ATTRIBUTE_VALUE_INVALID);
        return 0;
    }
    return 1;
}

static int toTemplate(JNIEnv *env, jintArray types, jobjectArray values, tmpl_t *t) {
    t->a = NULL; t->n = 0;
    if (types == NULL) return 1;
    jint n = (*env)->GetArrayLength(env, types);
    if (values == NULL || (*env)->GetArrayLength(env, values) < n) {
        throwP11(env, CKR_TEMPLATE_INCONSISTENT);
        return 0;
    }
    jint *ty = (*env)->GetIntArrayElements(env, types, NULL);
    t->a = calloc(n > 0 ? n : 1, sizeof(CK_ATTRIBUTE));
    for (jint i = 0; i < n; i++) {
        jobject v = (*env)->GetObjectArrayElement(env, values, i);
        t->n = i + 1;
        if (!toAttribute(env, ty[i], v, &t->a[i])) {
            (*env)->ReleaseIntArrayElements(env, types, ty, JNI_ABORT);
            freeTemplate(t);
            return 0;
        }
        (*env)->DeleteLocalRef(env, v);
    }
    (*env)->ReleaseIntArrayElements(env, types, ty, JNI_ABORT);
    return 1;
}

/* a mechanism: parameter null, byte[] or Integer (CK_ULONG) */
static int toMechanism(JNIEnv *env, jint mech, jobject p, CK_MECHANISM *m) {
    m->mechanism = (CK_MECHANISM_TYPE) (unsigned int) mech;
    m->pParameter = NULL; m->ulParameterLen = 0;
    if (p == NULL) return 1;
    CK_ATTRIBUTE a;
    if ((isInstance(env, p, "[B") || isInstance(env, p, "java/lang/Integer")) && toAttribute(env, 0, p, &a)) {
        m->pParameter = a.pValue; m->ulParameterLen = a.ulValueLen;
        return 1;
    }
    if (!(*env)->ExceptionCheck(env)) throwP11(env, CKR_MECHANISM_PARAM_INVALID);
    return 0;
}

/* ---------------------------------------------------------------- attribute values */

enum { K_AUTO, K_BOOL, K_INT, K_STRING, K_BYTES, K_DATE, K_BIGINT };

static int kindOf(JNIEnv *env, jint type) {
    jclass po = (*env)->FindClass(env, PKG "PKCS11Object");
    jmethodID m = (*env)->GetStaticMethodID(env, po, "valueClass", "(I)Ljava/lang/Class;");
    jclass vc = (jclass) (*env)->CallStaticObjectMethod(env, po, m, type);
    if (vc == NULL) return K_BYTES;
    if ((*env)->IsSameObject(env, vc, (*env)->FindClass(env, "java/lang/Boolean"))) return K_BOOL;
    if ((*env)->IsSameObject(env, vc, (*env)->FindClass(env, "java/lang/Integer"))) return K_INT;
    if ((*env)->IsSameObject(env, vc, (*env)->FindClass(env, "java/lang/String"))) return K_STRING;
    if ((*env)->IsSameObject(env, vc, (*env)->FindClass(env, "java/util/Date"))) return K_DATE;
    if ((*env)->IsSameObject(env, vc, (*env)->FindClass(env, "java/math/BigInteger"))) return K_BIGINT;
    return K_BYTES;
}

/* reads one attribute; *ok is 0 after a thrown error */
static jobject readAttribute(JNIEnv *env, jobject thiz, jlong fl, jint type, int kind, int *ok) {
    CK_SESSION_HANDLE s = objectSession(env, thiz);
    CK_ATTRIBUTE a = { (CK_ATTRIBUTE_TYPE) (unsigned int) type, NULL, 0 };
    *ok = 0;
    if (failed(env, FL(fl)->C_GetAttributeValue(s, objectHandle(env, thiz), &a, 1))) return NULL;
    a.pValue = malloc(a.ulValueLen + 1);
    CK_RV rv = FL(fl)->C_GetAttributeValue(s, objectHandle(env, thiz), &a, 1);
    if (failed(env, rv)) { free(a.pValue); return NULL; }
    if (kind == K_AUTO) kind = kindOf(env, type);
    unsigned char *v = a.pValue;
    jobject r = NULL;
    switch (kind) {
    case K_BOOL: {
        jclass c = (*env)->FindClass(env, "java/lang/Boolean");
        r = (*env)->CallStaticObjectMethod(env, c, (*env)->GetStaticMethodID(env, c, "valueOf", "(Z)Ljava/lang/Boolean;"),
                                           (jboolean) (a.ulValueLen > 0 && v[0] != 0));
        break; }
    case K_INT: {
        CK_ULONG u = 0;
        if (a.ulValueLen == sizeof(CK_ULONG)) memcpy(&u, v, sizeof(u));
        jclass c = (*env)->FindClass(env, "java/lang/Integer");
        r = (*env)->CallStaticObjectMethod(env, c, (*env)->GetStaticMethodID(env, c, "valueOf", "(I)Ljava/lang/Integer;"), (jint) u);
        break; }
    case K_STRING:
        v[a.ulValueLen] = 0;
        r = (*env)->NewStringUTF(env, (char *) v);
        break;
    case K_DATE:
        if (a.ulValueLen == 8) {
            int y, m, d;
            char s8[9]; memcpy(s8, v, 8); s8[8] = 0;
            if (sscanf(s8, "%4d%2d%2d", &y, &m, &d) == 3) {
                jclass c = (*env)->FindClass(env, "java/util/Date");
                r = (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "(III)V"), y - 1900, m - 1, d);
            }
        }
        break;
    case K_BIGINT: {
        jbyteArray arr = (*env)->NewByteArray(env, a.ulValueLen);
        (*env)->SetByteArrayRegion(env, arr, 0, a.ulValueLen, (jbyte *) v);
        jclass c = (*env)->FindClass(env, "java/math/BigInteger");
        r = (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "(I[B)V"), 1, arr);
        break; }
    default: {
        jbyteArray arr = (*env)->NewByteArray(env, a.ulValueLen);
        (*env)->SetByteArrayRegion(env, arr, 0, a.ulValueLen, (jbyte *) v);
        r = arr; }
    }
    free(a.pValue);
    *ok = 1;
    return r;
}

static void writeAttributes(JNIEnv *env, jobject thiz, jlong fl, tmpl_t *t) {
    if ((*env)->ExceptionCheck(env)) return;
    failed(env, FL(fl)->C_SetAttributeValue(objectSession(env, thiz), objectHandle(env, thiz), t->a, t->n));
    freeTemplate(t);
}

/* ---------------------------------------------------------------- NativePKCS11 (008) */

/* the function list of this NativePKCS11; none (its library did not load) throws */
static CK_FUNCTION_LIST_PTR libraryOf(JNIEnv *env, jobject thiz) {
    jclass c = (*env)->GetObjectClass(env, thiz);
    CK_FUNCTION_LIST_PTR f = FL((*env)->GetLongField(env, thiz, (*env)->GetFieldID(env, c, "functionList", "J")));
    if (f == NULL) throwP11(env, CKR_CRYPTOKI_NOT_INITIALIZED);
    return f;
}

JNIEXPORT jlong JNICALL Java_it_sellatec_pkcs11_nat_NativePKCS11_loadPKCS11Library(JNIEnv *env, jclass cls, jstring path) {
    CK_ULONG n;
    char *p = utf(env, path, &n);
    void *h = p ? dlopen(p, RTLD_NOW | RTLD_LOCAL) : NULL;
    if (h == NULL && p != NULL && strchr(p, '/') == NULL) {   /* a bare name: lib<name>.so */
        char *q = malloc(n + 8);
        sprintf(q, "lib%s.so", p);
        h = dlopen(q, RTLD_NOW | RTLD_LOCAL);
        free(q);
    }
    free(p);
    if (h == NULL) { throwP11(env, CKR_GENERAL_ERROR); return 0; }
    CK_C_GetFunctionList gfl = (CK_C_GetFunctionList) dlsym(h, "C_GetFunctionList");
    CK_FUNCTION_LIST_PTR list = NULL;
    if (gfl == NULL || gfl(&list) != CKR_OK || list == NULL) {
        dlclose(h);
        throwP11(env, CKR_GENERAL_ERROR);
        return 0;
    }
    return (jlong) (intptr_t) list;
}

JNIEXPORT jobject JNICALL Java_it_sellatec_pkcs11_nat_NativePKCS11_getInfo(JNIEnv *env, jobject thiz) {
    CK_INFO i;
    CK_FUNCTION_LIST_PTR f = libraryOf(env, thiz);
    if (f == NULL || failed(env, f->C_GetInfo(&i))) return NULL;
    jclass c = (*env)->FindClass(env, PKG "nat/NativePKCS11Info");
    jmethodID m = (*env)->GetMethodID(env, c, "<init>", "(ILjava/lang/String;ILjava/lang/String;ILjava/lang/String;)V");
    return (*env)->NewObject(env, c, m, version(i.cryptokiVersion), padded(env, i.manufacturerID, 32), (jint) i.flags,
                             padded(env, i.libraryDescription, 32), version(i.libraryVersion),
                             (*env)->NewStringUTF(env, BRIDGE_VERSION));
}

JNIEXPORT jobjectArray JNICALL Java_it_sellatec_pkcs11_nat_NativePKCS11_getSlotList(JNIEnv *env, jobject thiz, jboolean withToken) {
    CK_FUNCTION_LIST_PTR f = libraryOf(env, thiz);
    CK_ULONG n = 0;
    if (f == NULL) return NULL;
    if (failed(env, f->C_GetSlotList(withToken ? CK_TRUE : CK_FALSE, NULL, &n))) return NULL;
    CK_SLOT_ID *ids = calloc(n + 1, sizeof(CK_SLOT_ID));
    if (failed(env, f->C_GetSlotList(withToken ? CK_TRUE : CK_FALSE, ids, &n))) { free(ids); return NULL; }
    jobjectArray r = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, PKG "PKCS11Slot"), NULL);
    for (CK_ULONG i = 0; i < n && !(*env)->ExceptionCheck(env); i++)
        (*env)->SetObjectArrayElement(env, r, i, newSlot(env, thiz, ids[i]));
    free(ids);
    return r;
}

JNIEXPORT jobject JNICALL Java_it_sellatec_pkcs11_nat_NativePKCS11_waitForSlotEvent(JNIEnv *env, jobject thiz, jboolean dontBlock) {
    CK_SLOT_ID id;
    CK_FUNCTION_LIST_PTR f = libraryOf(env, thiz);
    if (f == NULL) return NULL;
    CK_RV rv = f->C_WaitForSlotEvent(dontBlock ? CKF_DONT_BLOCK : 0, &id, NULL);
    if (rv == CKR_NO_EVENT) return NULL;
    if (failed(env, rv)) return NULL;
    return newSlot(env, thiz, id);
}

JNIEXPORT void JNICALL Java_it_sellatec_pkcs11_nat_NativePKCS11_libInitialize(JNIEnv *env, jobject thiz) {
    CK_C_INITIALIZE_ARGS args;
    memset(&args, 0, sizeof(args));
    args.flags = CKF_OS_LOCKING_OK;
    CK_FUNCTION_LIST_PTR f = libraryOf(env, thiz);
    if (f != NULL) failed(env, f->C_Initialize(&args));
}

JNIEXPORT void JNICALL Java_it_sellatec_pkcs11_nat_NativePKCS11_libFinalize(JNIEnv *env, jobject thiz) {
    CK_FUNCTION_LIST_PTR f = libraryOf(env, thiz);
    if (f != NULL) failed(env, f->C_Finalize(NULL));
}

JNIEXPORT jstring JNICALL Java_it_sellatec_pkcs11_nat_NativePKCS11_getBridgeVersion(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, BRIDGE_VERSION);
}

/* the private key, public key and certificate labelled alias, from the first token holding the
 * certificate (tokens that open no session are passed over); the session is logged in as user
 * when a PIN is given */
JNIEXPORT jobjectArray JNICALL Java_it_sellatec_pkcs11_nat_NativePKCS11_getRSAcredential(JNIEnv *env, jobject thiz, jstring alias, jint mech, jstring pin) {
    CK_FUNCTION_LIST_PTR f = libraryOf(env, thiz);
    if (f == NULL) return NULL;
    jobjectArray r = (*env)->NewObjectArray(env, 3, (*env)->FindClass(env, PKG "PKCS11Object"), NULL);
    CK_ULONG n = 0, labelLen, pinLen;
    if (failed(env, f->C_GetSlotList(CK_TRUE, NULL, &n))) return NULL;
    CK_SLOT_ID *ids = calloc(n + 1, sizeof(CK_SLOT_ID));
    if (failed(env, f->C_GetSlotList(CK_TRUE, ids, &n))) { free(ids); return NULL; }
    char *label = utf(env, alias, &labelLen);
    char *p = utf(env, pin, &pinLen);
    CK_OBJECT_CLASS classes[3] = { CKO_PRIVATE_KEY, CKO_PUBLIC_KEY, CKO_CERTIFICATE };
    for (CK_ULONG i = 0; i < n; i++) {
        CK_SESSION_HANDLE s;
        if (f->C_OpenSession(ids[i], CKF_SERIAL_SESSION | CKF_RW_SESSION, NULL, NULL, &s) != CKR_OK) continue;
        if (p != NULL) {
            CK_RV rv = f->C_Login(s, CKU_USER, (CK_UTF8CHAR_PTR) p, pinLen);
            if (rv != CKR_OK && rv != CKR_USER_ALREADY_LOGGED_IN) { f->C_CloseSession(s); failed(env, rv); break; }
        }
        CK_OBJECT_HANDLE found[3] = { 0, 0, 0 };
        for (int k = 0; k < 3; k++) {
            CK_ATTRIBUTE t[2] = { { CKA_CLASS, &classes[k], sizeof(CK_OBJECT_CLASS) }, { CKA_LABEL, label, labelLen } };
            CK_ULONG cnt = 0;
            if (f->C_FindObjectsInit(s, t, label ? 2 : 1) == CKR_OK) {
                f->C_FindObjects(s, &found[k], 1, &cnt);
                f->C_FindObjectsFinal(s);
            }
            if (cnt == 0) found[k] = CK_INVALID_HANDLE;
        }
        if (found[2] == CK_INVALID_HANDLE) { f->C_CloseSession(s); continue; }
        jobject session = newSession(env, newSlot(env, thiz, ids[i]), s);
        for (int k = 0; k < 3; k++)
            if (found[k] != CK_INVALID_HANDLE)
                (*env)->SetObjectArrayElement(env, r, k, newObject(env, session, found[k]));
        break;
    }
    free(ids); free(label); free(p);
    return (*env)->ExceptionCheck(env) ? NULL : r;
}

/* ---------------------------------------------------------------- NativePKCS11Slot (012) */

#define SLOTF(name) Java_it_sellatec_pkcs11_nat_NativePKCS11Slot_##name

JNIEXPORT jobject JNICALL SLOTF(getInfo)(JNIEnv *env, jobject thiz, jlong fl) {
    CK_SLOT_INFO i;
    if (failed(env, FL(fl)->C_GetSlotInfo(SLOT_ID(env, thiz), &i))) return NULL;
    jclass c = (*env)->FindClass(env, PKG "PKCS11SlotInfo");
    jmethodID m = (*env)->GetMethodID(env, c, "<init>", "(Ljava/lang/String;Ljava/lang/String;III)V");
    return (*env)->NewObject(env, c, m, padded(env, i.slotDescription, 64), padded(env, i.manufacturerID, 32),
                             (jint) i.flags, version(i.hardwareVersion), version(i.firmwareVersion));
}

JNIEXPORT jobject JNICALL SLOTF(getTokenInfo)(JNIEnv *env, jobject thiz, jlong fl) {
    CK_TOKEN_INFO i;
    if (failed(env, FL(fl)->C_GetTokenInfo(SLOT_ID(env, thiz), &i))) return NULL;
    jclass c = (*env)->FindClass(env, PKG "PKCS11TokenInfo");
    jmethodID m = (*env)->GetMethodID(env, c, "<init>",
        "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;IIIIIIIIIIIIILjava/lang/String;)V");
    return (*env)->NewObject(env, c, m, padded(env, i.label, 32), padded(env, i.manufacturerID, 32),
        padded(env, i.model, 16), padded(env, i.serialNumber, 16), (jint) i.flags,
        (jint) i.ulMaxSessionCount, (jint) i.ulSessionCount, (jint) i.ulMaxRwSessionCount, (jint) i.ulRwSessionCount,
        (jint) i.ulMaxPinLen, (jint) i.ulMinPinLen, (jint) i.ulTotalPublicMemory, (jint) i.ulFreePublicMemory,
        (jint) i.ulTotalPrivateMemory, (jint) i.ulFreePrivateMemory, version(i.hardwareVersion), version(i.firmwareVersion),
        padded(env, i.utcTime, 16));
}

JNIEXPORT jstring JNICALL SLOTF(getTokenSN)(JNIEnv *env, jobject thiz, jlong fl) {
    CK_TOKEN_INFO i;
    if (failed(env, FL(fl)->C_GetTokenInfo(SLOT_ID(env, thiz), &i))) return NULL;
    return padded(env, i.serialNumber, 16);
}

JNIEXPORT jintArray JNICALL SLOTF(getMechanismList)(JNIEnv *env, jobject thiz, jlong fl) {
    CK_ULONG n = 0;
    if (failed(env, FL(fl)->C_GetMechanismList(SLOT_ID(env, thiz), NULL, &n))) return NULL;
    CK_MECHANISM_TYPE *t = calloc(n + 1, sizeof(CK_MECHANISM_TYPE));
    if (failed(env, FL(fl)->C_GetMechanismList(SLOT_ID(env, thiz), t, &n))) { free(t); return NULL; }
    jintArray r = (*env)->NewIntArray(env, n);
    for (CK_ULONG i = 0; i < n; i++) { jint v = (jint) t[i]; (*env)->SetIntArrayRegion(env, r, i, 1, &v); }
    free(t);
    return r;
}

JNIEXPORT jobject JNICALL SLOTF(getMechanismInfo)(JNIEnv *env, jobject thiz, jlong fl, jint mech) {
    CK_MECHANISM_INFO i;
    if (failed(env, FL(fl)->C_GetMechanismInfo(SLOT_ID(env, thiz), (CK_MECHANISM_TYPE) (unsigned int) mech, &i))) return NULL;
    jclass c = (*env)->FindClass(env, PKG "PKCS11MechanismInfo");
    return (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "(III)V"),
                             (jint) i.ulMinKeySize, (jint) i.ulMaxKeySize, (jint) i.flags);
}

JNIEXPORT void JNICALL SLOTF(initToken)(JNIEnv *env, jobject thiz, jlong fl, jstring soPin, jstring label) {
    CK_ULONG pl, ll;
    char *p = utf(env, soPin, &pl), *l = utf(env, label, &ll);
    unsigned char lab[32];
    memset(lab, ' ', 32);
    if (l) memcpy(lab, l, ll > 32 ? 32 : ll);
    failed(env, FL(fl)->C_InitToken(SLOT_ID(env, thiz), (CK_UTF8CHAR_PTR) p, pl, lab));
    free(p); free(l);
}

JNIEXPORT jobject JNICALL SLOTF(openSession)(JNIEnv *env, jobject thiz, jlong fl, jint flags, jobject listener, jobject app) {
    CK_SESSION_HANDLE s;
    if (failed(env, FL(fl)->C_OpenSession(SLOT_ID(env, thiz), (CK_FLAGS) (unsigned int) flags, NULL, NULL, &s))) return NULL;
    return newSession(env, thiz, s);
}

JNIEXPORT void JNICALL SLOTF(closeAllSessions)(JNIEnv *env, jobject thiz, jlong fl) {
    failed(env, FL(fl)->C_CloseAllSessions(SLOT_ID(env, thiz)));
}

/* vendor calls: a standard module has none */
JNIEXPORT jlong JNICALL SLOTF(setPinRules)(JNIEnv *env, jobject thiz, jlong h) {
    throwP11(env, CKR_FUNCTION_NOT_SUPPORTED); return 0;
}

JNIEXPORT jlong JNICALL SLOTF(control)(JNIEnv *env, jobject thiz, jlong h, jint code, jbyteArray data, jlong len) {
    throwP11(env, CKR_FUNCTION_NOT_SUPPORTED); return 0;
}

JNIEXPORT jlong JNICALL SLOTF(control2)(JNIEnv *env, jobject thiz, jlong h, jstring reader, jint code, jbyteArray data, jlong len) {
    throwP11(env, CKR_FUNCTION_NOT_SUPPORTED); return 0;
}

/* ---------------------------------------------------------------- NativePKCS11Session (012) */

#define SESF(name) Java_it_sellatec_pkcs11_nat_NativePKCS11Session_##name
#define SID SESSION_ID(env, thiz)

JNIEXPORT void JNICALL SESF(close)(JNIEnv *env, jobject thiz, jlong fl) {
    failed(env, FL(fl)->C_CloseSession(SID));
}

JNIEXPORT jobject JNICALL SESF(getInfo)(JNIEnv *env, jobject thiz, jlong fl) {
    CK_SESSION_INFO i;
    if (failed(env, FL(fl)->C_GetSessionInfo(SID, &i))) return NULL;
    jclass c = (*env)->FindClass(env, PKG "PKCS11SessionInfo");
    return (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "(III)V"),
                             (jint) i.state, (jint) i.flags, (jint) i.ulDeviceError);
}

JNIEXPORT jbyteArray JNICALL SESF(getOperationState)(JNIEnv *env, jobject thiz, jlong fl) {
    CK_ULONG n = 0;
    if (failed(env, FL(fl)->C_GetOperationState(SID, NULL, &n))) return NULL;
    unsigned char *b = malloc(n + 1);
    if (failed(env, FL(fl)->C_GetOperationState(SID, b, &n))) { free(b); return NULL; }
    jbyteArray r = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, r, 0, n, (jbyte *) b);
    free(b);
    return r;
}

JNIEXPORT void JNICALL SESF(setOperationState)(JNIEnv *env, jobject thiz, jlong fl, jbyteArray state, jobject encKey, jobject authKey) {
    jint n = state ? (*env)->GetArrayLength(env, state) : 0;
    unsigned char *b = bytes(env, state, 0, n);
    failed(env, FL(fl)->C_SetOperationState(SID, b, n, objectHandle(env, encKey), objectHandle(env, authKey)));
    free(b);
}

static void login(JNIEnv *env, jobject thiz, jlong fl, CK_USER_TYPE who, const char *pin, CK_ULONG len) {
    failed(env, FL(fl)->C_Login(SID, who, (CK_UTF8CHAR_PTR) pin, len));
}

/* true: security officer, false: user (as the callers pass asSecurityOfficier) */
#define WHO(so) ((so) ? CKU_SO : CKU_USER)

JNIEXPORT void JNICALL SESF(login)(JNIEnv *env, jobject thiz, jlong fl, jboolean so, jstring pin) {
    CK_ULONG n; char *p = utf(env, pin, &n);
    login(env, thiz, fl, WHO(so), p, n);
    free(p);
}

JNIEXPORT void JNICALL SESF(loginContextSpecific)(JNIEnv *env, jobject thiz, jlong fl, jstring pin) {
    CK_ULONG n; char *p = utf(env, pin, &n);
    login(env, thiz, fl, CKU_CONTEXT_SPECIFIC, p, n);
    free(p);
}

JNIEXPORT void JNICALL SESF(loginellips)(JNIEnv *env, jobject thiz, jlong fl, jboolean so, jbyteArray pin) {
    jint n = pin ? (*env)->GetArrayLength(env, pin) : 0;
    unsigned char *p = bytes(env, pin, 0, n);
    login(env, thiz, fl, WHO(so), (char *) p, n);
    free(p);
}

JNIEXPORT void JNICALL SESF(loginAuthPath)(JNIEnv *env, jobject thiz, jlong fl, jboolean so) {
    login(env, thiz, fl, WHO(so), NULL, 0);
}

JNIEXPORT void JNICALL SESF(logout)(JNIEnv *env, jobject thiz, jlong fl) {
    failed(env, FL(fl)->C_Logout(SID));
}

JNIEXPORT void JNICALL SESF(initPIN)(JNIEnv *env, jobject thiz, jlong fl, jstring pin) {
    CK_ULONG n; char *p = utf(env, pin, &n);
    failed(env, FL(fl)->C_InitPIN(SID, (CK_UTF8CHAR_PTR) p, n));
    free(p);
}

JNIEXPORT void JNICALL SESF(setPIN)(JNIEnv *env, jobject thiz, jlong fl, jstring oldPin, jstring newPin) {
    CK_ULONG on, nn; char *o = utf(env, oldPin, &on), *n = utf(env, newPin, &nn);
    failed(env, FL(fl)->C_SetPIN(SID, (CK_UTF8CHAR_PTR) o, on, (CK_UTF8CHAR_PTR) n, nn));
    free(o); free(n);
}

JNIEXPORT void JNICALL SESF(setPINellips)(JNIEnv *env, jobject thiz, jlong fl, jbyteArray oldPin, jbyteArray newPin) {
    jint on = oldPin ? (*env)->GetArrayLength(env, oldPin) : 0, nn = newPin ? (*env)->GetArrayLength(env, newPin) : 0;
    unsigned char *o = bytes(env, oldPin, 0, on), *n = bytes(env, newPin, 0, nn);
    failed(env, FL(fl)->C_SetPIN(SID, o, on, n, nn));
    free(o); free(n);
}

/* xxxInit(session, mechanism, key) */
static void initOp(JNIEnv *env, jobject thiz, init_fn fn, jint mech, jobject p, jobject key) {
    CK_MECHANISM m;
    if (!toMechanism(env, mech, p, &m)) return;
    failed(env, fn(SID, &m, objectHandle(env, key)));
    free(m.pParameter);
}

/* room in out from off on; -1 (thrown) when off lies outside out */
static jlong room(JNIEnv *env, jbyteArray out, jint off) {
    if (out == NULL) return 0;
    jint len = (*env)->GetArrayLength(env, out);
    if (off < 0 || off > len) { throwP11(env, CKR_ARGUMENTS_BAD); return -1; }
    return len - off;
}

/* in -> out[off..]; out null asks for the length */
static jint cryptOp(JNIEnv *env, jobject thiz, crypt_fn fn, jbyteArray in, jint ioff, jint ilen, jbyteArray out, jint ooff) {
    jlong cap = room(env, out, ooff);
    if (cap < 0 || ilen < 0) { if (ilen < 0) throwP11(env, CKR_ARGUMENTS_BAD); return 0; }
    unsigned char *i = bytes(env, in, ioff, ilen);
    if ((*env)->ExceptionCheck(env)) { free(i); return 0; }
    CK_ULONG n = (CK_ULONG) cap;
    unsigned char *o = out ? malloc(n + 1) : NULL;
    CK_RV rv = fn(SID, i, ilen, o, &n);
    if (!failed(env, rv) && out) (*env)->SetByteArrayRegion(env, out, ooff, n, (jbyte *) o);
    free(i); free(o);
    return (jint) n;
}

static jint finalOp(JNIEnv *env, jobject thiz, final_fn fn, jbyteArray out, jint ooff) {
    jlong cap = room(env, out, ooff);
    if (cap < 0) return 0;
    CK_ULONG n = (CK_ULONG) cap;
    unsigned char *o = out ? malloc(n + 1) : NULL;
    CK_RV rv = fn(SID, o, &n);
    if (!failed(env, rv) && out) (*env)->SetByteArrayRegion(env, out, ooff, n, (jbyte *) o);
    free(o);
    return (jint) n;
}

static void updateOp(JNIEnv *env, jobject thiz, update_fn fn, jbyteArray in, jint off, jint len) {
    if (len < 0) { throwP11(env, CKR_ARGUMENTS_BAD); return; }
    unsigned char *i = bytes(env, in, off, len);
    if (!(*env)->ExceptionCheck(env)) failed(env, fn(SID, i, len));
    free(i);
}

#define INIT(name, fn) \
JNIEXPORT void JNICALL SESF(name)(JNIEnv *env, jobject thiz, jlong fl, jint mech, jobject p, jobject key) { \
    initOp(env, thiz, FL(fl)->fn, mech, p, key); }
#define CRYPT(name, fn) \
JNIEXPORT jint JNICALL SESF(name)(JNIEnv *env, jobject thiz, jlong fl, jbyteArray in, jint ioff, jint ilen, jbyteArray out, jint ooff) { \
    return cryptOp(env, thiz, FL(fl)->fn, in, ioff, ilen, out, ooff); }
#define FINAL(name, fn) \
JNIEXPORT jint JNICALL SESF(name)(JNIEnv *env, jobject thiz, jlong fl, jbyteArray out, jint ooff) { \
    return finalOp(env, thiz, FL(fl)->fn, out, ooff); }
#define UPDATE(name, fn) \
JNIEXPORT void JNICALL SESF(name)(JNIEnv *env, jobject thiz, jlong fl, jbyteArray in, jint off, jint len) { \
    updateOp(env, thiz, FL(fl)->fn, in, off, len); }

INIT(encryptInit, C_EncryptInit)
CRYPT(encrypt, C_Encrypt)
CRYPT(encryptUpdate, C_EncryptUpdate)
FINAL(encryptFinal, C_EncryptFinal)
INIT(decryptInit, C_DecryptInit)
CRYPT(decrypt, C_Decrypt)
CRYPT(decryptUpdate, C_DecryptUpdate)
FINAL(decryptFinal, C_DecryptFinal)
CRYPT(digest, C_Digest)
UPDATE(digestUpdate, C_DigestUpdate)
FINAL(digestFinal, C_DigestFinal)
INIT(signInit, C_SignInit)
CRYPT(sign, C_Sign)
UPDATE(signUpdate, C_SignUpdate)
FINAL(signFinal, C_SignFinal)
INIT(signRecoverInit, C_SignRecoverInit)
CRYPT(signRecover, C_SignRecover)
INIT(verifyInit, C_VerifyInit)
UPDATE(verifyUpdate, C_VerifyUpdate)
INIT(verifyRecoverInit, C_VerifyRecoverInit)
CRYPT(verifyRecover, C_VerifyRecover)
CRYPT(digestEncryptUpdate, C_DigestEncryptUpdate)
CRYPT(decryptDigestUpdate, C_DecryptDigestUpdate)
CRYPT(signEncryptUpdate, C_SignEncryptUpdate)
CRYPT(decryptVerifyUpdate, C_DecryptVerifyUpdate)

JNIEXPORT void JNICALL SESF(digestInit)(JNIEnv *env, jobject thiz, jlong fl, jint mech, jobject p) {
    CK_MECHANISM m;
    if (!toMechanism(env, mech, p, &m)) return;
    failed(env, FL(fl)->C_DigestInit(SID, &m));
    free(m.pParameter);
}

JNIEXPORT void JNICALL SESF(digestKey)(JNIEnv *env, jobject thiz, jlong fl, jobject key) {
    failed(env, FL(fl)->C_DigestKey(SID, objectHandle(env, key)));
}

/* a wrong signature is false, other errors throw */
static jboolean verified(JNIEnv *env, CK_RV rv) {
    if (rv == CKR_SIGNATURE_INVALID || rv == CKR_SIGNATURE_LEN_RANGE) return JNI_FALSE;
    return failed(env, rv) ? JNI_FALSE : JNI_TRUE;
}

JNIEXPORT jboolean JNICALL SESF(verify)(JNIEnv *env, jobject thiz, jlong fl, jbyteArray data, jint doff, jint dlen, jbyteArray sig, jint soff, jint slen) {
    if (dlen < 0 || slen < 0) { throwP11(env, CKR_ARGUMENTS_BAD); return JNI_FALSE; }
    unsigned char *d = bytes(env, data, doff, dlen), *s = bytes(env, sig, soff, slen);
    jboolean r = JNI_FALSE;
    if (!(*env)->ExceptionCheck(env)) r = verified(env, FL(fl)->C_Verify(SID, d, dlen, s, slen));
    free(d); free(s);
    return r;
}

JNIEXPORT jboolean JNICALL SESF(verifyFinal)(JNIEnv *env, jobject thiz, jlong fl, jbyteArray sig, jint soff, jint slen) {
    if (slen < 0) { throwP11(env, CKR_ARGUMENTS_BAD); return JNI_FALSE; }
    unsigned char *s = bytes(env, sig, soff, slen);
    jboolean r = JNI_FALSE;
    if (!(*env)->ExceptionCheck(env)) r = verified(env, FL(fl)->C_VerifyFinal(SID, s, slen));
    free(s);
    return r;
}

JNIEXPORT jobject JNICALL SESF(generateKey)(JNIEnv *env, jobject thiz, jlong fl, jint mech, jobject p, jintArray types, jobjectArray values) {
    CK_MECHANISM m; tmpl_t t; CK_OBJECT_HANDLE h;
    if (!toMechanism(env, mech, p, &m)) return NULL;
    if (!toTemplate(env, types, values, &t)) { free(m.pParameter); return NULL; }
    CK_RV rv = FL(fl)->C_GenerateKey(SID, &m, t.a, t.n, &h);
    free(m.pParameter); freeTemplate(&t);
    return failed(env, rv) ? NULL : newObject(env, thiz, h);
}

/* {public key, private key} */
JNIEXPORT jobjectArray JNICALL SESF(generateKeyPair)(JNIEnv *env, jobject thiz, jlong fl, jint mech, jobject p,
        jintArray pubTypes, jobjectArray pubValues, jintArray prvTypes, jobjectArray prvValues) {
    CK_MECHANISM m; tmpl_t pub, prv; CK_OBJECT_HANDLE hpub, hprv;
    if (!toMechanism(env, mech, p, &m)) return NULL;
    if (!toTemplate(env, pubTypes, pubValues, &pub)) { free(m.pParameter); return NULL; }
    if (!toTemplate(env, prvTypes, prvValues, &prv)) { free(m.pParameter); freeTemplate(&pub); return NULL; }
    CK_RV rv = FL(fl)->C_GenerateKeyPair(SID, &m, pub.a, pub.n, prv.a, prv.n, &hpub, &hprv);
    free(m.pParameter); freeTemplate(&pub); freeTemplate(&prv);
    if (failed(env, rv)) return NULL;
    jobjectArray r = (*env)->NewObjectArray(env, 2, (*env)->FindClass(env, "java/lang/Object"), NULL);
    (*env)->SetObjectArrayElement(env, r, 0, newObject(env, thiz, hpub));
    (*env)->SetObjectArrayElement(env, r, 1, newObject(env, thiz, hprv));
    return r;
}

JNIEXPORT jint JNICALL SESF(wrapKey)(JNIEnv *env, jobject thiz, jlong fl, jint mech, jobject p, jobject wrapping, jobject key, jbyteArray out, jint ooff) {
    CK_MECHANISM m;
    jlong cap = room(env, out, ooff);
    if (cap < 0 || !toMechanism(env, mech, p, &m)) return 0;
    CK_ULONG n = (CK_ULONG) cap;
    unsigned char *o = out ? malloc(n + 1) : NULL;
    CK_RV rv = FL(fl)->C_WrapKey(SID, &m, objectHandle(env, wrapping), objectHandle(env, key), o, &n);
    if (!failed(env, rv) && out) (*env)->SetByteArrayRegion(env, out, ooff, n, (jbyte *) o);
    free(o); free(m.pParameter);
    return (jint) n;
}

JNIEXPORT jobject JNICALL SESF(unwrapKey)(JNIEnv *env, jobject thiz, jlong fl, jint mech, jobject p, jobject unwrapping,
        jbyteArray wrapped, jint off, jint len, jintArray types, jobjectArray values) {
    CK_MECHANISM m; tmpl_t t; CK_OBJECT_HANDLE h;
    if (!toMechanism(env, mech, p, &m)) return NULL;
    if (!toTemplate(env, types, values, &t)) { free(m.pParameter); return NULL; }
    unsigned char *w = bytes(env, wrapped, off, len);
    CK_RV rv = (*env)->ExceptionCheck(env) ? CKR_ARGUMENTS_BAD
             : FL(fl)->C_UnwrapKey(SID, &m, objectHandle(env, unwrapping), w, len, t.a, t.n, &h);
    free(w); free(m.pParameter); freeTemplate(&t);
    return failed(env, rv) ? NULL : newObject(env, thiz, h);
}

JNIEXPORT jobject JNICALL SESF(deriveKey)(JNIEnv *env, jobject thiz, jlong fl, jint mech, jobject p, jobject base, jintArray types, jobjectArray values) {
    CK_MECHANISM m; tmpl_t t; CK_OBJECT_HANDLE h;
    if (!toMechanism(env, mech, p, &m)) return NULL;
    if (!toTemplate(env, types, values, &t)) { free(m.pParameter); return NULL; }
    CK_RV rv = FL(fl)->C_DeriveKey(SID, &m, objectHandle(env, base), t.a, t.n, &h);
    free(m.pParameter); freeTemplate(&t);
    return failed(env, rv) ? NULL : newObject(env, thiz, h);
}

JNIEXPORT void JNICALL SESF(seedRandom)(JNIEnv *env, jobject thiz, jlong fl, jbyteArray seed, jint off, jint len) {
    updateOp(env, thiz, FL(fl)->C_SeedRandom, seed, off, len);
}

JNIEXPORT void JNICALL SESF(generateRandom)(JNIEnv *env, jobject thiz, jlong fl, jbyteArray out, jint off, jint len) {
    if (len < 0 || room(env, out, off) < len) { if (!(*env)->ExceptionCheck(env)) throwP11(env, CKR_ARGUMENTS_BAD); return; }
    unsigned char *o = malloc(len > 0 ? len : 1);
    if (!failed(env, FL(fl)->C_GenerateRandom(SID, o, len)))
        (*env)->SetByteArrayRegion(env, out, off, len, (jbyte *) o);
    free(o);
}

JNIEXPORT jboolean JNICALL SESF(getFunctionStatus)(JNIEnv *env, jobject thiz, jlong fl) {
    CK_RV rv = FL(fl)->C_GetFunctionStatus(SID);
    if (rv == CKR_FUNCTION_NOT_PARALLEL) return JNI_FALSE;
    return failed(env, rv) ? JNI_FALSE : JNI_TRUE;
}

JNIEXPORT void JNICALL SESF(cancelFunction)(JNIEnv *env, jobject thiz, jlong fl) {
    CK_RV rv = FL(fl)->C_CancelFunction(SID);
    if (rv != CKR_FUNCTION_NOT_PARALLEL) failed(env, rv);
}

JNIEXPORT jobject JNICALL SESF(createObject)(JNIEnv *env, jobject thiz, jlong fl, jintArray types, jobjectArray values) {
    tmpl_t t; CK_OBJECT_HANDLE h;
    if (!toTemplate(env, types, values, &t)) return NULL;
    CK_RV rv = FL(fl)->C_CreateObject(SID, t.a, t.n, &h);
    freeTemplate(&t);
    return failed(env, rv) ? NULL : newObject(env, thiz, h);
}

/* an X.509 certificate object with the CKA_ID of key object hKey (when given); issuer, serial and
 * subject come as hex text of their DER encodings */
static unsigned char *unhex(JNIEnv *env, jstring s, CK_ULONG *len) {
    CK_ULONG n; char *c = utf(env, s, &n);
    if (c == NULL) { *len = 0; return NULL; }
    unsigned char *r = malloc(n / 2 + 1);
    *len = 0;
    for (CK_ULONG i = 0; i + 1 < n; i += 2) {
        unsigned int v;
        if (sscanf(c + i, "%2x", &v) != 1) break;
        r[(*len)++] = (unsigned char) v;
    }
    free(c);
    return r;
}

JNIEXPORT void JNICALL SESF(installCertificate)(JNIEnv *env, jobject thiz, jlong fl, jlong hKey, jbyteArray value, jlong len,
        jstring label, jstring issuer, jstring serial, jstring subject) {
    CK_OBJECT_CLASS cls = CKO_CERTIFICATE;
    CK_CERTIFICATE_TYPE ct = CKC_X_509;
    CK_BBOOL yes = CK_TRUE;
    CK_ATTRIBUTE t[9];
    CK_ULONG n = 0, ll = 0, il = 0, sl = 0, jl = 0;
    unsigned char *v = bytes(env, value, 0, (jint) len);
    char *l = utf(env, label, &ll);
    unsigned char *is = unhex(env, issuer, &il), *se = unhex(env, serial, &sl), *su = unhex(env, subject, &jl);
    unsigned char id[256]; CK_ATTRIBUTE ida = { CKA_ID, id, sizeof(id) };
    t[n++] = (CK_ATTRIBUTE) { CKA_CLASS, &cls, sizeof(cls) };
    t[n++] = (CK_ATTRIBUTE) { CKA_CERTIFICATE_TYPE, &ct, sizeof(ct) };
    t[n++] = (CK_ATTRIBUTE) { CKA_TOKEN, &yes, sizeof(yes) };
    t[n++] = (CK_ATTRIBUTE) { CKA_VALUE, v, (CK_ULONG) len };
    if (l) t[n++] = (CK_ATTRIBUTE) { CKA_LABEL, l, ll };
    if (il) t[n++] = (CK_ATTRIBUTE) { CKA_ISSUER, is, il };
    if (sl) t[n++] = (CK_ATTRIBUTE) { CKA_SERIAL_NUMBER, se, sl };
    if (jl) t[n++] = (CK_ATTRIBUTE) { CKA_SUBJECT, su, jl };
    if (hKey != 0 && FL(fl)->C_GetAttributeValue(SID, (CK_OBJECT_HANDLE) hKey, &ida, 1) == CKR_OK) t[n++] = ida;
    CK_OBJECT_HANDLE h;
    if (!(*env)->ExceptionCheck(env)) failed(env, FL(fl)->C_CreateObject(SID, t, n, &h));
    free(v); free(l); free(is); free(se); free(su);
}

JNIEXPORT void JNICALL SESF(findObjectsInit)(JNIEnv *env, jobject thiz, jlong fl, jintArray types, jobjectArray values) {
    tmpl_t t;
    if (!toTemplate(env, types, values, &t)) return;
    failed(env, FL(fl)->C_FindObjectsInit(SID, t.a, t.n));
    freeTemplate(&t);
}

/* the next object found, null at the end */
JNIEXPORT jobject JNICALL SESF(findObject)(JNIEnv *env, jobject thiz, jlong fl) {
    CK_OBJECT_HANDLE h; CK_ULONG n = 0;
    if (failed(env, FL(fl)->C_FindObjects(SID, &h, 1, &n)) || n == 0) return NULL;
    return newObject(env, thiz, h);
}

JNIEXPORT void JNICALL SESF(findObjectsFinal)(JNIEnv *env, jobject thiz, jlong fl) {
    failed(env, FL(fl)->C_FindObjectsFinal(SID));
}

/* PIN changes with lengths: admin/PUK given -> SO login, C_InitPIN, logout; else C_InitPIN */
static void initPinAs(JNIEnv *env, jobject thiz, jlong fl, jstring admin, jstring pin) {
    CK_ULONG al, pl; char *a = utf(env, admin, &al), *p = utf(env, pin, &pl);
    CK_RV rv = CKR_OK;
    if (a) rv = FL(fl)->C_Login(SID, CKU_SO, (CK_UTF8CHAR_PTR) a, al);
    if (!failed(env, rv)) {
        rv = FL(fl)->C_InitPIN(SID, (CK_UTF8CHAR_PTR) p, pl);
        if (a) FL(fl)->C_Logout(SID);
        failed(env, rv);
    }
    free(a); free(p);
}

/* the vendor variants take the handle NativePKCS11.getLibraryHandler gives, the function list */
JNIEXPORT jlong JNICALL SESF(initPIN4)(JNIEnv *env, jobject thiz, jlong h, jstring admin, jlong al, jstring pin, jlong pl, jbyte user, jbyte reset) {
    initPinAs(env, thiz, h, admin, pin);
    return 0;
}

JNIEXPORT void JNICALL SESF(initPIN4Bit)(JNIEnv *env, jobject thiz, jlong h, jstring puk, jlong pl, jstring pin, jlong nl) {
    initPinAs(env, thiz, h, puk, pin);
}

JNIEXPORT void JNICALL SESF(setPIN4)(JNIEnv *env, jobject thiz, jlong h, jstring pin, jlong pl, jstring newPin, jlong nl) {
    SESF(setPIN)(env, thiz, h, pin, newPin);
}

/* vendor calls a standard module does not have */
JNIEXPORT jstring JNICALL SESF(getTokenParam)(JNIEnv *env, jobject thiz, jlong h, jstring name, jlong len) {
    throwP11(env, CKR_FUNCTION_NOT_SUPPORTED); return NULL;
}

JNIEXPORT void JNICALL SESF(setTokenParam)(JNIEnv *env, jobject thiz, jlong h, jstring name, jlong nl, jstring value, jlong vl) {
    throwP11(env, CKR_FUNCTION_NOT_SUPPORTED);
}

JNIEXPORT jobjectArray JNICALL SESF(generateKeyPairOB)(JNIEnv *env, jobject thiz, jlong fl, jint kid, jboolean seal) {
    throwP11(env, CKR_FUNCTION_NOT_SUPPORTED); return NULL;
}

JNIEXPORT void JNICALL SESF(setCardStatus)(JNIEnv *env, jobject thiz, jlong fl, jint status) {
    throwP11(env, CKR_FUNCTION_NOT_SUPPORTED);
}

JNIEXPORT jint JNICALL SESF(getCardStatus)(JNIEnv *env, jobject thiz, jlong fl) {
    throwP11(env, CKR_FUNCTION_NOT_SUPPORTED); return 0;
}

JNIEXPORT jobject JNICALL SESF(getIdentrusObject)(JNIEnv *env, jobject thiz, jlong fl) {
    throwP11(env, CKR_FUNCTION_NOT_SUPPORTED); return NULL;
}

/* ---------------------------------------------------------------- NativePKCS11Object (012) */

#define OBJF(name) Java_it_sellatec_pkcs11_nat_NativePKCS11Object_##name

JNIEXPORT jobject JNICALL OBJF(copy)(JNIEnv *env, jobject thiz, jlong fl, jintArray types, jobjectArray values) {
    tmpl_t t; CK_OBJECT_HANDLE h;
    if (!toTemplate(env, types, values, &t)) return NULL;
    CK_RV rv = FL(fl)->C_CopyObject(objectSession(env, thiz), objectHandle(env, thiz), t.a, t.n, &h);
    freeTemplate(&t);
    if (failed(env, rv)) return NULL;
    return newObject(env, objField(env, thiz, "session", "Lit/sellatec/pkcs11/nat/NativePKCS11Session;"), h);
}

JNIEXPORT void JNICALL OBJF(destroy)(JNIEnv *env, jobject thiz, jlong fl) {
    failed(env, FL(fl)->C_DestroyObject(objectSession(env, thiz), objectHandle(env, thiz)));
}

JNIEXPORT jint JNICALL OBJF(size)(JNIEnv *env, jobject thiz, jlong fl) {
    CK_ULONG n = 0;
    failed(env, FL(fl)->C_GetObjectSize(objectSession(env, thiz), objectHandle(env, thiz), &n));
    return (jint) n;
}

JNIEXPORT jobject JNICALL OBJF(getAttributeValue)(JNIEnv *env, jobject thiz, jlong fl, jint type) {
    int ok; return readAttribute(env, thiz, fl, type, K_AUTO, &ok);
}

JNIEXPORT jboolean JNICALL OBJF(getBoolAttributeValue)(JNIEnv *env, jobject thiz, jlong fl, jint type) {
    int ok; jobject v = readAttribute(env, thiz, fl, type, K_BOOL, &ok);
    if (!ok) return JNI_FALSE;
    jclass c = (*env)->FindClass(env, "java/lang/Boolean");
    return (*env)->CallBooleanMethod(env, v, (*env)->GetMethodID(env, c, "booleanValue", "()Z"));
}

JNIEXPORT jint JNICALL OBJF(getIntAttributeValue)(JNIEnv *env, jobject thiz, jlong fl, jint type) {
    int ok; jobject v = readAttribute(env, thiz, fl, type, K_INT, &ok);
    if (!ok) return 0;
    jclass c = (*env)->FindClass(env, "java/lang/Integer");
    return (*env)->CallIntMethod(env, v, (*env)->GetMethodID(env, c, "intValue", "()I"));
}

JNIEXPORT jstring JNICALL OBJF(getStringAttributeValue)(JNIEnv *env, jobject thiz, jlong fl, jint type) {
    int ok; return (jstring) readAttribute(env, thiz, fl, type, K_STRING, &ok);
}

JNIEXPORT jbyteArray JNICALL OBJF(getByteArrayAttributeValue)(JNIEnv *env, jobject thiz, jlong fl, jint type) {
    int ok; return (jbyteArray) readAttribute(env, thiz, fl, type, K_BYTES, &ok);
}

JNIEXPORT jobject JNICALL OBJF(getDateAttributeValue)(JNIEnv *env, jobject thiz, jlong fl, jint type) {
    int ok; return readAttribute(env, thiz, fl, type, K_DATE, &ok);
}

JNIEXPORT jobject JNICALL OBJF(getBigIntegerAttributeValue)(JNIEnv *env, jobject thiz, jlong fl, jint type) {
    int ok; return readAttribute(env, thiz, fl, type, K_BIGINT, &ok);
}

JNIEXPORT void JNICALL OBJF(setAttributeValue)(JNIEnv *env, jobject thiz, jlong fl, jint type, jobject value) {
    tmpl_t t = { calloc(1, sizeof(CK_ATTRIBUTE)), 1 };
    if (!toAttribute(env, type, value, &t.a[0])) { freeTemplate(&t); return; }
    writeAttributes(env, thiz, fl, &t);
}

JNIEXPORT void JNICALL OBJF(setAttributeValues)(JNIEnv *env, jobject thiz, jlong fl, jintArray types, jobjectArray values) {
    tmpl_t t;
    if (!toTemplate(env, types, values, &t)) return;
    writeAttributes(env, thiz, fl, &t);
}

JNIEXPORT void JNICALL OBJF(setBoolAttributeValue)(JNIEnv *env, jobject thiz, jlong fl, jint type, jboolean value) {
    CK_BBOOL *b = malloc(sizeof(CK_BBOOL));
    *b = value ? CK_TRUE : CK_FALSE;
    tmpl_t t = { calloc(1, sizeof(CK_ATTRIBUTE)), 1 };
    t.a[0] = (CK_ATTRIBUTE) { (CK_ATTRIBUTE_TYPE) (unsigned int) type, b, sizeof(CK_BBOOL) };
    writeAttributes(env, thiz, fl, &t);
}

JNIEXPORT void JNICALL OBJF(setIntAttributeValue)(JNIEnv *env, jobject thiz, jlong fl, jint type, jint value) {
    CK_ULONG *u = malloc(sizeof(CK_ULONG));
    *u = (CK_ULONG) (unsigned int) value;
    tmpl_t t = { calloc(1, sizeof(CK_ATTRIBUTE)), 1 };
    t.a[0] = (CK_ATTRIBUTE) { (CK_ATTRIBUTE_TYPE) (unsigned int) type, u, sizeof(CK_ULONG) };
    writeAttributes(env, thiz, fl, &t);
}
