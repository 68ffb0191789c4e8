/*
 * Adds role mapping to waffle's MixedAuthenticator, using a RoleMappingHelper configured through
 * this class's setters. Form logins go through doLogin, which maps the principal returned by the
 * parent. After a successful authenticate, a principal that differs from the one present before
 * the call is mapped and then either registered again or, when the response is already committed,
 * stored in the session.
 */
package com.drarara.tool.jee.tomcat;

import java.security.Principal;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.connector.Request;
import org.apache.catalina.realm.GenericPrincipal;

import waffle.apache.MixedAuthenticator;
import waffle.util.AuthorizationHeader;

public class RoleMappingMixedAuthenticator extends MixedAuthenticator
{

    /**
     * Each authenticator instance owns its own helper, so mapping file and flags belong to this
     * configured valve only.
     */
    private RoleMappingHelper _helper = new RoleMappingHelper();

    @Override
    public boolean authenticate(Request request, HttpServletResponse response)
    {
        Principal currentPrincipal = request.getUserPrincipal();
        if (super.authenticate(request, response))
        {
            Principal newPrincipal = request.getUserPrincipal();
            // Reference comparison: the same object as before the call means no new login
            // happened, so nothing is mapped.
            if (currentPrincipal != newPrincipal)
            {
                Principal mappedPrincipal = _helper.processPrincipal(newPrincipal, null);
                AuthorizationHeader authorizationHeader = new AuthorizationHeader(request);
                if (response.isCommitted())
                {
                    // A form login has already forwarded to its page, and a new session id would no
                    // longer reach the browser: the mapped principal replaces the session's one for
                    // the next requests.
                    request.getSessionInternal(false).setPrincipal(mappedPrincipal);
                }
                else
                {
                    // Without an Authorization header the login is registered as FORM; otherwise
                    // under the security package the header names.
                    register(request, response, mappedPrincipal, authorizationHeader.isNull() ? HttpServletRequest.FORM_AUTH
                            : authorizationHeader.getSecurityPackage(), mappedPrincipal.getName(), null);
                }
                if (log.isDebugEnabled())
                {
                    log.debug("roles after mapping: {} " + _helper.getRolesString(((GenericPrincipal) mappedPrincipal).getRoles()));
                }
            }

            return true;
        }

        return false;
    }

    @Override
    protected Principal doLogin(Request request, String username, String password) throws ServletException
    {

        // processPrincipal passes a null principal, a failed login, through as null.
        Principal principal = super.doLogin(request, username, password);

        Principal newPrincipal = _helper.processPrincipal(principal, null);
        if (log.isDebugEnabled())
        {
            log.debug("roles after mapping: {} " + _helper.getRolesString(((GenericPrincipal) newPrincipal).getRoles()));
        }
        return newPrincipal;

    }

    public void setKeepUnmappedRoles(boolean val)
    {
        _helper.setKeepUnmappedRoles(val);
    }

    public void setKeepMappedRoles(boolean val)
    {
        _helper.setKeepMappedRoles(val);
    }

    public String getRolesMappingPathName()
    {
        return _helper.getRolesMappingPathName();
    }

    /**
     * The path is resolved on the first mapping, so it has to be set before any request is
     * handled.
     */
    public void setRolesMappingPathName(final String rolesMappingPathName)
    {
        _helper.setRolesMappingPathName(rolesMappingPathName);
    }

    public boolean isRegexEnabled() {
        return _helper.isRegexEnabled();
    }

    public void setRegexEnabled(boolean regexEnabled) {
        _helper.setRegexEnabled(regexEnabled);
    }
}
