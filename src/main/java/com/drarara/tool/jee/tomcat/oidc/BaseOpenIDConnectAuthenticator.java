/*
 * Runs an OpenID Connect authorization code login inside Tomcat's FORM authenticator machinery.
 * The first protected request is saved in the session, and the browser is redirected to the OP's
 * authorization endpoint with a fresh state and nonce kept as session notes. The OP returns the
 * browser to the context's /j_security_check, where the code is exchanged at the token endpoint,
 * the RS256 ID token is validated against the OP's key set and the stored nonce, and its subject
 * becomes the user name. The context's realm must then accept that user; its roles and the tokens
 * go into an OidcPrincipal that is registered before the browser is sent back to the saved
 * request. The OP metadata is fetched lazily once and shared by all requests.
 */
package com.drarara.tool.jee.tomcat.oidc;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.Principal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.LifecycleException;
import org.apache.catalina.Session;
import org.apache.catalina.authenticator.Constants;
import org.apache.catalina.authenticator.FormAuthenticator;
import org.apache.catalina.connector.Request;
import org.apache.catalina.realm.GenericPrincipal;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.proc.BadJOSEException;
import com.nimbusds.oauth2.sdk.AuthorizationCodeGrant;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.ResponseType;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.TokenResponse;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.id.State;
import com.nimbusds.openid.connect.sdk.AuthenticationRequest;
import com.nimbusds.openid.connect.sdk.AuthenticationResponse;
import com.nimbusds.openid.connect.sdk.AuthenticationResponseParser;
import com.nimbusds.openid.connect.sdk.Nonce;
import com.nimbusds.openid.connect.sdk.OIDCScopeValue;
import com.nimbusds.openid.connect.sdk.OIDCTokenResponse;
import com.nimbusds.openid.connect.sdk.OIDCTokenResponseParser;
import com.nimbusds.openid.connect.sdk.token.OIDCTokens;
import com.nimbusds.openid.connect.sdk.validators.IDTokenValidator;

/**
 * OpenID Connect login with the authorization code flow. The request is saved and restored as
 * FORM does; the OP sends the browser back to the context's /j_security_check.
 */
public abstract class BaseOpenIDConnectAuthenticator
    extends FormAuthenticator {

  /**
   * Session note keys are prefixed with the class name so they can't collide with other notes in
   * the same session.
   */
  private static final String STATE_NOTE = BaseOpenIDConnectAuthenticator.class.getName() + ".STATE";

  private static final String NONCE_NOTE = BaseOpenIDConnectAuthenticator.class.getName() + ".NONCE";

  /**
   * The configured OP
   */
  private final OPDescriptor opDescriptor = new OPDescriptor();

  /**
   * The OP's endpoints, read when first needed
   */
  private OPConfiguration opConfiguration;

  /**
   * Each configuration setter only forwards to opDescriptor, which is read again at each login.
   */
  public void setIssuer(final String issuer) {
    opDescriptor.setIssuer(issuer);
  }

  public void setClientId(final String clientId) {
    opDescriptor.setClientId(clientId);
  }

  public void setClientSecret(final String clientSecret) {
    opDescriptor.setClientSecret(clientSecret);
  }

  public void setTokenEndpointAuthMethod(final String tokenEndpointAuthMethod) {
    opDescriptor.setTokenEndpointAuthMethod(tokenEndpointAuthMethod);
  }

  /**
   * Refuses to start with private_key_jwt, because OPDescriptor has no key to sign with and its
   * switch would fall to the client_secret_basic default.
   */
  @Override
  protected synchronized void startInternal() throws LifecycleException {
    if (opDescriptor.getTokenEndpointAuthMethod() == TokenEndpointAuthMethod.PRIVATE_KEY_JWT) {
      throw new LifecycleException("tokenEndpointAuthMethod private_key_jwt is not supported: no setting names the client's private key");
    }
    super.startInternal();
  }

  /**
   * Synchronized lazy init: the first login resolves the OP's discovery document over the network.
   * An IOException leaves the field null, so the next login tries again.
   */
  private synchronized OPConfiguration getOPConfiguration() throws IOException {
    if (opConfiguration == null) {
      opConfiguration = new OPConfiguration(opDescriptor.getIssuer());
    }
    return opConfiguration;
  }

  /**
   * Lets a logged in user pass, sends any other to the OP, and logs in the user that the OP sends
   * back to /j_security_check.
   *
   * @return true when the request may go on
   */
  protected boolean performAuthentication(final Request request, final HttpServletResponse response) throws IOException {
    // The session is created if needed, because the saved request, the state and the nonce all
    // live in it.
    Session session = request.getSessionInternal(true);
    // back from the OP: the saved request goes on
    if (matchRequest(request)) {
      // restoreRequest gives false when no saved request can be replayed into this one, and the
      // callback is then answered with 400.
      if (restoreRequest(request, session)) {
        return true;
      }
      response.sendError(HttpServletResponse.SC_BAD_REQUEST);
      return false;
    }
    // A principal already cached for this session lets the request through without another trip to
    // the OP.
    if (checkForCachedAuthentication(request, response, true)) {
      return true;
    }

    OPConfiguration configuration = getOPConfiguration();
    URI redirectURI = URI.create(request.getRequestURL().toString()).resolve(request.getContextPath() + Constants.FORM_ACTION);
    // Any request that isn't the callback starts a new login; a request to j_security_check falls
    // through to the code exchange.
    if (!request.getDecodedRequestURI().endsWith(Constants.FORM_ACTION)) {
      saveRequest(request, session);
      // Stores the session id under the note FormAuthenticator uses to tie the saved request to
      // this session.
      session.setNote(Constants.SESSION_ID_NOTE, session.getIdInternal());
      // A new random state and nonce is made for each attempt. A later attempt in the same session
      // overwrites both, so only the newest redirect can complete.
      State state = new State();
      Nonce nonce = new Nonce();
      session.setNote(STATE_NOTE, state);
      session.setNote(NONCE_NOTE, nonce);
      AuthenticationRequest authenticationRequest =
          new AuthenticationRequest.Builder(ResponseType.CODE,
                                            new Scope(OIDCScopeValue.OPENID),
                                            new ClientID(opDescriptor.getClientId()),
                                            redirectURI).endpointURI(configuration.getMetadata().getAuthorizationEndpointURI())
                                                        .state(state)
                                                        .nonce(nonce)
                                                        .build();
      // false tells the caller not to pass the request on, since the response is already the
      // redirect.
      response.sendRedirect(authenticationRequest.toURI().toString());
      return false;
    }

    // Both notes are read and removed first, so each state and nonce serves one callback only,
    // even if this one fails.
    State state = (State) session.getNote(STATE_NOTE);
    Nonce nonce = (Nonce) session.getNote(NONCE_NOTE);
    session.removeNote(STATE_NOTE);
    session.removeNote(NONCE_NOTE);
    OIDCTokens tokens;
    String username;
    try {
      // Rebuilds the full callback URI with its query, so the parser can read the code, state or
      // error parameters.
      AuthenticationResponse authenticationResponse =
          AuthenticationResponseParser.parse(new URI(request.getRequestURL() + "?" + request.getQueryString()));
      // A missing or mismatched state, such as a callback with no earlier redirect from this
      // session, or an error answer from the OP gives 401.
      if (state == null || !state.equals(authenticationResponse.getState()) || !authenticationResponse.indicatesSuccess()) {
        response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
        return false;
      }
      // The code is sent with the same redirectURI, because the OP compares it with the one in the
      // authorization request.
      AuthorizationCodeGrant grant =
          new AuthorizationCodeGrant(authenticationResponse.toSuccessResponse().getAuthorizationCode(), redirectURI);
      // The token request goes synchronously to the OP, authenticated with the configured method;
      // a non-success answer gives 403.
      TokenResponse tokenResponse = OIDCTokenResponseParser.parse(opDescriptor.createTokenRequest(configuration.getMetadata()
                                                                                                               .getTokenEndpointURI(),
                                                                                                  grant)
                                                                              .toHTTPRequest()
                                                                              .send());
      if (!tokenResponse.indicatesSuccess()) {
        response.sendError(HttpServletResponse.SC_FORBIDDEN);
        return false;
      }
      tokens = ((OIDCTokenResponse) tokenResponse.toSuccessResponse()).getOIDCTokens();
      // The validator checks the issuer, the client id as audience, expiry, an RS256 signature
      // against the OP's JWK set, and the nonce stored before the redirect.
      IDTokenValidator validator = new IDTokenValidator(new Issuer(opDescriptor.getIssuer()),
                                                        new ClientID(opDescriptor.getClientId()),
                                                        JWSAlgorithm.RS256,
                                                        configuration.getMetadata().getJWKSetURI().toURL());
      username = validator.validate(tokens.getIDToken(), nonce).getSubject().getValue();
    } catch (URISyntaxException | ParseException | BadJOSEException | JOSEException e) {
      // Parse, signature and claim errors are logged only at debug level and answered with 403;
      // IOExceptions from the HTTP calls propagate to the caller.
      containerLog.debug("OpenID Connect login refused", e);
      response.sendError(HttpServletResponse.SC_FORBIDDEN);
      return false;
    }

    // The OP only proves who the user is. The context's realm must still accept the name without a
    // password, and its principal supplies the roles.
    Principal principal = context.getRealm().authenticate(username);
    if (principal == null) {
      response.sendError(HttpServletResponse.SC_FORBIDDEN);
      return false;
    }
    // Only a GenericPrincipal exposes roles; any other principal type gives an empty role list.
    List<String> roles = principal instanceof GenericPrincipal ? Arrays.asList(((GenericPrincipal) principal).getRoles())
                                                               : Collections.<String> emptyList();
    // Registering the principal lets checkForCachedAuthentication pass this user on later requests
    // when caching is on.
    register(request,
             response,
             new OidcPrincipal(new Authorization(tokens), configuration, opDescriptor, username, null, roles),
             getAuthMethod(),
             username,
             null);
    // Sends the browser back to the URL saved before the redirect; that request then matches at
    // the top of this method and is restored.
    response.sendRedirect(response.encodeRedirectURL(savedRequestURL(session)));
    return false;
  }

  /**
   * The token response of a login: access token, its type and the ID token.
   */
  public static class Authorization {

    /**
     * Holds the whole token set, but only the access token's value and type are exposed.
     */
    private final OIDCTokens tokens;

    Authorization(final OIDCTokens tokens) {
      this.tokens = tokens;
    }

    public String getAccessToken() {
      return tokens.getAccessToken().getValue();
    }

    public String getTokenType() {
      return tokens.getAccessToken().getType().getValue();
    }
  }
}
