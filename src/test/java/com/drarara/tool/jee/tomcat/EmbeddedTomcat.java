/*
 * Test harness that starts a Tomcat on a free port with one root context, guarded so any
 * authenticated user may enter, and talks to it over HTTP. The constructor wires the servlet, the
 * constraint, a FORM login config, the optional realm and the given authenticator valve. start
 * must be called before any request, and close stops and destroys the server. Every client shares
 * one CookieManager, so a session cookie from one response is sent with the next, as a browser
 * would.
 */
package com.drarara.tool.jee.tomcat;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.security.Principal;
import java.util.Arrays;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.Realm;
import org.apache.catalina.Valve;
import org.apache.catalina.realm.GenericPrincipal;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.LoginConfig;
import org.apache.tomcat.util.descriptor.web.SecurityCollection;
import org.apache.tomcat.util.descriptor.web.SecurityConstraint;

import com.drarara.tool.jee.tomcat.oidc.OidcPrincipal;

/**
 * Embedded Tomcat with one context whose pages all need an authenticated user: each answers with
 * its URI, the user, the roles and, for an OidcPrincipal, the user profile. A browser-like client
 * keeps cookies and follows redirects.
 */
public class EmbeddedTomcat implements AutoCloseable
{

    public final Tomcat tomcat = new Tomcat();

    public final Context context;

    private final CookieManager cookies = new CookieManager();

    public EmbeddedTomcat(Realm realm, Valve authenticator) throws Exception
    {
        // Each instance gets a fresh temporary base dir; addContext below initializes the server
        // from it, which sets the catalina.base that tests read before start.
        tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
        // Port 0 lets the OS pick a free port; uri reads back the real one after start.
        tomcat.setPort(0);
        context = tomcat.addContext("", null);
        // The one servlet answers every path with the URI, the user name, the roles and, for an
        // OidcPrincipal, its profile, and tests compare these strings. It casts any principal to
        // GenericPrincipal.
        Tomcat.addServlet(context, "page", new HttpServlet()
        {
            @Override
            protected void service(HttpServletRequest req, HttpServletResponse resp) throws java.io.IOException
            {
                Principal p = req.getUserPrincipal();
                resp.getWriter().print(req.getRequestURI() + " " + (p == null ? "nobody"
                        : p.getName() + " " + Arrays.toString(((GenericPrincipal) p).getRoles())
                                + (p instanceof OidcPrincipal ? " " + ((OidcPrincipal) p).getUserProfile() : "")));
            }
        });
        // Mapping "/" makes it the default servlet, so it serves every path, including /login and
        // /error.
        context.addServletMappingDecoded("/", "page");
        SecurityCollection pages = new SecurityCollection();
        pages.addPatternDecoded("/*");
        SecurityConstraint constraint = new SecurityConstraint();
        constraint.setAuthConstraint(true);
        // The role "**" admits any authenticated user, whatever their roles.
        constraint.addAuthRole("**");
        constraint.addCollection(pages);
        context.addConstraint(constraint);
        // FORM authenticators forward a failed login to /error, which the page servlet renders as
        // "/error nobody".
        context.setLoginConfig(new LoginConfig("FORM", null, "/login", "/error"));
        if (realm != null)
        {
            context.setRealm(realm);
        }
        // Because the valve is added before start, Tomcat uses it as the context's authenticator
        // instead of creating one from the login config.
        context.getPipeline().addValve(authenticator);
    }

    public EmbeddedTomcat start() throws Exception
    {
        tomcat.start();
        return this;
    }

    public URI uri(String path)
    {
        // This is only valid after start, once the connector has bound its port.
        return URI.create("http://localhost:" + tomcat.getConnector().getLocalPort() + path);
    }

    /**
     * Builds a new HttpClient for each call but shares the cookies. Passing false for
     * followRedirects lets tests see a 302 or a 401 directly.
     */
    public HttpResponse<String> send(boolean followRedirects, HttpRequest.Builder request) throws Exception
    {
        return HttpClient.newBuilder().cookieHandler(cookies)
                .followRedirects(followRedirects ? HttpClient.Redirect.NORMAL : HttpClient.Redirect.NEVER).build()
                .send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    public HttpResponse<String> get(boolean followRedirects, String path, String... headers) throws Exception
    {
        HttpRequest.Builder request = HttpRequest.newBuilder(uri(path));
        if (headers.length > 0)
        {
            // headers takes alternating names and values, for example "Authorization", "Basic
            // ...".
            request.headers(headers);
        }
        return send(followRedirects, request);
    }

    public HttpResponse<String> post(String path, String form) throws Exception
    {
        // Form posts always follow redirects, so the result is the page reached after the login
        // attempt.
        return send(true, HttpRequest.newBuilder(uri(path)).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)));
    }

    public HttpResponse<String> basic(String path, String user, String password) throws Exception
    {
        // Sends a preemptive BASIC header: "alice:secret" is Base64-encoded into "Basic
        // YWxpY2U6c2VjcmV0".
        return get(true, path, "Authorization",
                "Basic " + java.util.Base64.getEncoder().encodeToString((user + ":" + password).getBytes("UTF-8")));
    }

    @Override
    public void close() throws Exception
    {
        tomcat.stop();
        tomcat.destroy();
    }
}
