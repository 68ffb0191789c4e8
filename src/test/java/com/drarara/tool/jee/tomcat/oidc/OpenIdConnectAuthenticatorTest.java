/*
 * Tests an OpenID Connect login on embedded Tomcat. The first test runs a full login against a
 * mock OpenID provider, with its own OAuth2 server started before Tomcat and shut down after. The
 * second expects the private_key_jwt token endpoint method to stop Tomcat from starting. The third
 * checks that the deprecated realm authenticates by name alone.
 */
package com.drarara.tool.jee.tomcat.oidc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;
import java.security.Principal;

import org.apache.catalina.LifecycleException;
import org.apache.catalina.authenticator.BasicAuthenticator;
import org.apache.catalina.realm.GenericPrincipal;
import org.junit.Test;

import com.drarara.tool.jee.tomcat.EmbeddedTomcat;
import com.drarara.tool.jee.tomcat.OpenIdConnectAuthenticator;
import com.drarara.tool.jee.tomcat.OpenIdConnectRealm;
import com.drarara.tool.jee.tomcat.OpenIdRealm;

import no.nav.security.mock.oauth2.MockOAuth2Server;
import no.nav.security.mock.oauth2.token.DefaultOAuth2TokenCallback;

public class OpenIdConnectAuthenticatorTest
{

    @Test
    public void logsInThroughTheOpAndReadsTheUserProfile() throws Exception
    {
        MockOAuth2Server op = new MockOAuth2Server();
        op.start();
        OpenIdConnectAuthenticator authenticator = new OpenIdConnectAuthenticator();
        authenticator.setIssuer(op.issuerUrl("default").toString());
        authenticator.setClientId("tomcat");
        authenticator.setClientSecret("secret");
        try (EmbeddedTomcat tomcat = new EmbeddedTomcat(new OpenIdConnectRealm(), authenticator).start())
        {
            // Unauthenticated, the protected page answers with a redirect to the provider's
            // authorize endpoint; this get returns that 302 rather than following it.
            HttpResponse<String> toOp = tomcat.get(false, "/page");
            assertEquals(302, toOp.statusCode());
            assertTrue(toOp.headers().firstValue("Location").get().startsWith(op.issuerUrl("default") + "/authorize?"));
            // A callback whose state doesn't match the one issued with the redirect is refused
            // with 401, even though a code is present.
            assertEquals(401, tomcat.get(false, "/j_security_check?code=x&state=wrong").statusCode());

            // The mock provider then issues a token with subject alice on the next authorization,
            // so the followed login below ends as that user.
            op.enqueueCallback(new DefaultOAuth2TokenCallback("default", "alice"));
            HttpResponse<String> page = tomcat.get(true, "/page");
            assertEquals(200, page.statusCode());
            // The expected body is the path, the user name, an empty bracket pair, then a JSON
            // profile whose sub is alice; spaces around the colon are optional.
            assertTrue(page.body(), page.body().matches("/page alice \\[\\] \\{.*\"sub\" ?: ?\"alice\".*"));
        }
        finally
        {
            // Runs even when an assertion fails, so the mock server never outlives the test.
            op.shutdown();
        }
    }

    @Test
    public void privateKeyJwtIsRefusedAtStart() throws Exception
    {
        OpenIdConnectAuthenticator authenticator = new OpenIdConnectAuthenticator();
        authenticator.setTokenEndpointAuthMethod("private_key_jwt");
        EmbeddedTomcat tomcat = new EmbeddedTomcat(new OpenIdConnectRealm(), authenticator);
        // Nothing but the auth method is set here; the test expects start itself to fail with a
        // LifecycleException.
        assertThrows(LifecycleException.class, tomcat::start);
    }

    @SuppressWarnings("deprecation")
    @Test
    public void deprecatedOpenIdRealmGivesTheNameOnly() throws Exception
    {
        try (EmbeddedTomcat tomcat = new EmbeddedTomcat(new OpenIdRealm(), new BasicAuthenticator()).start())
        {
            Principal principal = tomcat.context.getRealm().authenticate("alice");
            assertEquals("alice", principal.getName());
            // The realm gives a Principal carrying just the name, not Tomcat's GenericPrincipal.
            assertFalse(principal instanceof GenericPrincipal);
        }
    }
}
