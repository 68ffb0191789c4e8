/*
 * Holds the administrator's OP settings as plain mutable fields, filled through the
 * authenticator's setters and read at each login. The token endpoint auth method defaults to
 * client_secret_basic. createTokenRequest turns the chosen method into the matching Nimbus client
 * authentication for one token request.
 */
package com.drarara.tool.jee.tomcat.oidc;

import java.net.URI;
import java.util.Locale;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.oauth2.sdk.AuthorizationGrant;
import com.nimbusds.oauth2.sdk.TokenRequest;
import com.nimbusds.oauth2.sdk.auth.ClientSecretBasic;
import com.nimbusds.oauth2.sdk.auth.ClientSecretJWT;
import com.nimbusds.oauth2.sdk.auth.ClientSecretPost;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.id.ClientID;

/**
 * What the administrator configured for the OP: its issuer and how this client authenticates at
 * its token endpoint.
 */
public class OPDescriptor {

  private String issuer;

  private String clientId;

  private String clientSecret;

  private TokenEndpointAuthMethod tokenEndpointAuthMethod = TokenEndpointAuthMethod.CLIENT_SECRET_BASIC;

  String getIssuer() {
    return issuer;
  }

  void setIssuer(final String issuer) {
    this.issuer = issuer;
  }

  String getClientId() {
    return clientId;
  }

  void setClientId(final String clientId) {
    this.clientId = clientId;
  }

  void setClientSecret(final String clientSecret) {
    this.clientSecret = clientSecret;
  }

  TokenEndpointAuthMethod getTokenEndpointAuthMethod() {
    return tokenEndpointAuthMethod;
  }

  /**
   * Takes the OpenID name of the method, e.g. client_secret_post.
   */
  void setTokenEndpointAuthMethod(final String tokenEndpointAuthMethod) {
    // Maps the OpenID name to the enum by upper-casing it, so "client_secret_jwt" becomes
    // CLIENT_SECRET_JWT. Locale.ROOT keeps this stable under any default locale, such as a Turkish
    // one that would change how i upper-cases. An unknown name throws IllegalArgumentException.
    this.tokenEndpointAuthMethod = TokenEndpointAuthMethod.valueOf(tokenEndpointAuthMethod.toUpperCase(Locale.ROOT));
  }

  /**
   * The token request for the grant, with this client authenticated as tokenEndpointAuthMethod
   * says.
   */
  TokenRequest createTokenRequest(final URI tokenEndpoint, final AuthorizationGrant grant) throws JOSEException {
    // With NONE only the client id goes in the request; every other branch needs clientSecret to
    // be set.
    ClientID clientID = new ClientID(clientId);
    switch (tokenEndpointAuthMethod) {
    case CLIENT_SECRET_POST:
      return new TokenRequest(tokenEndpoint, new ClientSecretPost(clientID, new Secret(clientSecret)), grant);
    // Signs a client assertion with HS256, keyed by the secret, with the token endpoint as its
    // audience.
    case CLIENT_SECRET_JWT:
      return new TokenRequest(tokenEndpoint,
                              new ClientSecretJWT(clientID, tokenEndpoint, JWSAlgorithm.HS256, new Secret(clientSecret)),
                              grant);
    case NONE:
      return new TokenRequest(tokenEndpoint, clientID, grant);
    // The default covers CLIENT_SECRET_BASIC and any other constant, sending the id and secret in
    // the Authorization header.
    default:
      return new TokenRequest(tokenEndpoint, new ClientSecretBasic(clientID, new Secret(clientSecret)), grant);
    }
  }
}
