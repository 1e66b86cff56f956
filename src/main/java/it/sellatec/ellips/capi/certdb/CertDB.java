/*
 * Manages a password-protected certificate store kept in a signed INI file. It looks up, imports
 * and verifies certificates against one another, fetches missing issuers online, and merges and
 * compares two stores. Each item is keyed by the Base64 of its subject name plus "-" and a
 * counter, and findByName probes these keys from counter 0 upward. contains, add, canImport and
 * verify all build on that probe. verify walks from a certificate up through issuers found in the
 * store and records a status for each element through setStatus and setStatusItself; it throws a
 * CertDBException carrying the partial chain when the result is not trusted. Instances can be
 * shared through an LRU cache keyed by file path, which is also handed to the daemon started by
 * startUpdateControl.
 */
package it.sellatec.ellips.capi.certdb;

import zalmeno.validator.constants.ValidationProfile;
import zalmeno.validator.steps.ValidationContextParameters;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.core.Version;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.http.arubautils.UrlClient;
import it.sellatec.ellips.capi.http.arubautils.UrlReturn;
import it.sellatec.ellips.capi.http.bc.Base64;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.logging.LoggerLevel;
import it.sellatec.ellips.capi.util.ini.IniFileException;
import it.sellatec.ellips.capi.util.ini.SignedIniFile;
import it.sellatec.ellips.capi.util.map.LRUMap;
import it.sellatec.vol.utils.Constants;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import org.bouncycastle.util.encoders.DecoderException;
import org.slf4j.Logger;

public class CertDB {

	private static Logger		logger			= EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

	/**
	 * Shared instances keyed by file path only, created with capacity argument 10; getInstance
	 * fills it and the update-control thread receives the same map.
	 */
	private static LRUMap<String, CertDB>		dbCache			= new LRUMap<String, CertDB>(10);
													
	/**
	 * Thread and its runnable exist only between startUpdateControl and stopUpdateControl; both
	 * fields are read and written under the class lock.
	 */
	private static Thread			 	thControlloCertDb = null;
	private static ThreadControlloCertDb 	thObjControlloCertDb = null;
	private String 				filePath		= null;
	private SignedIniFile 		db 			= null;
	/**
	 * Password bytes used for the initial load, every store and every refresh; changePwd replaces
	 * them.
	 */
	private byte[]				dbPwd 		= null;
	/**
	 * File timestamp taken after the last load or store, -1 before either; refresh reloads only
	 * when the file is newer than this.
	 */
	private long				lastModified    = -1;
	/**
	 * Store format version written into the file header together with the library version.
	 */
	private final String        cdbVersion     = "100";
	
	/**
	 * Lowercased caIssuer links that failed in resolveChainOnLine; they are only ever added, so a
	 * failing link makes later calls on this instance return false at once.
	 */
	private List<String> errorUrl = new LinkedList<String>();

	public static final String CDB_DEFAULT_KEY = "1234567890AAbbCCdd";

	/**
	 * Always loads the file eagerly, because it passes false for lazy loading.
	 */
	public CertDB(String filePath, String pwd, boolean createNew)
	throws CertDBException {
		this(filePath, pwd, createNew, false);
	}
	/**
	 * Converts the password first, so a conversion failure surfaces as code 80000 before the file
	 * is touched. Other failures map to 80001 for a wrong password or altered file, 80004 for a
	 * missing file and 80005 for everything else.
	 */
	private CertDB(String filePath, String pwd, boolean createNew, boolean bLazyLoad)
	throws CertDBException {
		byte[] pwdarr = null;
		try {
			pwdarr = Util.getBytes(pwd);
		} catch (CapiException e) {
			logger.debug(e.getMessage(), e);
			throw new CertDBException(e.getMessage(), 80000);
		}
		dbPwd = pwdarr;
		this.filePath = filePath;
		try {	
			// When createNew is set but the file already exists, the existing file is kept and
			// loaded with the given password; it is not overwritten.
			if (createNew) {
				File f = new File(filePath);
				if (f.exists()) {
					logger.debug("cdb already present ...");
				} 
				else {
					logger.debug("creating new cdb ...");
					db = new SignedIniFile(String.format(Constants.CERT_DB_HEADER, this.cdbVersion, Version.getVersion()));
					db.store(filePath, pwdarr);
					logger.debug("new cdb was created");
					f = new File(filePath);
					// Taking the timestamp of the file just written keeps refresh from reloading
					// it straight away.
					lastModified = f.lastModified();
				}
			}
			// With lazy loading db stays null, and the first getDB call loads it.
			if (!bLazyLoad){
				init();
			}
		} catch (IniFileException e) {
			throw CertDBException.convertDB(e);
		} catch (UnrecoverableKeyException e) {
			throw new CertDBException("Wrong password or altered", 80001);
		} catch (FileNotFoundException e) {
			throw new CertDBException("File not found", 80004);
		} catch (IOException e) {
			throw new CertDBException("I/O error", 80005);
		} catch (CapiException e) {
			throw new CertDBException(e.getMessage(), 80005);
		} catch (Exception e) {
			throw new CertDBException(e.getMessage(), 80005);
		}
	}
	
	/**
	 * Switches the debug output of the certificate DB classes (the library's CAPI logger) on or
	 * off (back to INFO).
	 */
	public static void setDebug(boolean value) {
		EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME).update(null, value ? LoggerLevel.DEBUG : LoggerLevel.INFO);
	}

	/** The path of the DB file. */
	public String getFileName() {
		return filePath;
	}

	/**
	 * Idempotent: the null check under the class lock ensures only one control thread runs. Being
	 * a daemon, the thread does not keep the JVM alive.
	 */
	public static synchronized void startUpdateControl(){
		if(thObjControlloCertDb == null){
			thObjControlloCertDb = new ThreadControlloCertDb(dbCache);

			thControlloCertDb = new Thread(thObjControlloCertDb);
			thControlloCertDb.setDaemon(true);
			thControlloCertDb.start();
		}
	}
	
	/**
	 * Signals the runnable, then blocks in join until the thread ends. The fields are cleared
	 * afterwards so startUpdateControl can start a new thread; if join is interrupted, they stay
	 * set.
	 */
	public static synchronized void stopUpdateControl() throws InterruptedException{
		if(thObjControlloCertDb != null){
			thObjControlloCertDb.shutdown();
			thControlloCertDb.join();
			thObjControlloCertDb = null;
			thControlloCertDb = null;
		}
	}

	
	/**
	 * Uncached calls always build a new instance. Cached calls do a lock-free lookup first, then
	 * repeat it under the cache lock before creating, so two threads asking for the same path get
	 * one instance. The key is the path alone: once an entry exists, pwd and createNew are
	 * ignored.
	 */
	public static CertDB getInstance( String filePath, String pwd
			, boolean createNew, boolean cached)
	throws CertDBException {
		if (!cached) {
			return new CertDB( filePath, pwd, createNew);
		} 
		else {
			CertDB db = dbCache.get(filePath);
			if (db != null) {
				return db;
			} 
			else {
				synchronized (dbCache) {
					db = dbCache.get(filePath);
					if (db != null) {
						return db;
					} 
					else {
						db = new CertDB( filePath, pwd, createNew);
						dbCache.put(filePath, db);
						return db;
					}
				}
			}
		}
	}

	/**
	 * Loads the file on first use. Any load failure is only logged, so the method then returns
	 * null.
	 */
	private SignedIniFile getDB() {
		if (db != null) {
			return db;
		}
		try {
			init();
		} catch (IOException ex) {
			logger.error(ex.getMessage());
		} catch (UnrecoverableKeyException ex) {
			logger.error(ex.getMessage());
		} catch (IniFileException ex) {
			logger.error(ex.getMessage());
		} catch (CapiException ex) {
			logger.error(ex.getMessage());
		} catch (Exception ex) {
			logger.error(ex.getMessage());
		}
		
		return db;
	}
	
	/**
	 * Synchronized with a null check, so concurrent first callers load the file only once; the
	 * timestamp is recorded for refresh.
	 */
	private synchronized void init() throws IOException, UnrecoverableKeyException, IniFileException, CapiException, UnsupportedEncodingException, InstantiationException, InstantiationException, IllegalAccessException {
		if (db == null) {
			db = new SignedIniFile(filePath, dbPwd, CertDBItem.class);
			File f = new File(filePath);
			lastModified = f.lastModified();
		}
	}

	/**
	 * Rejects an item owned by another instance, type 0 (unknown), type 8 (suspect) and any
	 * certificate already stored. It then stores the item under the first free key for its
	 * subject.
	 */
	public void add(CertDBItem item) throws CertDBException {
		if (item.getParent() != null && item.getParent() != this) {
			throw new CertDBException("Cannot add Item, already in another DB", 80010);
		}
		if (item.getType() == 0) {
			throw new CertDBException("Cannot add item, type is UNKNOWN", 80012);
		} else if (item.getType() == 8) {
			throw new CertDBException("Cannot add item, type is SUSPECT", 80008);
		}
		int id = 0;
		String key;
		synchronized (db) {
			String cert = item.getIniPropertyStringValue("cert");
			// The duplicate check compares the item's serialized "cert" property with the same
			// property of every stored entry.
			if (getDB().containsProperty("cert", cert)) {
				throw new CertDBException("Certificate already present", 80011);
			}
			// first free key for this subject
			key = generateKeyByItem(item, id);
			// Example: with S-0 and S-1 taken for subject key S, the loop tries S-1, then S-2, and
			// stores the item under S-2.
			if (id == 0) {
				while (getDB().containsObject(key)) {
					id++;
					key = generateKeyByItem(item, id);
				}
			}
			// The ID and parent are set before storing, so the stored object already carries its
			// key and owner.
			item.setID(key);
			item.setParent(this);
			getDB().setObject(key, item);
		}
	}
	
	static String generateKeyByItem(CertDBItem item, int counter){
		return generateKeyByName(item.getSubject(), counter);
	}

	// key format: base64(name) + "-" + counter
	static String generateKeyByName(String name, int counter){
		String strReturn = null;
		try {
			strReturn = new String(Base64.encode(name.getBytes("UTF-8"))) + "-" + counter;
		} catch (UnsupportedEncodingException ex) {
			logger.error(ex.getMessage(), ex);
		}
		
		return strReturn;
	}

	/**
	 * IDs made only of digits are normalised through Integer before removal; for example "007" is
	 * removed under key "7". Keys built by generateKeyByName contain "-" plus Base64 text, fail
	 * the parse and are removed as given.
	 */
	public void delete(CertDBItem item) throws CertDBException {
		synchronized (db) {
			// numeric ids come from the old key format
			boolean oldKeyFormat = true;
			try{
				Integer.parseInt(item.getID());
			}
			catch (NumberFormatException ex){
				oldKeyFormat = false;
			}
			if(oldKeyFormat){
				getDB().removeObject(new Integer(item.getID()).toString());
			}
			else{
				getDB().removeObject(item.getID());
			}
		}
	}
	
	/**
	 * Returns false when the certificate is not found by contains or when reading it throws.
	 * Otherwise it overwrites the entry under the item's own ID, which must already be set by add
	 * or getEntry.
	 */
	public boolean update(CertDBItem item) throws CertDBException {
		try{
			synchronized (db) {
				if(contains(item.getCert(false)) == null)
					return false;
				
				getDB().setObject(item.getID(), item);
			}
		}
		catch(CapiException ex){
			return false;
		}
		
		return true;
	}
	
	public CertDBItem[] list(int type)
	throws CertDBException {
		// Usage filter 127 switches usage filtering off in the two-argument list.
		return list(type, 127);
	}

	/**
	 * type is a bit mask matched against each item's type with AND; for example, list(6) returns
	 * types 2 and 4 but not type 1. Unless usageFilter is 127, an item must also share at least
	 * one usage bit with it. Every item goes through getEntry, so each one returned has its parent
	 * and ID set.
	 */
	public CertDBItem[] list(int type, int usageFilter)
	throws CertDBException {
		logger.debug("getting object list ... ");
		String[] ids = getDB().getObjectList2();
		logger.debug("selecting items list ... ");
		Vector<CertDBItem> allDbs = new Vector<CertDBItem>();
		for (int i = 0; i < ids.length; i++) {
			CertDBItem item = getEntry(ids[i]);
			if (usageFilter != 127 && 
					     ((usageFilter & item.getUsage()) == 0)) {
				logger.debug("list: skipped usage for "+ item.getName());
			} else {
				if ((type & item.getType()) > 0) {
					allDbs.addElement(item);
				}
			}
		}
		logger.debug("returning items list ... ");
		CertDBItem[] dbs = new CertDBItem[allDbs.size()];
		for (int i = 0; i < allDbs.size(); i++) {
			dbs[i] = allDbs.elementAt(i);
		}
		return dbs;
	}

	public int getSize()
	{
		return getDB().size();
	}
	
	/**
	 * Fills the caller's list with the issuers found or downloaded, in order from the certificate
	 * upward.
	 */
	public void onLineVerify(NetworkConfig config,byte[] cert, List<CertDBItem> chain) throws CapiException {
		intOnLineVerify(config, cert, chain);
	}
	
	/**
	 * Encodes the item's certificate and verifies it online; an encoding failure becomes
	 * CapiException 30005.
	 */
	public CertDBItem[] onLineVerify(NetworkConfig config, CertDBItem dbItem) throws CapiException {
		byte[] encCert = new byte[0];
		try {
			encCert = dbItem.getCertificate().getInternalCert().getEncoded();
		} catch (CertificateEncodingException e) {
			logger.error(e.getMessage(),e);
			throw new CapiException("Invalid certificate", 30005, e);
		}
		return intOnLineVerify(config, encCert);
	}
	
	public CertDBItem[] onLineVerify(NetworkConfig config, byte[] cert) throws CapiException {
		return intOnLineVerify(config, cert);
	}
	
	/**
	 * Takes the signer certificate and the network configuration from the validation context.
	 */
	public CertDBItem[] onLineVerify(ValidationContextParameters contextParams) throws CapiException {
		byte[] encCert = new byte[0];
		try {
			encCert = contextParams.getSignerCertificate().getCert().getInternalCert().getEncoded();
		} catch (CertificateEncodingException e) {
			logger.error(e.getMessage(),e);
			throw new CapiException("Invalid certificate", 30005, e);
		}
		return intOnLineVerify(contextParams.getConfig().getNetConfiguration(), encCert);
	}
	
	/**
	 * Collects the chain into a fresh list and returns it as an array.
	 */
	private CertDBItem[] intOnLineVerify(NetworkConfig config, byte[] cert) throws CapiException {
		List<CertDBItem> chain = new ArrayList<CertDBItem>();

		intOnLineVerify(config,cert,chain);
		return chain.toArray(new CertDBItem[chain.size()]);
	}
	
	/**
	 * Tries local verification first. On failure it downloads the caIssuer of the highest element
	 * reached, imports it and appends it to the chain, then verifies that download recursively.
	 * Recursion stops, rethrowing the original exception, when there is no caIssuer, the
	 * certificate is self-issued or the download fails. Each downloaded issuer is added to the
	 * store only after the recursive check above it returns, so the topmost one is added first.
	 */
	private void intOnLineVerify(NetworkConfig config,byte[] cert, List<CertDBItem> chain) throws CapiException {
		try {
			// Parses the certificate three times, but only when debug logging is on.
			if(logger.isDebugEnabled())
				logger.debug("verify chain element: " + new Certificate(cert).getName() + ", " +  new Certificate(cert).getOcspUrl() + ", " + Arrays.toString(new Certificate(cert).getCdpURLs()));
			verify(cert, null, chain);
		}
		catch (CapiException ex) {
			// local verification failed: try to download the missing issuer
			Certificate objCert;
			// After a partial local walk, the chain's last element is the highest issuer found,
			// and its own issuer is the one missing.
			if(!chain.isEmpty()){
				objCert = new Certificate(chain.get(chain.size()-1).getCert(true));
			}
			else
				objCert = new Certificate(cert);

			if(Util.isNullOrEmpty(objCert.getCaIssuer())) {
				throw ex;
			}
			
		   	// A self-issued certificate has no further issuer to fetch.
		   	if(objCert.getIssuerDN().equals(objCert.getSubjectDN()))
		   		throw ex;

			UrlClient client = new UrlClient(config, logger);
			UrlReturn ret;

			ret = client.downloadUrl(objCert.getCaIssuer(), null, null);
			if(ret == null || ret.getStatus() == null || !ret.getStatus().equals("OK") || ret.getData() == null)
				throw ex;

			// canImport throws if the downloaded issuer is already stored, and that exception
			// propagates. Source 4 marks the item as downloaded.
			CertDBItem dbItem = canImport(ret.getData());
			dbItem.setSource(4);
			chain.add(dbItem);
			
			byte[] encCert = new byte[0];
			try {
				encCert = dbItem.getCertificate().getInternalCert().getEncoded();
			} catch (CertificateEncodingException e) {
				logger.error(e.getMessage(),e);
				throw new CapiException("Invalid certificate", 30005, e);
			}
			// Same chain list, so the next level's downloads append after this one.
			onLineVerify(config,encCert,chain);

			add(dbItem);
		}
	}
	
	/**
	 * Follows caIssuer links to build dbItems without checking any signature against the store. It
	 * returns true only when it reaches a self-signed certificate, signalled by detail reason 0.
	 * Any other outcome returns false and records the failing link in errorUrl.
	 */
	public boolean resolveChainOnLine(NetworkConfig config,byte[] cert, LinkedList<CertDBItem> dbItems) throws CapiException {
		boolean bRet = false;
		String caIssuerLink = "";
		
		try {
			Certificate objCert = new Certificate(cert);
			
			// detail reason 0 marks the end of a complete chain
		   	if(objCert.getIssuerDN().equals(objCert.getSubjectDN()))
		   		throw new CapiException("this is self-signed certificate", 30005,0);

			caIssuerLink = objCert.getCaIssuer();
			if(Util.isNullOrEmpty(caIssuerLink)){
				throw new CapiException("current certificate has not caIssuer information: incomplete chain", 30005,1);
			}
			
			// Lowercasing makes the errorUrl lookup case-insensitive.
			caIssuerLink = caIssuerLink.toLowerCase();
			if(errorUrl.contains(caIssuerLink))
				return false;
			
			byte[] caIssuerByteCert = null;
			UrlClient client = new UrlClient(config, logger);
			UrlReturn ret;

			// Download and decode failures inside this block are swallowed; they leave
			// caIssuerByteCert null and are reported below with detail reason 2.
			try{
			    ret = client.downloadUrl(caIssuerLink, null, null);
				if(ret == null || ret.getStatus() == null || !ret.getStatus().equals("OK") || ret.getData() == null || ret.getData().length == 0)
						throw new CapiException("unable to download the caIssuer certificate", 30005,1);

				caIssuerByteCert = Util.getBytesFromPemOrBase64(ret.getData());
			}
			catch(Exception ex){}
			
			if(caIssuerByteCert == null)
				throw new CapiException("unable to download the caIssuer certificate", 30005,2);

			// canImport throws a CertDBException when the issuer is already stored; that case is
			// not logged below but still ends this path with false.
			CertDBItem caIssuerItem = canImport(caIssuerByteCert);
			
			// Comparing raw certificate bytes with every item already collected stops a link that
			// points back into the chain.
			for(int i = 0; i < dbItems.size(); i++){
				if(Arrays.equals(dbItems.get(i).getCert(true), caIssuerItem.getCert(true)))
					throw new CapiException("caIssuer certificate is not as expected: chain loop!", 30005,1);
			}
			
			dbItems.add(caIssuerItem);
			
			// The recursive result is this call's result.
			bRet = resolveChainOnLine(config,caIssuerItem.getCert(true) , dbItems);
		} 
		catch (CapiException ex) {
			// Only the self-signed stop (detail reason 0) counts as success; CertDBExceptions are
			// not logged.
			if(ex.getDetailReason() == 0)
				bRet = true;
			else if(!(ex instanceof CertDBException))
				logger.info(ex.getMessage() + " -> " + caIssuerLink);
		}
		catch (DecoderException ex) {
			logger.info("unable to decode caIssuer certificate " + caIssuerLink);
		}	
		catch(Exception ex){
			logger.error(ex.getMessage(), ex);
		}

		// Failure marks each link on the path. Example: A's link downloads B, and B's link fails;
		// the inner call records B's link and returns false, and this level then records A's link
		// too.
		if(!bRet && !errorUrl.contains(caIssuerLink)){
			errorUrl.add(caIssuerLink);
		}
		return bRet; 
	}
	
	/**
	 * Verifies raw certificate bytes, which are looked up in the store first.
	 */
	public CertDBItem[] verify(byte[] cert)
	throws CertDBException, CapiException {
		logger.debug("verifying cert byte[]");
		return verify(cert, null, null);
	}

	/**
	 * Verifies an item already in hand, skipping the store lookup for the starting certificate.
	 */
	public CertDBItem[] verify(CertDBItem cert)
	throws CertDBException, CapiException {
		logger.debug("verifying cert DBItem");
		return verify(null, cert, null);
	}

	/**
	 * The old password must match the in-memory bytes, and any failure in that check is reported
	 * as 80002. The new password is then written to the instance's own file. If that store fails,
	 * the in-memory password goes back to the old one and the store error is rethrown.
	 */
	public void changePwd(String oldPwd, String newPwd)
	throws CertDBException {
		try{
			if (!Util.equalsBlock(Util.getBytes(oldPwd), dbPwd)) {
				throw new CertDBException("Wrong password", 80002);
			}
		} catch (Exception e){
			logger.debug(e.getMessage(), e);
			throw new CertDBException("Wrong password", 80002);
		}
		try {
			dbPwd = Util.getBytes(newPwd);
		} catch (CapiException e) {
			logger.debug(e.getMessage(), e);
			throw new CertDBException(e.getMessage(), 80000);
		}
		logger.debug("changing pwd to DB...");
		try {
			store();
			logger.debug("changed  pwd to DB...");
		} catch (CertDBException cdbe) {
			logger.debug(cdbe.getMessage(), cdbe);
			try {
				dbPwd = Util.getBytes(oldPwd);
			} catch (CapiException e) {
				logger.debug(e.getMessage(), e);
				throw new CertDBException(e.getMessage(), 80000);
			}
			throw cdbe;
		}
	}

	public CertDBItem canImport (byte[] cert)
	throws CapiException, CertDBException{
		return canImport(cert, null);
	}
	
	/**
	 * Defaults to source type 2.
	 */
	public CertDBItem canImport (byte[] cert, List<CertDBItem.EllipsUsage> ellipsUsages)
	throws CapiException, CertDBException{
		return canImport(cert, ellipsUsages, 2);
	}

	/**
	 * Builds an item but does not add it; a certificate already stored is rejected with 80011.
	 * Types 1 and 2 whose issuer name matches stored entries must verify against one of them,
	 * unless sourceType is 1. With no such entries the switch falls through to case 4 and accepts
	 * the item. Type 8 gives 80008 and any other type 80012.
	 */
	public CertDBItem canImport (byte[] cert, List<CertDBItem.EllipsUsage> ellipsUsages, int sourceType)
	throws CapiException, CertDBException{
		Certificate c = new Certificate(cert);
		synchronized (db) {
			CertDBItem item = contains(cert);
			if (item != null) {
				throw new CertDBException("Cannot import item, already in DB", 80011);
			}
			item = new CertDBItem(null, cert, ellipsUsages);
			item.setSource(sourceType);
			
			switch (item.getType()) {
			case 1:
			case 2:
				List<String> items = findByName(CertDBUtils.getIssuerFromCert(c));
				if (!items.isEmpty()) {
					if (sourceType == 1){
						return item;
					}
					CertDBItem item_issuer = null;
					try {
						// Only success matters here; a failing issuer check rethrows the
						// CertDBException from verifyIssuers.
						item_issuer = verifyIssuers(items, c);
						return item;
					} catch (CertDBException cde) {
						logger.debug(cde.getMessage(), cde);
						throw cde;
					}
				}
			case 4: return item;
			case 8: throw new CertDBException("Cannot import a certificate altered", 80008);
			}
			throw new CertDBException("Cannot import unknown certificate", 80012);
		}
	}
	
	/**
	 * Writes to the instance's own path with checkCurrentCdb false; the overloads taking a target
	 * path pass true.
	 */
	public void store()
	throws CertDBException {
		store(filePath, false);
	}
	
	public void store(String filePath)
	throws CertDBException {
		store(filePath, true);
	}
	
	public void store(File file) throws CertDBException {
		store(file.getAbsolutePath(), true);
	}
	
	/**
	 * The header is reset to the current format and library version before every write. The
	 * timestamp is then read from the instance's own file, not from the target, so refresh keeps
	 * comparing against the instance's own file.
	 */
	private void store(String file, boolean checkCurrentCdb)
	throws CertDBException {
		try {
			getDB().setLoadTkId(String.format(Constants.CERT_DB_HEADER, this.cdbVersion, Version.getVersion()).getBytes());
			getDB().store(file, dbPwd, checkCurrentCdb);
		} catch (IniFileException e) {
			throw CertDBException.convertDB(e);
		} catch (UnrecoverableKeyException e) {
			throw new CertDBException("Wrong password or altered", 80001);
		} catch (IOException e) {
			throw new CertDBException("I/O error", 80006);
		}
		File f = new File(filePath);
		lastModified = f.lastModified();

	}
	
	/**
	 * Gets candidates by subject-name key and compares each stored certificate with the given one
	 * through Certificate.equals. Entries that fail to parse are logged and skipped. Returns the
	 * first match through getEntry, or null.
	 */
	public CertDBItem contains(byte[] cert)
	throws CapiException {
		Certificate c = new Certificate(cert);
		List<String> items = findByName(CertDBUtils.getSubjectFromCert(c));
		if(items.size() == 0) {
			return null;
		}
		for(int i = 0; i < items.size(); i++) {
			try {
				String dbcert = db.getProperty(items.get(i), "cert");
				Certificate dbcert2 = new Certificate(Util.getBytes(dbcert));
				if (dbcert2.equals(c)) {
					return getEntry(items.get(i));
				}
			} catch (Exception e) {
				logger.debug(e.getMessage(), e);
			}
		}
		return null;
	}
	
	/**
	 * The probe ends at the first missing counter. With S-0 and S-2 present but S-1 removed, only
	 * S-0 is returned; add would reuse S-1 for the next item with that subject.
	 */
	private List<String> findByName(String certName){
		List<String> lstKey = new LinkedList<String>();
		
		int id = 0;
		String key = generateKeyByName(certName,  id);
		while(getDB().getObject(key) != null){
			lstKey.add(key);
			id++;
			key = generateKeyByName(certName, id);
		}
		return lstKey;
	}

	/**
	 * Setting the parent and ID here lets add, delete and update work on items returned by
	 * lookups.
	 */
	private CertDBItem getEntry (String id) {
		CertDBItem item = (CertDBItem)getDB().getObject(id);
		item.setParent(this);
		item.setID(id);
		return item;
	}
	
	/**
	 * Runs in two phases. Until the starting certificate's issuer is settled, its status builds up
	 * in statusItself, starting at 82112. After that, each issuer is appended to tmp with its own
	 * status at the same index in tmpStatus. The pre-decrement on maxLoop allows at most 19
	 * iterations; running out throws 80000. The method returns only the issuers, never the
	 * starting certificate.
	 */
	private CertDBItem[] verify(byte[] cert, CertDBItem itself, List<CertDBItem> chain)
			throws CertDBException, CapiException {
		Vector<CertDBItem> tmp = new Vector<CertDBItem>();
		int tmp_index = -1;
		boolean end = false;
		boolean found_itself_issuer = false;
		int maxLoop = 20;
		int statusItself = 82112;
		Vector<String> tmpStatus = new Vector<String>();
		CertDBItem certItem = null;
		Certificate objCert = null;
		// A byte array is looked up in the store, and certItem stays null when it is not stored; a
		// given item is used as is.
		if (itself == null){
			objCert = new Certificate (cert);			
			certItem = contains(cert);
		} 
		else{
			objCert = itself.getCertificate();
			certItem = itself;
		}
		// walk up the chain until a trusted/untrusted item or a failure is reached
		while (!end && --maxLoop > 0) {
			if(found_itself_issuer){
				
				// tmp_index is the issuer's position above the starting certificate, with 0 for
				// the direct issuer.
				tmp.addElement(certItem);
				tmp_index++;
				if(objCert.hasUnsupportedCriticalExtension())
					setStatus(tmp_index, 82113, tmpStatus);
				
				// An issuer at index i has i CA certificates below it. Example: pathLen 0 at index
				// 1 is marked 82111 and ends the walk.
				int pathLen = objCert.getBasicConstraintsPathLen();
				if(pathLen >= 0 && tmp_index > pathLen){
					logger.debug("verify KO: violated pathLen:" + pathLen);
					setStatus(tmp_index, 82111, tmpStatus);
					
					end = true; 
					continue;
				}
				
				// Trust 2 ends the walk as a trusted anchor and trust 0 as untrusted. Any other
				// value goes on to look up this certificate's own issuer.
				int trust_val = certItem.getTrust();
				if (trust_val == 2) {
					logger.debug("verify OK: cert trusted");
					setStatus(tmp_index, 82101, tmpStatus);
					end = true;
					continue;
				} 
				else if(trust_val == 0){
					logger.debug("verify KO: cert UNtrusted");
					setStatus(tmp_index, 82111, tmpStatus);
  					end = true;
					continue;
				}
				logger.debug("verify: inheriting status from parent");

			}
			else{
					
				if(objCert.hasUnsupportedCriticalExtension()) {
					logger.debug("hasUnsupportedCritExt");
					statusItself = setStatusItself(82113, statusItself);
				}
				
				// A starting certificate not in the store always goes on to the issuer lookup.
				if (certItem != null) {
					logger.debug("verify: cert is already in CertDB");
					
					int trust_val = certItem.getTrust();
					if (trust_val == 2) {
						logger.debug("verify OK: cert trusted");
						statusItself = setStatusItself(82101, statusItself);
	     				end = true;
						continue;
					} 
					else if(trust_val == 0){
						logger.debug("verify KO: cert UNtrusted");
						statusItself = setStatusItself(82111, statusItself);
	  					end = true;
	  					continue;
					}
					logger.debug("verify: inheriting status from parent");
				}
	    		
			}
			
			List<String> items =  findByName(CertDBUtils.getIssuerFromCert(objCert)); 
			CertDBItem item_verified = null;
			try {
				item_verified = verifyIssuers(items, objCert);
				// Status 82100 goes on the element whose issuer has just verified, not on the
				// issuer itself.
				if(found_itself_issuer){
					setStatus(tmp_index, 82100, tmpStatus);
				}
				else{
					statusItself = setStatusItself(82100, statusItself);
					found_itself_issuer = true;
				}
			} catch (CertDBException cde) {
				logger.debug(cde.getMessage(), cde);
				if(found_itself_issuer){
					setStatus(tmp_index, cde.getErrorCode(), tmpStatus);
				}
				else{
					statusItself = setStatusItself(cde.getErrorCode(), statusItself);
					found_itself_issuer = true;
				}
				end = true;
				continue;
			}
			// The caller's chain gets every verified issuer in walk order; online verification
			// reads its last entry.
			if (chain != null) {
				chain.add(item_verified);
			}
			Certificate newc = new Certificate(item_verified.getCert(false));
			// An issuer equal to the current certificate is self-signed, so the walk stops rather
			// than verifying it against itself; reached without a trusted item, the chain has no anchor.
			if (newc.equals(objCert)) {
				if (tmp_index >= 0) {
					setStatus(tmp_index, 82111, tmpStatus);
				}
				end = true;
			} else {
				objCert = newc;
			}
			// The verified issuer becomes the item examined for trust in the next iteration.
			certItem = item_verified;
		}
		if (maxLoop <= 0) {
			logger.debug("verify: Max number of loops reached");
			throw new CertDBException("Too many loop", 80000);
		} 
		int[] res_status = new int[tmpStatus.size()];
		CertDBItem[] res = new CertDBItem[tmp.size()];
		for (int i = 0; i < res.length; i++) {
			res[i] = tmp.elementAt(i);
			res_status[i] = Integer.parseInt(tmpStatus.elementAt(i));
		}
		// Success requires the starting certificate to be trusted (82101) or verified (82100). An
		// empty chain is returned only when the certificate itself is trusted.
		if (statusItself == 82101 ||
				statusItself == 82100) {
			if (res.length == 0) {
				if(statusItself == 82101)
					return res;
				else
					throw new CertDBException("Why VERIFIED and no chain ?", 80020);
			}
			// Any chain element whose status is not 82100 or 82101 makes the whole result 80021,
			// with the chain and statuses attached.
			for (int i = 0; i < res_status.length; i++) {
				if (res_status[i] != 82101 &&
						res_status[i] != 82100) {
					throw new CertDBException("The chain is incomplete or untrusted", 80021, res, res_status, statusItself);
				}
			}
			return res;
		} else {
			// With no chain, the code comes from statusItself: 30007 and 82111 are rethrown as
			// such, and anything else becomes 80020.
			if (res.length == 0) {
				switch (statusItself) {
				case 30007:
					throw new CertDBException("altered?", 30007, res, res_status, statusItself);
				case 82111:
					throw new CertDBException("untrusted", 82111, res, res_status, statusItself);
				default:
					throw new CertDBException("Issuer certificate not found", 80020, res, res_status, statusItself);
				}
			} else {
				throw new CertDBException("The chain is incomplete or untrusted", 80021, res, res_status, statusItself);
			}
		}
	}

	private CertDBItem verifyIssuers(List<String> dbItems, Certificate certificate) throws CertDBException {
		return verifyIssuers(dbItems, certificate, null);
	}

	/**
	 * Tries the candidates in order and returns the first whose certificate verifies the given
	 * one, and, when a profile is given, which the profile admits. A profile rejection is recorded
	 * like a failed verification. An empty list throws 82114. Otherwise it throws with the first
	 * candidate's code; for example, failures 30003 and 30007 give 30003.
	 */
	private CertDBItem verifyIssuers(List<String> dbItems, Certificate certificate,
			ValidationProfile validationProfile) throws CertDBException {
		if (dbItems.isEmpty()) {
			throw new CertDBException("no issuer(s) found in CertDB", 82114, null, null);
		}
		int[] verifyIssStatus = new int[dbItems.size()];
		CertDBItem[] verifyIss = new CertDBItem[dbItems.size()];
		for (int i = 0; i < dbItems.size(); i++) {
			verifyIss[i] = null;
			try {
				CertDBItem issuerDBItem = getEntry(dbItems.get(i));
				logger.debug("Loop "+i+": trying with "+issuerDBItem.getName());
				try {
					 certificate.verify(issuerDBItem.getCert(false));
					verifyIssStatus[i] = 82100;
					if(validationProfile != null && !issuerDBItem.isAdmittedByProfile(validationProfile)){
						throw new CapiException("issuer not admitted by selected validation profile", 1003);
					}
					return issuerDBItem;
				} catch (CapiException e) {
					logger.debug(e.getMessage(), e); 
					verifyIss[i] = issuerDBItem;
					verifyIssStatus[i] = e.getErrorCode();
				} catch (Exception e) {
					logger.debug(e.getMessage(), e);
					verifyIssStatus[i] = 1003;
				}
			}
			catch (Exception e) {
				logger.debug(e.getMessage(), e);
				verifyIssStatus[i] = 1003;
			}
		}
		logger.debug("no verified found; list status errors ...");
		for (int i = 0; i < verifyIssStatus.length; i++) {
			switch (verifyIssStatus[i])
			{
			case 1001:
				logger.debug("["+i+"]=null_args  "+verifyIssStatus[i]+":"+verifyIss[i]);
				break;
			case 30002:
				logger.debug("["+i+"]=cert_format"+verifyIssStatus[i]+":"+verifyIss[i]);
				break;
			case 30003:
				logger.debug("["+i+"]=cert_verify"+verifyIssStatus[i]+":"+verifyIss[i]);
				break;
			case 30004:
				logger.debug("["+i+"]=crtverifyss"+verifyIssStatus[i]+":"+verifyIss[i]);
				break;
			case 30006:
				logger.debug("["+i+"]=cert_subjki"+verifyIssStatus[i]+":"+verifyIss[i]);
				break;
			case 30007:
				logger.debug("["+i+"]=certaltered"+verifyIssStatus[i]+":"+verifyIss[i]);
				break;
			default:
				logger.debug("["+i+"]="+dbItems.get(i)+verifyIssStatus[i]+":"+verifyIss[i]);
				break;
			}
		}
		throw new CertDBException("issuer(s) not verified", verifyIssStatus[0], null, null);
	}
	
	
	// replaces the current status only with a more significant one
	private int setStatusItself(int newStatus, int statusItself){
		switch (statusItself) {
		case 82100:
		case 82112:
			logger.debug("status itself ex-valid set to "+newStatus);
			statusItself = newStatus;
			return statusItself;
		case 82101:
			if (newStatus != 82100) {
				logger.debug("status itself ex-valid set to "+newStatus);
				statusItself = newStatus;
				return statusItself;
			}
			// newStatus 82100 falls through and is not taken
	    case 82111:			
			if (newStatus == 82112 ||
				newStatus == 82101 ||
				newStatus == 82100) {
				break;
			}
			logger.debug("status itself ex-! set to "+newStatus);
			statusItself = newStatus;
			return statusItself;
	    case 82113:
			if (newStatus == 82112 ||
				newStatus == 82101 ||	
				newStatus == 82111 ||	
				newStatus == 82100) {
				break;
			}
			logger.debug("status itself ex-! set to "+newStatus);
			statusItself = newStatus;
			return statusItself;
		default:
			if (newStatus == 82112 ||
			   newStatus == 82101 ||	
			   newStatus == 82100 ||
			   newStatus == 82113 ||
			   newStatus == 82111) {
				break;
			}
			logger.debug("status itself ex-X set to "+newStatus);
			statusItself = newStatus;
			return statusItself;
		}
		logger.debug("status itself value ="+statusItself);
		logger.debug("not overwritten with="+newStatus);
		return statusItself;
	}

	/**
	 * Applies the same precedence as setStatusItself to one chain position; statuses are stored as
	 * strings. Callers set each position before moving to the next, so pos never exceeds the
	 * current size, as insertElementAt requires.
	 */
	private void setStatus(int pos, int newStatus, Vector tmpStatus) {
		if (pos >= tmpStatus.size()) {
			logger.debug("status appending "+newStatus+" at pos:"+pos);
			tmpStatus.insertElementAt(new Integer(newStatus).toString(), pos);
		} else {
			int status = Integer.parseInt((String)tmpStatus.elementAt(pos));
			switch (status) {
			case 82100:
			case 82112:
				logger.debug("status ex-valid set to "+newStatus);
				tmpStatus.setElementAt(new Integer(newStatus).toString(), pos);
				return;
			case 82101:
				if (newStatus != 82100) {
					logger.debug("status ex-valid set to "+newStatus);
					tmpStatus.setElementAt(new Integer(newStatus).toString(), pos);
					return;
				}
				// newStatus 82100 falls through and is not taken
		    case 82111:			
				if (newStatus == 82112 ||
					newStatus == 82101 ||
					newStatus == 82100) {
					break;
				}
				logger.debug("status ex-! set to "+newStatus);
				tmpStatus.setElementAt(new Integer(newStatus).toString(), pos);
				return;
		    case 82113:
				if (newStatus == 82112 ||
					newStatus == 82101 ||	
					newStatus == 82111 ||	
					newStatus == 82100) {
					break;
				}
				logger.debug("status ex-! set to "+newStatus);
				tmpStatus.setElementAt(new Integer(newStatus).toString(), pos);
				return;
			default:
				if (newStatus == 82112 ||
					newStatus == 82101 ||	
					newStatus == 82100 ||
					newStatus == 82113 ||
					newStatus == 82111) {
					break;
				}
				logger.debug("status ex-X set to "+newStatus);
				tmpStatus.setElementAt(new Integer(newStatus).toString(), pos);
				return;
			}
			logger.debug("status value ="+status);
			logger.debug("not overwritten with="+newStatus);
		}
	}


	public String getFilePath() {
		return filePath;
	}

	/**
	 * Deletes any file at the path, creates a fresh store there and imports each certificate
	 * through canImport and add. Certificates that fail to import or encode are skipped silently.
	 * The additions stay in memory; the file holds the empty store written at creation until store
	 * is called.
	 */
	public static CertDB instanceFromList(LinkedList<X509Certificate> certs, String filePath, String pwd)
	throws CertDBException{

		File newCdbFile = new File(filePath);
		if(newCdbFile.exists())
			newCdbFile.delete();

		CertDB db = new CertDB(filePath, pwd, true);
		if(certs == null)
			return db;
		
		for (X509Certificate cert : certs) {
			try {
				CertDBItem item = db.canImport(cert.getEncoded());
				db.add(item);
			} catch (CapiException e) {

			} catch (CertificateEncodingException e) {

			}
		}
	
		return db;
	}

	/**
	 * Builds an in-memory JKS store from items of types 2 and 4 (mask 6). Aliases are cert_
	 * followed by list position, so an entry that fails is logged and leaves a gap in the
	 * numbering.
	 */
	public KeyStore toTrustStore() throws CertDBException, KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
		KeyStore store = KeyStore.getInstance("JKS");
		store.load(null,null);
		CertDBItem[] items = list(6);
		for (int i = 0; i < items.length; i++) {
			try{
				store.setCertificateEntry("cert_"+i, items[i].getCertificate().getInternalCert());
			}
			catch (Exception ex){
				logger.error(ex.getMessage(), ex);
			}
		}
		return store;
	}

    /**
     * Reloads only when the file is newer than the last load or store. The file is read into a
     * new instance that then replaces db. If reading fails, the current db is kept.
     */
    public void refresh() throws CertDBException {
        File f = new File(filePath);
        if(lastModified < f.lastModified()){
            try {
                SignedIniFile newDb = new SignedIniFile(filePath, dbPwd, CertDBItem.class);
                // The timestamp advances only after a successful read, so a failed reload is tried
                // again on the next call.
                lastModified = f.lastModified();
                db = newDb;
            } catch (IniFileException e) {
                throw CertDBException.convertDB(e);
            } catch (UnrecoverableKeyException e) {
                throw new CertDBException("Wrong password or altered", 80001);
            } catch (FileNotFoundException e) {
                throw new CertDBException("File not found", 80004);
            } catch (IOException e) {
                throw new CertDBException("I/O error", 80005);
            } catch (Exception e) {
                throw new CertDBException(e.getMessage(), 80005);
            }
        }
        
    }
	
	public String getVersion(){
		// Returns the raw header as stored in the loaded file.
		return new String(getDB().getLoadTkId()); 
	}
	
	/**
	 * Strips the fixed prefix and returns the trimmed text before "["; for a header reading the
	 * prefix, then "100 [L]", it returns "100". A header without "[" yields null.
	 */
	public String getVersionCdbFormat(){
		String header = new String(getDB().getLoadTkId());
		if(header.contains("[")){
			header = header.replace("Ellips CertDB v. ", "");
			int index = header.indexOf("[");
			return header.substring(0, index).trim();
		}
		else
			return null;
	}
	
	/**
	 * Returns the text between "[" and the header's last character, trimmed. Without "[", it
	 * returns the whole header minus the prefix, trimmed.
	 */
	public String getVersionCAPI(){
		String header = new String(getDB().getLoadTkId());
		header = header.replace("Ellips CertDB v. ", "");
		if(header.contains("[")){
			int index = header.indexOf("[");
			String capiVer = header.substring(index+1, header.length()-1);
			capiVer = capiVer.trim();
			return capiVer;
		}
		else{
			String capiVer = header.substring(0, header.length());
			capiVer = capiVer.trim();
			return capiVer;
			
		}
	}
	 	
	@Deprecated
	public void mergeFromPreviousVersionOld(CertDB previousDB, boolean removeSystemRoots) throws CertDBException, CapiException {
		logger.info("Merge CertDB from previous version");
		logger.info("- current version: "+ getVersion());
		logger.info("- previous version: "+ previousDB.getVersion());
		
		if(!isMergeableWith(previousDB))
			throw new CapiException("current cdb is not mergeable with the previous one: previous cdb format is newer than current", 80003);

		for (CertDBItem oldItem : previousDB.list(7)) {
			
			int oldSource = oldItem.getSource();
			
			CertDBItem newItem = contains(oldItem.getCert(true));
			
			if(newItem != null){
				// The first two checks are already implied by oldSource == 0.
				if(oldSource != 3 && oldSource != 2 && newItem.getSource() != 0 && oldSource == 0)
				{
					newItem.resetEllipsUsage();
					newItem.addEllipsUsages(oldItem.getEllipsUsages());
					newItem.setSource(0);
				}
				
				continue;
			}
			
			newItem = canImport(oldItem.getCert(true), null, oldSource);
			
			if(oldSource == 3) {
				newItem.setSource(2);
				try {
					add(newItem);
				} catch (CertDBException cdbe) {
					logger.error(cdbe.getMessage(), cdbe);
				}
			}
			else {
				if(oldSource == 2){
					newItem.setSource(2);
					newItem.addEllipsUsages(oldItem.getEllipsUsages());
					add(newItem);
				}
				if(oldSource == 0 && !removeSystemRoots){
					newItem.setSource(0);
					newItem.addEllipsUsages(oldItem.getEllipsUsages());
					add(newItem);
				}
			}
		}

	}

	public void mergeFromPreviousVersion(CertDB previousDB)
			throws CertDBException, CapiException {
		mergeFromPreviousVersion(previousDB, false);
	}
	
	/**
	 * Refuses with 80003 when the previous store's format is newer, then hands each previous item
	 * and its current match, or null, to convertOldItemToNewItem.
	 */
	public void mergeFromPreviousVersion(CertDB previousDB, boolean removeSystemRoots) throws CertDBException, CapiException {
		logger.info("Merge CertDB from previous version");
		logger.info("- current version: "+ getVersion());
		logger.info("- previous version: "+ previousDB.getVersion());
		
		if(!isMergeableWith(previousDB))
			throw new CapiException("current cdb is not mergeable with the previous one: previous cdb format is newer than current", 80003);

		for (CertDBItem oldItem : previousDB.list(7)) {
			CertDBItem newItem = contains(oldItem.getCert(true));
			
			convertOldItemToNewItem(oldItem, newItem, removeSystemRoots);
		}

	}

	/**
	 * Both present: when the old source is 0 and the new one is 1 to 5, usages are replaced and
	 * the source becomes 0; other known pairs change nothing. Only the old item present: it is
	 * imported with its old source. Source 0 is added with usages unless removeSystemRoots is set,
	 * and source 1 is never added. Sources 2 and 3 are added as 2 with usages, and sources 4 and 5
	 * are added as imported. Unknown sources throw 80000; add failures are only logged, but
	 * canImport failures propagate.
	 */
	private void convertOldItemToNewItem(CertDBItem oldItem, CertDBItem newItem, boolean removeSystemRoots) throws CapiException {
		if(oldItem != null && newItem != null){
			switch (oldItem.getSource()) {
			case 0:
				switch (newItem.getSource()) {
				case 0:
					break;
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
					newItem.resetEllipsUsage();
					newItem.addEllipsUsages(oldItem.getEllipsUsages());
					newItem.setSource(0);
					break;
				default:
					throw new CapiException("Unexpected item source", 80000);
				}
				break;
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
				break;
			default:
				throw new CapiException("Unexpected item source", 80000);
			}
		}
		else if (oldItem != null){
			newItem = canImport(oldItem.getCert(true), null, oldItem.getSource());

			boolean addIt = true;
			switch (oldItem.getSource()) {
			case 0:
				if(removeSystemRoots == true){
					addIt = false;
				}
				else{
					newItem.setSource(0);
					newItem.addEllipsUsages(oldItem.getEllipsUsages());
				}
				
				break;
			case 1:
				addIt = false;
				break;
			case 2:
				newItem.setSource(2);
				newItem.addEllipsUsages(oldItem.getEllipsUsages());
				break;
			case 3:
				newItem.setSource(2);
				newItem.addEllipsUsages(oldItem.getEllipsUsages());
				break;
			case 4:
			case 5:
				break;
			default:
				throw new CapiException("Unexpected item source", 80000);
			}
			
			
			if(addIt) {
				try {
					add(newItem);
				} catch (CertDBException cdbe) {
					logger.error(cdbe.getMessage(), cdbe);
				}
			}
		}
	}

	/**
	 * A previous store without a format version is always mergeable, and a current one without it
	 * never is. Otherwise the check is a string comparison: current "100" against previous "099"
	 * passes, because '1' sorts after '0'.
	 */
	public boolean isMergeableWith(CertDB previousDB){

		if (previousDB.getVersionCdbFormat() == null)
			return true;
		
		String previousFormatVer = previousDB.getVersionCdbFormat();
		String currentFormatVer = getVersionCdbFormat();
			
		if (currentFormatVer == null)
			return false;
		
		if(currentFormatVer.compareTo(previousFormatVer) >= 0)
			return true;
		
		return false;
	}

	/**
	 * Runs up to three passes. A source-5 item is deleted unless another item of type 2 or source
	 * 5 has the same Authority Key Identifier. A deletion can orphan another item, so a pass that
	 * removed something triggers the next one; for example, A removed in pass 1 can leave B
	 * unlinked for pass 2. The inner list is re-read per item, so deletions earlier in the same
	 * pass already count. Returns the number deleted.
	 */
	public int cleanPreTSLOrphans() throws CapiException{
	
		int totDeleted = 0;
		boolean orphanFound = true;
		int maxLevel = 3;
		int level = 0;
		
		while (orphanFound && level < maxLevel) {
			orphanFound = false;
			level++;
			
			for (CertDBItem preTSLItem : list(7)) {

				if(preTSLItem.getSource() == 5) {
					byte[] pretslAKI = preTSLItem.getCertificate().getAuthorityKeyIdentifier();
					boolean hasLink = false;
					
					for (CertDBItem childItem : list(7)) {
						if (childItem.getID().equals(preTSLItem.getID())) {
							continue;
						}
						
						if ((childItem.getType() == 2) || (childItem.getSource() == 5)) {
							byte[] childAKI = childItem.getCertificate().getAuthorityKeyIdentifier();
							
							if (Util.equalsBlock(pretslAKI, childAKI)) {
								hasLink = true;
								break;
							}
						} 
					}
					
					if (!hasLink) {
						delete(preTSLItem);
						orphanFound = true;
						totDeleted++;
						logger.info("removed orphan root "+preTSLItem.getID());
					}
					
				}
			}
		}
		
		return totDeleted;
	}
	
	public CertDBDiff diffFrom(CertDB previousCdb) throws CertDBException, CapiException {
		return diffFrom(previousCdb,null);
	}
	
	/**
	 * Previous items present here but not isEqualTo are reported as updated, and those absent here
	 * as removed. Current items absent from the previous store are added. Certificates equal to
	 * any exclusion are skipped in both passes.
	 */
	public CertDBDiff diffFrom(CertDB previousCdb, ArrayList<Certificate> diffExclusions) throws CertDBException, CapiException {
		
		CertDBDiff diff = new CertDBDiff();

		for (CertDBItem prevItem : previousCdb.list(7)) {

			if(diffExclusions != null){
				boolean skip = false;
				for(int iEx = 0; iEx < diffExclusions.size(); iEx++){
					if (new Certificate(prevItem.getCert(true)).equals(diffExclusions.get(iEx))){
						skip = true;
					}
				}
				if(skip)
					continue;
			}

			CertDBItem curItem = contains(prevItem.getCert(true));
			
			if(curItem != null){
				if(!curItem.isEqualTo(prevItem)) {
					diff.addUpdated(prevItem, curItem);
				}
			}
			else{
				diff.addRemove(prevItem);
			}
		}
		
		for (CertDBItem newItem : list(7)) {

			if(diffExclusions != null){
				boolean skip = false;
				for(int iEx = 0; iEx < diffExclusions.size(); iEx++){
					if (new Certificate(newItem.getCert(true)).equals(diffExclusions.get(iEx))){
						skip = true;
					}
				}
				if(skip)
					continue;
			}
			
			CertDBItem curItem = previousCdb.contains(newItem.getCert(true));
			
			if(curItem == null){
				diff.addAdded(newItem);
			}
		}
		
		return diff;
	}
	
	/**
	 * Items with source 6 or 4 are exempt from the profile check; every other item must be
	 * admitted. A trusted root is also required: for the qualified-signature profile an item with
	 * source 1, for any other profile any item whose source is neither 6 nor 4. An empty array has
	 * no root and yields false.
	 */
	public boolean isValidChain(CertDBItem[] chain, ValidationProfile validationProfile) {
		if (chain == null) {
			return false;
		}
		boolean trustedRootPresent = false;
		boolean admittedByProfile = true;
		for (CertDBItem item : chain) {
			if(item.getSource() != 6 && item.getSource() != 4
					&& !item.isAdmittedByProfile(validationProfile)) {
				logger.debug(String.format("certificate %s is not valid for selected validation profile %s",
						item.getName(), validationProfile.name()));
				admittedByProfile = false;
			}
			if (ValidationProfile.QUALIFIED_ELECTRONIC_SIGNATURE_PROFILE.equals(validationProfile)) {
				if (1 == item.getSource()) {
					trustedRootPresent = true;
				}
			} else {
				if (6 != item.getSource() && 4 != item.getSource()) {
					trustedRootPresent = true;
				}
			}
		}
		return admittedByProfile && trustedRootPresent;
	}
	
}
