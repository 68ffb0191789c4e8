/*
 * A JNDI object factory that resolves a resource by looking it up in another naming context, built
 * from the resource reference's attributes. getObjectInstance walks every RefAddr and skips the
 * container's own attributes. It maps four short names onto standard JNDI environment keys and
 * passes any other name through unchanged. It then opens an InitialContext with that environment,
 * looks up the jndiKey entry and closes the context before returning.
 */
package com.drarara.tool.jee.tomcat.jndi;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

public class JndiLookupFactory implements
    ObjectFactory {
  
  private Logger LOGGER = Logger.getLogger(JndiLookupFactory.class.getName());

  /**
   * jndiKey factory parameter name
   */
  private static final String JNDI_KEY_PARAM = "jndiKey";

  /**
   * initial context factory parameter name
   */
  private static final String ICF = "initialCtxFactory";
  
  /**
   * provider url parameter name
   */
  private static final String URL = "providerUrl";
  
  /**
   * security principal parameter name
   */
  private static final String USERNAME = "username";
  
  /**
   * security credentials parameter name
   */
  private static final String PASSWORD = "password";

  /**
   * factory parameters
   */
  private static final Set<String> FACTORY_PARAM = new HashSet<>(Arrays.asList("auth", "type", "scope", "singleton", "factory"));

  /**
   * Lookup method
   */
  @Override
  public Object getObjectInstance(final Object obj,final  Name name,final  Context nameCtx,final  Hashtable<?, ?> environment) throws Exception {

    Reference ref = (Reference) obj;
    Enumeration<RefAddr> addrs = ref.getAll();
    Hashtable<String, String> jndiEnvironment = new Hashtable<String, String>();
    String jndiKey = null;

    while (addrs.hasMoreElements()) {

      RefAddr addr = addrs.nextElement();

      String type = addr.getType();
      // Attributes such as auth, type, scope, singleton and factory describe the resource itself,
      // so they never reach the remote environment.
      if (!FACTORY_PARAM.contains(type)) {
        String value = (String) addr.getContent();

        if (LOGGER.isLoggable(Level.FINE)) {
          // Only the password value is masked; every other parameter, including pass-through
          // environment keys, is logged as given.
          LOGGER.fine("factory param " + type + " = " + (PASSWORD.equals(type) ? "****" : value));          
        }

        if (JNDI_KEY_PARAM.equals(type)) {
          jndiKey = value;
        } else if (ICF.equals(type)) {
          jndiEnvironment.put(javax.naming.Context.INITIAL_CONTEXT_FACTORY, value);
        } else if (URL.equals(type)) {
          jndiEnvironment.put(javax.naming.Context.PROVIDER_URL, value);
        } else if (USERNAME.equals(type)) {
          jndiEnvironment.put(javax.naming.Context.SECURITY_PRINCIPAL, value);
        } else if (PASSWORD.equals(type)) {
          jndiEnvironment.put(javax.naming.Context.SECURITY_CREDENTIALS, value);
        } else {
          // For example, an attribute java.naming.security.authentication=simple lands in the
          // environment under that exact key.
          jndiEnvironment.put(type, value);          
        }
      }
    }

    // This is checked only after the loop, so jndiKey may appear in any position; if it appears
    // twice, the last one wins.
    if (jndiKey == null) {
      throw new IllegalStateException("missing '" + JNDI_KEY_PARAM + "' mandatory parameter");
    }

    InitialContext jndiContext = new InitialContext(jndiEnvironment);
    try {
      return jndiContext.lookup(jndiKey);
    } finally {
      // Runs even when the lookup throws, and the looked-up object is already obtained before the
      // close.
      jndiContext.close();
    }
  }

}
