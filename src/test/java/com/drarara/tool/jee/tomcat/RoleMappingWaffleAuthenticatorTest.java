/*
 * Checks the role-mapping Negotiate and mixed authenticators on an embedded Tomcat with no realm.
 * A Windows auth provider listener on the context is set up with users from
 * windows-users.properties. Both authenticators must yield that user's groups together with the
 * roles mapped from roles-mapping.properties.
 */
package com.drarara.tool.jee.tomcat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;
import java.util.Base64;

import org.apache.catalina.Valve;
import org.junit.Test;

import standin.WindowsAuthProviderStandIn;

public class RoleMappingWaffleAuthenticatorTest
{

    /**
     * Returns the file path of a test class-path resource; RoleMappingRealmTest uses it too.
     */
    static String resource(String name)
    {
        return RoleMappingWaffleAuthenticatorTest.class.getResource(name).getPath();
    }

    private static EmbeddedTomcat start(Valve authenticator) throws Exception
    {
        EmbeddedTomcat tomcat = new EmbeddedTomcat(null, authenticator);
        WindowsAuthProviderStandIn windows = new WindowsAuthProviderStandIn();
        windows.setUsersFile(resource("/windows-users.properties"));
        // Added as a context lifecycle listener before start, so it is in place when the context
        // starts.
        tomcat.context.addLifecycleListener(windows);
        return tomcat.start();
    }

    @Test
    public void negotiateMapsTheRoles() throws Exception
    {
        RoleMappingNegotiateAuthenticator authenticator = new RoleMappingNegotiateAuthenticator();
        authenticator.setRolesMappingPathName(resource("/roles-mapping.properties"));
        try (EmbeddedTomcat tomcat = start(authenticator))
        {
            // A request with no credentials that doesn't follow redirects gets the 401 challenge
            // offering Negotiate.
            HttpResponse<String> challenge = tomcat.get(false, "/page");
            assertEquals(401, challenge.statusCode());
            assertTrue(challenge.headers().allValues("WWW-Authenticate").contains("Negotiate"));
            // The Negotiate token is the Base64 of the user name "alice".
            String token = Base64.getEncoder().encodeToString("alice".getBytes("UTF-8"));
            assertEquals("/page alice [Admins, Users, admin, alice, user]",
                    tomcat.get(false, "/page", "Authorization", "Negotiate " + token).body());
        }
    }

    @Test
    public void mixedFormLoginMapsTheRoles() throws Exception
    {
        RoleMappingMixedAuthenticator authenticator = new RoleMappingMixedAuthenticator();
        authenticator.setRolesMappingPathName(resource("/roles-mapping.properties"));
        try (EmbeddedTomcat tomcat = start(authenticator))
        {
            // A wrong password on the mixed authenticator's form post ends on the /error page with
            // no user.
            assertEquals("/error nobody", tomcat.post("/page?j_security_check", "j_username=alice&j_password=wrong").body());
            // The correct login leaves its session cookie in the shared CookieManager, so the next
            // plain GET is authenticated.
            tomcat.post("/page?j_security_check", "j_username=alice&j_password=secret");
            assertEquals("/page alice [Admins, Users, admin, alice, user]", tomcat.get(false, "/page").body());
        }
    }
}
