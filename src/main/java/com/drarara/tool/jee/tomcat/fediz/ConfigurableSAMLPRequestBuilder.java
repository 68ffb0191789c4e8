/*
 * Sets up a SAML request builder from a properties file under the catalina.base directory, which
 * is read once during construction. Each recognised key overrides one builder setting. Absent keys
 * leave the parent's defaults in place.
 */
package com.drarara.tool.jee.tomcat.fediz;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

@SuppressWarnings("javadoc")
public class ConfigurableSAMLPRequestBuilder extends SAMLPRequestBuilder {

  private static final String FILENAME = "conf/fediz-samlp-request.properties";

  public ConfigurableSAMLPRequestBuilder() {
    super();

    Properties props = getConfig();

    if (props.containsKey("protocol.binding")) {
      setProtocolBinding(props.getProperty("protocol.binding"));
    }

    if (props.containsKey("passive")) {
      // Boolean.valueOf gives true only for "true" in any letter case, so a value such as "yes"
      // sets false.
      setPassive(Boolean.valueOf(props.getProperty("passive")));
    }

    if (props.containsKey("authn.force")) {
      setForceAuthn(Boolean.valueOf(props.getProperty("authn.force")));
    }

    if (props.containsKey("nameid.qualifier")) {
      setNameIDQualifer(Boolean.valueOf(props.getProperty("nameid.qualifier")));
    }

    if (props.containsKey("authn.ctx.classref")) {
      setAuthnCtxClassRef(props.getProperty("authn.ctx.classref"));
    }

    if (props.containsKey("nameid.format")) {
      setNameIDFormat(props.getProperty("nameid.format"));
    }
  }

  protected Properties getConfig() {

    try {
      // If catalina.base is unset, File ignores the null parent and resolves the path against the
      // working directory.
      File file = new File(System.getProperty("catalina.base"), FILENAME);

      Properties props = new Properties();
      try (FileInputStream fis = new FileInputStream(file);) {
        props.load(fis);

        return props;
      }
    } catch (Exception e) {
      // A missing or unreadable file makes construction fail with an IllegalStateException that
      // wraps the cause.
      throw new IllegalStateException(e);
    }

  }

}
