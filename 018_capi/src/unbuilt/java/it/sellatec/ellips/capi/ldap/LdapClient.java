/*
 * Opens a JNDI LDAP context to a host and port, either anonymously under a base DN or with a
 * simple bind, and reads directory entries from it as LdapEntry objects. Each constructor records
 * its NetworkConfig in a static map of CapiSocketFactory, keyed by the current thread's id, and
 * most of them also name that class as the socket factory, so construction must run on the thread
 * whose id it records. advSearchEntries pages through a subtree search under baseDN, getEntry
 * reads one DN, and the static parseUrl splits an LDAP URL into host, port, DN and attributes.
 * close, run only from finalize, closes the context and drops the map entry.
 */
package it.sellatec.ellips.capi.ldap;

import com.sun.jndi.ldap.LdapURL;

import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.net.CapiSocketFactory;

import java.util.ArrayList;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

public class LdapClient {

	/**
	 * JNDI environment handed to InitialLdapContext; the anonymous constructors replace it with a
	 * new Properties, while the bind constructors fill the instance created here.
	 */
	private Properties env = new Properties();
	
	/**
	 * Starts as a fresh NetworkConfig; the socks-proxy constructor edits this default instance,
	 * and the constructors taking a NetworkConfig replace it. close compares this same reference
	 * with the map entry before removing it.
	 */
	private NetworkConfig config = new NetworkConfig();
	public NetworkConfig getConfig() {
		return config;
	}
	public void setConfig(NetworkConfig config) {
		this.config = config;
	}

	public String getBaseDN() {
		return baseDN;
	}
	public void setBaseDN(String baseDN) {
		this.baseDN = baseDN;
	}
	public String getBaseUrl() {
		return baseUrl;
	}
	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	private LdapContext ctx;
	private String baseDN = null;
	private String baseUrl = null;
	/**
	 * Id of the constructing thread, captured during field initialisation; close uses it instead
	 * of the current thread because finalize runs on the finalizer thread.
	 */
	private final String threadId = String.valueOf(Thread.currentThread().getId());

	public LdapClient(String host, int port, String baseDN) throws LdapException
	{
		this(host, port, baseDN, 0);
	}
	
	/**
	 * Delegates to the socks-proxy constructor with a null proxy and port 0, so the proxy port is
	 * stored as an empty string.
	 */
	public LdapClient(String host, int port, String baseDN, int timeout) throws LdapException
	{
		this(host, port, baseDN, timeout, null, 0);
	}

	/**
	 * Anonymous connection that uses the caller's NetworkConfig as is; timeout goes into the
	 * provider's connect-timeout property, read in milliseconds.
	 */
	public LdapClient(String host, int port, String baseDN, int timeout, NetworkConfig conf) throws LdapException
	{
		this.config = conf;
		try 
		{
			this.baseDN = baseDN;

			baseUrl = "ldap://" + host + ":" + port;
			this.env = new Properties();
			this.env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
			this.env.put(Context.PROVIDER_URL, baseUrl);
			this.env.put(Context.SECURITY_AUTHENTICATION, "none");
			this.env.put("com.sun.jndi.ldap.connect.timeout", "" + timeout);

			// Makes the provider return userCertificate values as byte[] instead of String, which
			// is what LdapEntry's binary getters cast to.
			this.env.put("java.naming.ldap.attributes.binary", "userCertificate");

			// The socket factory class and the per-thread config must both be in place before
			// InitialLdapContext is built, because that call opens the connection.
			this.env.put("java.naming.ldap.factory.socket", CapiSocketFactory.class.getName());
			CapiSocketFactory.getThreadNetworkConfig().put("" + Thread.currentThread().getId(), config);

			this.ctx = new InitialLdapContext(this.env, null);		
		}
		catch (NamingException ex){throw new LdapException(ex.getMessage(), LdapException.LDAP_UNKNOWN, ex);}
	}
	
	/**
	 * Marks the default config as a socks proxy; a port of 0 is stored as an empty string rather
	 * than "0".
	 */
	public LdapClient(String host, int port, String baseDN, int timeout, String sockProxy, int sockProxyPort)
			throws LdapException
	{
		try
		{
			this.baseDN = baseDN;

			baseUrl = "ldap://" + host + ":" + port;
			config.setLdapProxyType("socks");
			config.setLdapProxy(sockProxy);
			config.setLdapProxyPort(sockProxyPort!=0?(""+sockProxyPort):"");

			this.env = new Properties();
			this.env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
			this.env.put(Context.PROVIDER_URL, baseUrl);
			this.env.put(Context.SECURITY_AUTHENTICATION, "none");
			this.env.put("com.sun.jndi.ldap.connect.timeout", "" + timeout);

			this.env.put("java.naming.ldap.attributes.binary", "userCertificate");

			this.env.put("java.naming.ldap.factory.socket", CapiSocketFactory.class.getName());
			CapiSocketFactory.getThreadNetworkConfig().put("" + Thread.currentThread().getId(), config);

			this.ctx = new InitialLdapContext(this.env, null);		
		}
		catch (NamingException ex){throw new LdapException(ex.getMessage(), LdapException.LDAP_UNKNOWN, ex);}
	}
	
	/**
	 * Simple bind whose principal is username@host, e.g. user "u" on host "h" binds as "u@h"; no
	 * base DN is set here, setBaseDN supplies one.
	 */
	public LdapClient(String host, int port, String username, String password) throws LdapException
	{
		baseUrl = "ldap://" + host + ":" + port;
		CapiSocketFactory.getThreadNetworkConfig().put("" + Thread.currentThread().getId(), config);

		env.put(Context.SECURITY_PRINCIPAL, username + "@" + host);
		env.put(Context.SECURITY_CREDENTIALS, password);
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, baseUrl);
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		env.put("java.naming.ldap.attributes.binary", "userCertificate");

		env.put("java.naming.ldap.factory.socket", CapiSocketFactory.class.getName());

		try { ctx = new InitialLdapContext(env, null); }
		catch (NamingException ex){throw new LdapException(ex.getMessage(), LdapException.LDAP_UNKNOWN, ex);}
	}

	/**
	 * Binds with the username exactly as given and switches to an ldaps URL when secure is true;
	 * unlike the other constructors it puts no socket factory class in the environment, so JNDI
	 * uses its default sockets for this context.
	 */
	public LdapClient(String host, int port, String username, String password, boolean secure) throws LdapException
	{
		baseUrl = "ldap://" + host + ":" + port;
		if(secure)baseUrl = "ldaps://" + host + ":" + port;
		CapiSocketFactory.getThreadNetworkConfig().put("" + Thread.currentThread().getId(), config);

		env.put(Context.SECURITY_PRINCIPAL, username);
		env.put(Context.SECURITY_CREDENTIALS, password);
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, baseUrl);
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		env.put("java.naming.ldap.attributes.binary", "userCertificate");

		try { ctx = new InitialLdapContext(env, null); }
		catch (NamingException ex){throw new LdapException(ex.getMessage(), LdapException.LDAP_UNKNOWN, ex);}
	}


	/**
	 * Same bind as the username/password constructor, but the caller's NetworkConfig is the one
	 * registered for this thread.
	 */
	public LdapClient(String host, int port, String username, String password, NetworkConfig networkConfig) throws LdapException
	{
		baseUrl = "ldap://" + host + ":" + port;
		this.config = networkConfig;
		CapiSocketFactory.getThreadNetworkConfig().put("" + Thread.currentThread().getId(), config);

		env.put(Context.SECURITY_PRINCIPAL, username + "@" + host);
		env.put(Context.SECURITY_CREDENTIALS, password);
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, baseUrl);
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		env.put("java.naming.ldap.attributes.binary", "userCertificate");

		env.put("java.naming.ldap.factory.socket", CapiSocketFactory.class.getName());

		try { ctx = new InitialLdapContext(env, null); }
		catch (NamingException ex){throw new LdapException(ex.getMessage(), LdapException.LDAP_UNKNOWN, ex);}
	}

	/**
	 * Returns false only on NameNotFoundException and lets any other naming error propagate; the
	 * search result is closed at once since only whether the lookup succeeds matters.
	 */
	private static boolean objExists(DirContext ctx, String name) throws NamingException  { 
		boolean blnReturn = true; 
		try  { 
			ctx.search(name,null).close();
		} catch (NameNotFoundException e)  {  
			blnReturn = false; 
		} catch (NamingException ne) {throw ne;} 
		return blnReturn; 
	}

	/**
	 * maxEntries is both the page size sent to the server and, when positive, a cap on the entries
	 * returned. Example: with maxEntries 100 and a server answering 40 per page, two full pages
	 * are read and the third stops after 20 entries, at 100.
	 */
	public LdapEntry[] advSearchEntries(String filter, int maxEntries) throws LdapException
	{
		ArrayList<LdapEntry> objReturn = new ArrayList<LdapEntry>();

		try
		{
			SearchControls ctls = new SearchControls();
			ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			byte[] cookie = null;

			// Paging is requested as non-critical, so a server that does not support it can still
			// answer the search.
			ctx.setRequestControls(new Control[] { new PagedResultsControl(maxEntries, false) });

			int total = 0;
			// If the base DN does not exist the loop is skipped and an empty array is returned.
			if(objExists((DirContext)ctx, baseDN))
				do
				{
					NamingEnumeration<SearchResult> lstName = ctx.search(baseDN, filter, ctls);
					while(lstName.hasMore())
					{
						SearchResult entrySearch = lstName.next();
						LdapEntry entry = new LdapEntry(entrySearch.getAttributes(), entrySearch.getNameInNamespace());
						objReturn.add(entry);

						// Stops reading the current page once the cap is reached; the same check
						// just below then closes the enumeration and leaves the paging loop.
						if (maxEntries > 0 && objReturn.size() >= maxEntries) break;
					}
					if (maxEntries > 0 && objReturn.size() >= maxEntries) { lstName.close(); break; }

					//Examine the paged results control response
					Control[] controls = ctx.getResponseControls();
					// The cookie taken from the paged response control selects the next page; a
					// null cookie, or no response control on the first page, ends the loop.
					if(controls!=null)
					{
						for(int i=0; i<controls.length; i++)
							if(controls[i] instanceof PagedResultsResponseControl)
							{
								PagedResultsResponseControl prrc = (PagedResultsResponseControl)controls[i];
								// A result size of 0 means the server gave no estimate of the
								// total.
								total = prrc.getResultSize();
								if(total != 0)
									System.out.println("***************** END-OF-PAGE " +
											"(total : " + total + ") *****************\n");
								else
									System.out.println("***************** END-OF-PAGE " + "(total: unknown) ***************\n");
								cookie = prrc.getCookie();
							}
					}
					else System.out.println("No controls were sent from the server");

					//Re-activate paged results
					ctx.setRequestControls(new Control[]{new PagedResultsControl(maxEntries, cookie, true)});
				}
				while(cookie != null);


			// Entries keep server order across pages; the paged control set last stays on the
			// context, so later operations through ctx send it as well. Any exception, not only
			// naming errors, is rethrown as LDAP_UNKNOWN.
			return objReturn.toArray(new LdapEntry[objReturn.size()]);
		}
		catch (NamingException ex){throw new LdapException(ex.getMessage(), LdapException.LDAP_UNKNOWN, ex);}
		catch (Exception ex){throw new LdapException(ex.getMessage(), LdapException.LDAP_UNKNOWN, ex);}
	}

	/**
	 * Parses DN as an LdapName before the lookup, so a malformed DN also surfaces as LdapException
	 * with LDAP_UNKNOWN; null is returned only when getAttributes yields null.
	 */
	public LdapEntry getEntry(String DN) throws LdapException
	{
		LdapEntry findEntry = null;
		try {

			LdapName name = new LdapName(DN);
			Attributes attr = ctx.getAttributes(name);

			if(attr != null)  
				findEntry = new LdapEntry(attr, DN);

			return findEntry;

		}
		catch (NamingException ex) 
		{ 
			throw new LdapException(ex.getMessage(), LdapException.LDAP_UNKNOWN, ex);
		}
	}

	/**
	 * Closes the context and removes the creating thread's entry from the network config map.
	 */
	private void close() throws NamingException
	{
		if(ctx != null)
			ctx.close();
			
		// The entry is removed only if it still holds this client's config, so a newer client
		// built on the same thread with a different config keeps its entry.
		if(CapiSocketFactory.getThreadNetworkConfig().containsKey(threadId)
				&& CapiSocketFactory.getThreadNetworkConfig().get(threadId) == config)
		{
			CapiSocketFactory.getThreadNetworkConfig().remove(threadId);
		}
	}
	
	/**
	 * close is private and called only from here, so the context and map entry are released only
	 * when the object is garbage collected.
	 */
	@Override
	protected void finalize() throws Throwable
	{
		close();
	}
	
	/**
	 * Returns four strings: host, port as text, DN (empty if absent) and the requested attributes,
	 * defaulting to certificateRevocationList;binary. Throws LDAP_MALFORMED_URL when there is no
	 * "//", when LdapURL rejects the string, or when it yields no host.
	 */
	public static String[] parseUrl(String ldapUrl) throws LdapException
	{
		//no scheme separator
		int beg_url = ldapUrl.indexOf("//", 0);
		if (beg_url == -1)
		{
			throw new LdapException("Malformed URL", LdapException.LDAP_MALFORMED_URL);
		}

		// end_url is the slash after host:port where the DN begins; query_url is the first "?"
		// after it.
		int end_url = ldapUrl.indexOf("/", beg_url+2);
		int query_url = ldapUrl.indexOf("?", end_url+1);
		
		if ((end_url != -1) && (ldapUrl.length() > end_url))
		{
			//escape slashes inside the DN so that LdapURL does not misparse it
			int slash_idx = ldapUrl.indexOf("/", end_url+1);
			// Escapes only when another slash appears before any query; then every slash after the
			// DN start, including any in the query, becomes %2f. Example: the DN cn=a/b,o=x
			// becomes cn=a%2fb,o=x.
			if ((slash_idx != -1) && ((query_url == -1) || (slash_idx <= query_url)))
			{
				String ldapHost = ldapUrl.substring(0, end_url+1);
			
				String ldapDn = ldapUrl.substring(end_url+1);
				
				String escapedDn = ldapDn.replace("/", "%2f");
				ldapUrl = ldapHost + escapedDn;
			}
		}

		String[] res = new String[4];
		
		LdapURL url = null;
		try { url = new LdapURL(ldapUrl); }
		catch (Exception e){ throw new LdapException("Malformed URL", LdapException.LDAP_MALFORMED_URL, e); }

		res[0] = url.getHost();
		if( res[0] == null)
			throw new LdapException("Malformed URL: no server", LdapException.LDAP_MALFORMED_URL);

		res[1] = "" + url.getPort();

		//base dn request
		res[2] = url.getDN();
		if(res[2] == null)
			res[2] = "";

		//attribute request
		String attributes = url.getAttributes();
		if (attributes == null)
			res[3] = "certificateRevocationList;binary";
		else
			res[3] = attributes;
		
		return res;

	}

	/**
	 * Returns the same context this client searches with, including any request controls left on
	 * it by advSearchEntries.
	 */
	public DirContext getDirContext()
	{
		return this.ctx;
	}
}
