package com.drarara.tool.jee.tomcat;

import java.security.Principal;

import org.apache.catalina.Realm;

/**
 * This allows to easily switch between authentication method
 *
 *
 */
public interface AuthenticationMethod
{
    /**
     * Runs one login attempt against the given realm; null means it failed.
     */
    public Principal authenticate(Realm realm);
}
