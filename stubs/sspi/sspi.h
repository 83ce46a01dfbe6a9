/*
 * Stand-in for Windows SSPI (<sspi.h>), for machines that have no Windows.
 * It declares only the types, constants and functions that SaslSspi.c calls,
 * under their Windows names; sspi.c beside it implements them.
 */
#ifndef SSPI_STAND_IN_H
#define SSPI_STAND_IN_H

#include <stdint.h>

typedef int SECURITY_STATUS;
typedef char SEC_CHAR;
typedef long long TimeStamp, *PTimeStamp;

typedef struct {
    uintptr_t dwLower;
    uintptr_t dwUpper;
} SecHandle;
typedef SecHandle CredHandle, *PCredHandle;
typedef SecHandle CtxtHandle, *PCtxtHandle;

typedef struct {
    unsigned long cbBuffer;
    unsigned long BufferType;
    void *pvBuffer;
} SecBuffer, *PSecBuffer;

typedef struct {
    unsigned long ulVersion;
    unsigned long cBuffers;
    PSecBuffer pBuffers;
} SecBufferDesc, *PSecBufferDesc;

typedef struct {
    unsigned long fCapabilities;
    SEC_CHAR *Name;
} SecPkgInfoA, *PSecPkgInfoA;

typedef struct {
    SEC_CHAR *sUserName;
} SecPkgContext_NamesA;

#define SEC_E_OK                    ((SECURITY_STATUS) 0x00000000)
#define SEC_I_CONTINUE_NEEDED       ((SECURITY_STATUS) 0x00090312)
#define SEC_E_UNSUPPORTED_FUNCTION  ((SECURITY_STATUS) 0x80090302)
#define SEC_E_SECPKG_NOT_FOUND      ((SECURITY_STATUS) 0x80090305)
#define SEC_E_INVALID_TOKEN         ((SECURITY_STATUS) 0x80090308)

#define SECPKG_CRED_INBOUND      1
#define SECPKG_CRED_OUTBOUND     2
#define SECPKG_FLAG_CLIENT_ONLY  0x40
#define SECPKG_ATTR_NAMES        1
#define SECBUFFER_VERSION        0
#define SECBUFFER_TOKEN          2
#define SECURITY_NATIVE_DREP     0x10
#define ISC_REQ_ALLOCATE_MEMORY  0x100
#define ASC_REQ_ALLOCATE_MEMORY  0x100

SECURITY_STATUS EnumerateSecurityPackagesA(unsigned long *pcPackages, PSecPkgInfoA *ppPackageInfo);

SECURITY_STATUS AcquireCredentialsHandleA(SEC_CHAR *pszPrincipal, SEC_CHAR *pszPackage,
                                          unsigned long fCredentialUse, void *pvLogonId,
                                          void *pAuthData, void *pGetKeyFn, void *pvGetKeyArgument,
                                          PCredHandle phCredential, PTimeStamp ptsExpiry);

SECURITY_STATUS InitializeSecurityContextA(PCredHandle phCredential, PCtxtHandle phContext,
                                           SEC_CHAR *pszTargetName, unsigned long fContextReq,
                                           unsigned long Reserved1, unsigned long TargetDataRep,
                                           PSecBufferDesc pInput, unsigned long Reserved2,
                                           PCtxtHandle phNewContext, PSecBufferDesc pOutput,
                                           unsigned long *pfContextAttr, PTimeStamp ptsExpiry);

SECURITY_STATUS AcceptSecurityContext(PCredHandle phCredential, PCtxtHandle phContext,
                                      PSecBufferDesc pInput, unsigned long fContextReq,
                                      unsigned long TargetDataRep, PCtxtHandle phNewContext,
                                      PSecBufferDesc pOutput, unsigned long *pfContextAttr,
                                      PTimeStamp ptsExpiry);

SECURITY_STATUS QueryContextAttributesA(PCtxtHandle phContext, unsigned long ulAttribute, void *pBuffer);

SECURITY_STATUS FreeContextBuffer(void *pvContextBuffer);

SECURITY_STATUS DeleteSecurityContext(PCtxtHandle phContext);

SECURITY_STATUS FreeCredentialsHandle(PCredHandle phCredential);

#endif
