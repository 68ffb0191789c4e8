/*
 * Checks AuthAndRolesRealm through BASIC logins on an embedded Tomcat. The password comes from the
 * first nested MemoryRealm and the roles from the second, and a realm with only one nested realm
 * refuses every login.
 */
package com.drarara.tool.jee.tomcat;

import static org.junit.Assert.assertEquals;

import org.apache.catalina.authenticator.BasicAuthenticator;
import org.apache.catalina.realm.MemoryRealm;
import org.junit.Test;

public class AuthAndRolesRealmTest
{

    /**
     * Points a MemoryRealm at a users file on the test class path, using its file path.
     */
    static MemoryRealm memoryRealm(String users)
    {
        MemoryRealm realm = new MemoryRealm();
        realm.setPathname(AuthAndRolesRealmTest.class.getResource(users).getPath());
        return realm;
    }

    @Test
    public void passwordFromFirstRealmRolesFromSecond() throws Exception
    {
        AuthAndRolesRealm realm = new AuthAndRolesRealm();
        realm.addRealm(memoryRealm("/users-passwords.xml"));
        MemoryRealm roles = memoryRealm("/users-roles.xml");
        roles.setCredentialHandler(new CaseInsensitiveCredentialHandler());
        realm.addRealm(roles);
        try (EmbeddedTomcat tomcat = new EmbeddedTomcat(realm, new BasicAuthenticator()).start())
        {
            assertEquals("/page alice [admin, user]", tomcat.basic("/page", "alice", "secret").body());
            // With the right user but a wrong password the first realm refuses, so the result is
            // 401 whatever the second realm holds.
            assertEquals(401, tomcat.basic("/page", "alice", "alice").statusCode());
            // "Bob" has no entry in the second realm; its handler's mutated "bob" has
            assertEquals("/page bob [user]", tomcat.basic("/page", "Bob", "secret").body());
        }
    }

    @Test
    public void oneNestedRealmRefusesEveryLogin() throws Exception
    {
        AuthAndRolesRealm realm = new AuthAndRolesRealm();
        realm.addRealm(memoryRealm("/users-passwords.xml"));
        try (EmbeddedTomcat tomcat = new EmbeddedTomcat(realm, new BasicAuthenticator()).start())
        {
            // With only the password realm nested, even correct credentials give 401.
            assertEquals(401, tomcat.basic("/page", "alice", "secret").statusCode());
        }
    }
}
