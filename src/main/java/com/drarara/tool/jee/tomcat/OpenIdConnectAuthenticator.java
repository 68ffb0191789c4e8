/*
 * Tomcat authenticator whose doAuthenticate hands each request to performAuthentication inherited
 * from BaseOpenIDConnectAuthenticator and returns its result unchanged.
 */
package com.drarara.tool.jee.tomcat;

import com.drarara.tool.jee.tomcat.oidc.BaseOpenIDConnectAuthenticator;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.connector.Request;

public class OpenIdConnectAuthenticator extends BaseOpenIDConnectAuthenticator
{

    @Override
    protected boolean doAuthenticate(Request request, HttpServletResponse response) throws IOException
    {
        return performAuthentication(request, response);
    }

}
