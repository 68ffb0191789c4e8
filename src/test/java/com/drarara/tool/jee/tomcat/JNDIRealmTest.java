/*
 * Runs the project's JNDIRealm through BASIC logins against an in-memory LDAP server loaded from
 * example/users.ldif. Users bind as uid=<name> under ou=people, and their roles are the cn of
 * groups under ou=groups whose member is the user's DN.
 */
package com.drarara.tool.jee.tomcat;

import static org.junit.Assert.assertEquals;

import org.apache.catalina.authenticator.BasicAuthenticator;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

public class JNDIRealmTest
{

    /**
     * An LDAP server on a free port with the example's users and groups.
     */
    public static InMemoryDirectoryServer startLdap() throws Exception
    {
        // JndiLookupFactoryTest shares this server. Port 0 picks a free port, which callers read
        // back with getListenPort.
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
        InMemoryDirectoryServer ldap = new InMemoryDirectoryServer(config);
        // true clears any existing entries first; the LDIF path is resolved against the working
        // directory.
        ldap.importFromLDIF(true, "example/users.ldif");
        ldap.startListening();
        return ldap;
    }

    @Test
    public void mixedCaseLoginWithNewConnections() throws Exception
    {
        InMemoryDirectoryServer ldap = startLdap();
        JNDIRealm realm = new JNDIRealm();
        realm.setConnectionURL("ldap://localhost:" + ldap.getListenPort());
        realm.setUserPattern("uid={0},ou=people,dc=example,dc=com");
        realm.setRoleBase("ou=groups,dc=example,dc=com");
        realm.setRoleSearch("(member={0})");
        realm.setRoleName("cn");
        // The toLower handler has to turn "JDoe" into "jdoe", which is the name the page reports.
        realm.setUserNameHandler("toLower");
        try (EmbeddedTomcat tomcat = new EmbeddedTomcat(realm, new BasicAuthenticator()).start())
        {
            // Runs two rounds, so each success and failure must also hold for the logins that
            // follow it.
            for (int i = 0; i < 2; i++)
            {
                assertEquals("/page jdoe [user]", tomcat.basic("/page", "JDoe", "secret").body());
                assertEquals(401, tomcat.basic("/page", "JDoe", "wrong").statusCode());
            }
        }
        finally
        {
            // Shutting down in finally keeps a failed assertion from leaving the listener open.
            ldap.shutDown(true);
        }
    }
}
