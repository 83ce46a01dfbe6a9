package net.za.darkskies.security.sasl;

import java.util.Map;

import javax.security.auth.callback.CallbackHandler;
import javax.security.sasl.SaslException;
import javax.security.sasl.SaslServer;
import javax.security.sasl.SaslServerFactory;

/**
 * A factory to create server instances of <code>SSPIImpl</code>.
 */
public final class SSPIServerFactoryImpl implements SaslServerFactory {
    /**
     * Default constructor.
     */
    public SSPIServerFactoryImpl() {
        super();
    }

    /**
     * Returns a new server instance of <code>SSPIImpl</code>.
     *
     * @param mechanism the mechanism name of the server.
     * @param props properties passed to the native layer.
     * @param cbh the callback handler to use.
     * @return a new server <code>SSPIImpl</code>.
     */
    public SaslServer createSaslServer(String mechanism, String protocol,
                                       String serverName, Map<String, ?> props,
                                       CallbackHandler cbh) throws SaslException {
        // No mechanism or policy check and never null: every request builds an SSPIImpl, and
        // failure surfaces only as a SaslException thrown by serverInit.
        return new SSPIImpl(mechanism, protocol, serverName, props, cbh);
    }

    /**
     * Returns a list of mechanisms this factory can/will do, as reported by the native layer.
     *
     * @param props properties passed to the native layer.
     * @return An array of supported mechanisms.
     */
    public String[] getMechanismNames(Map<String, ?> props) {
        return SSPIImpl.getServerMechanismNames(props);
    }
}
