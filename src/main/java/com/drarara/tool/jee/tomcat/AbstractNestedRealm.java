/*
 * Funnels every authenticate overload of this CombinedRealm into the one abstract
 * authenticate(AuthenticationMethod, String). Each overload wraps its own call in a lambda that a
 * subclass can replay on any nested realm, and passes along whatever user name it can derive. For
 * certificate logins that name is the first certificate's subject DN, and for GSS logins it is the
 * context's source name; the lambda still carries the full certificates or context. Subclasses
 * decide which nested realms to ask and how to combine their answers.
 */
package com.drarara.tool.jee.tomcat;

import java.security.Principal;
import java.security.cert.X509Certificate;

import org.apache.catalina.realm.CombinedRealm;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;

/**
 * CombinedRealm whose authenticate variants all end in {@link #authenticate(AuthenticationMethod, String)}, with the
 * same call to repeat on a nested realm and the user name of the request.
 *
 */
public abstract class AbstractNestedRealm extends CombinedRealm
{

    /**
     * Authenticates the user against the nested realms; null means the login failed.
     */
    protected abstract Principal authenticate(AuthenticationMethod method, String username);

    @Override
    public Principal authenticate(String username, String credentials)
    {
        return authenticate(realm -> realm.authenticate(username, credentials), username);
    }

    @Override
    public Principal authenticate(String username, String clientDigest, String nonce, String nc, String cnonce, String qop,
            String realmName, String md5a2)
    {
        return authenticate(realm -> realm.authenticate(username, clientDigest, nonce, nc, cnonce, qop, realmName, md5a2),
                username);
    }

    @Override
    public Principal authenticate(X509Certificate[] certs)
    {
        // The user name stays null for a null or empty chain, while the lambda still hands the
        // same certs to each nested realm.
        String username = null;
        if (certs != null && certs.length > 0)
        {
            username = certs[0].getSubjectDN().getName();
        }
        return authenticate(realm -> realm.authenticate(certs), username);
    }

    @Override
    public Principal authenticate(GSSContext gssContext, boolean storeCred)
    {
        String username = null;
        // If reading the source name throws a GSSException, the login ends with null before any
        // nested realm is asked.
        try
        {
            username = String.valueOf(gssContext.getSrcName());
        }
        catch (GSSException e)
        {
            containerLog.warn(sm.getString("realmBase.gssNameFail"), e);
            return null;
        }
        return authenticate(realm -> realm.authenticate(gssContext, storeCred), username);
    }

    @Override
    public Principal authenticate(String username)
    {
        return authenticate(realm -> realm.authenticate(username), username);
    }

}
