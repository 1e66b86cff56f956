package it.sellatec.ellips.capi.certdb;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.Trace;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.core.Version;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.http.arubautils.UrlClient;
import it.sellatec.ellips.capi.http.arubautils.UrlReturn;
import it.sellatec.ellips.capi.util.IniFileException;
import it.sellatec.ellips.capi.util.SignedIniFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Vector;

import org.slf4j.Logger;

public class CertDB {

    /**
     * With createNew false the file must already exist. With true, an existing file is opened and
     * not overwritten.
     */
    public CertDB(String fileName, String pwd, boolean createNew)
            throws CertDBException {
        byte[] pwdarr = null;
        try {
            pwdarr = Util.getBytes(pwd);
        } catch (CapiException e) {
            logger.debug(null, e);
            throw new CertDBException(e.getMessage(), 80000);
        }

        try {

            
		/* create cdb if you must */
            if (createNew) {
                // checks whther cdb already exist; if so, only init db, if not
                // then create
                File f = new File(fileName);
                if (f.exists()) {
                    logger.debug("cdb already present ...");
                } else {
                    logger.debug("creating new cdb ...");
                    db = new SignedIniFile("Ellips CertDB v. "
                            + Version.getVersion());
                    try {
                        db.store(fileName, pwdarr);
                    } catch (CapiException e) {
                        throw new CertDBException(e.getMessage(), 80006);
                    }
                    logger.debug("created new cdb ");

                }
            }
            // Always reopens from disk with the password, so a wrong password or an altered file
            // fails even right after creation.
            db = new SignedIniFile(fileName, pwdarr);
        } /* end of try */catch (IniFileException e) {
            throw CertDBException.convertDB(e);
        } catch (UnrecoverableKeyException e) {
            throw new CertDBException("Wrong password or altered", 80001);
        } catch (FileNotFoundException e) {
            throw new CertDBException("File not found", 80004);
        } catch (IOException e) {
            throw new CertDBException("I/O error", 80005);
        } catch (CapiException e) {
            throw new CertDBException(e.getMessage(), 80005);
        }

        // The password is kept only after a successful open. changePwd and store() rely on it.
        dbPwd = pwdarr;
        this.fileName = fileName;
    }

    /**
     * Add entry in the CertDB.
     * 
     * @param item item to add.
     */
    public void add(CertDBItem item) throws CertDBException {
        // check the item can be added. Otherwise, exception.

        // can be added only if it is not already in another CertDB
        if (item.parent != null && item.parent != this) {
            // An item can belong to only one CertDB. Re-adding to its own CertDB passes this check
            // but is stopped by the duplicate check.
            throw new CertDBException(
                    "Cannot add Item, already in another DB", 80010);
        }


        // unknown type is not allowed
        if (item.getType() == 0) {
            throw new CertDBException(
                    "Cannot add item, type is UNKNOWN", 80012);
        }
        // suspect type is not allowed
        if (item.getType() == 8) {
            throw new CertDBException(
                    "Cannot add item, type is SUSPECT", 80008);
        }

        // check whether cert is already in

        String cert = (String) item.ht.get("cert");
        // Duplicates are detected by the exact stored "cert" string, not by parsing certificates.
        if (db.containsProperty("cert", cert)) {
            throw new CertDBException(
                    "Certificate already present", 80011);
        }

        // and then add it
        int id = item.ID;
        // An ID of 0 asks for a fresh ID. The pre-increment tries 1 first. Example: with objects 1
        // and 2 stored, the item gets 3.
        if (id == 0) {
            //get the first ID which is not used yet
            for (; db.containsObject(new Integer(++id).toString()); ) ;
        }
        item.setID(id);
        // Changes only the in-memory db. Nothing here calls store().
        db.setObject(new Integer(id).toString(), item.ht);
    }


    /**
     * Delete the item from the CertDB.
     * 
     * @param item item to delete.
     */
    public void delete(CertDBItem item) throws CertDBException {
        // Deletes by ID only. A missing ID is left to removeObject, and nothing is written until
        // store().
        db.removeObject(new Integer(item.getID()).toString());
    }

    /**
     * Update the item in the CertDB, given cert.
     *
     * @param item item to update.
     */
    public boolean update(CertDBItem item)
            throws CertDBException {
        try {
            // The item is located by its certificate but written under item.ID. The two must refer
            // to the same stored object.
            if (this.contains(item.getCert(false)) == null) {
                return false;
            } else {
                // Returns false both when the certificate is absent and when the lookup throws
                // CapiException.
                db.setObject(new Integer(item.ID).toString(), item.ht);
                return true;
            }
        } catch (CapiException ex) {
        }
        return false;
    }

    /**
     * List in array the items in the CertDB. Items are filtered by item type.
     * Note: to get a certain type combine more types with the OR operator.
     *
     * @param type types of Certs list.
     * @return items[] list of valid certs.
     * @see CertDB#list(int, int)
     */
    public CertDBItem[] list(int type) throws CertDBException {
        return list(type, 127);
    }

    /**
     * List in array the items in the CertDB. Items are filtered by item type AND
     * key usages. Note: to get a certain type (key usage) combine more types
     * with the OR operator.
     * @param type types of Certs list.
     * @param usageFilter the kay usage required.
     * @return items[] list of valid certs.
     * @see CertDB#list(int)
     */
    public CertDBItem[] list(int type, int usageFilter)
            throws CertDBException {
        int i;
        logger.debug("getting object list ... ");
        String[] ids = db.getObjectList2();
        logger.debug("selecting items list ... ");
        Vector allDbs = new Vector();
        CertDBItem item;
        for (i = 0; i < ids.length; i++) {
            // Object keys are the decimal IDs assigned in add(), so they parse as integers.
            item = new CertDBItem(db.getObject(ids[i]), new Integer(ids[i]).intValue(), this);
            // 127 means no usage filter. Any other value keeps items sharing at least one usage
            // bit.
            if ((127 == usageFilter)
                    || ((usageFilter & item.getUsage()) != 0)) {
                // type is a bit mask. An item is kept when its type shares a bit with it, and type
                // mismatches are dropped without logging.
                if ((type & item.getType()) > 0) {
                    allDbs.addElement(item);
                }
            } else {
                logger.debug("list: skipped usage for "
                        + item.getName());
            }
        }
        logger.debug("returning items list ... ");
        CertDBItem[] dbs = new CertDBItem[allDbs.size()];
        for (i = 0; i < allDbs.size(); i++) {
            dbs[i] = (CertDBItem) allDbs.elementAt(i);
        }
        return dbs;
    }

    /**
     * Get size of CertDB.
     *
     * @return int
     */
    public int getSize() {
        // Counts every stored object, whatever its type or usage.
        return db.getObjectList2().length;
    }

    /**
     * Verify cert in byte[] form; result of verify is a chain (may be empty:
     * self-signed).
     * 
     * @param cert certificate to verify.
     * @return CertDBItem[] array of certificate verified.
     * @throws CertDBException raised in case of verify errors.
     */
    public CertDBItem[] verify(byte[] cert)
            throws CertDBException, CapiException {
        logger.debug("verifying cert byte[]");
        return verify(cert, null);
    }

    /**
     * Verify cert in DBItem form; result of verify is a chain (may be empty:
     * self-signed).
     * 
     * @param cert certificate to verify.
     * @return CertDBItem[] array of certificate verified.
     * @throws CertDBException raised in case of verify erro.
     */
    public CertDBItem[] verify(CertDBItem cert)
            throws CertDBException, CapiException {
        logger.debug("verifying cert DBItem");
        return verify((byte[]) null, cert);
    }

    /**
     * Change password of CertDB.
     * 
     * @param oldPwd old CertDB password.
     * @param newPwd new CertDB password.
     * @throws CertDBException thrown if oldPwd is wrong.
     */
    public void changePwd(String oldPwd, String newPwd)
            throws CertDBException {

        byte[] newpwdarr = null;
        byte[] oldpwdarr = null;
        // Any failure here, including the mismatch thrown just above, reaches the generic catch
        // and becomes 80002.
        try {
            oldpwdarr = Util.getBytes(oldPwd);
            if (!Util.equalsBlock(oldpwdarr, dbPwd)) {
                throw new CertDBException("Wrong password", 80002);
            }
        } catch (Exception e) {
            logger.debug(null, e);
            throw new CertDBException("Wrong password", 80002);
        }

        try {
            newpwdarr = Util.getBytes(newPwd);
        } catch (CapiException e) {
            logger.debug(null, e);
            throw new CertDBException(e.getMessage(), 80000);
        }

        // Must be set before store(), which encrypts with dbPwd.
        dbPwd = newpwdarr;

        logger.debug("changing pwd to DB...");
        try {
            this.store();
            logger.debug("changed  pwd to DB...");

        } catch (CertDBException cdbe) {
            logger.debug(null, cdbe);
            // On a failed store the old password is restored, so dbPwd keeps matching the file on
            // disk.
            try {
                dbPwd = Util.getBytes(oldPwd);
            } catch (CapiException e) {
                logger.debug(null, e);
                throw new CertDBException(e.getMessage(), 80000);
            }
            throw cdbe;
        }

    }

    /**
     * Gets a certificate in upload; returns DBItem if ready for import (can be
     * serialized)
     * 
     * @param cert
     *            encoded certificate bytes
     * @return CertDBItem
     * @throws CapiException
     *             cryptographic exceptions
     * @throws CertDBException
     *             CertDB exceptions
     */
    public CertDBItem canImport(byte[] cert) throws CapiException,
            CertDBException {
        return canImportUTF(cert);
    }

    /**
     * Gets a certificate in upload and takes it only if valid (can be
     * serialized).
     * 
     * @param cert
     *            encoded certificate bytes
     * @return CertDBItem
     * @throws CapiException
     *             cryptographic exceptions.
     * @throws CertDBException
     *             CertDB
     */
    public CertDBItem canImportUTF(byte[] cert) throws CapiException,
            CertDBException {
        // Parsing the certificate also checks its syntax. A malformed encoding throws here.
        Certificate c = new Certificate(cert);

        // check its syntax -- done in Certificate(cert)

        // can be imported only if it is not already in this CertDB
        CertDBItem item = this.contains(cert);
        if (item != null) {
            throw new CertDBException(
                    "Cannot import item, already in DB", 80011);
        }

        // and then build the item
        item = new CertDBItem(null, cert);
        CertDBItem item_issuer;
        CertDBItem item_verified;

        // Types 0 and 8 are rejected, matching the checks in add().
        switch (item.getType()) {
            case 1:
            case 2: {
                // get its issuer
                // get the certificates having the issuer as subject
                String iss = c.getIssuerDN();
                String[] items = db.getObjectList2UTF("subj", iss);
                // try now with Issuer in UTF8
                if (items.length == 0) {
                    items = db.getObjectList2UTF("subj.utf", iss);
                }
                // With no stored certificate matching the issuer subject, the certificate is
                // importable as it is.
                if (items.length == 0) {
                    // no issuer in CertDB => import as is
                    return item;
                }
                // check one of them is issuer (first returning) =>
                // it is enough that one is issuer
                item_issuer = null;
                try {
                    // If candidates exist, at least one must verify the signature, or
                    // verifyIssuers' error is thrown.
                    item_verified = verifyIssuers(items, c);
                } catch (CertDBException cde) {
                    logger.debug(null, cde);
                    throw cde;
                }
                return item;
            } // end of case TRUSTED

            // Type 4 is imported without any issuer check.
            case 4:
                return item;
            case 8:
                throw new CertDBException("Cannot import a certificate altered", 80008);
            default:
                throw new CertDBException("Cannot import unknown certificate", 80012);
        }
    }

    /**
     * Store CertDB.
     * @throws CertDBException.
     */
    public void store() throws CertDBException {
        try {
            // Writes the whole db encrypted with the current dbPwd. Here I/O errors map to 80006,
            // not the constructor's 80005.
            db.store(fileName, dbPwd);
        } catch (IniFileException e) {
            throw CertDBException.convertDB(e);
        } catch (UnrecoverableKeyException e) {
            throw new CertDBException("Wrong password or altered", 80001);
        } catch (IOException e) {
            throw new CertDBException("I/O error", 80006);
        } catch (CapiException e) {
            throw new CertDBException(e.getMessage(), 80006);
        }

    }

    /**
     * Check whether a certificate is in CertDB.
     * 
     * @param cert
     *            certificate to search
     * @return CertDBItem
     * @throws CapiException
     */
    public CertDBItem contains(byte[] cert) throws CapiException {

        Certificate c = new Certificate(cert);

        // Matches the exact encoded certificate. If several match, the first listed is returned.
        String[] items = db.getObjectList2("cert", c.getEncoded());
        if (items.length > 0) {
            // return string equivalence; it should be only one

            return new CertDBItem(db.getObject(items[0]),
                    new Integer(items[0]).intValue(), this);
        }
        return null;
    }

    /**
     * Implement online verify of certificate chain if the function verify fail
     * trying to recover online the certificate chain and verify the chain
     * 
     * @param config
     * @param cert
     * @return
     * @throws CapiException
     */
    public CertDBItem[] onLineVerify(NetworkConfig config, byte[] cert)
            throws CapiException {

        return intOnLineVerify(config, cert);

    }

    /**
     * Implement online verify of certificate chain if the function verify fail
     * trying to recover online the certificate chain and verify the chain
     * 
     * @param config
     * @param cert
     * @return
     * @throws CapiException
     */
    public CertDBItem[] onLineVerify(NetworkConfig config, CertDBItem cert)
            throws CapiException {
        byte[] encCert = new byte[0];
        try {
            encCert = (cert.getCertificate().getInternalCert())
                    .getEncoded();
        } catch (CertificateEncodingException e) {
            e.printStackTrace();
        }
        return intOnLineVerify(config, encCert);
    }

    /**
     * Implement online verify of certificate chain if the function verify fail
     * trying to recover online the certificate chain and verify the chain
     * 
     * @param config
     * @param cert
     * @return
     * @throws CapiException
     */
    private CertDBItem[] intOnLineVerify(NetworkConfig config, byte[] cert)
            throws CapiException {
        // Online fetching is attempted only when the local verify throws. CertDBException is a
        // CapiException, so an incomplete chain also triggers it.
        CertDBItem[] objReturn = null;
        try {
            objReturn = verify(cert);
        } catch (CapiException ex) {
            Certificate objCert = new it.sellatec.ellips.capi.core.Certificate(
                    cert);
            // Without a CA issuer URL, or if the download does not return OK with data, the
            // original verify exception is rethrown unchanged.
            if (objCert.getCaIssuer() != null
                    && !objCert.getCaIssuer().isEmpty()) {
                UrlClient client = new UrlClient(config);
                UrlReturn ret = client.downloadUrl(objCert.getCaIssuer(), null,
                        null);
                if (ret != null && ret.getStatus() != null
                        && ret.getStatus().equals("OK") && ret.getData() != null) {
                    // the downloaded issuer must have signed the certificate
                    try {
                        // The downloaded certificate is used only if it actually signed objCert.
                        // Otherwise the original failure is rethrown, not the signature error.
                        objCert.verify(ret.getData());
                    } catch (Exception ve) {
                        logger.debug(null, ve);
                        throw ex;
                    }
                    // canImport throws if the downloaded issuer is already in this CertDB.
                    // Downloaded issuers are never added to the CertDB here.
                    CertDBItem dbRootItem = canImport(ret.getData());
                    // Recurses on the downloaded issuer. The recursion ends when it verifies
                    // locally or has no usable CA issuer URL.
                    CertDBItem[] rootChains = onLineVerify(config, dbRootItem);
                    LinkedList<CertDBItem> items = new LinkedList<CertDBItem>();
                    // The result lists the downloaded issuer first, followed by the chain that
                    // verified it.
                    items.add(dbRootItem);
                    items.addAll(Arrays.asList(rootChains));
                    objReturn = items.toArray(new CertDBItem[items.size()]);
                } else {
                    throw ex;
                }
            } else {
                throw ex;
            }
        }
        return objReturn;
    }

    /**
     * Check whether a certificate is in CertDB.
     * 
     * @param cert
     *            certificate to search
     * @return CertDBItem
     * @throws CapiException      
     */
    public CertDBItem containsUTF(byte[] cert) throws CapiException {
        // get the subject and search
        Certificate c = new Certificate(cert);
        // Looks up the subject under "subj" first, then "subj.utf". Candidates are compared as
        // parsed certificates.
        String[] items = db.getObjectList2UTF("subj", c.getSubjectDN());
        // try with the other subject
        if (items.length == 0) {
            items = db.getObjectList2UTF("subj.utf", c.getSubjectDN());
        }
        // check for matching certs
        if (items.length > 0) {
            int i;
            for (i = 0; i < items.length; i++) {
                // A candidate that fails to load or parse is logged and skipped, so the search
                // continues.
                try {
                    String dbcert = (String) db.getProperty(items[i], "cert");
                    Certificate dbcert2 = new Certificate(Util
                            .getBytes(dbcert));
                    if (dbcert2.equals(c)) {
                        return new CertDBItem(db.getObject(items[i]),
                                new Integer(items[i]).intValue(), this);
                    }
                } catch (Exception e) {
                    logger.debug(null, e);
                }
            }
        }

        // if cert has changed its sujbect
        // try to find it with the encoded certificate

        items = db.getObjectList2("cert", c.getEncoded());
        // Fallback for a stored certificate whose subject entry no longer matches.
        if (items.length > 0) {
            // return string equivalence; it should be only one
            return new CertDBItem(db.getObject(items[0]), new Integer(items[0])
                    .intValue(), this);
        }

        return null;
    }

    public static void setDebug(boolean value) {
        // One switch sets the debug flag of all three classes.
        debug = value;
        it.sellatec.ellips.capi.certdb.CertDBItem.debug = value;
        it.sellatec.ellips.capi.certdb.CertDBException.debug = value;
    }

    private CertDBItem[] verify(byte[] cert, CertDBItem itself)
            throws CertDBException, CapiException {
        return verifyUTF(cert, itself);
    }

    /**
     * Walks issuer by issuer from the certificate towards a trusted item. The certificate's own
     * outcome goes into statusItself and each issuer's outcome into tmpStatus. It returns the
     * chain only when both say trusted or issuer-verified; otherwise it throws with the partial
     * chain attached.
     */
    private CertDBItem[] verifyUTF(byte[] cert, CertDBItem itself)
            throws CertDBException, CapiException {
        Vector tmp = new Vector();
        int tmp_index = -1;
        Certificate objCert;

        int i;
        boolean end = false;
        boolean found_itself_issuer = false; // first time we failed to find
        // issuer Itself
        int maxLoop = 20;

        // 82112 is only a starting value. setStatusItself lets any later status replace it, so it
        // never survives a completed first pass.
        int statusItself = 82112;
        // optimistic: we are running
        // out of scope ...
        Vector tmpStatus = new Vector();
        CertDBItem certItem = null;
        objCert = null;

        if (itself == null) {
            objCert = new Certificate(cert);

            certItem = this.containsUTF(cert);

        } else {
            objCert = itself.getCertificate();
            certItem = itself;
        }

        // The pre-decrement allows at most 19 passes. Leaving because maxLoop reached 0, rather
        // than because end was set, is reported below as too many loops.
        while (!end && (--maxLoop > 0)) {
            // Every pass after the first handles an issuer found on the previous pass. It is
            // appended at tmp_index, so tmp and tmpStatus positions must stay aligned.
            if (found_itself_issuer) {

                // we are here after the issuer of itself has been looked up:
                // add the current objCert in output chain
                tmp.addElement(certItem);
                tmp_index++;

                if (objCert.hasUnsupportedCriticalExtension()) {
                    this.setStatus(tmp_index,
                            82113,
                            tmpStatus);

                }


                // check to see if we must stop
                int pathLen = objCert.getBasicConstraintsPathLen();

                // tmp_index counts the CA certificates already below this one in the chain.
                // Example: pathLen 0 is fine at index 0 (direct issuer) but violated at index 1,
                // where one intermediate sits below it.
                if (pathLen >= 0) {

                    // path len is limited (>= 0)
                    // check not to end before pathLen
                    if (tmp_index > pathLen) {
                        logger.debug("verify KO: violated pathLen:" + pathLen);
                        this.setStatus(tmp_index, 82111, tmpStatus);
                        end = true;
                        continue;
                    }
                }

                // Trust 2 ends the walk as trusted and trust 0 ends it as untrusted. Any other
                // value inherits, so the walk goes on to this item's own issuer.
                int trust_val = certItem.getTrust();
                if (trust_val == 2) {
                    logger
                            .debug("verify OK: cert trusted");
                    this.setStatus(tmp_index, 82101, tmpStatus);
                    end = true;
                    continue;
                } else if (trust_val == 0) {
                    logger.debug("verify KO: cert UNtrusted");
                    this.setStatus(tmp_index, 82111, tmpStatus);
                    end = true;
                    continue;
                }
                // here trust==INHERIT
                logger.debug("verify: inheriting status from parent");

            } else {
                // first time: if we have cert already in CertDB, then
                // use the status of stored cert as status

                if (objCert.hasUnsupportedCriticalExtension()) {
                    logger
                    .debug("hasUnsupportedCritExt");
                    statusItself = this.setStatusItself(
                            82113, statusItself);
                }
                // check to see if we are trusted
                if (certItem != null) { // got it in the DB
                    logger.debug("verify: cert is already in CertDB");
                    // Only on the first pass is the certificate's own stored trust decisive. If it
                    // is trusted or untrusted, the walk ends with an empty chain.
                    int trust_val = certItem.getTrust();
                    if (trust_val == 2) {
                        logger
                                .debug("verify OK: cert trusted");
                        statusItself = this.setStatusItself(
                                82101, statusItself);
                        end = true;
                        continue;
                    } else if (trust_val == 0) {
                        logger
                                .debug("verify KO: cert UNtrusted");
                        statusItself = this.setStatusItself(
                                82111, statusItself);
                        end = true;
                        continue;
                    }
                    // here trust==INHERIT
                    logger.debug("verify: inheriting status from parent");
                }
            }// end of else
            // get issuer DN
            // try to get items with same subject
            String iss = objCert.getIssuerDN();
            String[] items = db.getObjectList2UTF("subj", iss);
            // try now with Issuer in UTF8
            if (items.length == 0) {
                items = db.getObjectList2UTF("subj.utf", iss);
            }

            CertDBItem item_verified = null;
            try {
                item_verified = verifyIssuers(items, objCert);

                // Both branches set found_itself_issuer on the first issuer lookup, whether it
                // succeeds or fails. Later statuses then go to chain positions instead of
                // statusItself.
                if (found_itself_issuer) {
                    this.setStatus(tmp_index, 82100, tmpStatus);
                } else {
                    statusItself = this.setStatusItself(
                            82100, statusItself);
                    found_itself_issuer = true;
                }
            } catch (CertDBException cde) {
                logger.debug(null, cde);
                if (found_itself_issuer) {
                    this.setStatus(tmp_index, cde.getErrorCode(), tmpStatus);
                } else {
                    statusItself = this.setStatusItself(cde.getErrorCode(),
                            statusItself);
                    found_itself_issuer = true;
                }
                end = true;
                continue;
            } // end catch

            // A self-issued issuer verifies against itself, so stop here rather than appending the
            // same certificate again. maxLoop also bounds longer cycles.
            Certificate newc = new Certificate(item_verified.getCert(false));
            // check for loop (not necessary, loop will be detected by maxLoop)
            if (newc.equals(objCert)) {
                // we are verifying what already verified!
                if (tmp_index >= 0) {
                    this.setStatus(tmp_index, 82111, tmpStatus);
                }
                end = true;
            } else
                objCert = newc;

            certItem = item_verified;
        }// end of while

        if (maxLoop <= 0) {
            logger.debug("verify: Max number of loops reached");
            throw new CertDBException("Too many loop", 80000);
        }

        // convert vectors
        int[] res_status = new int[tmpStatus.size()];
        // Statuses are kept as strings in tmpStatus and parsed back here. Only the first
        // res.length entries are read.
        CertDBItem[] res = new CertDBItem[tmp.size()];
        for (i = 0; i < res.length; i++) {
            res[i] = (CertDBItem) tmp.elementAt(i);
            res_status[i] = Integer.parseInt((String) tmpStatus.elementAt(i));
        }

        // check status to see if we can export our result
        // if itself is valid return the chain we built
        if (statusItself == 82101
                || statusItself == 82100) {
            // An empty chain is acceptable only when the certificate itself is stored as trusted.
            // Issuer-verified with no chain is reported as 80020.
            if (res.length == 0) {
                if (statusItself == 82101)
                    return res; // certificate itself is trusted
                else
                    // must have a chain, as its issuer is valid
                    throw new CertDBException(
                            "Why VERIFIED and no chain ?", 80020);
            }
            // check chain status; must be valid or issuer-valid
            for (i = 0; i < res_status.length; i++)
                if (res_status[i] != 82101
                        && res_status[i] != 82100) {
                    throw new CertDBException(
                            "The chain is incomplete or untrusted", 80021, res,
                            res_status, statusItself);
                }

            return res;
        } else {
            // With no chain, the error code comes from the certificate's own status: altered,
            // untrusted, or issuer not found for anything else.
            if (res.length == 0) {

                switch (statusItself) {
                    case 30007:
                        throw new CertDBException(
                                "altered?", 30007, res,
                                res_status, statusItself);

                    case 82111:
                        throw new CertDBException(
                                "untrusted", 82111, res,
                                res_status, statusItself);

                    default:
                        throw new CertDBException(
                                "Issuer certificate not found",
                                80020, res, res_status,
                                statusItself);
                }
            } else
                throw new CertDBException(
                        "The chain is incomplete or untrusted",
                        80021, res, res_status,
                        statusItself);
        }
    }

    /**
     * Verifies issuer(s) certificate
     * 
     * @param items
     *            list of certificate items to verify
     * @param c
     *            certificate to be verified
     * @return CertDBItem is the first issuer in the item list that verifies
     *         the certificate; issuer errors are stored in the status array
     *         and the first one is thrown if none verifies
     */
    private CertDBItem verifyIssuers(String[] items, Certificate c)
            throws CertDBException {
        int i;

        // An empty candidate list throws 82114 at once, before any signature check.
        if (items.length == 0) {
            throw new CertDBException(
                    "no issuer(s) found in CertDB",
                    82114, null, null);
        }

        int[] verifyIssStatus = new int[items.length];
        CertDBItem[] verifyIss = new CertDBItem[items.length];

        for (i = 0; i < items.length; i++) {
            verifyIss[i] = null;
            // try to verify it
            try {
                CertDBItem item = new CertDBItem(db.getObject(items[i]),
                        new Integer(items[i]).intValue(), this);

                logger.debug("Loop " + i
                        + ": trying with " + item.getName());

                try {
                    // yes if could be verified as issuer
                    c.verify(item.getCert(false));

                    // 82100 marks a candidate whose key verifies c. findTotIssuers looks for
                    // exactly this value.
                    verifyIssStatus[i] = 82100;

                } catch (CapiException e) {
                    logger.debug(null, e);

                    // The item is kept only for CapiException failures, so the error listing below
                    // can show which issuer produced which code.
                    verifyIss[i] = item;
                    verifyIssStatus[i] = e.getErrorCode();

                } catch (Exception e) {
                    logger.debug(null, e);
                    // Any non-Capi failure, including failing to load the stored item, is recorded
                    // as 1003.
                    verifyIssStatus[i] = 1003;
                }
            } catch (Exception e) {
                logger.debug(null, e);
                verifyIssStatus[i] = 1003;
            }

            // perhaps more than one is verified => we trust in the first one ;
            // so indexesof interest are "[val_valid]" so we find "tot"
        }

        // look for at least one valid issuer (don't care if any failures exist)
        int[] tot = findTotIssuers(verifyIssStatus, 82100);
        // exactly one valid issuer => return it
        if (tot.length == 1) {
            // When several candidates verify, the lowest index wins. Its order is whatever
            // getObjectList2UTF returned.
            return new CertDBItem(db.getObject(items[tot[0]]),
                    new Integer(items[tot[0]]).intValue(), this);
        } else if (tot.length > 1) {
            // more than one are valid; use the first one obtained

            return new CertDBItem(db.getObject(items[tot[0]]),
                    new Integer(items[tot[0]]).intValue(), this);

        }
        else {

            // if we exit here, there was at least one error
            logger.debug("no verified found; list status errors ...");
            // With no verifying candidate, the thrown code is that of candidate 0. The loop only
            // logs the other errors.
            for (i = 0; i < verifyIssStatus.length; i++) {
                switch (verifyIssStatus[i]) {
                    case 1001:
                        logger.debug("[" + i + "]=null_args  "
                                + verifyIssStatus[i] + ":"
                                + verifyIss[i]);
                        break;
                    case 30002:
                        logger.debug("[" + i + "]=cert_format"
                                + verifyIssStatus[i] + ":"
                                + verifyIss[i]);
                        break;
                    case 30003:
                        logger.debug("[" + i + "]=cert_verify"
                                + verifyIssStatus[i] + ":"
                                + verifyIss[i]);
                        break;
                    case 30004:
                        logger.debug("[" + i + "]=crtverifyss"
                                + verifyIssStatus[i] + ":"
                                + verifyIss[i]);
                        break;
                    case 30006:
                        logger.debug("[" + i + "]=cert_subjki"
                                + verifyIssStatus[i] + ":"
                                + verifyIss[i]);
                        break;
                    case 30007:
                        logger.debug("[" + i + "]=certaltered"
                                + verifyIssStatus[i] + ":"
                                + verifyIss[i]);
                        break;
                    default:
                        logger.debug("[" + i + "]=" + items[i] + verifyIssStatus[i]
                                + ":" + verifyIss[i]);
                        break;
                }
            }

            // not verified, so we send the first error
            throw new CertDBException(
                    "issuer(s) not verified",
                    verifyIssStatus[0], null, null);
        }

    }

    // result is an int array of the indexes whose status equals status_val.
    private int[] findTotIssuers(int[] items_status, int status_val)
            throws CertDBException {
        // Returns the matching indexes in ascending order. Example: statuses [30003, 82100, 82100]
        // give [1, 2]; no match gives an empty array.
        int i, tot = 0;

        int[] tot_index = new int[items_status.length];
        for (i = 0; i < items_status.length; i++)
            if (items_status[i] == status_val)
                tot_index[tot++] = i;

        int[] res_index = new int[tot];
        for (i = 0; i < tot; i++)
            res_index[i] = tot_index[i];
        return res_index;

    }

    /**
     * Precedence for the certificate's own status. 82112 and 82100 yield to anything; 82101 yields
     * to anything but 82100; 82111 yields only to error codes; 82113 yields to errors but not to
     * 82111. Other error codes yield only to another error code, so the latest error wins.
     */
    private int setStatusItself(int newStatus, int statusItself) {

        boolean changed = false;

        switch (statusItself) {
            case 82100:
                // fall through
            case 82112:
                statusItself = newStatus;
                changed = true;
                logger.debug("status itself ex-valid set to "
                        + newStatus);
                break;

            case 82101:
                // a valid status is not overwritten by issuer-valid
                if (newStatus == 82100)
                    break;
                statusItself = newStatus;
                changed = true;
                logger.debug("status itself ex-valid set to "
                        + newStatus);
                break;

            case 82111:
                // untrusted is overwritten only by other errors
                if (newStatus == 82112
                        || newStatus == 82101
                        || newStatus == 82100)
                    break;
                statusItself = newStatus;
                changed = true;
                logger.debug("status itself ex-! set to "
                        + newStatus);
                break;

            case 82113:

                // overwritten only by other errors, not by untrusted
                if (newStatus == 82112
                        || newStatus == 82101
                        || newStatus == 82100
                        || newStatus == 82111)
                    break;
                statusItself = newStatus;
                changed = true;
                logger.debug("status itself ex-! set to "
                        + newStatus);
                break;
            // default: errors with more weight
            default:
                if (newStatus == 82112
                        || newStatus == 82101
                        || newStatus == 82100
                        || newStatus == 82113
                        || newStatus == 82111)
                    break;

                statusItself = newStatus;

                changed = true;
                logger.debug("status itself ex-X set to "
                        + newStatus);
                break;

        }
        if (!changed) {
            logger.debug("status itself value =" + statusItself);
            logger.debug("not overwritten with=" + newStatus);

        }
        return statusItself;
    }

    /**
     * Applies the same precedence as setStatusItself to one chain position.
     */
    private void setStatus(int pos, int newStatus, Vector tmpStatus) {

        // A position not yet in tmpStatus is added without any precedence check.
        if (pos >= tmpStatus.size()) {
            logger.debug("status appending " + newStatus + " at pos:" + pos);
            tmpStatus.insertElementAt(new Integer(newStatus).toString(), pos);
            return;
        }

        int status = Integer.parseInt((String) tmpStatus.elementAt(pos));

        boolean changed = false;

        switch (status) {
            case 82100:
                // fall through
            case 82112:
                status = newStatus;
                changed = true;
                logger.debug("status ex-valid set to "
                        + newStatus);
                break;

            case 82101:
                // a valid status is not overwritten by issuer-valid
                if (newStatus == 82100)
                    break;

                status = newStatus;
                changed = true;
                logger.debug("status ex-valid set to "
                        + newStatus);
                break;

            case 82111:
                // untrusted is overwritten only by other errors
                if (newStatus == 82112
                        || newStatus == 82101
                        || newStatus == 82100)
                    break;

                status = newStatus;
                changed = true;
                logger.debug("status ex-! set to "
                        + newStatus);
                break;

            case 82113:

                // overwritten only by other errors, not by untrusted
                if (newStatus == 82112
                        || newStatus == 82101
                        || newStatus == 82100
                        || newStatus == 82111)
                    break;

                status = newStatus;
                changed = true;
                logger.debug("status ex-! set to "
                        + newStatus);
                break;
            // default: errors with more weight
            default:
                if (newStatus == 82112
                        || newStatus == 82101
                        || newStatus == 82100
                        || newStatus == 82113
                        || newStatus == 82111)
                    break;

                status = newStatus;

                changed = true;
                logger.debug("status ex-X set to "
                        + newStatus);
                break;

        }
        if (!changed) {
            logger.debug("status value =" + status);
            logger.debug("not overwritten with=" + newStatus);

        } else {
            tmpStatus.setElementAt(new Integer(status).toString(), pos);
        }
    }

    public String getFileName() {
        return fileName;
    }

    private String fileName = null;

    private SignedIniFile db = null;

    private byte[] dbPwd = null;

    public static boolean debug = false;


    /**
     * Logger.
     */
    private static Logger logger = Trace
            .getLogger("CertDB");

    /**
     * Restituisce il cdb inizializzato con le certificati contenuti nella lista
     *
     * @param certs
     * @param filename
     * @param pwd
     * @return
     * @throws CertDBException
     */
    public static CertDB instanceFromList(LinkedList<X509Certificate> certs, String filename, String pwd) throws CertDBException {
        File newCdbFile = new File(filename);
        // Deleting first makes the constructor build a fresh empty file instead of opening the old
        // one.
        if (newCdbFile.exists()) {
            newCdbFile.delete();
        }
        // creazione cdb vuoto
        CertDB db = new CertDB(filename, pwd, true);
        if (certs == null) {
            return db;
        }
        for (X509Certificate cert : certs) {
            try {
                // canImport rejects duplicates and certificates whose stored issuer does not
                // verify them, so order in the list matters.
                CertDBItem item = db.canImport(cert.getEncoded());
                db.add(item);
            } catch (CapiException | CertificateEncodingException e) {               
                // CertDBException is a CapiException, so every rejected certificate is skipped
                // silently. add() does not call store().
                continue;
            }
        }
        return db;
    }

    

}
