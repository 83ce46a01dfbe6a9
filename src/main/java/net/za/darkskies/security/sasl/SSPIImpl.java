package net.za.darkskies.security.sasl;

import java.io.IOException;
import java.util.Map;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.sasl.AuthorizeCallback;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslClient;
import javax.security.sasl.SaslException;
import javax.security.sasl.SaslServer;

/**
 * Native implementation of Microsoft SSPI SASL
 */
class SSPIImpl implements SaslClient, SaslServer {
    static {
        // Load the native library
        System.loadLibrary("SaslSspi");
        // Native initialisation
        initIDs();
    }

    /**
     * Runs once from the static block right after the library loads, before any other native
     * method of this class.
     */
    static native void initIDs();

    private long nativeState;
    private String mechanismName;
    private CallbackHandler cbh;
    private String authorizationID;
    private boolean completed;

    /**
     * Example: {"GSSAPI","NTLM"} with "," gives "GSSAPI,NTLM". An empty array gives an empty
     * string, and a null element appends "null".
     */
    public static String join(String[] strings, String sep) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < strings.length; i++) {
            buf.append(strings[i]);
            if (i < strings.length - 1) {
                buf.append(sep);
            }
        }
        return buf.toString();
    }

    /**
     * Client.
     * Constructor for SSPI-based SASL client.
     */
    protected SSPIImpl(String[] mechs, String authorizationID, String protocol,
                       String serverName, Map<String, ?> props, CallbackHandler cbh) {

        // initialise our mechanism from the comma-joined mechanism list
        this.mechanismName = join(mechs, ",");
        // clientInit runs before the fields below are set, so everything it uses, the handler
        // included, comes from its arguments.
        this.clientInit(this.mechanismName, protocol, serverName, props, cbh);
        this.completed = false;                 // No authentication, no identity
        this.authorizationID = authorizationID; // Set the authorisation for later
        this.cbh = cbh;
    }

    private native void clientInit(String mech, String protocol, String serverName, Map<String, ?> props, CallbackHandler cbh);
 
    public static native String[] getClientMechanismNames(Map<String, ?> props);

    /**
     * Server.
     * Constructor for SSPI-based SASL server.
     * 1) Calls serverInit(...) native method
     * 2) Cache CallbackHandler for later callback
     */
    protected SSPIImpl(String mech, String protocol, String serverName, Map<String, ?> props, CallbackHandler cbh)
    throws SaslException {
        this.mechanismName = mech;
        // A SaslException from serverInit means no instance is created. The handler reaches the
        // native side here as an argument, before the field is set.
        this.serverInit(mechanismName, protocol, serverName, props, cbh);
        this.completed = false;                // No authentication has taken place
        this.cbh = cbh;
    }

    private native void serverInit(String mech, String protocol, String serverName, Map<String, ?> props, CallbackHandler cbh) throws SaslException;

    /**
     * Server.
     * returns list of mechanisms
     */
    public static native String[] getServerMechanismNames(Map<String, ?> props);

    /**
     * @return The mechanism name of this SASL client or server.
     */
    public String getMechanismName() {
        return mechanismName;
    }

    /**
     * Returns whether the authentication exchange has completed.
     * @return true if the authentication exchange has completed; false otherwise.
     */
    public boolean isComplete() {
        return completed;
    }

    /**
     * Always throws. Neither private or integrity modes are
     * supported in this version
     * @throws IllegalStateException always
     */
    public byte[] unwrap(byte[] incoming, int offset, int len)
                        throws SaslException {
        if (completed) {
            throw new IllegalStateException(
            "SSPI Wrapper supports neither integrity nor privacy");
        } else {
            throw new IllegalStateException("SSPI authentication not completed");
        }
    }

    /**
     * Always throws. Neither private or integrity modes are
     * supported in this version
     * @throws IllegalStateException always
     */
    public byte[] wrap(byte[] outgoing, int offset, int len)
                      throws SaslException {
        if (completed) {
            throw new IllegalStateException(
               "SSPI Wrapper supports neither integrity nor privacy");
        } else {
            throw new IllegalStateException("SSPI authentication not completed");
        }
    }

    /**
     * @param propName the name of the property
     * @return "auth" for the QOP property, null for any other property.
     * @throws IllegalStateException if authentication has not completed
     */
    public Object getNegotiatedProperty(String propName) {
        // QOP is always "auth" because wrap and unwrap are not supported.
        if (isComplete()) {
            if (propName.equals(Sasl.QOP)) {
                return "auth";
            } else {
                return null;
            }
        } else {
            throw new IllegalStateException("SSPI authentication not completed");
        }
    }

    /**
     * @return Identity authorised to act on behalf of, which may be null if the authorisation ID is not supported.
     * @throws IllegalStateException if authentication has not complete
     */
    public String getAuthorizationID() {
        if (completed) {
            return authorizationID;
        } else {
            throw new IllegalStateException("SSPI authentication not completed");
        }
    }

    /**
     * Returns true for both the client and the server role.
     */
    public boolean hasInitialResponse() {
        return true;
    }

    public native byte[] evaluateChallenge(byte[] challenge) throws SaslException;

    /**
     * server.
     * Perform authentication with raw byte array.
     */
    public native byte[] evaluateResponse(byte[] response) throws SaslException;

    /**
     * Example: login "User" and domain "EXAMPLE" give authentication ID "User@EXAMPLE" and
     * requested authorization ID "user", lowercased with the default locale.
     */
    public void completeAuthorization(String domain, String login) throws SaslException {
        String netLoginName = login + "@" + domain;
        String simpleLoginName = login.toLowerCase();
        // call up for subject lookup

        AuthorizeCallback ac = new AuthorizeCallback(netLoginName, simpleLoginName);

        try {
            cbh.handle(new Callback[]{ac});
        } catch (UnsupportedCallbackException e) {
            throw new SaslException("SSPI authentication failed", e);
        } catch (IOException e) {
            throw new SaslException("SSPI authentication failed", e);
        }

        // Only a positive decision completes the exchange and stores the handler's authorized ID.
        // Until then getAuthorizationID and getNegotiatedProperty throw.
        if (ac.isAuthorized()) {
            this.completed = true;
            this.authorizationID = ac.getAuthorizedID();
        } else {
            throw new SaslException("SSPI: " + netLoginName + " is not authorized to act as " + simpleLoginName);
        }
    }

    public void dispose() throws SaslException {
    }

    protected native void finalize();
}
