package net.za.darkskies.security.sasl;

import java.util.Map;

import javax.security.auth.callback.CallbackHandler;
import javax.security.sasl.SaslClient;
import javax.security.sasl.SaslClientFactory;
import javax.security.sasl.SaslException;

/**
 * A factory to create instances of <code>SSPIImpl</code>.
 */
public final class SSPIClientFactoryImpl implements SaslClientFactory {
    /**
     * Default constructor.
     */
    public SSPIClientFactoryImpl() {
    }

    /**
     * Returns an instance of a client <code>SSPIImpl</code>.
     *
     * @param mechanisms  the mechanisms, joined into the mechanism name of the client
     * @param authorizationId the principal/identity to be authorized/do action on behalf of
     * @param protocol the protocol/type/service thats being authenticated
     * @param serverName the name of the server
     * @param props properties passed to the native layer
     * @param cbh the callback handler
     * @return A newly created client <code>SSPIImpl</code>.
      * @throws SaslException  if an implementation can be created, but fails
      */
    public SaslClient createSaslClient(String[] mechanisms, String authorizationId, String protocol,
                                       String serverName, Map<String, ?> props, CallbackHandler cbh) throws SaslException {
        // Never returns null. Each mechanism list yields one SSPIImpl named by the list joined
        // with commas, and clientInit runs inside its constructor.
        return new SSPIImpl(mechanisms, authorizationId, protocol, serverName, props, cbh);
    }

    /**
     * Returns a list of mechanisms this factory can/will do, as reported by the native layer.
     *
     * @param props properties passed to the native layer
     * @return An array of supported mechanisms.
     */
    public String[] getMechanismNames(Map<String, ?> props) {
        // Asks the native layer on every call; props are passed on unchanged.
        return SSPIImpl.getClientMechanismNames(props);
    }
}
