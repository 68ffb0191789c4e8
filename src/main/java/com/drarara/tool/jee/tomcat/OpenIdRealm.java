/*
 * Behaves like OpenIdConnectRealm under the name OpenIdRealm, except that each principal lookup
 * first writes a deprecation warning to the container log.
 */
package com.drarara.tool.jee.tomcat;

import java.security.Principal;

@Deprecated
public class OpenIdRealm extends OpenIdConnectRealm
{

    @Override
    protected String getName()
    {
        return "OpenIdRealm";
    }
    
    
    @Override
    protected Principal getPrincipal(String username)
    {
        containerLog.warn("Depreacted Realm, will be removed in future version, please use OpenIdConnectRealm instead");
        return super.getPrincipal(username);
    }
}
