/*
 * Extends Tomcat's JNDI realm so that, when alwaysUseNewConnection is on and StartTLS is off, each
 * open builds a fresh LDAP context and each release closes it instead of keeping a shared
 * connection. An optional user name handler lowercases or uppercases names both when
 * authenticating and when looking up a principal, so the directory search always sees the
 * converted name.
 */
package com.drarara.tool.jee.tomcat;

import java.security.Principal;

import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.apache.catalina.LifecycleException;
import org.apache.juli.logging.LogFactory;
import org.ietf.jgss.GSSCredential;

/**
 * JNDI realm that can open a new LDAP connection for each use and can
 * change the case of user names before looking them up.
 *
 */
public class JNDIRealm extends org.apache.catalina.realm.JNDIRealm
{

    /**
     * Defaults to true, so contexts are opened per use unless configured otherwise.
     */
    private boolean alwaysUseNewConnection = true;

    /**
     * Only 'toLower' and 'toUpper' change names; null or any other value keeps them as given.
     */
    private String userNameHandler = null;

    public void setUserNameHandler(String userNameHandler)
    {
        this.userNameHandler = userNameHandler;
    }

    public boolean isAlwaysUseNewConnection()
    {
        return this.alwaysUseNewConnection;
    }

    public void setAlwaysUseNewConnection(final boolean alwaysUseNewConnection)
    {
        this.alwaysUseNewConnection = alwaysUseNewConnection;
    }
    
    /**
     * Use the logger of the Tomcat JNDIRealm as container log.
     */
    @Override
    protected void initInternal() throws LifecycleException
    {
        super.initInternal();
        // Assigned after super.initInternal() so this logger is the one that stays in effect once
        // initialization is done.
        this.containerLog = LogFactory.getLog(org.apache.catalina.realm.JNDIRealm.class);
    }

    @Override
    protected DirContext open() throws NamingException
    {
        // StartTLS setups always go through the parent's connection handling.
        if (this.alwaysUseNewConnection && !this.getUseStartTls())
        {
            DirContext context = null;
            try
            {
                context = new InitialDirContext(this.getDirectoryContextEnvironment());
            }
            catch (final Exception e)
            {
              //Retry just once with connectionAttempt =1 in case connection has been actively refused for any reason
                this.connectionAttempt = 1;
                this.containerLog.info(sm.getString("jndiRealm.exception.retry"), e);
                // A second failure is not caught here and reaches the caller as a NamingException.
                context = new InitialDirContext(this.getDirectoryContextEnvironment());
            }
            finally
            {
                // Reset in finally so the counter is back to 0 whether the first attempt worked,
                // the retry worked or the retry threw.
                this.connectionAttempt = 0;
            }
            return context;
        }
        else
        {
            return super.open();
        }
    }

    @Override
    protected synchronized Principal getPrincipal(final DirContext context, String username, final GSSCredential gssCredential) throws NamingException
    {
        // The conversions use String.toLowerCase/toUpperCase without a locale, so the JVM's
        // default locale applies.
        if (this.userNameHandler != null)
        {
            switch (this.userNameHandler)
            {
            case "toLower":
                return super.getPrincipal(context, username.toLowerCase(), gssCredential);
            case "toUpper":
                return super.getPrincipal(context, username.toUpperCase(), gssCredential);
            default:
            // do nothing
            }
        }

        return super.getPrincipal(context, username, gssCredential);

    }

    @Override
    public Principal authenticate(String username, String credentials)
    {
        // Same mapping as getPrincipal, applied before the parent checks credentials.
        if (this.userNameHandler != null)
        {
            switch (this.userNameHandler)
            {
            case "toLower":
                return super.authenticate(username.toLowerCase(), credentials);
            case "toUpper":
                return super.authenticate(username.toUpperCase(), credentials);
            default:
            // do nothing
            }
        }

        return super.authenticate(username, credentials);
    }

    @Override
    protected void release(DirContext context)
    {
        // close context when always use new connection
        if (this.alwaysUseNewConnection)
        {
            // Pairs with open: a context created per use is closed here rather than kept for
            // reuse.
            close(context);
        }
        else
        {
            super.release(context);
        }
    }

}
