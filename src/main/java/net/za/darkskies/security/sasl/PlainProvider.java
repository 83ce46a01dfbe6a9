/*
 * Registers PlainFactoryImpl by class name as the SaslServerFactory for PLAIN, under the provider
 * name PlainSASL, so the SASL framework can find it once this provider is installed.
 */
package net.za.darkskies.security.sasl;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.Provider;

public final class PlainProvider extends Provider {

  private static final long serialVersionUID = 1L;

  public PlainProvider() {
    super("PlainSASL", 1.0, "Darkskies Plain SASL provider");

    AccessController.doPrivileged(new PrivilegedAction<Object>() {
      public Object run() {
          put("SaslServerFactory.PLAIN",
            "net.za.darkskies.security.sasl.PlainFactoryImpl");
          return null;
      }
    });
  }
}
