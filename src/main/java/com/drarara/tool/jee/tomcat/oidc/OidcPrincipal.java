/*
 * A servlet-container principal for an OpenID Connect login that keeps the provider configuration,
 * descriptor and token alongside the usual name and roles. getUserProfile uses the stored access
 * token to call the provider's userinfo endpoint on every invocation and returns the raw response
 * body. Nothing is cached, so each call is a fresh HTTP request.
 */
package com.drarara.tool.jee.tomcat.oidc;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.Principal;
import java.util.List;

import javax.security.auth.login.LoginContext;

import org.apache.catalina.realm.GenericPrincipal;
import org.ietf.jgss.GSSCredential;

public class OidcPrincipal
    extends GenericPrincipal {

  /**
   * The opConfiguration to retrieve profile
   */
  private final OPConfiguration opConfiguration;

  /**
   * The opDescriptor this principal is linked to
   */
  private final OPDescriptor opDescriptor;

  /**
   * the authorization (token)
   */
  private final BaseOpenIDConnectAuthenticator.Authorization authorization;

  /**
   * OidcPrincipal
   * 
   * @param authorization
   * @param opConfiguration
   * @param opDescriptor
   * @param name
   * @param password
   * @param roles
   * @param userPrincipal
   * @param loginContext
   * @param gssCredential
   */
  public OidcPrincipal(final BaseOpenIDConnectAuthenticator.Authorization authorization,
                       final OPConfiguration opConfiguration,
                       final OPDescriptor opDescriptor,
                       final String name,
                       final String password,
                       final List<String> roles,
                       final Principal userPrincipal,
                       final LoginContext loginContext,
                       final GSSCredential gssCredential) {
    // Passes the login context and GSS credential through to GenericPrincipal; the shorter
    // constructor leaves them to the parent's defaults.
    super(name, password, roles, userPrincipal, loginContext, gssCredential);
    this.opDescriptor = opDescriptor;
    this.opConfiguration = opConfiguration;
    this.authorization = authorization;
  }

  /**
   * OidcPrincipal
   * 
   * @param authorization
   * @param opConfiguration
   * @param opDescriptor
   * @param name
   * @param password
   * @param roles
   */
  public OidcPrincipal(final BaseOpenIDConnectAuthenticator.Authorization authorization,
                       final OPConfiguration opConfiguration,
                       final OPDescriptor opDescriptor,
                       final String name,
                       final String password,
                       final List<String> roles) {
    super(name, password, roles);
    this.opDescriptor = opDescriptor;
    this.opConfiguration = opConfiguration;
    this.authorization = authorization;
  }

  /**
   * This is package-private, so only classes in this package can learn which provider the
   * principal came from.
   */
  OPDescriptor getOPDescriptor() {
    return opDescriptor;
  }

  /**
   * Load the user profile.
   *
   * @return the user profile
   */
  @SuppressWarnings("resource")
  public String getUserProfile() {

    try {
      // Returns null without any network call when the provider has no userinfo endpoint or the
      // authorization holds no access token.
      if (opConfiguration.getUserInfoEndpoint() == null) {
        return null;
      } else if (authorization.getAccessToken() == null) {
        return null;
      }

      URL url = new URL(opConfiguration.getUserInfoEndpoint());
      HttpURLConnection con = (HttpURLConnection) url.openConnection();
      con.setDoOutput(true);
      con.addRequestProperty("Accept",
                             "application/json");
      // A redirect reply is read as it is rather than followed to another location.
      con.setInstanceFollowRedirects(false);
      // The header value is the token type and the token joined by one space, for example "Bearer
      // abc123".
      con.addRequestProperty("Authorization",
                             authorization.getTokenType() + " " + authorization.getAccessToken());

      StringBuilder builder = new StringBuilder();

      String inputLine;
      try (BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream(), Charset.forName("UTF-8")))) {
        // readLine drops line breaks, so a multi-line JSON body comes back as one line; JSON
        // parsing is unaffected.
        while ((inputLine = in.readLine()) != null) {
          builder.append(inputLine);
        }
      }

      return builder.toString();
    } catch (Exception e) {
      // Any failure, including an HTTP error status that makes getInputStream throw, surfaces as
      // an unchecked RuntimeException.
      throw new RuntimeException(e);
    }
  }
}
