/*
 * Tests RoleMappingRealm end to end and RoleMappingHelper directly. Mapped roles must reach the
 * request, regex keys expand their capture groups, the keep flags drop the original roles, and an
 * edited mapping file is read again.
 */
package com.drarara.tool.jee.tomcat;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.catalina.authenticator.BasicAuthenticator;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RoleMappingRealmTest
{

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void mappedRolesReachTheRequest() throws Exception
    {
        RoleMappingRealm realm = new RoleMappingRealm();
        realm.addRealm(AuthAndRolesRealmTest.memoryRealm("/users-roles.xml"));
        realm.setRolesMappingPathName(RoleMappingWaffleAuthenticatorTest.resource("/roles-mapping.properties"));
        try (EmbeddedTomcat tomcat = new EmbeddedTomcat(realm, new BasicAuthenticator()).start())
        {
            assertEquals("/page alice [admin, manager, user]", tomcat.basic("/page", "alice", "alice").body());
        }
    }

    /**
     * Writes the mappings to a new temporary file for each test and points a fresh helper at it.
     */
    private RoleMappingHelper helper(String mappings) throws Exception
    {
        File file = folder.newFile();
        Files.writeString(file.toPath(), mappings);
        RoleMappingHelper helper = new RoleMappingHelper();
        helper.setRolesMappingPathName(file.getPath());
        return helper;
    }

    @Test
    public void regexKeysFillInTheirGroups() throws Exception
    {
        // The key app_(.*) matches "app_admin" with group "admin", so $1,user gives admin and
        // user. The original roles follow, and "other" stays even though it is unmapped.
        RoleMappingHelper helper = helper("app_(.*)=$1,user\n");
        helper.setRegexEnabled(true);
        assertEquals(Arrays.asList("admin", "user", "app_admin", "other"),
                helper.processRoleListRegex(new String[] { "app_admin", "other" }));
    }

    @Test
    public void keepFlagsOffLeaveOnlyTheReplacements() throws Exception
    {
        // a maps to b and c with the space trimmed. With both keep flags off, neither "a" nor the
        // unmapped "other" remains.
        RoleMappingHelper helper = helper("a=b, c\n");
        helper.setKeepMappedRoles(false);
        helper.setKeepUnmappedRoles(false);
        assertEquals(Arrays.asList("b", "c"), helper.processRoleListNoRegexp(new String[] { "a", "other" }));
    }

    @Test
    public void changedFileIsReadAgain() throws Exception
    {
        RoleMappingHelper helper = helper("a=b\n");
        assertEquals(Arrays.asList("b", "a"), helper.processRoleListNoRegexp(new String[] { "a" }));
        File file = new File(helper.getRolesMappingPathName());
        Files.writeString(file.toPath(), "a=c\n");
        // Moves the modification time two seconds ahead, so the change is noticed even where file
        // times are coarse.
        file.setLastModified(file.lastModified() + 2000);
        // The same call now gives c, which shows the file was read again.
        assertEquals(Arrays.asList("c", "a"), helper.processRoleListNoRegexp(new String[] { "a" }));
    }
}
