package com.drarara.tool.jee.tomcat.oidc;

import java.io.IOException;
import java.net.URI;

import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata;

/**
 * The OP's endpoints, read from its issuer's /.well-known/openid-configuration.
 */
public class OPConfiguration {

  private final OIDCProviderMetadata metadata;

  OPConfiguration(final String issuer) throws IOException {
    try {
      this.metadata = OIDCProviderMetadata.resolve(new Issuer(issuer));
    } catch (GeneralException e) {
      throw new IOException(e);
    }
  }

  OIDCProviderMetadata getMetadata() {
    return metadata;
  }

  /**
   * The user info endpoint, or null when the OP has none.
   */
  public String getUserInfoEndpoint() {
    URI uri = metadata.getUserInfoEndpointURI();
    return uri == null ? null : uri.toString();
  }
}
