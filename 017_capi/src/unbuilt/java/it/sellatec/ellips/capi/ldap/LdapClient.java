/*
 * Wraps a JNDI LdapContext that each constructor opens at once, using the Sun LDAP context factory
 * with anonymous or simple bind and returning userCertificate values as binary. Before opening,
 * every constructor stores a NetworkConfig in CapiSocketFactory's thread map under the current
 * thread's id, and most name CapiSocketFactory as the socket factory. Any NamingException becomes
 * an LdapException with code 90003. advSearchEntries runs paged subtree searches under baseDN and
 * getEntry reads one entry by DN. Closing the client removes the thread entry, and the static
 * parseUrl splits an LDAP URL into host, port, DN and attributes.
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

/**
 * 
 * LDAP Wrapper.
 */
public class LdapClient {

	/**
	 * The anonymous-bind constructors replace this object, while the uid and password constructors
	 * add to the one created here.
	 */
	private Properties env = new Properties();
	/**
	 * The default instance is the one the socks constructor fills in; the constructors that take a
	 * NetworkConfig replace it, possibly with null.
	 */
	private NetworkConfig config = new NetworkConfig();
	private LdapContext ctx;
	private String baseDN = null;
	private String baseUrl = null;
	/**
	 * Captured on the constructing thread, so it matches the key the constructor registered even
	 * when close runs on another thread.
	 */
	private final String threadKey = "" + Thread.currentThread().getId();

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

	public LdapClient(String server, int port, String base) throws LdapException {
		// A timeout of 0 is passed on as the connect timeout text "0".
		this(server, port, base, 0);
	}

	public LdapClient(String server, int port, String base, int timeout) throws LdapException {
		// Reaches the socks constructor with no proxy host and port 0, so the default config gets
		// type "socks", a null host and an empty port.
		this(server, port, base, timeout, null, 0);
	}

	public LdapClient(String server, int port, String base, int timeout, NetworkConfig conf) throws LdapException {
		// The caller's config is used as is, and this constructor does not touch its proxy fields.
		this.config = conf;
		try {
			this.baseDN = base;
			baseUrl = "ldap://" + server + ":" + port;
			env = new Properties();
			env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
			env.put(Context.PROVIDER_URL, baseUrl);
			env.put(Context.SECURITY_AUTHENTICATION, "none");
			// JNDI reads this as milliseconds in text form, so the int is turned into a string.
			env.put("com.sun.jndi.ldap.connect.timeout", "" + timeout);
			// Makes JNDI return userCertificate values as byte[], which LdapEntry.getBinAttribute
			// casts to.
			env.put("java.naming.ldap.attributes.binary", "userCertificate");
			env.put("java.naming.ldap.factory.socket", "it.sellatec.ellips.capi.net.CapiSocketFactory");

			// JNDI loads the factory classes named as strings through the context class loader;
			// this changes the calling thread's loader and leaves it changed.
			Thread.currentThread().setContextClassLoader(LdapClient.class.getClassLoader());

			// Registered before the context is created, because creating it opens the connection.
			CapiSocketFactory.getThreadNetworkConfig().put("" + Thread.currentThread().getId(), this.config);

			ctx = new InitialLdapContext(env, null);

		} catch (NamingException ex) {
			throw new LdapException(ex.getMessage(), 90003, ex);
		}
	}

	/**
	 * 
	 * @param server
	 *            String
	 * @param port
	 *            int
	 * @param base
	 *            String
	 * @param timeout
	 *            int
	 * @param sockProx
	 *            String
	 * @param sockProxyPort
	 *            int
	 * @throws LdapException
	 */
	public LdapClient(String server, int port, String base, int timeout, String sockProx, int sockProxyPort)
			throws LdapException {

		try {

			this.baseDN = base;
			baseUrl = "ldap://" + server + ":" + port;

			// The type is always socks here. For example, port 1080 is stored as "1080", and 0 is
			// stored as an empty string.
			this.config.setLdapProxyType("socks");
			this.config.setLdapProxy(sockProx);
			this.config.setLdapProxyPort(sockProxyPort != 0 ? "" + sockProxyPort : "");

			env = new Properties();
			env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
			env.put(Context.PROVIDER_URL, baseUrl);
			env.put(Context.SECURITY_AUTHENTICATION, "none");
			env.put("com.sun.jndi.ldap.connect.timeout", "" + timeout);
			env.put("java.naming.ldap.attributes.binary", "userCertificate");
			env.put("java.naming.ldap.factory.socket", "it.sellatec.ellips.capi.net.CapiSocketFactory");

			Thread.currentThread().setContextClassLoader(LdapClient.class.getClassLoader());

			CapiSocketFactory.getThreadNetworkConfig().put("" + Thread.currentThread().getId(), this.config);

			ctx = new InitialLdapContext(env, null);

		} catch (NamingException ex) {
			throw new LdapException(ex.getMessage(), 90003, ex);
		}
	}

	/**
	 * 
	 * @param server
	 *            String
	 * @param port
	 *            int
	 * @param uid
	 *            String
	 * @param pwd
	 *            String
	 * @throws LdapException
	 */
	public LdapClient(String server, int port, String uid, String pwd) throws LdapException {
		// Simple bind as uid@server, for example "u" on "host" binds as "u@host". No baseDN or
		// timeout is set, and the default config is registered.
		baseUrl = "ldap://" + server + ":" + port;
		Thread.currentThread().setContextClassLoader(LdapClient.class.getClassLoader());

		CapiSocketFactory.getThreadNetworkConfig().put("" + Thread.currentThread().getId(), config);

		env.put(Context.SECURITY_PRINCIPAL, uid + "@" + server);
		env.put(Context.SECURITY_CREDENTIALS, pwd);
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, baseUrl);
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		env.put("java.naming.ldap.attributes.binary", "userCertificate");
		env.put("java.naming.ldap.factory.socket", "it.sellatec.ellips.capi.net.CapiSocketFactory");

		try {
			ctx = new InitialLdapContext(env, null);
		} catch (NamingException ex) {
			throw new LdapException(ex.getMessage(), 90003, ex);
		}
	}

	/**
	 * The ssl flag switches the scheme to ldaps. The uid is sent as given, and no socket factory
	 * property is set, so JNDI uses its default socket factory while the config is still
	 * registered for this thread.
	 */
	public LdapClient(String server, int port, String uid, String pwd, boolean ssl) throws LdapException {
		baseUrl = "ldap://" + server + ":" + port;
		if (ssl)
			baseUrl = "ldaps://" + server + ":" + port;

		Thread.currentThread().setContextClassLoader(LdapClient.class.getClassLoader());

		CapiSocketFactory.getThreadNetworkConfig().put("" + Thread.currentThread().getId(), config);

		env.put(Context.SECURITY_PRINCIPAL, uid);
		env.put(Context.SECURITY_CREDENTIALS, pwd);
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, baseUrl);
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		env.put("java.naming.ldap.attributes.binary", "userCertificate");

		try {
			ctx = new InitialLdapContext(env, null);
		} catch (NamingException ex) {
			throw new LdapException(ex.getMessage(), 90003, ex);
		}
	}

	/**
	 * 
	 * @param server
	 *            String
	 * @param port
	 *            int
	 * @param uid
	 *            String
	 * @param pwd
	 *            String
	 * @param conf
	 *            NetworkConfig
	 * @throws LdapException
	 */
	public LdapClient(String server, int port, String uid, String pwd, NetworkConfig conf) throws LdapException {
		// Same bind as the uid and password constructor, but it registers the caller's config.
		baseUrl = "ldap://" + server + ":" + port;
		this.config = conf;
		Thread.currentThread().setContextClassLoader(LdapClient.class.getClassLoader());

		CapiSocketFactory.getThreadNetworkConfig().put("" + Thread.currentThread().getId(), config);

		env.put(Context.SECURITY_PRINCIPAL, uid + "@" + server);
		env.put(Context.SECURITY_CREDENTIALS, pwd);
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, baseUrl);
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		env.put("java.naming.ldap.attributes.binary", "userCertificate");
		env.put("java.naming.ldap.factory.socket", "it.sellatec.ellips.capi.net.CapiSocketFactory");

		try {
			ctx = new InitialLdapContext(env, null);
		} catch (NamingException ex) {
			throw new LdapException(ex.getMessage(), 90003, ex);
		}

	}

	/**
	 * Only existence matters, so the result enumeration is closed at once; a missing name gives
	 * false, and any other naming error propagates.
	 */
	private static boolean objExists(DirContext ctx, String objName) throws NamingException {
		boolean blnReturn = true;
		try {
			ctx.search(objName, null).close();
		} catch (NameNotFoundException ex) {
			blnReturn = false;
		} catch (NamingException ex) {
			throw ex;
		}
		return blnReturn;
	}

	/**
	 * Search for the Entries with the specified filter.
	 * 
	 * @param filter
	 *            String
	 * 
	 * @return LdapEntry[]
	 */
	public LdapEntry[] advSearchEntries(String filter, int pagesize) throws LdapException {

		// A positive pagesize is both the requested page size and a cap on the total number of
		// entries returned. For example, with pagesize 100 and 250 matches, the first page fills
		// the list to 100, both loops break, and 100 entries come back. With pagesize 0 the loop
		// follows cookies until the server reports no more.
		ArrayList<LdapEntry> objReturn = new ArrayList<LdapEntry>();
		try {

			SearchControls ctls = new SearchControls();
			ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);

			byte[] cookie = null;

			// The first request is non-critical, so a server without paging support still answers.
			ctx.setRequestControls(new Control[] { new PagedResultsControl(pagesize, false) });

			int total = 0;

			// A missing baseDN gives an empty array instead of an exception.
			if (objExists(ctx, baseDN)) {
				do {
					NamingEnumeration<SearchResult> lstName = ctx.search(baseDN, filter, ctls);

					while (lstName.hasMore()) {

						SearchResult entrySearch = lstName.next();

						LdapEntry entry = new LdapEntry(entrySearch.getAttributes(), entrySearch.getNameInNamespace());

						objReturn.add(entry);

						if (pagesize > 0 && objReturn.size() >= pagesize) {
							break;
						}

					}
					lstName.close();

					// Leaves the paging loop as soon as the cap is reached, without asking for
					// further pages.
					if (pagesize > 0)
						if (objReturn.size() >= pagesize) {
							break;
						}

					// Examine the paged results control response
					Control[] controls = ctx.getResponseControls();
					if (controls != null) {
						for (int i = 0; i < controls.length; i++) {
							if (controls[i] instanceof PagedResultsResponseControl) {
								PagedResultsResponseControl prrc = (PagedResultsResponseControl) controls[i];
								total = prrc.getResultSize();
								if (total != 0) {
									System.out.println("***************** END-OF-PAGE " + "(total : " + total
											+ ") *****************\n");
								} else {
									System.out.println(
											"***************** END-OF-PAGE " + "(total: unknown) ***************\n");
								}
								// The JNDI control returns a null cookie when the server has no
								// more entries, which ends the do-while loop.
								cookie = prrc.getCookie();
							}
						}
					} else {
						System.out.println("No controls were sent from the server");
					}
					// Re-activate paged results
					ctx.setRequestControls(new Control[] { new PagedResultsControl(pagesize, cookie, true) });

				} while (cookie != null);
			}

			return objReturn.toArray(new LdapEntry[objReturn.size()]);

		} catch (NamingException ex) {
			throw new LdapException(ex.getMessage(), 90003, ex);
		} catch (Exception ex) {
			// Non-naming failures are wrapped with the same code as naming ones.
			throw new LdapException(ex.getMessage(), 90003, ex);
		}

	}

	/**
	 * Get Ldap Entry by the DN.
	 * 
	 * @param DN
	 *            String
	 * @exception LdapException
	 * @return LdapEntry
	 */
	public LdapEntry getEntry(String DN) throws LdapException {
		LdapEntry findEntry = null;
		try {
			// A malformed DN throws InvalidNameException, a NamingException, so it is also
			// wrapped. A null entry is returned only when the context returns null attributes.
			LdapName ldapName = new LdapName(DN);
			Attributes attr = ctx.getAttributes(ldapName);
			if (attr != null) {
				findEntry = new LdapEntry(attr, DN);
			}
		} catch (NamingException ex) {
			throw new LdapException(ex.getMessage(), 90003, ex);
		}
		return findEntry;
	}

	/**
	 * Close connection
	 * 
	 * @exception NamingException
	 */
	private void close() throws NamingException {
		// Closes the context, then removes this client's thread entry from CapiSocketFactory's
		// map.
		if (ctx != null)
			ctx.close();

		if (CapiSocketFactory.getThreadNetworkConfig()
				.containsKey(threadKey))
			CapiSocketFactory.getThreadNetworkConfig().remove(threadKey);
	}

	@Override
	protected void finalize() throws Throwable {
		// Runs close when the object is finalized, since close itself is private.
		close();
	}

	/**
	 * Returns {host, port, DN, attributes}, with an empty DN if none is given and
	 * "certificateRevocationList;binary" if no attributes are given.
	 */
	public static String[] parseUrl(String ldapUrl) throws LdapException {
		int beg_url = ldapUrl.indexOf("//", 0);
		if (beg_url == -1) {
			throw new LdapException("Malformed URL", 90010);
		}

		int end_url = ldapUrl.indexOf("/", beg_url + 2);
		// When there is no slash after the host, end_url is -1 and the '?' search starts at index
		// 0.
		int query_url = ldapUrl.indexOf("?", end_url + 1);

		// if we find a second slash after the first one we convert it to a %2f
		if (end_url != -1 && ldapUrl.length() > end_url) {
			int slash_idx = ldapUrl.indexOf("/", end_url + 1);
			if (slash_idx != -1 && (query_url == -1 || slash_idx <= query_url)) {
				String ldapHost = ldapUrl.substring(0, end_url + 1);
				String ldapDn = ldapUrl.substring(end_url + 1);

				String escapedDn = ldapDn.replace("/", "%2f");
				ldapUrl = ldapHost + escapedDn;
			}
		}

		String[] res = new String[4];

		LdapURL url = null;
		try {
			url = new LdapURL(ldapUrl);
		} catch (Exception e) {
			throw new LdapException("Malformed URL", 90010, e);
		}
		// A URL without a host is rejected with code 90010.
		if ((res[0] = url.getHost()) == null)
			throw new LdapException("Malformed URL: no server", 90010);

		res[1] = "" + url.getPort();

		if ((res[2] = url.getDN()) == null)
			res[2] = "";

		String attributes = url.getAttributes();

		if (attributes == null)
			res[3] = "certificateRevocationList;binary";
		else
			res[3] = attributes;

		return res;
	}

	public DirContext getDirContext() {
		// Returns the live context, so closing it through this reference affects this client too.
		return ctx;
	}
}
