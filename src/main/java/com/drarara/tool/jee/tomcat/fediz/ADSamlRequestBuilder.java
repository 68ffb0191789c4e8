/*
 * Builds SAML AuthnRequests that require the Windows authentication context class.
 */
package com.drarara.tool.jee.tomcat.fediz;

public class ADSamlRequestBuilder extends SAMLPRequestBuilder {


  public ADSamlRequestBuilder() {
    super();
    setAuthnCtxClassRef("urn:federation:authentication:windows");
  }


}
