/*
 * Checks which SAML AuthnRequest each of the project's request builders makes. It runs Fediz's
 * FederationAuthenticator on an embedded Tomcat and decodes the request from the redirect. Each
 * builder is named in a generated Fediz config, and ConfigurableSAMLPRequestBuilder also reads
 * conf/fediz-samlp-request.properties under catalina.base.
 */
package com.drarara.tool.jee.tomcat.fediz;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.apache.cxf.fediz.tomcat.FederationAuthenticator;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.drarara.tool.jee.tomcat.EmbeddedTomcat;

public class SAMLPRequestBuilderTest
{

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The AuthnRequest that Fediz sends to the IdP with the builder, samlp request properties in
     * catalina.base if given.
     */
    private String authnRequest(Class<?> builder, String samlpRequestProperties) throws Exception
    {
        // Writes a fresh Fediz config for each call, naming the builder class under test.
        File config = folder.newFile();
        Files.writeString(config.toPath(), """
                <FedizConfig><contextConfig name="/">
                  <protocol xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xsi:type="samlProtocolType" version="1.2">
                    <issuer>http://localhost:9443/idp</issuer>
                    <authnRequestBuilder>%s</authnRequestBuilder>
                  </protocol>
                </contextConfig></FedizConfig>""".formatted(builder.getName()));
        FederationAuthenticator fediz = new FederationAuthenticator();
        fediz.setConfigFile(config.getPath());
        try (EmbeddedTomcat tomcat = new EmbeddedTomcat(null, fediz))
        {
            // The properties are written after the EmbeddedTomcat constructor and before start, so
            // they are in place when the authenticator starts.
            File properties = new File(System.getProperty("catalina.base"), "conf/fediz-samlp-request.properties");
            properties.getParentFile().mkdirs();
            Files.writeString(properties.toPath(), samlpRequestProperties);
            tomcat.start();
            // An unauthenticated GET that doesn't follow redirects returns the redirect to the
            // IdP, whose Location carries the SAMLRequest parameter.
            String location = tomcat.get(false, "/page").headers().firstValue("Location").get();
            String request = URLDecoder.decode(location.replaceAll(".*SAMLRequest=([^&]*).*", "$1"), StandardCharsets.UTF_8);
            // For the redirect binding the request is Base64 over raw DEFLATE, hence
            // Inflater(true) with no zlib header.
            return new String(new InflaterInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(request)),
                    new Inflater(true)).readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void eachBuilderAsksForItsContextClass() throws Exception
    {
        // With empty properties, each builder must still ask for its own authentication context
        // class.
        assertTrue(authnRequest(SAMLPRequestBuilder.class, "").contains(">urn:oasis:names:tc:SAML:2.0:ac:classes:Password<"));
        assertTrue(authnRequest(ADSamlRequestBuilder.class, "").contains(">urn:federation:authentication:windows<"));
        assertTrue(authnRequest(PingFederateSamlRequestBuilder.class, "")
                .contains(">urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport<"));
    }

    @Test
    public void configurableBuilderReadsItsProperties() throws Exception
    {
        // authn.ctx.classref sets the context class, nameid.qualifier adds an SPNameQualifier
        // attribute, and authn.force sets ForceAuthn.
        String request = authnRequest(ConfigurableSAMLPRequestBuilder.class,
                "authn.ctx.classref=urn:example:class\nnameid.qualifier=true\nauthn.force=true\n");
        assertTrue(request, request.contains(">urn:example:class<") && request.contains("SPNameQualifier=")
                && request.contains("ForceAuthn=\"true\""));
    }

    @Test
    public void configurableBuilderNeedsItsProperties()
    {
        // Points catalina.base at an empty folder, so the builder finds no properties file and its
        // constructor throws.
        System.setProperty("catalina.base", folder.getRoot().getPath());
        assertThrows(IllegalStateException.class, ConfigurableSAMLPRequestBuilder::new);
    }
}
