/*
 * Rewrites the role list of a GenericPrincipal using a properties file that maps each role, or in
 * regex mode each pattern, to a comma-separated list of replacement roles. The file path is
 * resolved once, against catalina.base unless absolute, and the parsed mappings are cached and
 * reloaded whenever the file's modification time grows. processPrincipal chooses the regex or
 * exact-match path; both return replacements first, then kept original mapped roles, then kept
 * unmapped roles. The path must be set before the first mapping, because the resolved file is
 * never re-resolved afterwards.
 */
package com.drarara.tool.jee.tomcat;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.login.LoginContext;

import org.apache.catalina.realm.GenericPrincipal;

public class RoleMappingHelper {

    private String rolesMappingPathName = "conf/roles-mapping.properties";

    private Map<String, List<String>> roleMappings;

    private File file;

    /**
     * Modification time recorded at the last load; getRoleMappings compares against it to decide
     * on a reload.
     */
    private long lastModified;

    private boolean regexEnabled = false;

    /**
     * When true, an original role that matched a mapping stays in the result after its
     * replacements.
     */
    private boolean keepMappedRoles = true;

    /**
     * When true, roles with no mapping pass through unchanged; when false they are dropped.
     */
    private boolean keepUnmappedRoles = true;

    private File getRoleMappingFile() {
        if (this.file == null) {
            this.file = new File(this.rolesMappingPathName);
            if (!this.file.isAbsolute()) {
                this.file = new File(System.getProperty("catalina.base"), this.rolesMappingPathName);
            }
            // Recorded here, but roleMappings is still null, so the first getRoleMappings call
            // loads the file regardless.
            this.lastModified = this.file.lastModified();
        }
        return this.file;
    }

    public String getRolesMappingPathName() {
        return this.rolesMappingPathName;
    }

    public void setRolesMappingPathName(String pRolesMappingPathName) {
        this.rolesMappingPathName = pRolesMappingPathName;
    }

    public boolean isKeepMappedRoles() {
        return keepMappedRoles;
    }

    public void setKeepMappedRoles(boolean keepMappedRoles) {
        this.keepMappedRoles = keepMappedRoles;
    }

    public boolean isKeepUnmappedRoles() {
        return keepUnmappedRoles;
    }

    public void setKeepUnmappedRoles(boolean keepUnmappedRoles) {
        this.keepUnmappedRoles = keepUnmappedRoles;
    }

    public Principal processPrincipal(Principal pOriginalPrincipal, LoginContext pContext) {
        if (pOriginalPrincipal == null) {
            return null;
        }
        // Requires a GenericPrincipal; any other Principal type makes this cast throw
        // ClassCastException.
        GenericPrincipal genericPrincipal = (GenericPrincipal) pOriginalPrincipal;
        String[] roles = genericPrincipal.getRoles();

        List<String> newRoles = isRegexEnabled() ? processRoleListRegex(roles) : processRoleListNoRegexp(roles);
        // The new principal keeps name, password and GSS credential, takes the rewritten roles,
        // gets null as its user principal and carries the caller's LoginContext.
        return new GenericPrincipal(genericPrincipal.getName(), genericPrincipal.getPassword(), newRoles, null,
                pContext, genericPrincipal.getGssCredential());
    }

    public List<String> processRoleListRegex(String[] roles) {
        Map<String, List<String>> roleMappings = getRoleMappings();
        Set<String> allRegexs = roleMappings.keySet();
        List<String> newMappedRoles = new ArrayList<String>();
        List<String> origMappedRoles = new ArrayList<String>();
        List<String> origUnMappedRoles = new ArrayList<String>();
        for (String role : roles) {
            boolean oneMatch = false;
            for (String regex : allRegexs) {
                // Every key is compiled for every role on each call, and matches() requires the
                // whole role to match, not a substring.
                Pattern pattern = Pattern.compile(regex);
                Matcher matcher = pattern.matcher(role);
                if (matcher.matches()) {
                    // A role may match several keys; replacements from all of them are collected,
                    // in file order.
                    oneMatch = true;
                    List<String> replacementRoles = roleMappings.get(regex);
                    for (String string : replacementRoles) {
                        if (string.startsWith("$")) {
                            // "$n" is replaced by the n-th matched group
                            try {
                                // Example: key 'GRP_(.*)' with value '$1,staff' turns role
                                // 'GRP_admin' into 'admin' and 'staff'; a non-numeric suffix such
                                // as '$x' is kept literally.
                                int group = Integer.parseInt(string.substring(1));
                                newMappedRoles.add(matcher.group(group));
                            } catch (NumberFormatException e) {
                                newMappedRoles.add(string);
                            }

                        } else {
                            newMappedRoles.add(string);
                        }
                    }
                }
            }
            // The keep flags are applied per original role, after all keys have been tried against
            // it.
            if (oneMatch) {
                if (keepMappedRoles) {
                    origMappedRoles.add(role);
                }
            } else {
                if (keepUnmappedRoles) {
                    origUnMappedRoles.add(role);
                }
            }
        }
        // Example with both flags true: roles [GRP_admin, user] and mapping GRP_(.*)=$1 give
        // [admin, GRP_admin, user]; duplicates are not removed.
        newMappedRoles.addAll(origMappedRoles);
        newMappedRoles.addAll(origUnMappedRoles);
        return newMappedRoles;
    }

    public List<String> processRoleListNoRegexp(String[] pRoles) {

        Map<String, List<String>> roleMappings = getRoleMappings();

        List<String> newMappedRoles = new ArrayList<String>();
        List<String> origMappedRoles = new ArrayList<String>();
        List<String> origUnMappedRoles = new ArrayList<String>();
        for (String role : pRoles) {
            // Exact, case-sensitive lookup of the role as a property key.
            List<String> replacementRoles = roleMappings.get(role);
            if (replacementRoles != null) {
                newMappedRoles.addAll(replacementRoles);
                if (keepMappedRoles) {
                    origMappedRoles.add(role);
                }
            } else {
                if (keepUnmappedRoles) {
                    origUnMappedRoles.add(role);
                }
            }

        }
        newMappedRoles.addAll(origMappedRoles);
        newMappedRoles.addAll(origUnMappedRoles);
        return newMappedRoles;
    }

    private Map<String, List<String>> getRoleMappings() {
        File file = getRoleMappingFile();
        long last = file.lastModified();

        // lastModified is updated before loading, but roleMappings stays null if loading fails, so
        // the next call tries again; a missing or unreadable file surfaces as a RuntimeException.
        if (roleMappings == null || last > lastModified) {
            // reload file
            this.lastModified = last;
            // OrderedProperties keeps keys in file order, which fixes the order in which regex
            // keys are tried and replacements collected.
            Properties props = new OrderedProperties();
            // Load properties from properties file
            try {
                FileInputStream fis = new FileInputStream(file);
                try {
                    props.load(fis);
                } finally {
                    fis.close();
                }
            } catch (IOException e) {
                throw new RuntimeException("Error loading role mapping file", e);
            }

            Map<String, List<String>> map = new LinkedHashMap<String, List<String>>();

            for (Map.Entry<?, ?> prop : props.entrySet()) {
                String roleName = (String) prop.getKey();
                List<String> replacementRoles = new ArrayList<String>();
                // Values are split on commas and trimmed: 'a, b' gives [a, b], and an empty value
                // gives a single empty role.
                for (String splitElem : ((String) prop.getValue()).split(",")) {
                    replacementRoles.add(splitElem.trim());
                }
                map.put(roleName, replacementRoles);
            }
            roleMappings = map;
        }
        return roleMappings;
    }

    /**
     * Joins roles with ', ' for log output, e.g. [a, b] becomes 'a, b'; an empty array gives an
     * empty string.
     */
    public String getRolesString(String[] roles) {
        StringBuilder sb = new StringBuilder();
        for (String role : roles) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(role);
        }

        return sb.toString();
    }

    /**
     * Properties itself keeps no key order; this subclass records each put in a LinkedHashMap and
     * serves entrySet from it, so getRoleMappings sees keys in load order.
     */
    private static class OrderedProperties extends Properties {

        private final Map<Object, Object> orederedProperties = new LinkedHashMap<Object, Object>();

        @Override
        public synchronized Object put(Object key, Object value) {
            orederedProperties.put(key, value);
            return super.put(key, value);
        }

        @Override
        public Set<Map.Entry<Object, Object>> entrySet() {
            return orederedProperties.entrySet();
        }

    }

    public boolean isRegexEnabled() {
        return regexEnabled;
    }

    public void setRegexEnabled(boolean regexMode) {
        this.regexEnabled = regexMode;
    }
}
