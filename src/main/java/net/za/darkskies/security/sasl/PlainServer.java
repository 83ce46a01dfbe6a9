package net.za.darkskies.security.sasl;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.sasl.AuthorizeCallback;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslException;
import javax.security.sasl.SaslServer;

final class PlainServer implements SaslServer {
  private CallbackHandler cbh;

  protected boolean completed;
  private String authorizationID;

  private static byte SEP = 0;

  PlainServer(CallbackHandler cbh) throws SaslException {
    this.cbh = cbh;
    this.completed = false;
  }

  public String getMechanismName() {
    return "PLAIN";
  }

  public boolean isComplete() {
    return completed;
  }

  public byte[] unwrap(byte[] incoming, int offset, int len)
                      throws SaslException {
    if (completed) {
      throw new IllegalStateException(
      "PLAIN supports neither integrity nor privacy");
    } else {
      throw new IllegalStateException("PLAIN authentication not completed");
    }
  }

  public byte[] wrap(byte[] outgoing, int offset, int len)
                    throws SaslException {
    if (completed) {
      throw new IllegalStateException(
      "PLAIN supports neither integrity nor privacy");
    } else {
      throw new IllegalStateException("PLAIN authentication not completed");
    }
  }

  /**
   * Evaluate response. The steps are:
   *
   * 1. extract authzid, authcid and password from response
   * 2. create name and password callbacks holding the sent values
   * 3. handle callbacks; the handler supplies the stored password
   * 4. compare the stored password with the response
   * 5. create and fill authorize callback
   * 6. handle callbacks
   */
  public byte[] evaluateResponse(byte[] response) throws SaslException {
    if (completed) {
      throw new IllegalStateException("PLAIN authentication already completed");
    } else {
      // --- extract authcid and password from response  ---
      int authcidStart = 0;
      // The response is authzid, authcid and password separated by zero bytes. For "a\0bob\0pw" (8
      // bytes) the loops give authcidStart 2 and passwordStart 6, hence "a", "bob" and "pw". An
      // empty authzid ("\0bob\0pw") gives authcidStart 1 and an empty string.
      for (int i = 0; i < response.length; i++) {
        if (response[i] == SEP) {
          authcidStart = i + 1;
          break;
        }
      }
      int passwordStart = 0;
      for (int i = authcidStart; i < response.length; i++) {
        if (response[i] == SEP) {
          passwordStart = i + 1;
          break;
        }
      }

      // --- these are the user authentication IDs ---
      String authzid, authcid;
      String password;
      try {
        // If a separator is missing, its start stays 0, a length below turns negative, and the
        // String constructor throws IndexOutOfBoundsException.
        authzid = new String(response, 0, authcidStart - 1, "UTF8");
        authcid = new String(response, authcidStart, passwordStart - authcidStart
            - 1, "UTF8");
        password = new String(response, passwordStart, response.length
            - passwordStart, "UTF8");
      } catch (UnsupportedEncodingException e) {
        throw new SaslException("UTF8 not available on platform", e);
      }

      // --- create the callbacks ---
      NameCallback ncb = new NameCallback("PLAIN authentication ID: ", authcid);
      // The sent password goes into the callback. The handler is expected to replace it with the
      // stored password for authcid, and that value is compared below.
      PasswordCallback pcb = new PasswordCallback("PLAIN password:", false);

      // --- set the user sent passwor into the callback ---
      pcb.setPassword(password.toCharArray());

      // --- problems will be thrown as exceptions ---
      try {
        cbh.handle(new Callback[] { ncb, pcb });
      } catch (UnsupportedCallbackException e) {
        throw new SaslException("PLAIN authentication failed", e);
      } catch (IOException e) {
        throw new SaslException("PLAIN authentication failed", e);
      }

      // --- now get password byte array ---
      char[] pass = pcb.getPassword();

      // --- assure that password was responded by handler ---
      if (pass == null || pass.length == 0) {
        // A null or empty password from the handler is treated as an unknown user.
        throw new SaslException("PLAIN: username not found: " + authcid);
        // check password length
      } else if (pass.length != password.length()) {
        // Lengths are compared first so the loop cannot index past the sent password.
        throw new SaslException("Invalid response");
      } else { // check that the password matches the response
        for (int i = 0; i < pass.length; i++) {
          if (pass[i] != password.charAt(i)) {
            throw new SaslException("Invalid response");
          }
        }
      }
      // Authorization is asked only after the password matched. authcid is the proven identity and
      // authzid the requested one, which may be empty.
      AuthorizeCallback ac = new AuthorizeCallback(authcid, authzid);

      try {
        cbh.handle(new Callback[] { ac });
      } catch (UnsupportedCallbackException e) {
        throw new SaslException("PLAIN authentication failed", e);
      } catch (IOException e) {
        throw new SaslException("PLAIN authentication failed", e);
      }

      // As with a bad password, a refusal throws and leaves completed false.
      if (ac.isAuthorized()) {
        this.completed = true;
        this.authorizationID = ac.getAuthorizedID();
      } else {
        throw new SaslException("PLAIN: " + authcid
            + " is not authorized to act as " + authzid);
      }

    }

    return null;
  }

  /**
   * Returns "auth" for the QOP property and null for any other property.
   */
  public Object getNegotiatedProperty(String propName) {
    if (completed) {
      if (propName.equals(Sasl.QOP)) {
        return "auth";
      } else {
        return null;
      }
    } else {
      throw new IllegalStateException("SSPI authentication not completed");
    }
  }

  public String getAuthorizationID() {
    if (completed) {
      return this.authorizationID;
    } else {
      throw new IllegalStateException("PLAIN authentication not completed");
    }
  }

  public void dispose() throws SaslException {
  }
}
