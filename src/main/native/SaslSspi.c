/*
 * SaslSspi: the native methods of net.za.darkskies.security.sasl.SSPIImpl,
 * a SASL client and server over Windows SSPI (the ANSI functions; on Windows
 * it links against secur32).
 */
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include <jni.h>
#ifdef _WIN32
#include <windows.h>
#endif
#define SECURITY_WIN32
#include <sspi.h>

/* SSPI packages and the SASL mechanisms they serve */
static const char *mechanisms[][2] = {
    { "Kerberos", "GSSAPI" },
    { "Negotiate", "GSS-SPNEGO" },
    { "NTLM", "NTLM" }
};
#define MECHANISM_COUNT (sizeof(mechanisms) / sizeof(mechanisms[0]))

/* The native state that SSPIImpl.nativeState points at */
typedef struct {
    CredHandle credentials;
    CtxtHandle context;
    int hasContext;
    char *target;   /* client: protocol/serverName */
} State;

static jfieldID nativeStateID;
static jfieldID completedID;
static jmethodID completeAuthorizationID;

static void throwSaslException(JNIEnv *env, const char *what, const char *detail) {
    char message[256];

    snprintf(message, sizeof(message), "SSPI: %s %s", what, detail);
    (*env)->ThrowNew(env, (*env)->FindClass(env, "javax/security/sasl/SaslException"), message);
}

static void throwStatus(JNIEnv *env, const char *function, SECURITY_STATUS status) {
    char detail[32];

    snprintf(detail, sizeof(detail), "failed: 0x%08x", (unsigned int) status);
    throwSaslException(env, function, detail);
}

static State *stateOf(JNIEnv *env, jobject self) {
    return (State *) (intptr_t) (*env)->GetLongField(env, self, nativeStateID);
}

JNIEXPORT void JNICALL
Java_net_za_darkskies_security_sasl_SSPIImpl_initIDs(JNIEnv *env, jclass cls) {
    nativeStateID = (*env)->GetFieldID(env, cls, "nativeState", "J");
    completedID = (*env)->GetFieldID(env, cls, "completed", "Z");
    completeAuthorizationID = (*env)->GetMethodID(env, cls, "completeAuthorization",
                                                  "(Ljava/lang/String;Ljava/lang/String;)V");
}

/* The mechanisms of the packages that SSPI lists; a server leaves out client-only ones */
static jobjectArray mechanismNames(JNIEnv *env, int server) {
    const char *names[MECHANISM_COUNT];
    unsigned long count, i;
    size_t j, n = 0;
    PSecPkgInfoA info;
    jobjectArray result;
    SECURITY_STATUS status = EnumerateSecurityPackagesA(&count, &info);

    if (status != SEC_E_OK) {
        throwStatus(env, "EnumerateSecurityPackages", status);
        return NULL;
    }
    for (i = 0; i < count; i++) {
        for (j = 0; j < MECHANISM_COUNT && n < MECHANISM_COUNT; j++) {
            if (strcmp(info[i].Name, mechanisms[j][0]) == 0
                && !(server && (info[i].fCapabilities & SECPKG_FLAG_CLIENT_ONLY))) {
                names[n++] = mechanisms[j][1];
            }
        }
    }
    FreeContextBuffer(info);
    result = (*env)->NewObjectArray(env, (jsize) n, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (j = 0; result != NULL && j < n; j++) {
        (*env)->SetObjectArrayElement(env, result, (jsize) j, (*env)->NewStringUTF(env, names[j]));
    }
    return result;
}

JNIEXPORT jobjectArray JNICALL
Java_net_za_darkskies_security_sasl_SSPIImpl_getClientMechanismNames(JNIEnv *env, jclass cls, jobject props) {
    return mechanismNames(env, 0);
}

JNIEXPORT jobjectArray JNICALL
Java_net_za_darkskies_security_sasl_SSPIImpl_getServerMechanismNames(JNIEnv *env, jclass cls, jobject props) {
    return mechanismNames(env, 1);
}

/* Credentials of the mechanism's package, for use SECPKG_CRED_OUTBOUND or INBOUND, kept in nativeState */
static State *init(JNIEnv *env, jobject self, jstring mech, unsigned long use) {
    const char *name = (*env)->GetStringUTFChars(env, mech, NULL);
    const char *package = NULL;
    State *state = NULL;
    TimeStamp expiry;
    SECURITY_STATUS status;
    size_t i;

    for (i = 0; i < MECHANISM_COUNT; i++) {
        if (strcmp(name, mechanisms[i][1]) == 0) {
            package = mechanisms[i][0];
        }
    }
    if (package == NULL) {
        throwSaslException(env, "unknown mechanism", name);
    } else {
        state = calloc(1, sizeof(State));
        status = AcquireCredentialsHandleA(NULL, (SEC_CHAR *) package, use, NULL, NULL, NULL, NULL,
                                           &state->credentials, &expiry);
        if (status != SEC_E_OK) {
            free(state);
            state = NULL;
            throwStatus(env, "AcquireCredentialsHandle", status);
        } else {
            (*env)->SetLongField(env, self, nativeStateID, (jlong) (intptr_t) state);
        }
    }
    (*env)->ReleaseStringUTFChars(env, mech, name);
    return state;
}

JNIEXPORT void JNICALL
Java_net_za_darkskies_security_sasl_SSPIImpl_clientInit(JNIEnv *env, jobject self, jstring mech, jstring protocol,
                                                        jstring serverName, jobject props, jobject cbh) {
    State *state = init(env, self, mech, SECPKG_CRED_OUTBOUND);
    const char *service, *host;

    if (state != NULL) {
        service = (*env)->GetStringUTFChars(env, protocol, NULL);
        host = (*env)->GetStringUTFChars(env, serverName, NULL);
        state->target = malloc(strlen(service) + strlen(host) + 2);
        sprintf(state->target, "%s/%s", service, host);
        (*env)->ReleaseStringUTFChars(env, protocol, service);
        (*env)->ReleaseStringUTFChars(env, serverName, host);
    }
}

JNIEXPORT void JNICALL
Java_net_za_darkskies_security_sasl_SSPIImpl_serverInit(JNIEnv *env, jobject self, jstring mech, jstring protocol,
                                                        jstring serverName, jobject props, jobject cbh) {
    init(env, self, mech, SECPKG_CRED_INBOUND);
}

/* The server's end: DOMAIN\user of the context, handed to completeAuthorization(domain, login) */
static void completeServer(JNIEnv *env, jobject self, State *state) {
    SecPkgContext_NamesA names;
    char *login;
    jstring domain;
    SECURITY_STATUS status = QueryContextAttributesA(&state->context, SECPKG_ATTR_NAMES, &names);

    if (status != SEC_E_OK) {
        throwStatus(env, "QueryContextAttributes", status);
        return;
    }
    login = strchr(names.sUserName, '\\');
    if (login != NULL) {
        *login++ = '\0';
        domain = (*env)->NewStringUTF(env, names.sUserName);
    } else {
        login = names.sUserName;
        domain = (*env)->NewStringUTF(env, "");
    }
    (*env)->CallVoidMethod(env, self, completeAuthorizationID, domain, (*env)->NewStringUTF(env, login));
    FreeContextBuffer(names.sUserName);
}

/* One step of the exchange: InitializeSecurityContext for a client, AcceptSecurityContext for a server */
static jbyteArray evaluate(JNIEnv *env, jobject self, jbyteArray input, int server) {
    State *state = stateOf(env, self);
    PCtxtHandle context = state->hasContext ? &state->context : NULL;
    SecBuffer inBuffer = { 0, SECBUFFER_TOKEN, NULL };
    SecBuffer outBuffer = { 0, SECBUFFER_TOKEN, NULL };
    SecBufferDesc in = { SECBUFFER_VERSION, 1, &inBuffer };
    SecBufferDesc out = { SECBUFFER_VERSION, 1, &outBuffer };
    unsigned long attributes;
    TimeStamp expiry;
    SECURITY_STATUS status;
    jbyteArray result = NULL;

    if (input != NULL) {
        inBuffer.cbBuffer = (unsigned long) (*env)->GetArrayLength(env, input);
        inBuffer.pvBuffer = (*env)->GetByteArrayElements(env, input, NULL);
    }
    if (server) {
        status = AcceptSecurityContext(&state->credentials, context, &in, ASC_REQ_ALLOCATE_MEMORY,
                                       SECURITY_NATIVE_DREP, &state->context, &out, &attributes, &expiry);
    } else {
        status = InitializeSecurityContextA(&state->credentials, context, state->target, ISC_REQ_ALLOCATE_MEMORY,
                                            0, SECURITY_NATIVE_DREP, context != NULL ? &in : NULL, 0,
                                            &state->context, &out, &attributes, &expiry);
    }
    if (input != NULL) {
        (*env)->ReleaseByteArrayElements(env, input, inBuffer.pvBuffer, JNI_ABORT);
    }
    if (status != SEC_E_OK && status != SEC_I_CONTINUE_NEEDED) {
        throwStatus(env, server ? "AcceptSecurityContext" : "InitializeSecurityContext", status);
        return NULL;
    }
    state->hasContext = 1;
    if (outBuffer.cbBuffer > 0) {
        result = (*env)->NewByteArray(env, (jsize) outBuffer.cbBuffer);
        (*env)->SetByteArrayRegion(env, result, 0, (jsize) outBuffer.cbBuffer, (jbyte *) outBuffer.pvBuffer);
    }
    if (outBuffer.pvBuffer != NULL) {
        FreeContextBuffer(outBuffer.pvBuffer);
    }
    if (status == SEC_E_OK) {
        if (server) {
            completeServer(env, self, state);
        } else {
            (*env)->SetBooleanField(env, self, completedID, JNI_TRUE);
        }
    }
    return (*env)->ExceptionCheck(env) ? NULL : result;
}

JNIEXPORT jbyteArray JNICALL
Java_net_za_darkskies_security_sasl_SSPIImpl_evaluateChallenge(JNIEnv *env, jobject self, jbyteArray challenge) {
    return evaluate(env, self, challenge, 0);
}

JNIEXPORT jbyteArray JNICALL
Java_net_za_darkskies_security_sasl_SSPIImpl_evaluateResponse(JNIEnv *env, jobject self, jbyteArray response) {
    return evaluate(env, self, response, 1);
}

JNIEXPORT void JNICALL
Java_net_za_darkskies_security_sasl_SSPIImpl_finalize(JNIEnv *env, jobject self) {
    State *state = stateOf(env, self);

    if (state != NULL) {
        if (state->hasContext) {
            DeleteSecurityContext(&state->context);
        }
        FreeCredentialsHandle(&state->credentials);
        free(state->target);
        free(state);
        (*env)->SetLongField(env, self, nativeStateID, 0);
    }
}
