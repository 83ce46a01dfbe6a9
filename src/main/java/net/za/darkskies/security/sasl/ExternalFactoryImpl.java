/*
 * Creates EXTERNAL SASL servers: createSaslServer returns null unless the requested name is
 * EXTERNAL and the caller's policy properties accept its flags, and it fails if there is no
 * callback handler. getMechanismNames reports EXTERNAL only when those same flags pass the filter.
 * Both methods share the static name and flag arrays, indexed together by EXTERNAL.
 */
package net.za.darkskies.security.sasl;

import com.sun.security.sasl.util.PolicyUtils;

import java.util.Map;

import javax.security.auth.callback.CallbackHandler;
import javax.security.sasl.SaslException;
import javax.security.sasl.SaslServer;
import javax.security.sasl.SaslServerFactory;

public final class ExternalFactoryImpl implements SaslServerFactory {
  public SaslServer createSaslServer(String mech, String protocol,
                                     String serverName, Map<String, ?> props,
                                     CallbackHandler cbh)
                              throws SaslException {
    // Check that it is the right kind
    if (!mech.equals(myMechs[EXTERNAL]) ||
        !PolicyUtils.checkPolicy(mechPolicies[EXTERNAL], props)) {
      // Returning null tells the SASL framework this factory cannot serve the request, so the
      // framework can try other factories.
      return null;
    }

    if (cbh == null) {
      throw new SaslException(
          "Callback handler with support for AuthorizeCallback required");
    }

    return new ExternalServer(cbh);
  }

  public String[] getMechanismNames(Map<String, ?> props) {
    return PolicyUtils.filterMechs(myMechs, mechPolicies, props);
  }

  private static final String[] myMechs = { "EXTERNAL" };

  private static final int EXTERNAL    = 0;

  // policy flags per mechanism
  private static final int[] mechPolicies = {
        PolicyUtils.NOPLAINTEXT|PolicyUtils.NOACTIVE|PolicyUtils.NODICTIONARY // EXTERNAL
    };
}
