/*
 * Stand-in for Windows SSPI, for machines that have no Windows: a small
 * working security service behind the functions that sspi.h declares.
 * It offers the packages Kerberos, Negotiate and NTLM. The logged-on user is
 * USERDOMAIN\USERNAME from the environment (USER and the host name when unset).
 * Tokens are text: the client's first is "package\ntarget\nuser"; the server
 * accepts only one of its own package and answers "package\ntarget", the only
 * answer that the client's second call takes.
 */
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#include "sspi.h"

static SecPkgInfoA packages[] = {
    { 0, "Kerberos" },
    { 0, "Negotiate" },
    { 0, "NTLM" }
};
#define PACKAGE_COUNT (sizeof(packages) / sizeof(packages[0]))

typedef struct {
    const char *package;
    char *user;     /* outbound only: the logged-on user */
} Credentials;

typedef struct {
    char *answer;   /* client: the server's answer it waits for */
    char *user;     /* server: the user it accepted */
} Context;

static char *format(const char *fmt, ...) {
    va_list args;
    char *text;
    int length;

    va_start(args, fmt);
    length = vsnprintf(NULL, 0, fmt, args);
    va_end(args);
    text = malloc(length + 1);
    va_start(args, fmt);
    vsnprintf(text, length + 1, fmt, args);
    va_end(args);
    return text;
}

/* The token in a buffer list as a string, or NULL when there is none or it holds a NUL */
static char *inputText(PSecBufferDesc input) {
    PSecBuffer buffer = input != NULL && input->cBuffers > 0 ? input->pBuffers : NULL;

    if (buffer == NULL || buffer->pvBuffer == NULL
        || memchr(buffer->pvBuffer, 0, buffer->cbBuffer) != NULL) {
        return NULL;
    }
    return format("%.*s", (int) buffer->cbBuffer, (char *) buffer->pvBuffer);
}

static void setOutput(PSecBufferDesc output, char *text) {
    output->pBuffers[0].pvBuffer = text;
    output->pBuffers[0].cbBuffer = text != NULL ? strlen(text) : 0;
}

SECURITY_STATUS EnumerateSecurityPackagesA(unsigned long *pcPackages, PSecPkgInfoA *ppPackageInfo) {
    *ppPackageInfo = malloc(sizeof(packages));
    memcpy(*ppPackageInfo, packages, sizeof(packages));
    *pcPackages = PACKAGE_COUNT;
    return SEC_E_OK;
}

SECURITY_STATUS AcquireCredentialsHandleA(SEC_CHAR *pszPrincipal, SEC_CHAR *pszPackage,
                                          unsigned long fCredentialUse, void *pvLogonId,
                                          void *pAuthData, void *pGetKeyFn, void *pvGetKeyArgument,
                                          PCredHandle phCredential, PTimeStamp ptsExpiry) {
    Credentials *credentials;
    size_t i;

    for (i = 0; i < PACKAGE_COUNT && strcmp(packages[i].Name, pszPackage) != 0; i++) {
    }
    if (i == PACKAGE_COUNT) {
        return SEC_E_SECPKG_NOT_FOUND;
    }
    credentials = calloc(1, sizeof(Credentials));
    credentials->package = packages[i].Name;
    if (fCredentialUse & SECPKG_CRED_OUTBOUND) {
        const char *domain = getenv("USERDOMAIN");
        const char *name = getenv("USERNAME");
        char host[256] = "";

        if (domain == NULL) {
            gethostname(host, sizeof(host) - 1);
            domain = host;
        }
        if (name == NULL) {
            name = getenv("USER") != NULL ? getenv("USER") : "";
        }
        credentials->user = format("%s\\%s", domain, name);
    }
    phCredential->dwLower = (uintptr_t) credentials;
    return SEC_E_OK;
}

SECURITY_STATUS InitializeSecurityContextA(PCredHandle phCredential, PCtxtHandle phContext,
                                           SEC_CHAR *pszTargetName, unsigned long fContextReq,
                                           unsigned long Reserved1, unsigned long TargetDataRep,
                                           PSecBufferDesc pInput, unsigned long Reserved2,
                                           PCtxtHandle phNewContext, PSecBufferDesc pOutput,
                                           unsigned long *pfContextAttr, PTimeStamp ptsExpiry) {
    Credentials *credentials = (Credentials *) phCredential->dwLower;
    Context *context;
    char *input;
    int answered;

    if (phContext == NULL) {
        context = calloc(1, sizeof(Context));
        context->answer = format("%s\n%s", credentials->package, pszTargetName);
        phNewContext->dwLower = (uintptr_t) context;
        setOutput(pOutput, format("%s\n%s\n%s", credentials->package, pszTargetName, credentials->user));
        return SEC_I_CONTINUE_NEEDED;
    }
    context = (Context *) phContext->dwLower;
    input = inputText(pInput);
    answered = input != NULL && context->answer != NULL && strcmp(input, context->answer) == 0;
    free(input);
    if (!answered) {
        return SEC_E_INVALID_TOKEN;
    }
    free(context->answer);
    context->answer = NULL;
    setOutput(pOutput, NULL);
    return SEC_E_OK;
}

SECURITY_STATUS AcceptSecurityContext(PCredHandle phCredential, PCtxtHandle phContext,
                                      PSecBufferDesc pInput, unsigned long fContextReq,
                                      unsigned long TargetDataRep, PCtxtHandle phNewContext,
                                      PSecBufferDesc pOutput, unsigned long *pfContextAttr,
                                      PTimeStamp ptsExpiry) {
    Credentials *credentials = (Credentials *) phCredential->dwLower;
    char *input = inputText(pInput);
    char *target = input != NULL ? strchr(input, '\n') : NULL;
    char *user = target != NULL ? strchr(target + 1, '\n') : NULL;
    Context *context;

    if (phContext != NULL || user == NULL) {
        free(input);
        return SEC_E_INVALID_TOKEN;
    }
    *target++ = '\0';
    *user++ = '\0';
    if (strcmp(input, credentials->package) != 0) {
        free(input);
        return SEC_E_INVALID_TOKEN;
    }
    context = calloc(1, sizeof(Context));
    context->user = format("%s", user);
    phNewContext->dwLower = (uintptr_t) context;
    setOutput(pOutput, format("%s\n%s", input, target));
    free(input);
    return SEC_E_OK;
}

SECURITY_STATUS QueryContextAttributesA(PCtxtHandle phContext, unsigned long ulAttribute, void *pBuffer) {
    Context *context = (Context *) phContext->dwLower;

    if (ulAttribute != SECPKG_ATTR_NAMES || context->user == NULL) {
        return SEC_E_UNSUPPORTED_FUNCTION;
    }
    ((SecPkgContext_NamesA *) pBuffer)->sUserName = format("%s", context->user);
    return SEC_E_OK;
}

SECURITY_STATUS FreeContextBuffer(void *pvContextBuffer) {
    free(pvContextBuffer);
    return SEC_E_OK;
}

SECURITY_STATUS DeleteSecurityContext(PCtxtHandle phContext) {
    Context *context = (Context *) phContext->dwLower;

    free(context->answer);
    free(context->user);
    free(context);
    return SEC_E_OK;
}

SECURITY_STATUS FreeCredentialsHandle(PCredHandle phCredential) {
    Credentials *credentials = (Credentials *) phCredential->dwLower;

    free(credentials->user);
    free(credentials);
    return SEC_E_OK;
}
