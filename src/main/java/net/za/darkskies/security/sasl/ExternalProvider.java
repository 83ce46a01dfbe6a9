/*
 * Registers ExternalFactoryImpl by class name as the SaslServerFactory for EXTERNAL, under the
 * provider name ExternalSASL, so the SASL framework can find it once this provider is installed.
 */
package net.za.darkskies.security.sasl;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.Provider;

public final class ExternalProvider extends Provider {

  private static final long serialVersionUID = 1L;

  public ExternalProvider() {
    super("ExternalSASL", 1.0, "Darkskies External SASL provider");

    AccessController.doPrivileged(new PrivilegedAction<Object>() {
      public Object run() {
          put("SaslServerFactory.EXTERNAL",
            "net.za.darkskies.security.sasl.ExternalFactoryImpl");
          return null;
      }
    });
  }
}
