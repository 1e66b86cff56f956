package it.sellatec.ellips.capi.http;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.CertificateExpiredException;
import it.sellatec.ellips.capi.core.CertificateNotYetValidException;
import it.sellatec.ellips.capi.core.Trace;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.certdb.CertDB;
import it.sellatec.ellips.capi.certdb.CertDBException;
import it.sellatec.ellips.capi.certdb.CertDBItem;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * The "dummy" X509TrustManager class implementation.
 * Performs validity check and gets application help for cert validity.
 */
public class SellatecTrustManager
implements X509TrustManager {

	/**
	 * Certificate Database "devoted" to Https operations.
	 * Used for server certificate chain verify and application import.
	 */
	private CertDB cdb = null;
	/**
	 * HttpsTrustManagerInterface application interface class.
	 * Used to let choose if to continue in case of invalid/expired/untrusted
	 * server certificates.
	 * @see HttpsTrustManagerInterface
	 */
	private HttpsTrustManagerInterface tmi = null;

	/**
	 * Trace Switch.
	 * Set to true to trace method calls.
	 */
	private static boolean traceOn = false;

	/**
	 * Constructor.
	 *
	 * @param cdb CertDB charon application certdb
	 * @param tmi HttpsTrustManagerInterface application interface class
	 * to let choose in case of invalid/expired/untrusted
	 * server certificates.
	 * @throws CertDBException
	 * @see HttpsTrustManagerInterface
	 */
	public SellatecTrustManager(CertDB cdb, HttpsTrustManagerInterface tmi) throws CertDBException {
		super();
		trace("actTM: constructor ");
		this.cdb = cdb;
		this.tmi = tmi;
	}//SellatecTrustManager

	/**
	 * Checks is Client is trusted.
	 * Calls checkClientTrusted. TODO put real check!
	 *
	 * @param  chain X509Certificate[]
	 * @return boolean
	 */
	//---------------------
	public boolean isClientTrusted(X509Certificate[] chain) {
		try {
			checkClientTrusted(chain, "boh");
		}//try
		catch(Exception e) {
			Trace.getLogger("HTTP").debug(e.getMessage(), e);
			return false;
		}//catch
		return true;
	}//isClientTrusted

	/**
	 * Checks if client is trusted.
	 *
	 * @param chain X509Certificate[]
	 * @param authType String The authentication type based on the client
	 * certificate
	 * @throws CertificateException thorwn if no chain param or
	 * no authType passed; thrown if chain is not trusted.
	 */
	//--------------------------------------------
	public void checkClientTrusted(X509Certificate[] chain,
			String authType)
	throws CertificateException {
		if (chain == null || chain.length == 0)
			throw new IllegalArgumentException("no chain param passed");
		if (authType == null || authType.equals(""))
			throw new IllegalArgumentException("no chain param passed");

		// TODO real client authentication

		trace("actTM: checkClientTrusted TODO client auth...");
		return;
	}//checkClientTrusted
	//====================================

	/**
	 * Checks is server is trusted.
	 * Calls checkServerTrusted. TODO put real check!
	 *
	 * @param  chain X509Certificate[]
	 * @return boolean
	 */
	//---------------------
	public boolean isServerTrusted(X509Certificate[] chain) {
		trace("isServerTrusted...");
		try {
			checkServerTrusted(chain, "boh");
		}//try
		catch(Exception e) {
			Trace.getLogger("HTTP").debug(e.getMessage(), e);
			return false;
		}//catch
		return true;
	}//isServerTrusted

	/**
	 * Checks is server is trusted.
	 *
	 * @param chain X509Certificate[]
	 * @param authType String The authentication type based on the client
	 * certificate
	 * @throws CertificateException thorwn if no chain param or
	 * no authType passed; thrown if chain is not trusted.
	 */
	//-----------------------------------------------------------
	public void checkServerTrusted(X509Certificate[] chain, String authType)
	throws CertificateException {

		trace("checkServerTrusted...");

		if (chain == null || chain.length == 0)
			throw new IllegalArgumentException("no chain param passed");
		if (authType == null || authType.equals(""))
			throw new IllegalArgumentException("no chain param passed");

		byte[] cert0 = chain[0].getEncoded();

		if (!isValid(cert0))
			throw new CertificateException("not valid");
		if (!isTrusted(cert0))
			throw new CertificateException("not trusted");

		return;
	}//checkServerTrusted
	//=========================================================

	public X509Certificate[] getAcceptedIssuers() {
		trace("actTM: getAcceptedIssuers TODO ...");
		return new X509Certificate[0];
	}


	// ------ UTILITY METHODS -----------------------

	/**
	 * Method for debug reasons.
	 *
	 * @param chain X509Certificate[]
	 */
	private void debugParam(X509Certificate[] chain, String authType) {
		trace("Authentication type: " + authType);
		trace("Server certificate chain:");
		for (int i = 0; i < chain.length; i++) {
			trace("-------- X509Certificate[" +
					i + "]=\n" + chain[i]);
		}//for -i
	}//debugParam

	/**
	 * Verifies certificate's validity calling: <br>
	 * - <tt>Certificate.isValid()</tt> and<br>
	 * - <tt>HttpsTrustManagerInterface.continueWithInvalidCert()</tt>
	 * if previous call fails.
	 *
	 * @param cert byte[] DEER encoded X509 certificate.
	 * @return boolean true if valid
	 */
	private boolean isValid(byte[] cert)  {
		boolean expired = false;
		boolean notYetValid = false;
		try {
			Certificate c = new Certificate(cert);
			trace("[isValid] Verifying validity ...");
			c.isValid();
			return true;
		}//try
		catch(CertificateExpiredException e) {
			Trace.getLogger("HTTP").debug(e.getMessage(), e);
			expired = true;
		}//catch
		catch(CertificateNotYetValidException e) {
			Trace.getLogger("HTTP").debug(e.getMessage(), e);
			notYetValid = true;
		}//catch
		catch(Exception e) {
			Trace.getLogger("HTTP").debug(e.getMessage(), e);
		}//catch
		if (tmi == null)
			return false;
		else
			return tmi.continueWithInvalidCert(cert, notYetValid, expired);

	}//isValid


	/**
	 * Verifies certificate's trusting calling: <br>
	 * - <tt>CertDB.verify(chain)</tt> where <tt>chain</tt> contains only
	 * previously retrieved <tt>cert</tt> certificate and<br>
	 * - <tt>HttpsTrustManagerInterface.continueWithUntrustedCert()</tt>
	 * if previous call return says not verified.
	 *
	 * @param cert byte[] DEER encoded X509 certificate.
	 * @return boolean true if trusted
	 */
	private boolean isTrusted(byte[] cert) {
		try {

			// get server cert in db and check (if in DB) trust state
			trace("[isTrusted] Looking for server cert in certDB ...");
			CertDBItem dbcert = cdb.contains(cert);
			if (dbcert != null) {
				if (dbcert.getTrust() == 2) {
					trace("[isTrusted] Server certificate marked as trusted.");
					return true;
				}//if
				else {
					// not verified yet
				}//else
			}//if

			// not marked in DB - do verify
			trace("[isTrusted] Verifying certDB ...");
			CertDBItem[] vres = cdb.verify(cert);
			if (vres != null && vres.length > 0) {
				trace("[isTrusted] Verified.");
				return true;
			}//if

		}//try
		catch(CertDBException e) {
			trace(e.getErrorCode() + e.getMessage());
		}//catch
		catch(CapiException e) {
			trace(e.getErrorCode() + e.getMessage());
		}//catch
		catch(Exception e) {
			Trace.getLogger("HTTP").debug(e.getMessage(), e);
		}//catch - unknown

		if (tmi == null) {
			return false;
		}//if
		else {
			return tmi.continueWithUntrustedCert(cert);
		}//else

	}//isTrusted

	/**
	 * Saves each chain certificate to a file and, if requested,
	 * imports each of them in CertDB using <tt>CertDB.canImport(cert)</tt>
	 * and stores the CertDB.
	 *
	 * @param chain X509Certificate[]
	 * @param askToImport boolean if true imports the chain in CertDB.
	 * @deprecated currently not used    
	 */
	private void backupChainAndCertDBImport(X509Certificate[] chain, boolean askToImport ) {

		trace("backupChainForCertDBImport ...");

		// save certificates to files
		for (int i = 0; i < chain.length; i++) {

			try {
				byte[] cert = chain[i].getEncoded();
				Util.saveToFile(cert, "trustMgr_chain_"+i+".cer");
			}//try
			catch(CapiException e) {
				Trace.getLogger("HTTP").debug(e.getMessage(), e);
			}//catch
			catch(Exception e) {
				Trace.getLogger("HTTP").debug(e.getMessage(), e);
			}//catch
		}//for - i
		if (!askToImport) return;


		for (int i = 0; i < chain.length; i++) {

			trace("backupChainForCertDBImport ..." + i);

			try {
				byte[] cert = chain[i].getEncoded();
				// raw import the cert
				CertDBItem item = cdb.canImport(cert);
				cdb.add(item);
				cdb.store();
				trace("backupChainForCertDBImport ..." + i + " ...OK.");
			}//try
			catch(CapiException e) {
				Trace.getLogger("HTTP").debug(e.getMessage(), e);
			}//catch
			catch(Exception e) {
				Trace.getLogger("HTTP").debug(e.getMessage(), e);
			}//catch

		}//for -i
		trace("backupChainForCertDBImport ... Done.");
		return;
	}//backupChainAndCertDBImport
	//=============================================================

	/**
	 * Utility method for debug and tracing reasons.
	 * Print string on system out if trace property set to true.
	 *
	 * @param s String string to print on system out
	 */
	private void trace(String s) {
		if (traceOn)
			Trace.getLogger("HTTP").debug("[ActTM]"+s);
	}//trace

	/**
	 * Sets trace on/off state.
	 *
	 * @param t true if trace
	 */
	public static void setTrace(boolean t) {
		traceOn = t;
	}//setTrace

}//SellatecTrustManager
