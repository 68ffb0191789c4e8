/*
 * CombinedRealm in which each authentication entry point overridden here, for GSS context, digest,
 * password, client certificate and name-only logins, passes its result through a
 * RoleMappingHelper, so roles from the nested realms are rewritten before Tomcat uses them. A
 * failed authentication stays null.
 */
package com.drarara.tool.jee.tomcat;

import java.security.Principal;
import java.security.cert.X509Certificate;

import org.apache.catalina.realm.CombinedRealm;
import org.ietf.jgss.GSSContext;

public class RoleMappingRealm extends CombinedRealm {

    @Override
    protected String getName()
    {
        return RoleMappingRealm.class.getSimpleName();
    }
    @Override
    public Principal authenticate(GSSContext pGssContext, boolean pStoreCreds) {
        return processPrincipal(super.authenticate(pGssContext, pStoreCreds));
    }

    @Override
    public Principal authenticate(String pUsername, String pClientDigest, String pNonce, String pNc, String pCnonce, String pQop,
            String pRealmName, String pMd5a2) {
        return processPrincipal(super.authenticate(pUsername, pClientDigest, pNonce, pNc, pCnonce, pQop, pRealmName, pMd5a2));
    }

    @Override
    public Principal authenticate(String pUsername, String pCredentials) {
        return processPrincipal(super.authenticate(pUsername, pCredentials));
    }

    @Override
    public Principal authenticate(X509Certificate[] pCerts) {
        return processPrincipal(super.authenticate(pCerts));
    }

    @Override
    public Principal authenticate(String username) {
        return processPrincipal(super.authenticate(username));
    }

    /**
     * The LoginContext is passed as null, so the mapped principal carries none even if the nested
     * realm supplied one.
     */
    private Principal processPrincipal(Principal authenticate) {
        return helper.processPrincipal(authenticate, null);
    }

    /**
     * Package-private helper, configured only through the setters below.
     */
    RoleMappingHelper helper = new RoleMappingHelper();

    /**
     * Unmapped roles are always kept, and pReplaceRole decides whether matched original roles stay
     * beside their replacements.
     */
    @Deprecated
    public void setReplaceRole(boolean pReplaceRole) {
        helper.setKeepUnmappedRoles(true);
        helper.setKeepMappedRoles(pReplaceRole);
    }

    public void setRegexEnabled(boolean regexMode) {
        helper.setRegexEnabled(regexMode);
    }

    public void setKeepUnmappedRoles(boolean val)
    {
        helper.setKeepUnmappedRoles(val);
    }

    public void setKeepMappedRoles(boolean val)
    {
        helper.setKeepMappedRoles(val);
    }
    
    public String getRolesMappingPathName()
    {
        return helper.getRolesMappingPathName();
    }

    public void setRolesMappingPathName(final String pRolesMappingPathName)
    {
        helper.setRolesMappingPathName(pRolesMappingPathName);
    }
}
