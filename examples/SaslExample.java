import java.io.FileReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.util.Properties;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.sasl.AuthorizeCallback;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslClient;
import javax.security.sasl.SaslException;
import javax.security.sasl.SaslServer;

import net.za.darkskies.security.sasl.ExternalProvider;
import net.za.darkskies.security.sasl.PlainProvider;
import net.za.darkskies.security.sasl.SSPIProvider;

/**
 * One SASL exchange on the command line: USERS MECHANISM [NAME [PASSWORD]],
 * where USERS is a properties file of name=password lines.
 * PLAIN NAME PASSWORD: the client's response is NUL NAME NUL PASSWORD.
 * EXTERNAL NAME: NAME stands for the peer identity that a TLS layer would hand over.
 * GSSAPI, GSS-SPNEGO or NTLM: the SSPI client, as the logged-on user, and the SSPI server.
 */
public class SaslExample {
    public static void main(String[] args) throws Exception {
        Properties users = new Properties();
        // Read as UTF-8 so that passwords that are not ASCII in USERS match what the PLAIN
        // response carries.
        try (Reader in = new FileReader(args[0], StandardCharsets.UTF_8)) {
            users.load(in);
        }
        String mechanism = args[1];
        String name = args.length > 2 ? args[2] : null;
        // With no PASSWORD argument, PLAIN sends an empty password, which matches only an empty
        // stored value.
        String password = args.length > 3 ? args[3] : "";

        Security.addProvider(new PlainProvider());
        Security.addProvider(new ExternalProvider());
        // Position 1 makes SSPIProvider the most preferred provider, so its GSSAPI factory is
        // tried before any other provider's.
        Security.insertProviderAt(new SSPIProvider(), 1);

        CallbackHandler handler = new CallbackHandler() {
            // A field rather than a local, so a PasswordCallback in a later handle call still sees
            // the name from an earlier NameCallback.
            private String login;

            public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
                for (Callback callback : callbacks) {
                    if (callback instanceof NameCallback) {
                        login = ((NameCallback) callback).getDefaultName();
                    } else if (callback instanceof PasswordCallback) {
                        // the stored password, none for an unknown name
                        String stored = users.getProperty(login);
                        ((PasswordCallback) callback).setPassword(stored == null ? null : stored.toCharArray());
                    } else if (callback instanceof AuthorizeCallback) {
                        // the id asked for, else the login, else (EXTERNAL) the peer identity
                        AuthorizeCallback ac = (AuthorizeCallback) callback;
                        String id = ac.getAuthorizationID();
                        if (id == null || id.isEmpty()) {
                            id = ac.getAuthenticationID() != null ? ac.getAuthenticationID() : name;
                        }
                        // Any id that is not a key in USERS is refused, whichever mechanism
                        // produced it.
                        ac.setAuthorized(users.containsKey(id));
                        // The server reports this id from getAuthorizationID once the exchange
                        // completes.
                        ac.setAuthorizedID(id);
                    } else {
                        throw new UnsupportedCallbackException(callback);
                    }
                }
            }
        };

        try {
            SaslServer server = Sasl.createSaslServer(mechanism, "example", "localhost", null, handler);
            // createSaslServer returns null, not an exception, when no registered factory offers
            // the mechanism.
            if (server == null) {
                throw new SaslException("no server for " + mechanism);
            }
            // PLAIN and EXTERNAL have no client of ours: their response is made here
            SaslClient client = mechanism.equals("PLAIN") || mechanism.equals("EXTERNAL") ? null
                : Sasl.createSaslClient(new String[] {mechanism}, null, "example", "localhost", null, handler);
            // An SSPI client's first token comes from an empty challenge.
            byte[] response = client != null ? client.evaluateChallenge(new byte[0])
                : mechanism.equals("EXTERNAL") ? new byte[0] // an empty authorization id: act as the peer
                : ("\0" + name + "\0" + password).getBytes(StandardCharsets.UTF_8);
            // The server decides completion. The client evaluates challenges only while it is
            // incomplete, so a server's final token is not fed back to a finished client.
            while (!server.isComplete()) {
                byte[] challenge = server.evaluateResponse(response);
                if (client != null && !client.isComplete()) {
                    response = client.evaluateChallenge(challenge);
                }
            }
            System.out.println("authorized as " + server.getAuthorizationID());
        } catch (SaslException e) {
            System.out.println(e.getMessage());
            System.exit(1);
        }
    }
}
