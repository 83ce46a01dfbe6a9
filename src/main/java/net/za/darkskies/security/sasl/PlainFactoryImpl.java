/*
 * Creates PLAIN SASL servers: createSaslServer returns null unless the requested name is PLAIN and
 * the caller's policy properties accept its single NOANONYMOUS flag, and it fails if there is no
 * callback handler. getMechanismNames applies the same flag check before advertising PLAIN. The
 * name and flag arrays are indexed together by PLAIN.
 */
package net.za.darkskies.security.sasl;

import com.sun.security.sasl.util.PolicyUtils;

import java.util.Map;

import javax.security.auth.callback.CallbackHandler;
import javax.security.sasl.SaslException;
import javax.security.sasl.SaslServer;
import javax.security.sasl.SaslServerFactory;

public final class PlainFactoryImpl implements SaslServerFactory {
  public SaslServer createSaslServer(String mech, String protocol,
                                     String serverName, Map<String, ?> props,
                                     CallbackHandler cbh)
                              throws SaslException {
    // Check that it is the right kind
    if (!mech.equals(myMechs[PLAIN]) ||
        !PolicyUtils.checkPolicy(mechPolicies[PLAIN], props)) {
      return null;
    }

    // PlainServer relies on the handler both to look up the stored password and to authorize the
    // client, so it cannot work without one.
    if (cbh == null) {
      throw new SaslException(
          "Callback handler with support for AuthorizeCallback, NameCallback, "
          +"and PasswordCallback required");
    }

    return new PlainServer(cbh);
  }

  public String[] getMechanismNames(Map<String, ?> props) {
    return PolicyUtils.filterMechs(myMechs, mechPolicies, props);
  }

  private static final String[] myMechs = { "PLAIN" };

  private static final int PLAIN    = 0;

  // policy flags per mechanism
  private static final int[] mechPolicies = {
        PolicyUtils.NOANONYMOUS // Plain
    };
}
