/*
 * Asks the native SSPI layer which client and server mechanisms it supports, then registers
 * SSPIClientFactoryImpl or SSPIServerFactoryImpl under each name. Client names are registered
 * before the server names are fetched, so a failure in the second lookup leaves the client entries
 * in place.
 */
package net.za.darkskies.security.sasl;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.Provider;

/**
 * Register provider, iterating over all Sasl server/client mechanisms available on the current system
 */
public final class SSPIProvider extends Provider {

    private static final long serialVersionUID = 1L;

    public SSPIProvider() {
        super("SSPISASL", 1.0, "Darkskies Win32 SSPI SASL provider");

        AccessController.doPrivileged(
        new PrivilegedAction() {
            public Object run() {
                try {
                    // Register all supported client mechanisms
                    String[] names = SSPIImpl.getClientMechanismNames(null);
                    for (int i = 0; i < names.length; i++) {
                        put("SaslClientFactory." + names[i],
                            "net.za.darkskies.security.sasl.SSPIClientFactoryImpl");
                    }

                    // Register all supported server mechanisms
                    names = SSPIImpl.getServerMechanismNames(null);
                    for (int i = 0; i < names.length; i++) {
                        put("SaslServerFactory." + names[i],
                            "net.za.darkskies.security.sasl.SSPIServerFactoryImpl");
                    }
                } catch (UnsatisfiedLinkError e) {
                    // Any failure, such as the native library not loading, is printed instead of
                    // thrown, so the provider still installs with whatever entries were added
                    // before the failure.
                    e.printStackTrace();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                return null;
            }
        });
    }
}
