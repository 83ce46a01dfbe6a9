/*
 * Registers the PLAIN and EXTERNAL providers once, then drives their servers through the standard
 * Sasl factory lookup, checking successful exchanges, the exact refusal messages and how security
 * policy properties hide mechanisms. Every server gets a handler from handler(), which knows one
 * user, alice, and answers authorization as each test tells it. PLAIN responses are built by
 * plain(), and offered() lists the mechanism names that the registered factories report under a
 * given policy.
 */
package net.za.darkskies.security.sasl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.sasl.AuthorizeCallback;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslException;
import javax.security.sasl.SaslServer;
import javax.security.sasl.SaslServerFactory;

import org.junit.BeforeClass;
import org.junit.Test;

public class PlainExternalTest {
  @BeforeClass
  public static void register() {
    // addProvider appends to the end of the provider list; because this runs once before any test,
    // each Sasl.createSaslServer call below can find both factories.
    Security.addProvider(new PlainProvider());
    Security.addProvider(new ExternalProvider());
  }

  /** Stores alice's password (not ASCII), and authorizes as it is told, setting the id it is given. */
  private static CallbackHandler handler(boolean authorize, String authorizedID) {
    // name is local to each handle call, so a PasswordCallback only sees alice if a NameCallback
    // came earlier in the same array; otherwise the password is null.
    return callbacks -> {
      String name = null;
      for (Callback cb : callbacks) {
        if (cb instanceof NameCallback) {
          name = ((NameCallback) cb).getDefaultName();
        } else if (cb instanceof PasswordCallback) {
          ((PasswordCallback) cb).setPassword("alice".equals(name) ? "sécret".toCharArray() : null);
        } else if (cb instanceof AuthorizeCallback) {
          ((AuthorizeCallback) cb).setAuthorized(authorize);
          ((AuthorizeCallback) cb).setAuthorizedID(authorizedID);
        }
      }
    };
  }

  /**
   * An empty authzid yields a leading NUL, e.g. plain("", "alice", "secret") gives the bytes of
   * "\0alice\0secret", encoded as UTF-8 so that é in the password is two bytes.
   */
  private static byte[] plain(String authzid, String authcid, String password) {
    return (authzid + "\0" + authcid + "\0" + password).getBytes(StandardCharsets.UTF_8);
  }

  private static SaslServer server(String mech, CallbackHandler cbh) throws SaslException {
    return Sasl.createSaslServer(mech, "imap", "localhost", null, cbh);
  }

  @Test
  public void plainServerChecksStoredPasswordAndAuthorizes() throws Exception {
    SaslServer server = server("PLAIN", handler(true, null));
    // A null return means no further challenge; the handler authorizes but sets a null authorized
    // id, and the test expects the requested id "admin" to be kept.
    assertNull(server.evaluateResponse(plain("admin", "alice", "sécret")));
    assertTrue(server.isComplete());
    assertEquals("admin", server.getAuthorizationID());
  }

  @Test
  public void plainServerRefusals() throws Exception {
    CallbackHandler cbh = handler(true, null);
    // "secret" without the accent differs from the stored "sécret", and "sécre" below is only a
    // prefix; the test expects both to fail with the same message.
    assertEquals("Invalid response",
        assertThrows(SaslException.class, () -> server("PLAIN", cbh).evaluateResponse(plain("", "alice", "secret"))).getMessage());
    assertEquals("Invalid response",
        assertThrows(SaslException.class, () -> server("PLAIN", cbh).evaluateResponse(plain("", "alice", "sécre"))).getMessage());
    // bob gets a null password from the handler, which the test expects to be reported as an
    // unknown user rather than a wrong password.
    assertEquals("PLAIN: username not found: bob",
        assertThrows(SaslException.class, () -> server("PLAIN", cbh).evaluateResponse(plain("", "bob", "sécret"))).getMessage());
    SaslServer refusing = server("PLAIN", handler(false, null));
    assertEquals("PLAIN: alice is not authorized to act as admin",
        assertThrows(SaslException.class, () -> refusing.evaluateResponse(plain("admin", "alice", "sécret"))).getMessage());
    // A refused authorization must leave the server incomplete, so getAuthorizationID cannot be
    // used after it.
    assertFalse(refusing.isComplete());
    assertThrows(SaslException.class, () -> server("PLAIN", null));
  }

  @Test
  public void externalServerTakesTheAuthorizedIdFromTheHandler() throws Exception {
    // The response is empty, so the id comes only from the handler's setAuthorizedID.
    SaslServer server = server("EXTERNAL", handler(true, "alice"));
    server.evaluateResponse(new byte[0]);
    assertTrue(server.isComplete());
    assertEquals("alice", server.getAuthorizationID());

    SaslServer refusing = server("EXTERNAL", handler(false, "alice"));
    assertThrows(SaslException.class, () -> refusing.evaluateResponse(new byte[0]));
    assertFalse(refusing.isComplete());
  }

  /**
   * Collects names from every registered server factory; null props applies no policy, and a
   * mechanism offered by several factories appears more than once.
   */
  private static List<String> offered(Map<String, ?> props) {
    List<String> names = new ArrayList<>();
    for (Enumeration<SaslServerFactory> e = Sasl.getSaslServerFactories(); e.hasMoreElements();) {
      names.addAll(Arrays.asList(e.nextElement().getMechanismNames(props)));
    }
    return names;
  }

  @Test
  public void policyWithholdsMechanisms() throws Exception {
    CallbackHandler cbh = handler(true, null);
    assertTrue(offered(null).containsAll(Arrays.asList("PLAIN", "EXTERNAL")));
    assertNotNull(server("PLAIN", cbh));
    assertNotNull(server("EXTERNAL", cbh));

    Map<String, String> noPlaintext = Collections.singletonMap(Sasl.POLICY_NOPLAINTEXT, "true");
    assertFalse(offered(noPlaintext).contains("PLAIN"));
    assertTrue(offered(noPlaintext).contains("EXTERNAL"));
    // Under the policy the factory lookup returns null instead of throwing.
    assertNull(Sasl.createSaslServer("PLAIN", "imap", "localhost", noPlaintext, cbh));

    Map<String, String> noAnonymous = Collections.singletonMap(Sasl.POLICY_NOANONYMOUS, "true");
    assertFalse(offered(noAnonymous).contains("EXTERNAL"));
    assertTrue(offered(noAnonymous).contains("PLAIN"));
    assertNull(Sasl.createSaslServer("EXTERNAL", "imap", "localhost", noAnonymous, cbh));
  }
}
