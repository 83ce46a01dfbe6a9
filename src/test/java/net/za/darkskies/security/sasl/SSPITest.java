/*
 * Puts the SSPI provider first, then runs GSSAPI client and server in one process as the logged-on
 * user, recording in fields what the server's AuthorizeCallback was given. Tests cover a full
 * exchange, refusal, tokens that are not SSPI output on both sides, and the provider's mapping of
 * three mechanisms to its client and server factories.
 */
package net.za.darkskies.security.sasl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.Provider;
import java.security.Security;

import javax.security.auth.callback.CallbackHandler;
import javax.security.sasl.AuthorizeCallback;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslClient;
import javax.security.sasl.SaslException;
import javax.security.sasl.SaslServer;

import org.junit.BeforeClass;
import org.junit.Test;

/** Runs with USERDOMAIN=EXAMPLE and USERNAME=Alice (see pom.xml). */
public class SSPITest {
    @BeforeClass
    public static void register() {
        // Position 1 places this provider ahead of any earlier one that also offers GSSAPI, so the
        // lookups below get the SSPI factories.
        Security.insertProviderAt(new SSPIProvider(), 1);
    }

    /**
     * Written by the handler during an exchange and read after it; JUnit 4 makes a new instance
     * per test, so values do not carry across tests.
     */
    private String authenticationID;
    private String authorizationID;

    private CallbackHandler handler(boolean authorize) {
        return callbacks -> {
            // The cast requires the server to pass an AuthorizeCallback first; no authorized id is
            // set, so the server keeps its own.
            AuthorizeCallback ac = (AuthorizeCallback) callbacks[0];
            authenticationID = ac.getAuthenticationID();
            authorizationID = ac.getAuthorizationID();
            ac.setAuthorized(authorize);
        };
    }

    private static SaslClient client() throws SaslException {
        // The client gets no handler; the test expects it to use the logged-on user's credentials.
        return Sasl.createSaslClient(new String[] {"GSSAPI"}, null, "ldap", "server.example", null, null);
    }

    private static SaslServer server(CallbackHandler cbh) throws SaslException {
        return Sasl.createSaslServer("GSSAPI", "ldap", "server.example", null, cbh);
    }

    @Test
    public void clientAndServerAuthenticateTheLoggedOnUser() throws Exception {
        SaslClient client = client();
        SaslServer server = server(handler(true));
        byte[] token = client.hasInitialResponse() ? client.evaluateChallenge(new byte[0]) : null;
        // Token passing goes on until both sides finish; the client is only fed server tokens
        // while it is still incomplete.
        while (!client.isComplete() || !server.isComplete()) {
            token = server.evaluateResponse(token);
            if (!client.isComplete()) {
                token = client.evaluateChallenge(token);
            }
        }
        // The test expects the authentication id as USERNAME@USERDOMAIN and the authorization id
        // as the lowercased user name.
        assertEquals("Alice@EXAMPLE", authenticationID);
        assertEquals("alice", authorizationID);
        assertEquals("alice", server.getAuthorizationID());
    }

    @Test
    public void refusalsAndForeignTokensFail() throws Exception {
        SaslServer refusing = server(handler(false));
        assertThrows(SaslException.class, () -> refusing.evaluateResponse(client().evaluateChallenge(new byte[0])));
        assertFalse(refusing.isComplete());

        // These bytes are no SSPI token; the server rejects them at once and the client after its
        // first step, staying incomplete.
        byte[] forged = "not a token".getBytes(StandardCharsets.UTF_8);
        assertThrows(SaslException.class, () -> server(handler(true)).evaluateResponse(forged));
        SaslClient client = client();
        client.evaluateChallenge(new byte[0]);
        assertThrows(SaslException.class, () -> client.evaluateChallenge(forged));
        assertFalse(client.isComplete());
    }

    @Test
    public void providerRegistersTheMechanismsTheLibraryReports() {
        Provider provider = Security.getProvider("SSPISASL");
        for (String mech : new String[] {"GSSAPI", "GSS-SPNEGO", "NTLM"}) {
            assertEquals(SSPIClientFactoryImpl.class.getName(), provider.getProperty("SaslClientFactory." + mech));
            assertEquals(SSPIServerFactoryImpl.class.getName(), provider.getProperty("SaslServerFactory." + mech));
        }
    }
}
