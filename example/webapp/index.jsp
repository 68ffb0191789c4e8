<%@ page contentType="text/plain" trimDirectiveWhitespaces="true" import="javax.naming.*,javax.naming.directory.DirContext,org.apache.catalina.realm.GenericPrincipal,com.drarara.tool.jee.tomcat.oidc.OidcPrincipal" %>
<% GenericPrincipal user = (GenericPrincipal) request.getUserPrincipal(); %>user: <%= user.getName() %>
roles: <%= java.util.Arrays.toString(user.getRoles()) %>
<% if (user instanceof OidcPrincipal) { %>
profile: <%= ((OidcPrincipal) user).getUserProfile() %>
<% } try { DirContext entry = (DirContext) new InitialContext().lookup("java:comp/env/lookup"); %>
jndi: <%= entry.getNameInNamespace() %>
<% } catch (NameNotFoundException e) { } %>
