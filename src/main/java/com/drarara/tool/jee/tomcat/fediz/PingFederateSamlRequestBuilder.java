/*
 * Builds SAML AuthnRequests that require the PasswordProtectedTransport context class instead of
 * the inherited Password class.
 */
package com.drarara.tool.jee.tomcat.fediz;

public class PingFederateSamlRequestBuilder extends SAMLPRequestBuilder {


  public PingFederateSamlRequestBuilder() {
    super();
    setAuthnCtxClassRef("urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport");
  }


}
