/*
 * Downloads, hashes and parses trust service status lists and applies their certificates to a
 * CertDB. getRemoteFile reads a URL fully into memory through UrlClient, using the proxy
 * credentials from netConf. getTSLHash digests that data, and parseListOfTSL turns a list-of-lists
 * URL into TSLPointer entries. parseEUStateList walks each provider's services by status group:
 * trusted and warning certificates are imported or updated with trust 2, untrusted ones with trust
 * 0, and removed ones are deleted; trusted and warning candidates are then chained online through
 * their caIssuer links. The usagesSet and netConf fields are shared by these calls, so two parses
 * running at once on one instance would share them.
 */
package it.sellatec.ellips.capi.tsl;

import it.sellatec.ellips.capi.certdb.CertDB;
import it.sellatec.ellips.capi.certdb.CertDBException;
import it.sellatec.ellips.capi.certdb.CertDBItem;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.http.arubautils.RequestData;
import it.sellatec.ellips.capi.http.arubautils.URLCredentials;
import it.sellatec.ellips.capi.http.arubautils.UrlClient;
import it.sellatec.ellips.capi.http.arubautils.UrlReturn;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;

/**
 *
 * the factory manages the TSL execution: download, parsing, importing certs
 *
 */
public class TSLParserFactory {
	private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
	/**
	 * Handed by reference to every TSL this factory builds; the setter stores the caller's list as
	 * is.
	 */
	private LinkedList<String> serviceTypeIDs = new LinkedList<String>();
	/**
	 * Passed negated as the last boolean argument of each TSL constructor, so forcing HTTPS passes
	 * false there.
	 */
	private boolean isForceHTTPS = false;
   /**
    * When false, isSuitableIntermediateRoot always returns null, so parseEUStateList never starts
    * the online caIssuer chain search.
    */
   private boolean completeChain = true;
   private NetworkConfig netConf = new NetworkConfig();
	/** IDs of the items whose usages the current parse has already set. */
	private Set<String> usagesSet = new HashSet<String>();

	public void setForceHTTPSConnections(boolean bVal) {
		isForceHTTPS = bVal;
	}

	public boolean isForcedToHTTPSConnections() {
		return isForceHTTPS;
	}

	public void setServiceTypeIDs(LinkedList<String> serviceTypeIDs) {
		this.serviceTypeIDs = serviceTypeIDs;
	}

	/**
	 * A null config is refused with false and the current configuration stays in place.
	 */
	public boolean setNetworkConfig(NetworkConfig config) {
		if (config == null)
			return false;

		netConf = config;
		return true;
	}

	public NetworkConfig getNetworkConfig() {
		return netConf;
	}

	/**
	 * The milliseconds are stored as a decimal string, e.g. 3000 becomes "3000".
	 */
	public void setConnectionTimeout(int mSec) {
		netConf.setConnectionTimeOut(String.format("%d", mSec));
	}

	public void setReadTimeout(int mSec) {
		netConf.setReadTimeOut(String.format("%d", mSec));
	}

	/**
	 * Returns an in-memory stream over the whole downloaded body, or null when the status is not
	 * "OK" or any exception occurs, so every caller must check for null.
	 */
	private InputStream getRemoteFile(String urlstr)
	{
		InputStream	inputStream = null;
		try
		{
			UrlClient urlClient = new UrlClient(netConf, logger); // %%% local netConf must be set (can be empty)
			// Only the proxy user and password come from netConf; the other two credential fields
			// are left null.
			URLCredentials urlCreds = new URLCredentials(netConf.getUserProxy(), netConf.getPasswordProxy(), null, null);
			RequestData requestData = new RequestData();
			UrlReturn urlReturn = urlClient.downloadUrl(urlstr, requestData, urlCreds);

			if (!urlReturn.getStatus().equals("OK"))
				return(null);

			byte[] urlDatas = urlReturn.getData();

			inputStream = new ByteArrayInputStream(urlDatas);
		}
		catch(Exception e) {
			logger.error("remote download exception: " + e.getMessage());
			return(null);
		}

		return inputStream;
	}

	/**
	 * Returns the lowercase hex SHA-256 of the downloaded bytes (64 characters), or the empty
	 * string on any failure, so callers test for "" rather than catch exceptions.
	 */
	public String getTSLHash(String tslUrl) {
		try {
			InputStream tslInputStream = getRemoteFile(tslUrl);
			if (tslInputStream == null) {
				logger.error("unable to get the remote " + tslUrl);
				return "";
			}

			byte[] hash;
			try {
				hash = Util.digestStreams(Constants.SHA256, tslInputStream);
			}
			catch (Exception e) {
				logger.error("error evaluating hash of " + tslUrl);
				return "";
			}
			finally	{
				// The in-memory stream is closed whether the digest succeeded or not.
				Util.closeQuietly(tslInputStream);
			}

			return new String(Hex.encode(hash));
		}
		catch (Exception ex) {
			logger.error(String.format("error evaluating TSL hash: %s", ex.getMessage()));
		}
		return "";
	}

	/**
	 *  parseListOfTSL reads the "List Of Lists TSL"
	 *  parsing it and searching for national TSLs
	 *
	 *  @param EUTSLUrl url of the remote "List Of Lists TSL"
	 *  @return the pointers to the national TSLs, or null if the url is null or empty
	 * @throws CapiException
	 */
	public List<TSLPointer> parseListOfTSL(String EUTSLUrl) throws CapiException
	{
		// Returns null for a null or empty URL; otherwise the TSL's locations are returned after
		// logging its issue date, sequence number and count.
		List<TSLPointer>	NationalStateTSLUrlList;
		TSLPointer TSLPointer;

		if (EUTSLUrl == null || EUTSLUrl.length() == 0)
			return null;

		TSLPointer = new TSLPointer(EUTSLUrl);

		/*
		 * obtain the list of TSLPointer from the list-of-list TSL
		 */
		try
		{
			TSL listOfLists = new TSL(TSLPointer, netConf, serviceTypeIDs, !isForceHTTPS);
			Date issue = listOfLists.getIssueDate();
			int seq = listOfLists.getSequenceNumber();

			NationalStateTSLUrlList = listOfLists.getTSLLocations(); // extract the list of URLs

			String str = String.format("TSL issue date: %s\nTSL sequence number:%d\nNational TSL locations found:%d\n",
					issue.toString(), seq, NationalStateTSLUrlList.size());
			logger.info(str);
			return NationalStateTSLUrlList;
		}
		catch(CapiException c) {
			logger.debug("[manageListOfList] Exception " + c.getMessage() + " code:"
					+ c.getErrorCode() + " parsing TSL " + TSLPointer.getUrl());
			throw c;
		}
	}

	/**
	 * Same parse without a temporary file, which the TSL constructor receives as null.
	 */
	public ParsingResults parseEUStateList(TSLPointer tslPointer, CertDB cdb) throws CapiException {
		return parseEUStateList(tslPointer, cdb, null);
	}

	/**
	 *
	 * load a TSLPointer and add to the certDB the certs found
	 *
	 * @return the results of parsing the TSL and updating the certDB
	 * @throws CapiException
	 */
	public ParsingResults parseEUStateList(TSLPointer tslPointer, CertDB cdb, File tempTSLFile) throws CapiException
	{
		// Counters and parsedRoots buckets in ParsingResults accumulate across every service; the
		// method returns early with empty or date-only results instead of throwing when there is
		// nothing to parse.
		TrustServiceProvider	tsp = null;
		List<TrustServiceProvider> tspServices;
		List<CertDBItem> intermediateRoots;
		List<X509Certificate> srvCert;
		TSL eulist = null;
		ParsingResults parsingResults = new ParsingResults();

		// A null pointer or database yields empty results rather than an exception.
		if ((tslPointer == null) || (cdb == null))
			return parsingResults;

		logger.debug("Parsing TSL " + tslPointer.getUrl());

		// An archived file selects the constructor without network settings; otherwise the TSL is
		// loaded with netConf and the optional temporary file.
		if (tslPointer.getArchivedFile() != null)
			eulist = new TSL(tslPointer, serviceTypeIDs, !isForceHTTPS);
		else
			eulist = new TSL(tslPointer, netConf, serviceTypeIDs, !isForceHTTPS, tempTSLFile);

		// Missing dates leave the ParsingResults defaults untouched.
		if (eulist.getIssueDate() != null)
			parsingResults.lastUpdate = eulist.getIssueDate();

		if (eulist.getNextIssueDate() != null)
			parsingResults.nextUpdate = eulist.getNextIssueDate();

		int seq = eulist.getSequenceNumber();
		// The signer certificate is read only when signature verification is enabled on the
		// pointer.
		if (tslPointer.isVerifyXMLSignature()) {
			logger.debug("[parse] TSL sequence number: " + seq);
			X509Certificate cert = eulist.getTslSignerCertificate();
			logger.debug("[parse] TSL signer: " + cert.getSubjectDN().getName());
		}

		tspServices = eulist.getTrustServiceProvider();
		// With no providers only the issue dates are reported back.
		if ((tspServices == null) || tspServices.isEmpty())
		{
			logger.debug("[parse] No TrustServiceProviders");
			logger.debug("[parse] Found 0 certificates in TSL " + tslPointer.getUrl());
			return parsingResults;
		}

		logger.debug("Found " + tspServices.size() + " TrustServiceProviders");
		parsingResults.nProviders = tspServices.size();
		CertDBItem dbItem = null;
		intermediateRoots = new ArrayList<CertDBItem>();
		// Recreated for each parse, so updateRoot resets usages the first time an item is met in
		// this list and appends them for later services of the same list.
		usagesSet = new HashSet<String>();
		for (Iterator<TrustServiceProvider> it = tspServices.iterator(); it.hasNext(); )
		{
			tsp = it.next();
			String provName = tsp.getName();
			logger.debug("[parse] TSL provider: " + provName);
			List<TSPService> tspService = tsp.getTSPService();

			logger.debug("[parse] Found " + tspService.size() + " TSL service");
			parsingResults.nServices += tspService.size();
			for (TSPService service : tspService)
			{
				logger.debug("[parse] TSL service: " + service.getName());
				srvCert = service.getCertificates();

				// A service without certificates still counts in nServices but not in nTotalCerts
				// or any status counter.
				if (srvCert.isEmpty())
					continue;

				parsingResults.nTotalCerts += srvCert.size();
				String status = service.getStatus();
				// Status groups are tested in the order trusted, warning, untrusted, removed; a
				// status outside all four adds to nTotalCerts but leaves its certificates
				// untouched.
				if (TSLStatus.isStatusIn(TSLStatus.StatusGroup.TRUSTED, status))
				{
					logger.debug("[parse] TSL service accredited certificate: found " + srvCert.size() + " certificates");
					parsingResults.nServiceTrusted++;
					for (int iCert = 0; iCert < srvCert.size(); iCert++)
					{
						try {
							byte[] rootCert = srvCert.get(iCert).getEncoded();
							// A null result means the certificate is not yet in the database and
							// goes through importRoot; otherwise the stored item is updated.
							dbItem = cdb.contains(rootCert);
							if (dbItem == null) {
								if (importRoot(cdb, service, rootCert)) {
									parsingResults.nCertImported++;
									// Re-read after import so the stored item is what enters
									// parsedRoots and the intermediate check.
									dbItem = cdb.contains(rootCert);
									parsingResults.parsedRoots.get(ParsingResults.ParsingStatus.TRUSTED.ordinal()).add(dbItem);
								} else {
									parsingResults.nCertImportSkipped++;
								}
							} else {
								// Trusted and warning services both set trust 2; only the
								// untrusted branch uses 0.
								if (updateRoot(cdb, dbItem, 2, service)) {
									parsingResults.nCertUpdated++;
									parsingResults.parsedRoots.get(ParsingResults.ParsingStatus.TRUSTED.ordinal()).add(dbItem);
								} else {
									parsingResults.nCertUpdateSkipped++;
								}
							}
							// A skipped import leaves dbItem null, so that certificate is not a
							// chain candidate; a skipped update still is.
							CertDBItem intermediateItem = (dbItem != null) ? isSuitableIntermediateRoot(dbItem) : null;
							if (intermediateItem != null)
								intermediateRoots.add(intermediateItem);
						} catch (Exception e) {
							parsingResults.nCertErrors++;
						}
					}
					// Each service type id is listed once, while the counter counts every service,
					// e.g. two QC services add "QC" once and the counter by 2.
					if (service.getAdditionalServiceInfo().isEmpty()) { // track service types without additional info
						if (!parsingResults.serviceTypeWithoutAdditionalSrvInfo.contains(TSLServiceType.urlToId(service.getType())))
							parsingResults.serviceTypeWithoutAdditionalSrvInfo.add(TSLServiceType.urlToId(service.getType()));
						parsingResults.nServiceWithoutAdditionalSrvInfo++;
					} else {
						if (!parsingResults.serviceTypeWithAdditionalSrvInfo.contains(TSLServiceType.urlToId(service.getType())))
							parsingResults.serviceTypeWithAdditionalSrvInfo.add(TSLServiceType.urlToId(service.getType()));
					}
					continue;
				} else if (TSLStatus.isStatusIn(TSLStatus.StatusGroup.WARNING, status))
				{
					logger.debug("[parse] TSL service unqualified certificate: found " + srvCert.size() + " certificates");
					parsingResults.nServiceWarning++;
					for (int iCert = 0; iCert < srvCert.size(); iCert++)
					{
						try {
							byte[] rootCert = srvCert.get(iCert).getEncoded();
							dbItem = cdb.contains(rootCert);
							if (dbItem == null) {
								if (importRoot(cdb, service, rootCert)) {
									parsingResults.nCertImported++;
									dbItem = cdb.contains(rootCert);
									parsingResults.parsedRoots.get(ParsingResults.ParsingStatus.WARNING.ordinal()).add(dbItem);
								} else {
									parsingResults.nCertImportSkipped++;
								}
							} else{
								if (updateRoot(cdb, dbItem, 2, service)) {
									parsingResults.nCertUpdated++;
									parsingResults.parsedRoots.get(ParsingResults.ParsingStatus.WARNING.ordinal()).add(dbItem);
								} else {
									parsingResults.nCertUpdateSkipped++;
								}
							}
							CertDBItem intermediateItem = (dbItem != null) ? isSuitableIntermediateRoot(dbItem) : null;
							if (intermediateItem != null)
								intermediateRoots.add(intermediateItem);
						} catch (Exception e) {
							parsingResults.nCertErrors++;
						}
					}
					if (service.getAdditionalServiceInfo().isEmpty()) { // track service types without additional info
						if (!parsingResults.serviceTypeWithoutAdditionalSrvInfo.contains(TSLServiceType.urlToId(service.getType())))
							parsingResults.serviceTypeWithoutAdditionalSrvInfo.add(TSLServiceType.urlToId(service.getType()));
						parsingResults.nServiceWithoutAdditionalSrvInfo++;
					} else {
						if (!parsingResults.serviceTypeWithAdditionalSrvInfo.contains(TSLServiceType.urlToId(service.getType())))
							parsingResults.serviceTypeWithAdditionalSrvInfo.add(TSLServiceType.urlToId(service.getType()));
					}
					continue;
				} else if (TSLStatus.isStatusIn(TSLStatus.StatusGroup.UNTRUSTED, status))
				{
					logger.debug("[parse] TSL service accreditationrevoked certificate: found " + srvCert.size() + " certificates");
					parsingResults.nServiceUntrusted++;
					for (int iCert = 0; iCert < srvCert.size(); iCert++)
					{
						try {
							byte[] rootCert = srvCert.get(iCert).getEncoded();
							dbItem = cdb.contains(rootCert);
							if (dbItem == null) {
								if (importRoot(cdb, service, rootCert)) {
									// After the import the new item is downgraded to trust 0 with
									// the service status and stored; if cdb.update fails the
									// certificate is counted as an error although it was added.
									dbItem = cdb.contains(rootCert);
									dbItem.setTrust(0);
									dbItem.setStatus(status);
									if (cdb.update(dbItem))
									{
										cdb.store();
										parsingResults.nCertImported++;
										parsingResults.parsedRoots.get(ParsingResults.ParsingStatus.UNTRUSTED.ordinal()).add(dbItem);
									}
									else
										parsingResults.nCertErrors++;
								} else {
									parsingResults.nCertImportSkipped++;
								}
							}
							else {
								if (updateRoot(cdb, dbItem, 0, service)) {
									parsingResults.nCertUpdated++;
									parsingResults.parsedRoots.get(ParsingResults.ParsingStatus.UNTRUSTED.ordinal()).add(dbItem);
								} else {
									parsingResults.nCertUpdateSkipped++;
								}
							}
						} catch (Exception e) {
							parsingResults.nCertErrors++;
						}
					}
					continue;
				} else if (TSLStatus.isStatusIn(TSLStatus.StatusGroup.REMOVED, status))
				{
					parsingResults.nServiceRemoved++;
					logger.debug("[parse] TSL service accreditationceased certificate: found " + srvCert.size() + " certificates");
					for (int iCert = 0; iCert < srvCert.size(); iCert++)
					{
						try {
							byte[] rootCert = srvCert.get(iCert).getEncoded();
							dbItem = cdb.contains(rootCert);
							// Certificates of removed services are deleted and the database stored
							// once per certificate; certificates not found are counted as skipped.
							if (dbItem != null) {
								cdb.delete(dbItem);
								cdb.store();
								parsingResults.nCertRemoved++;
								parsingResults.parsedRoots.get(ParsingResults.ParsingStatus.REMOVED.ordinal()).add(dbItem);
							} else {
								parsingResults.nCertRemoveSkipped++;
							}
						} catch (Exception e) {
							parsingResults.nCertErrors++;
						}
					}
				}
			}
		}

		// Chain completion runs only when candidates were found and the list is not the one at
		// TSL.URL_DSList.
		if(!intermediateRoots.isEmpty() && !tslPointer.getUrl().equals(TSL.URL_DSList)) {
			logger.info(String.format("%d intermediate roots found", intermediateRoots.size()));
			logger.info("-- start parsing caIssuer --");
			// Saved so the finally block can restore it; following redirects is reset to false
			// there regardless of its earlier value.
			String curTimeout = netConf.getConnectionTimeOut(); // store current connection timeout value
			netConf.setConnectionTimeOut("5000"); // set shorter connection timeout for caIssuer search
			netConf.setFollowRedirect(true); // enable following redirect for caIssuer search (actually, does not refer to a good SSL practice...)
			int nParentIssuerAdded = 0;
			LinkedList<CertDBItem> chainDBItems;
			try {
				for (int iItem = 0; iItem < intermediateRoots.size(); iItem++) {
					chainDBItems = new LinkedList<CertDBItem>();
					// When resolveChainOnLine returns true, chainDBItems holds the issuer items to
					// add.
					if (cdb.resolveChainOnLine(netConf, intermediateRoots.get(iItem).getCert(true), chainDBItems)) {
						for (int iRoot = 0; iRoot < chainDBItems.size(); iRoot++) {
							CertDBItem curDBItem = chainDBItems.get(iRoot);
							// Source 5 marks items found through caIssuer; updateRoot turns
							// sources 3, 4 and 5 back into 1 when the same certificate later
							// appears in a TSL.
							curDBItem.setSource(5);
							curDBItem.resetEllipsUsage();
							curDBItem.addEllipsUsage(CertDBItem.EllipsUsage.GENERIC_TRUSTED_ROOT);
							curDBItem.setTslId(""); // caIssuer is not a TSL...
							try {
								// A failed add is counted and the rest of the chain is still
								// processed; the database is stored once per resolved chain.
								cdb.add(curDBItem);
								parsingResults.nCertImportedByCAIssuer++;
								parsingResults.parsedRoots.get(ParsingResults.ParsingStatus.CAISSUER.ordinal()).add(curDBItem);
								nParentIssuerAdded++;
							} catch (Exception ex) {
								parsingResults.nCertErrors++;
							}
						}
						cdb.store();
					}
				}
			} finally {
				netConf.setConnectionTimeOut(curTimeout); // restore original connection timeout
				netConf.setFollowRedirect(false); // disable following redirect again
				logger.info(String.format("%d caIssuer added", nParentIssuerAdded));
				logger.info("-- end parsing caIssuer --");
			}
		}
		return parsingResults;
	}

	/**
	 * Returns true only when some field changed and cdb.update succeeded; cdb.update is called
	 * even when nothing changed, because &= does not short-circuit.
	 */
	private boolean updateRoot(CertDB cdb, CertDBItem itemToUpdate, int newTrustStatus, TSPService service) throws CertDBException, CapiException {
		boolean updated = false;

		// aggiorna il trust solo se e' cambiato
		if (itemToUpdate.getTrust() != newTrustStatus) {
			itemToUpdate.setTrust(newTrustStatus);
			updated = true;
		}

		// TSL status: aggiorna lo stato (ORIGINALE, ACCREDITED, SUPERCEDED...)
		if ((itemToUpdate.getStatus() == null) || (itemToUpdate.getStatus().isEmpty()) || (!itemToUpdate.getStatus().equals(service.getStatus()))) {
			itemToUpdate.setStatus(service.getStatus());
			updated = true;
		}

		// aggiorna source
		int source = itemToUpdate.getSource();
		// Items from sources 3, 4 or 5 become TSL-sourced (1) once a TSL lists them.
		if (source == 3 || source == 4 || source == 5)
		{
			itemToUpdate.setSource(1);
			updated = true;
		}

		// aggiorna EllipsUsage solo se sono cambiati.
		List<CertDBItem.EllipsUsage> usages = service.getEllipsUsagesForService();

		// controlla se sono uguali
		List<CertDBItem.EllipsUsage> oldUsages = itemToUpdate.getEllipsUsages();
		// add returns true only if this ID was not yet recorded in this parse; importRoot records
		// the IDs it adds as well.
		boolean firstService = usagesSet.add(itemToUpdate.getID());
		boolean usagesChanged = false;

		// Usages count as changed when the sizes differ or a new usage is missing from the old
		// ones, e.g. old [A] and new [A, B] differ by size.
		if (usages.size() == oldUsages.size()) {
			for (CertDBItem.EllipsUsage usage: usages) {
				if (!oldUsages.contains(usage)) {
					usagesChanged = true;
					break;
				}
			}
		} else {
			usagesChanged = true;
		}

		if (usagesChanged) {
			// As in importRoot, the usages are reset before the new ones are added, the first time
			// this parse meets the item; a later service of the same list adds its usages.
			if (firstService) {
				itemToUpdate.resetEllipsUsage();
			}
			itemToUpdate.addEllipsUsages(usages);
			updated = true;
		}

		// TSL ID
		// aggiorna il TSL ID solo se e' cambiato
		if(!itemToUpdate.getTslId().equals(service.getTslId()))
		{
			itemToUpdate.setTslId(service.getTslId());
			updated = true;
		}

		// aggiornamento.
		updated &= cdb.update(itemToUpdate);

		return updated;
	}

	/**
	 * Builds the item via cdb.canImport, fills name, subject and issuer, source 1, TSL id, status
	 * and usages, then adds it and records its ID in usagesSet; returns false when canImport or
	 * add fails with an error code outside the listed ones.
	 */
	private boolean importRoot(CertDB cdb, TSPService service, byte[] rootCert) throws CapiException
	{
		CertDBItem itemToImport;
		Certificate itemCert;

		try {
			itemToImport = cdb.canImport(rootCert);

			itemCert = itemToImport.getCertificate();
			itemToImport.setName(itemCert.getName());
			itemToImport.setSubjectAndIssuer(itemCert);
			itemToImport.setSource(1);
			itemToImport.setTslId(service.getTslId());
			itemToImport.setStatus(service.getStatus());
			itemToImport.resetEllipsUsage();
			itemToImport.addEllipsUsages(service.getEllipsUsagesForService());
			cdb.add(itemToImport);
			usagesSet.add(itemToImport.getID());
			logger.debug("[importCert] successfully done.");
		}
		catch(CapiException ex)
		{
			logger.debug("[importCert] Capi Exception " + ex.getErrorCode() + " importing cert: " +	ex.getMessage());
			int error = ex.getErrorCode();
			// only these error codes abort the parsing; any other error just skips the certificate
			if (error != 80000 && error != 80003 && error != 80004 && error != 80005 && error != 80006 && error != 80007)
				return false;

			// The listed codes are rethrown; in parseEUStateList the per-certificate catch counts
			// them in nCertErrors.
			logger.debug("[importCert] restoring certDB...");
			throw ex;
		}

		return true;
	}

	public boolean isCompleteChain() {
		return completeChain;
	}

	public void setCompleteChain(boolean completeChain) {
		this.completeChain = completeChain;
	}

	/**
	 * Returns the item itself when it can start an online chain search, or null when the feature
	 * is off, the subject DN equals the issuer DN, or the certificate has no caIssuer link.
	 */
	public CertDBItem isSuitableIntermediateRoot(CertDBItem dbItem) throws CapiException {
		if(!completeChain){ // if false, disable this feature
			return null;
		} else if (dbItem.getCertificate().getSubjectDN().equals(dbItem.getCertificate().getIssuerDN())) { //Skip if cert seems self-signed
			logger.debug(dbItem.getName() + " is not suitable to be an intermediate root in the chain because seems self-signed");
			return null;
		} else if (dbItem.getCertificate().getCaIssuer() == null) { //Skip if there is no caIssuer
			logger.debug(dbItem.getName() + " is not suitable to be an intermediate root in the chain because caIssuer link is null");
			return null;
		}
		return dbItem;
	}
}
