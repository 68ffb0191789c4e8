/*
 * Checks JndiLookupFactory as a Tomcat resource factory. Each resource names an LDAP initial
 * context factory and URL, and the factory looks up the resource's jndiKey in that second context.
 * The test binds one resource keyed to alice's entry and one with no key, then reads both from the
 * context's environment naming context.
 */
package com.drarara.tool.jee.tomcat.jndi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;

import org.apache.catalina.authenticator.BasicAuthenticator;
import org.apache.catalina.core.StandardContext;
import org.apache.tomcat.util.descriptor.web.ContextResource;
import org.junit.Test;

import com.drarara.tool.jee.tomcat.EmbeddedTomcat;
import com.drarara.tool.jee.tomcat.JNDIRealmTest;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

public class JndiLookupFactoryTest
{

    private static ContextResource lookup(String name, String ldapUrl)
    {
        // Builds a resource definition like one in a context.xml: typed DirContext, with the
        // factory and the second context's settings as properties.
        ContextResource resource = new ContextResource();
        resource.setName(name);
        resource.setType(DirContext.class.getName());
        resource.setProperty("factory", JndiLookupFactory.class.getName());
        resource.setProperty("initialCtxFactory", "com.sun.jndi.ldap.LdapCtxFactory");
        resource.setProperty("providerUrl", ldapUrl);
        return resource;
    }

    @Test
    public void looksTheObjectUpInTheSecondContext() throws Exception
    {
        InMemoryDirectoryServer ldap = JNDIRealmTest.startLdap();
        String url = "ldap://localhost:" + ldap.getListenPort();
        try (EmbeddedTomcat tomcat = new EmbeddedTomcat(null, new BasicAuthenticator()))
        {
            // Naming must be on before start, or the context has no JNDI environment to bind the
            // resources in.
            tomcat.tomcat.enableNaming();
            ContextResource alice = lookup("ldap/alice", url);
            alice.setProperty("jndiKey", "uid=alice,ou=people,dc=example,dc=com");
            tomcat.context.getNamingResources().addResource(alice);
            tomcat.context.getNamingResources().addResource(lookup("ldap/nokey", url));
            tomcat.start();

            // This is the context's environment naming context, where both resource names are
            // bound.
            Context env = ((StandardContext) tomcat.context).getNamingContextListener().getEnvContext();
            DirContext entry = (DirContext) env.lookup("ldap/alice");
            // The attributes of "" are those of the looked-up entry itself, whose cn is Alice.
            assertEquals("Alice", entry.getAttributes("").get("cn").get());
            // Without a jndiKey the lookup fails, and the factory's IllegalStateException becomes
            // the cause of the NamingException.
            NamingException noKey = assertThrows(NamingException.class, () -> env.lookup("ldap/nokey"));
            assertEquals(IllegalStateException.class, noKey.getCause().getClass());
        }
        finally
        {
            ldap.shutDown(true);
        }
    }
}
