package com.drarara.tool.jee.tomcat.fediz;

import java.util.Collections;

import org.apache.cxf.fediz.core.samlsso.DefaultSAMLPRequestBuilder;
import org.apache.cxf.fediz.core.samlsso.SamlpRequestComponentBuilder;
import org.opensaml.saml.common.SAMLVersion;
import org.opensaml.saml.saml2.core.AuthnContextClassRef;
import org.opensaml.saml.saml2.core.AuthnContextComparisonTypeEnumeration;
import org.opensaml.saml.saml2.core.AuthnRequest;
import org.opensaml.saml.saml2.core.Issuer;
import org.opensaml.saml.saml2.core.NameIDPolicy;
import org.opensaml.saml.saml2.core.RequestedAuthnContext;

/**
 * Builds AuthnRequests that ask for exactly one authentication context class, with an optional
 * NameID SP name qualifier. Subclasses choose the class by calling setAuthnCtxClassRef in their
 * constructors.
 */
public class SAMLPRequestBuilder extends DefaultSAMLPRequestBuilder {

  /**
   * AuthnCtxClassRef value
   */
  private String authnCtxClassRef = "urn:oasis:names:tc:SAML:2.0:ac:classes:Password";

  /**
   * NameIdQualifer usage
   */
  private boolean nameIdQualifer = false;

  /**
   * SAMLPRequestBuilder
   */
  public SAMLPRequestBuilder() {
    super();

    // Runs after super(), so it replaces any format the parent constructor set. Subclasses or
    // configuration can still override it.
    setNameIDFormat("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified");
  }

  /**
   * Sets the authn ctx class ref.
   *
   * @param authnCtxClassRef the new authn ctx class ref
   */
  public void setAuthnCtxClassRef(String authnCtxClassRef) {
    // Read on each createAuthnRequest call, so a change affects only requests built afterwards.
    this.authnCtxClassRef = authnCtxClassRef;
  }

  /**
   * Sets the name ID qualifer.
   *
   * @param nameIdQualifer the new name ID qualifer
   */
  void setNameIDQualifer(boolean nameIdQualifer) {
    // When true, the issuer id is also sent as the NameIDPolicy SP name qualifier. When false, no
    // qualifier is sent.
    this.nameIdQualifer = nameIdQualifer;
  }

  /**
   * Creates the authn request.
   *
   * @param issuerId the issuer id
   * @param assertionConsumerServiceAddress the assertion consumer service address
   * @return the authn request
   * @throws Exception the exception
   */
  public AuthnRequest createAuthnRequest(final String issuerId,
                                         final String assertionConsumerServiceAddress) throws Exception {

    /*
     * Create an Issuer Object. Identifier of the issuer of the SAML Request.
     * 
     * According to the SAML WebSSO profile, the Issuer element must be present
     * and must contain a unique identifier of the requester; the Format
     * attribute must be omitted or have a value of urn:oasis:names:tc:SAML:2.0:
     * nameid-format:entity.
     * 
     * Note: The requester must supply an identifier under its control so that
     * the identity provider can properly authenticate it.
     */
    final Issuer issuer = SamlpRequestComponentBuilder.createIssuer(issuerId);

    /*
     * Create the NameIDPolicy. Describes the constraints on the name identifier
     * to be used to represent the requested subject. If this element is not
     * supplied, then the Format attribute must be omitted or have a value of
     * urn:oasis:names:tc:SAML:1.1:nameidformat:unspecified.
     */
    final NameIDPolicy nameIDPolicy =
        SamlpRequestComponentBuilder.createNameIDPolicy(true, getNameIDFormat(), nameIdQualifer ? issuerId : null);

    /*
     * Create AuthnContextClassRef
     */
    final AuthnContextClassRef authnCtxClassRef = SamlpRequestComponentBuilder.createAuthnCtxClassRef(this.authnCtxClassRef);

    /*
     * Create the RequestedAuthnContext with an exact comparison on the class ref
     */
    final RequestedAuthnContext authnCtx = SamlpRequestComponentBuilder.createRequestedAuthnCtxPolicy(AuthnContextComparisonTypeEnumeration.EXACT,
                                                                                                      Collections.singletonList(authnCtxClassRef),
                                                                                                      null);

    /*
     * Create the AuthNRequest object
     */
    final AuthnRequest authnRequest = SamlpRequestComponentBuilder.createAuthnRequest(assertionConsumerServiceAddress,
                                                                                      isForceAuthn(),
                                                                                      isPassive(),
                                                                                      getProtocolBinding(),
                                                                                      SAMLVersion.VERSION_20,
                                                                                      issuer,
                                                                                      nameIDPolicy,
                                                                                      authnCtx);

    // The request allows NameID creation and compares context classes with EXACT. The IdP must
    // therefore authenticate with exactly the configured class; under SAML, a mismatch yields an
    // error status rather than a different class.
    return authnRequest;

  }
}
