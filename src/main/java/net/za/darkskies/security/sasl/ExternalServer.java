/*
 * Implements the server side of EXTERNAL. A single evaluateResponse call ignores the client's
 * bytes and lets the callback handler decide, through an AuthorizeCallback with no identities,
 * whether the client is authorized. Success sets completed and stores the handler's authorized ID;
 * until then, getAuthorizationID and getNegotiatedProperty throw. wrap and unwrap throw in every
 * state, since only the QOP "auth" is offered.
 */
package net.za.darkskies.security.sasl;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.sasl.AuthorizeCallback;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslException;
import javax.security.sasl.SaslServer;

final class ExternalServer implements SaslServer {
  private CallbackHandler cbh;

  /**
   * Set only after the handler authorizes the client; it gates the accessor methods and blocks a
   * second evaluateResponse.
   */
  protected boolean completed;
  private String authorizationID;

  ExternalServer(CallbackHandler cbh) throws SaslException {
    this.cbh = cbh;
    this.completed = false;
  }

  public String getMechanismName() {
    return "EXTERNAL";
  }

  public boolean isComplete() {
    return completed;
  }

  public byte[] unwrap(byte[] incoming, int offset, int len)
                      throws SaslException {
    if (completed) {
      throw new IllegalStateException(
      "EXTERNAL supports neither integrity nor privacy");
    } else {
      throw new IllegalStateException("EXTERNAL authentication not completed");
    }
  }

  public byte[] wrap(byte[] outgoing, int offset, int len)
                    throws SaslException {
    if (completed) {
      throw new IllegalStateException(
      "EXTERNAL supports neither integrity nor privacy");
    } else {
      throw new IllegalStateException("EXTERNAL authentication not completed");
    }
  }

  /**
   * Evaluates the response data ignoring it.
   * The callback handler is asked to authorize the client through an
   * <code>AuthorizeCallback</code> and supplies the authorized id.
   */
  public byte[] evaluateResponse(byte[] response) throws SaslException {
    if (completed) {
      throw new IllegalStateException("EXTERNAL authentication already completed");
    }

    // get client id
    AuthorizeCallback ac = new AuthorizeCallback(null, null);
    try {
      this.cbh.handle(new Callback[]{ac});
    } catch (UnsupportedCallbackException e) {
      throw new SaslException("EXTERNAL authentication failed", e);
    } catch (IOException e) {
      throw new SaslException("EXTERNAL authentication failed", e);
    }
    // If the handler leaves the callback unauthorized, the failure is thrown and completed stays
    // false, so evaluateResponse can be called again.
    if (ac.isAuthorized()) {
      this.completed = true;
      this.authorizationID = ac.getAuthorizedID();
    } else {
      throw new SaslException("EXTERNAL authentication failed");
    }
    // Null means there is no further challenge, so the exchange finishes in this one step.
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
      throw new IllegalStateException("EXTERNAL authentication not completed");
    }
  }

  /**
   * The object holds no resources, so there is nothing to release.
   */
  public void dispose() throws SaslException {
  }
}
