/*
 * Lists the client authentication methods a token endpoint request may use.
 */
package com.drarara.tool.jee.tomcat.oidc;

enum TokenEndpointAuthMethod {
  CLIENT_SECRET_BASIC,
  CLIENT_SECRET_POST,
  CLIENT_SECRET_JWT,
  PRIVATE_KEY_JWT,
  NONE
}
