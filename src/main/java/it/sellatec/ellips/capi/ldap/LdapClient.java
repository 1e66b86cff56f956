package it.sellatec.ellips.capi.ldap;

import it.sellatec.ellips.capi.core.Trace;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;

import java.net.InetSocketAddress;
import java.net.Proxy;

import java.util.Date;
import java.util.Vector;

import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPInterruptedException;
import netscape.ldap.LDAPReferralException;
import netscape.ldap.LDAPSearchConstraints;
import netscape.ldap.LDAPSearchResults;
import netscape.ldap.LDAPSocketFactory;
import netscape.ldap.LDAPUrl;
import netscape.ldap.LDAPv2;

import org.slf4j.Logger;

/**
 * Class for communication with LDAP CA directory to retrieve certificates or
 * CRL.
 * 
 */

public class LdapClient {

	private static Logger logger = Trace.getLogger("LdapClient");

	/**
	 * Creation of LdapClient. LDAP connection will be made immediately.
	 * <p>
	 * A LdapException is returned if the connection to the server cannot be made.
	 * 
	 * @param host   host of LDAP server
	 * @param port   port of LDAP server
	 * @param baseDN base directory name for all searches
	 * @throws LdapException LdapException with errorCode=90002 if connection cannot
	 *                       be made for some reason - 90003 for other errors
	 */
	public LdapClient(String host, int port, String baseDN) throws LdapException {

		this(host, port, baseDN, 0);
	}

	/**
	 * Creation of LdapClient with limit to wait. LDAP connection will be made
	 * immediately.
	 * <p>
	 * A LdapException is returned if the connection to the server cannot be made.
	 * 
	 * @param host    host of LDAP server
	 * @param port    port of LDAP server
	 * @param baseDN  base directory name for all searches
	 * @param timeout limite di tempo in ms
	 * @throws LdapException LdapException with errorCode=90002 if connection cannot
	 *                       be made for some reason - 90003 for other errors
	 */
	public LdapClient(String host, int port, String baseDN, int timeout) throws LdapException {

		this(host, port, baseDN, timeout, (LDAPSocketFactory) null);
	}

	/**
	 * Creation of LdapClient through the LDAP proxy of the network configuration when it is a SOCKS
	 * proxy; a plain connection otherwise.
	 */
	public LdapClient(String host, int port, String baseDN, int timeout, NetworkConfig conf) throws LdapException {

		this(host, port, baseDN, timeout, conf == null || !"socks".equals(conf.getLdapProxyType()) ? null
				: conf.getLdapProxy(), conf == null || conf.getLdapProxyPort() == null || conf.getLdapProxyPort().isEmpty() ? 0
						: Integer.parseInt(conf.getLdapProxyPort()));
	}

	/**
	 * Creation of LdapClient through a SOCKS proxy (port 0 means 1080); a plain connection when
	 * socksHost is null or empty.
	 */
	public LdapClient(String host, int port, String baseDN, int timeout, String socksHost, int socksPort)
			throws LdapException {

		this(host, port, baseDN, timeout, socksHost == null || socksHost.isEmpty() ? null
				: new ProxySocketFactory(new Proxy(Proxy.Type.SOCKS,
						new InetSocketAddress(socksHost, socksPort == 0 ? 1080 : socksPort))));
	}

	/**
	 * Creation of LdapClient with a given socket factory. LDAP connection will be
	 * made immediately.
	 * <p>
	 * A LdapException is returned if the connection to the server cannot be made.
	 * 
	 * @param host    host of LDAP server
	 * @param port    port of LDAP server
	 * @param baseDN  base directory name for all searches
	 * @param timeout limite di tempo in ms
	 * @param factory LDAPSocketFactory interface, or null for a plain connection
	 * @throws LdapException LdapException with errorCode=90002 if connection cannot
	 *                       be made for some reason - 90003 for other errors
	 */
	public LdapClient(String host, int port, String baseDN, int timeout, LDAPSocketFactory factory)
			throws LdapException {

		this.baseDN = baseDN;

		this.host = host;
		this.port = port;
		this.timeout = new Integer(timeout);

		try {

			// configuring proxy
			if (factory != null) {
				logger.debug("LDAPConnection through proxy.");
				ld = new LDAPConnection(factory);
			} else {
				ld = new LDAPConnection();
			}

			ld.setOption(LDAPv2.TIMELIMIT, this.timeout);
			ld.setConnSetupDelay(0);

			logger.debug("Changed timeout limit to " + this.timeout + " ms.");

			logger.debug("Started LDAP operation at " + new Date());

			ld.connect(host, port);

			logger.debug("Ended LDAP operation at " + new Date());

		}

		catch (LDAPInterruptedException e) {
			logger.debug(null, e);
			throw new LdapException(e.getMessage(), 90020);
		}

		catch (LDAPException e) {
			logger.debug(null, e);

			switch (e.getLDAPResultCode()) {
			case LDAPException.NO_SUCH_OBJECT:
				throw new LdapException("The specified user does not exist.", 90000);

			case LDAPException.INVALID_CREDENTIALS:
				throw new LdapException("Invalid password.", 90001);

			case LDAPException.UNAVAILABLE:
				throw new LdapException("Cannot contact server", 90002);

			case LDAPException.CONNECT_ERROR:
				throw new LdapException("Cannot contact server", 90002);

			default:
				throw new LdapException(e.getMessage() + " (LDAPException " + e.getLDAPResultCode() + ")",
						90003);
			}
		} // end catch LDAPException

		catch (Exception e1) {
			logger.debug(null, e1);
			throw new LdapException(e1.getMessage(), 90003);
		} // end catch Exception

		catch (Error e2) {
			logger.debug(null, e2);
			throw new LdapException(e2.getMessage(), 90003);
		} // end catch Error

	}

	/**
	 * Creation of LdapClient with a given socket factory and authentication. LDAP
	 * connection will be made immediately.
	 * <p>
	 * A LdapException is returned if the connection to the server cannot be made.
	 * 
	 * @param host               host of LDAP server
	 * @param port               port of LDAP server
	 * @param baseDN             base directory name for all searches
	 * @param timeout            limite di tempo in ms
	 * @param factory            LDAPSocketFactory interface, or null for a plain
	 *                           connection
	 * @param ldapAuthUser       DN used to authenticate
	 * @param ldapAuthCredential password used to authenticate
	 * @throws LdapException LdapException with errorCode=90002 if connection cannot
	 *                       be made for some reason - 90003 for other errors
	 */
	public LdapClient(String host, int port, String baseDN, int timeout, LDAPSocketFactory factory,
			String ldapAuthUser, String ldapAuthCredential) throws LdapException {

		this(host, port, baseDN, timeout, factory);

		try {

			String authDN = ldapAuthUser;
			String authPW = ldapAuthCredential;

			ld.authenticate(authDN, authPW);

		}

		catch (LDAPException e) {

			close();
			throw new LdapException(e.getMessage() + " (LDAPException " + e.getLDAPResultCode() + ")",
					90003);
		} // end catch LDAPException

	}

	/**
	 * Creation of LdapClient with authentication. LDAP connection will be made
	 * immediately.
	 * <p>
	 * A LdapException is returned if the connection to the server cannot be made.
	 * 
	 * @param host               host of LDAP server
	 * @param port               port of LDAP server
	 * @param baseDN             base directory name for all searches
	 * @param timeout            limite di tempo in ms
	 * @param ldapAuthUser       DN used to authenticate
	 * @param ldapAuthCredential password used to authenticate
	 * @throws LdapException LdapException with errorCode=90002 if connection cannot
	 *                       be made for some reason - 90003 for other errors
	 */
	public LdapClient(String host, int port, String baseDN, int timeout, String ldapAuthUser, String ldapAuthCredential)
			throws LdapException {

		this(host, port, baseDN, timeout, (LDAPSocketFactory) null);

		try {

			String authDN = ldapAuthUser;
			String authPW = ldapAuthCredential;

			ld.authenticate(authDN, authPW);

		}

		catch (LDAPException e) {

			close();
			throw new LdapException(e.getMessage() + " (LDAPException " + e.getLDAPResultCode() + ")",
					90003);
		} // end catch LDAPException

	}

	/**
	 * Searches the directory for entries whose CN contains the given filter.
	 * <p>
	 * The returned array contains the DNs of the found entries.
	 * 
	 * @param cnFilter part of the CN to search for
	 * @return array of string
	 * @throws LdapException LdapException with errorCode=90003 for errors, 90005 for
	 *                       unavailable search, 90020 for interruption
	 */

	public String[] search(String cnFilter) throws LdapException {

		if (cnFilter == null || cnFilter.length() < 1)
			return advSearch("(cn=*)");

		return advSearch("(cn=*" + cnFilter + "*)");
	}

	/**
	 * Searches the directory for entries whose CN contains the given filter.
	 * <p>
	 * The returned array contains the DNs of the found entries.
	 * 
	 * @param cnFilter   part of the CN to search for
	 * @param maxEntries maximum number of entries to find
	 * @return array of string
	 * @throws LdapException LdapException with errorCode=90003 for errors, 90005 for
	 *                       unavailable search, 90020 for interruption
	 */

	public String[] search(String cnFilter, int maxEntries) throws LdapException {

		if (cnFilter == null || cnFilter.length() < 1 || cnFilter.equals("*"))
			return advSearch("(cn=*)", maxEntries);

		return advSearch("(cn=*" + cnFilter + "*)", maxEntries);
	}

	public String[] search(String cnFilter, int maxEntries, int entryType) throws LdapException {

		String cnPart = cnFilter == null ? "(cn=*)" : "(cn=*" + cnFilter + "*)";

		// 1: certification authority entries
		if (entryType == 1)
			return advSearch("(& " + cnPart + " " + "(| (objectclass=" + "ca" + ") (objectclass="
					+ "certificationAuthority" + ") ) )", maxEntries);

		// 0: person entries
		else if (entryType == 0)
			return advSearch(
					"(& " + cnPart + " " + "(objectclass=" + "person" + ") )",
					maxEntries);

		else
			throw new LdapException("Unsupported search type", 90004);
	}

	/**
	 * Advanced LDAP search. The user can pass a full ldap query and get back an
	 * array of strings with results.
	 */

	public String[] advSearch(String filter) throws LdapException {

		return advSearch(filter, -1);
	}

	/**
	 * Advanced LDAP search. The user can pass a full ldap query and get back an
	 * array of strings with results.
	 * 
	 * @param filter     the LDAP filter
	 * @param maxEntries maximum number of entries to find
	 * @return the DNs of the found entries
	 * @throws LdapException
	 */
	public String[] advSearch(String filter, int maxEntries) throws LdapException {

		Vector<String> results = new Vector<String>();

		try {

			LDAPSearchResults res = null;

			if (maxEntries <= 0) {
				res = ld.search(baseDN, LDAPv2.SCOPE_SUB, filter, null, false);

				// specify a maximum number of returned entries
			} else {
				LDAPSearchConstraints mySC = ld.getSearchConstraints();
				mySC.setMaxResults(maxEntries);

				logger.debug("searching filter=" + filter + " maxEntries=" + maxEntries);

				res = ld.search(baseDN, LDAPv2.SCOPE_SUB, filter, null, false, mySC);
			}

			int tot = 0; // temporary counter

			while (res.hasMoreElements()) {

				LDAPEntry findEntry = null;

				try {
					logger.debug(tot + " getting next entry");

					findEntry = res.next();

					String dn = findEntry.getDN();

					logger.debug(" get entry " + dn);

					// if maxEntries is specified keep only the first maxEntries results
					if (maxEntries > 0) {

						if ((tot++) < maxEntries) {
							results.addElement(dn);
						}

					}

					else {
						results.addElement(dn);
					} // end if/else maxEntries

				} // end try, for each entry

				catch (LDAPReferralException e) {

					logger.debug("Search reference: " + e.getMessage());
				}

				catch (LDAPException e) {

					logger.debug("Error: " + e.getMessage());
				}

			} // end while
		}

		catch (LDAPInterruptedException e) {
			logger.debug(null, e);
			throw new LdapException(e.getMessage(), 90020);
		} catch (LDAPException e) {
			logger.debug(null, e);
			throw new LdapException(e.getMessage(), 90005);
		} catch (Exception e) {
			logger.debug(null, e);
			throw new LdapException(e.getMessage(), 90003);
		}

		int n = results.size();
		logger.debug(n + " found entries");
		String[] r = new String[n];
		for (int i = 0; i < n; i++)
			r[i] = results.elementAt(i);
		return r;
	}

	/**
	 * Advanced LDAP search. The user can pass a full ldap query and get back an
	 * array of entries with results.
	 * 
	 * @param filter     the LDAP filter
	 * @param maxEntries maximum number of entries to find
	 * @return the found entries
	 * @throws LdapException
	 */
	public LdapEntry[] advSearchEntries(String filter, int maxEntries) throws LdapException {

		Vector<LDAPEntry> results = new Vector<LDAPEntry>();

		try {

			LDAPSearchResults res = null;

			if (maxEntries <= 0) {
				res = ld.search(baseDN, LDAPv2.SCOPE_SUB, filter, null, false);

				// specify a maximum number of returned entries
			} else {
				LDAPSearchConstraints mySC = ld.getSearchConstraints();
				mySC.setMaxResults(maxEntries);

				logger.debug("searching filter=" + filter + " maxEntries=" + maxEntries);

				res = ld.search(baseDN, LDAPv2.SCOPE_SUB, filter, null, false, mySC);
			}

			int tot = 0; // temporary counter

			while (res.hasMoreElements()) {

				LDAPEntry findEntry = null;

				try {
					logger.debug(tot + " getting next entry");

					findEntry = res.next();

					// if maxEntries is specified keep only the first maxEntries
					// results
					if (maxEntries > 0) {

						if ((tot++) < maxEntries) {
							results.addElement(findEntry);
						}

					}

					else {
						results.addElement(findEntry);
					} // end if/else maxEntries

				} // end try, for each entry

				catch (LDAPReferralException e) {

					logger.debug("Search reference: " + e.getMessage());
				}

				catch (LDAPException e) {

					logger.debug("Error: " + e.getMessage());
				}

			} // end while
		}

		catch (LDAPInterruptedException e) {
			logger.debug(null, e);
			throw new LdapException(e.getMessage(), 90020);
		} catch (LDAPException e) {
			logger.debug(null, e);
			throw new LdapException(e.getMessage(), 90005);
		} catch (Exception e) {
			logger.debug(null, e);
			throw new LdapException(e.getMessage(), 90003);
		}

		int n = results.size();
		logger.debug(n + " found entries");
		LdapEntry[] r = new LdapEntry[n];
		for (int i = 0; i < n; i++)
			r[i] = new LdapEntry(results.elementAt(i));
		return r;
	}

	/**
	 * Returns the attributes of a LDAP Entry
	 * <p>
	 * 
	 * @param DN the DN of the entry
	 * @return the entry read
	 * @throws LdapException
	 */
	public LdapEntry getEntry(String DN) throws LdapException {

		logger.debug("getting entry:" + DN);

		LDAPEntry findEntry = null;
		try {

			findEntry = ld.read(DN);

		} catch (LDAPInterruptedException e) {
			logger.debug(null, e);
			throw new LdapException(e.getMessage(), 90020);
		}

		catch (LDAPException e) {
			logger.debug(null, e);
			throw new LdapException(e.getMessage(), 90005);
		} catch (Exception e) {
			logger.debug(null, e);
			throw new LdapException(e.getMessage(), 90003);
		}

		return new LdapEntry(findEntry);
	}

	/**
	 * Closes the connection to LDAP server.
	 * <p>
	 */
	public void close() {

		if (ld != null && ld.isConnected()) {
			try {
				ld.disconnect();
			} catch (LDAPException e) {
				logger.debug(null, e);
			} catch (Exception e) {
				logger.debug(null, e);
			}
		} // end if
	}

	/**
	 * Parses an LDAP URL in the components: host, port, DN, attributes
	 * <p>
	 * 
	 * @param ldapUrl
	 * @return String[] array of the parsed URL
	 * @throws LdapException LdapException with errorCode=90010 for malformed URL
	 */
	public static String[] parseUrl(String ldapUrl) throws LdapException {

		logger.debug("Parsing url= " + ldapUrl);

		logger.debug("Checking forward slash into RDN ... ");

		// check for presence of forward slash ..
		int beg_url = ldapUrl.indexOf("//", 0);

		if (beg_url == -1) {

			throw new LdapException("Malformed URL", 90010);
		}

		logger.debug("found // at index " + beg_url);

		// find the index of the "/" separator between the host and base RDN
		int end_url = ldapUrl.indexOf("/", beg_url + 2);

		logger.debug("found end_url at index " + end_url);

		// find the index of the query token
		int query_url = ldapUrl.indexOf("?", end_url + 1);

		logger.debug("found query symbol (?) at index " + query_url);

		if ((end_url != -1) && (ldapUrl.length() > end_url))

		{
			// find some other slash
			int slash_idx = ldapUrl.indexOf("/", end_url + 1);

			if (slash_idx != -1) {
				// if slash_idx is in Query part than is admitted

				if ((query_url != -1) && (slash_idx > query_url)) {
					logger.debug("found slash in Query  ... admitted ");

				}

				else {
					// escape all others slash

					logger.debug("found not admitted slash in URI ...");

					String ldapHost = ldapUrl.substring(0, end_url + 1);

					String ldapDn = ldapUrl.substring(end_url + 1);

					String escapedDn = ldapDn.replace("/", "%2f");

					ldapUrl = ldapHost + escapedDn;

					logger.debug("escaped uri " + ldapUrl);
				}
			}
		}

		String res[] = new String[4];

		LDAPUrl url
		=
		null;

		try {

			url = new

			LDAPUrl(ldapUrl);

		}

		catch (Exception e) {
			throw new LdapException("Malformed URL", 90010);
		}

		if ((res[0] = url.

		getHost()) == null) {
			logger.debug("Host address not present");
			throw new LdapException("Malformed URL: no server", 90010);
		}

		res[1] = "" + url.

		getPort();

		if ((res[2] = url.

		getDN()) == null)
			res[2] = "";
		logger.debug("url.getDN=" + res[2]);

		String[] attributes = url.

		getAttributeArray();

		if ((attributes != null) && (attributes.length >= 1))
			res[3] = attributes[0];
		else {
			logger.debug("CRL attribute not present, using default");
			res[3] = "certificateRevocationList;binary";
		} // end if/else

		logger.debug("URL= " + res[0] + " " + res[1] + " " + res[2] + " " + res[3]);

		return res;
	}

	// data members

	private LDAPConnection ld = null;
	private String baseDN = null;

	private String host = null;
	private int port = LDAPv2.DEFAULT_PORT;

	private Integer timeout = null;

} // end class LdapClient
