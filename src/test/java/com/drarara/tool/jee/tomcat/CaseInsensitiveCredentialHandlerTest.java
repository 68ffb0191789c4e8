/*
 * Checks CaseInsensitiveCredentialHandler: mutate lower-cases by default and follows the "upper"
 * and "keep" modes, while matches compares ignoring case.
 */
package com.drarara.tool.jee.tomcat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CaseInsensitiveCredentialHandlerTest
{

    @Test
    public void mutatesByModeAndMatchesIgnoringCase()
    {
        CaseInsensitiveCredentialHandler handler = new CaseInsensitiveCredentialHandler();
        assertEquals("jdoe", handler.mutate("JDoe"));
        handler.setMode("upper");
        assertEquals("JDOE", handler.mutate("JDoe"));
        handler.setMode("keep");
        assertEquals("JDoe", handler.mutate("JDoe"));
        assertTrue(handler.matches("JDoe", "jdoe"));
        // Ignoring case still needs the same letters, so "jdoe2" fails.
        assertFalse(handler.matches("JDoe", "jdoe2"));
    }
}
