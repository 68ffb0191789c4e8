package com.drarara.tool.jee.tomcat;

import org.apache.catalina.CredentialHandler;

/**
 * {@link org.apache.catalina.CredentialHandler} that will act as a null handler but perform case-insensitive matching.
 *
 * This is useful with realms that are not case-insensitive by itself (for example JAASRealm).
 *
 *
 */
public class CaseInsensitiveCredentialHandler implements CredentialHandler
{

    private String mode = "lower";

    @Override
    public boolean matches(final String inputCredentials, final String storedCredentials)
    {
        // Case is ignored when comparing; inputCredentials must not be null.
        return inputCredentials.equalsIgnoreCase(storedCredentials);
    }

    @Override
    public String mutate(final String inputCredentials)
    {
        // Any mode other than "upper" or "keep", including an unknown one, lowercases. Example:
        // "JDoe" gives "jdoe".
        switch (this.mode)
        {
        case "upper":
            return inputCredentials.toUpperCase();
        case "keep":
            return inputCredentials;
        case "lower":
        default:
            return inputCredentials.toLowerCase();
            
        }
    }
    
    public void setMode(String mode)
    {
        this.mode = mode;
    }

}
