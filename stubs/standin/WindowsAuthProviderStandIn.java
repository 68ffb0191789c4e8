/*
 * Stand-in, not part of the library: Windows logon (LogonUser) and SSPI (AcceptSecurityContext)
 * for Waffle's authenticators on a machine without Windows. Users, passwords and groups come from a
 * properties file of its own, one user a line: user=password,group,group. A Negotiate token is
 * taken as the user's name, in place of a Kerberos or NTLM ticket.
 *
 * Declared as a context <Listener>, it hands itself to the context's Waffle authenticator before
 * the context starts.
 */
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.catalina.Context;
import org.apache.catalina.Lifecycle;
import org.apache.catalina.LifecycleEvent;
import org.apache.catalina.LifecycleListener;
import org.apache.catalina.Valve;

import waffle.apache.MixedAuthenticator;
import waffle.apache.NegotiateAuthenticator;
import waffle.mock.MockWindowsIdentity;
import waffle.mock.MockWindowsSecurityContext;
import waffle.windows.auth.IWindowsAccount;
import waffle.windows.auth.IWindowsAuthProvider;
import waffle.windows.auth.IWindowsComputer;
import waffle.windows.auth.IWindowsDomain;
import waffle.windows.auth.IWindowsIdentity;
import waffle.windows.auth.IWindowsSecurityContext;

public class WindowsAuthProviderStandIn implements IWindowsAuthProvider, LifecycleListener
{

    /**
     * A relative path is resolved against catalina.base.
     */
    private String usersFile = "conf/windows-users.properties";

    public void setUsersFile(String usersFile)
    {
        this.usersFile = usersFile;
    }

    @Override
    public void lifecycleEvent(LifecycleEvent event)
    {
        if (Lifecycle.BEFORE_START_EVENT.equals(event.getType()))
        {
            for (Valve valve : ((Context) event.getLifecycle()).getPipeline().getValves())
            {
                if (valve instanceof MixedAuthenticator)
                {
                    ((MixedAuthenticator) valve).setAuth(this);
                }
                else if (valve instanceof NegotiateAuthenticator)
                {
                    ((NegotiateAuthenticator) valve).setAuth(this);
                }
            }
        }
    }

    /**
     * The user's identity with its groups; a null password is not checked.
     */
    private IWindowsIdentity identity(String username, String password)
    {
        File file = new File(usersFile);
        if (!file.isAbsolute())
        {
            file = new File(System.getProperty("catalina.base"), usersFile);
        }
        Properties users = new Properties();
        try (InputStream in = new FileInputStream(file))
        {
            users.load(in);
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
        String entry = users.getProperty(username);
        List<String> fields = entry == null ? null : Arrays.asList(entry.split(","));
        if (fields == null || password != null && !fields.get(0).equals(password))
        {
            throw new SecurityException("Logon failure: unknown user name or bad password.");
        }
        return new MockWindowsIdentity(username, fields.subList(1, fields.size()));
    }

    @Override
    public IWindowsIdentity logonUser(String username, String password)
    {
        return identity(username, password);
    }

    @Override
    public IWindowsSecurityContext acceptSecurityToken(String connectionId, byte[] token, String securityPackage)
    {
        IWindowsIdentity identity = identity(new String(token, StandardCharsets.UTF_8), null);
        return new MockWindowsSecurityContext(identity.getFqn())
        {
            @Override
            public IWindowsIdentity getIdentity()
            {
                return identity;
            }
        };
    }

    @Override
    public void resetSecurityToken(String connectionId)
    {
        // a token is accepted in one step: nothing is kept between steps
    }

    @Override
    public IWindowsIdentity logonDomainUser(String username, String domain, String password)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public IWindowsIdentity logonDomainUserEx(String username, String domain, String password, int logonType,
            int logonProvider)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public IWindowsAccount lookupAccount(String username)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public IWindowsComputer getCurrentComputer()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public IWindowsDomain[] getDomains()
    {
        throw new UnsupportedOperationException();
    }
}
