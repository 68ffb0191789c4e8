/*
 * Realm that stores no passwords: getPassword always returns null, and getPrincipal wraps whatever
 * user name it receives in a minimal Principal.
 */
package com.drarara.tool.jee.tomcat;

import java.security.Principal;

import org.apache.catalina.realm.RealmBase;

public class OpenIdConnectRealm extends RealmBase
{

    @Override
    protected String getName()
    {
        return "OpenIdConnectRealm";
    }
    
    @Override
    protected String getPassword(String username)
    {
        // no password is stored for OpenID Connect users
        return null;
    }
    
    @Override
    protected Principal getPrincipal(String username)
    {
        // The anonymous Principal exposes only the name; it is not a GenericPrincipal, so nothing
        // here attaches roles.
        return new Principal()
        {
            
            @Override
            public String getName()
            {
                return username;
            }
        };
    }

}
