/*
 * Authenticates a user against the first of two nested realms through the pluggable
 * AuthenticationMethod, then takes the user's principal, and so its roles, from the second nested
 * realm. A wrong number of nested realms or a failure at either step yields null.
 */
package com.drarara.tool.jee.tomcat;

import java.security.Principal;

import org.apache.catalina.Realm;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

/**
 * This Realm will perform authentication as the first nested Realm. Only if the
 * authentication succeed, the Realm will use the second nested realm to perform authorization.
 *
 *
 */
public class AuthAndRolesRealm extends AbstractNestedRealm
{

    private final Log log = LogFactory.getLog(getClass());

    @Override
    protected String getName()
    {
        return AuthAndRolesRealm.class.getSimpleName();
    }

    @Override
    protected Principal authenticate(AuthenticationMethod method, String username)
    {
        final boolean debug = log.isDebugEnabled();
        if (debug)
        {
            log.debug("authenticating " + username);
        }


        // Exactly two nested realms are required; with fewer or more, every login fails instead of
        // guessing which realm does which part.
        if (realms.size() != 2) {
            if (debug)
            {
                log.debug("this realm configuration should contain 2 nested realms, first for authentication, second for authorization");
            }
            return null;

        }
        //main authentication
        Principal authenticatedUser = null;
        Realm realm = realms.get(0);
        // The principal from the first realm only proves identity; it is replaced below by the
        // principal from the second realm.
        authenticatedUser = method.authenticate(realm);

        if (authenticatedUser == null)
        {
            if (debug)
            {
                log.debug("failed to authenticate " + username + " in " + realm);
            }
            return null;
        }
        //main authorization
        realm = realms.get(1);

        // try to check in the allowed users
        authenticatedUser = realm.authenticate(username, username);
        // The second realm was given the user name as both name and credential, so its credential
        // check must accept that pair; null means it does not know the user.
        if (authenticatedUser == null) {
            if (realm.getCredentialHandler() instanceof CaseInsensitiveCredentialHandler) {
                if (debug) {
                    log.debug("attempt to perform case insensitive authorization");
                }
                // With CaseInsensitiveCredentialHandler the lookup is retried with the mutated
                // name (lower case by default, so 'JDoe' becomes 'jdoe'), while the credential
                // stays 'JDoe' and its matches compares ignoring case.
                authenticatedUser = realm.authenticate(realm.getCredentialHandler().mutate(username), username);
            }
            if (debug && authenticatedUser == null) {
                log.debug("failed to authorize " + username + " in " + realm);
            }
        }

        return authenticatedUser;

    }

}
