package it.sellatec.ellips.capi.certdb;

import it.sellatec.ellips.capi.CapiException;
import it.sellatec.ellips.capi.Certificate;
import it.sellatec.ellips.capi.Trace;
import it.sellatec.ellips.capi.Util;
import it.sellatec.ellips.capi.Version;
import it.sellatec.ellips.capi.util.IniFileException;
import it.sellatec.ellips.capi.util.SignedIniFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.UnrecoverableKeyException;
import java.util.Vector;

/** 
 * This class is a wrapper to manage the usefull cert Infos encrypted/signed in a
 * SignedIniFile object via HashTables
 */

public class CertDB {

    private SignedIniFile db = null;
    private String fileName = null;
    private byte[] password = null;
    static boolean debug = false;
    /**
     * Status of the certificate under verification. tmpStatus holds one status per chain position.
     * verify resets both on every call, so verify calls on one instance must not overlap.
     */
    private int statusItself = 82112;
    private Vector tmpStatus = null;

    /** 
     * Loads the CertDB from a file, knowing password and creating 
     * (if not exists) or not.
     * 
     * @param file 
     * @param password 
     * @param create boolean
     * @exception CertDBException
     */
    public CertDB(final String file, String password, boolean create)throws CertDBException {

        byte[] _pwd = null;
        try {
            _pwd = Util.getBytes(password);
        } catch(CapiException e) {
            if (debug) Trace.print(e);
            throw new CertDBException(e.getMessage(),
                80000);
        }
        // With create set, a missing file is first written as an empty signed DB. In every case
        // the DB is then loaded back from the file with the same password.
        try {
            if (create) {
                File f = new File(file);
                if (f.exists()) {
                    if (debug) print("cdb already present ...");
                } else {
                    //genera nuovo cdb (db vuoto)
                    if (debug) print("creating new cdb ...");
                    db=new SignedIniFile("Ellips CertDB v. "+Version.getVersion());
                    //salva sul file pkcs7 signed
                    try {
                        db.store(file, _pwd);
                    }catch(CapiException e) {
                        throw new CertDBException(e.getMessage(),
                            80006);
                    }
                    if (debug) print("created new cdb ");
                }
            }
            //carica db dal file
            db = new SignedIniFile(file, _pwd);
        }catch(IniFileException e){
            // Load failures map to codes: UnrecoverableKeyException to 80001, a missing file to
            // 80004, and other I/O or Capi errors to 80005.
            throw CertDBException.convertDB(e);
        } catch (UnrecoverableKeyException e) {
            throw new CertDBException("Wrong password or altered",
            80001);
        } catch (FileNotFoundException e) {
            throw new CertDBException("File not found", 
            80004);
        } catch (IOException e) {
            throw new CertDBException("I/O error", 
                80005);
        } catch (CapiException e) {
            throw new CertDBException(e.getMessage(), 
                80005);
        }
        //se tutto ok, mette la password nell'attributo e il filename
        this.password = _pwd;
        this.fileName = file;
    }

    /** 
     *Adds a Cert (CertDBItem) to db
     *@param c the CertDB Item to add
     */
    public void add(CertDBItem c) throws CertDBException {
        // An item may belong to no DB or to this one; an item bound to another DB is refused.
        if (c.parent != null && c.parent != this) {
            throw new CertDBException(
            "Cannot add Item, already in another DB",
            80010);
        }
        if (c.getType() == 0) {
            throw new CertDBException(
                "Cannot add item, type is UNKNOWN", 80012);
        }
        if (c.getType() == 8) {
            throw new CertDBException(
            "Cannot add item, type is SUSPECT", 80008);
        }
        //verifica se già in db
        String usercert = (String) c.ht.get("cert");
        // Duplicates are detected on the stored "cert" property value.
        if (db.containsProperty("cert", usercert)) {
            throw new CertDBException(
                "Certificate already present", 80011);
        }
        // ID 0 asks for the lowest free ID from 1 upward: with IDs 1, 2 and 4 taken, the item gets
        // 3. A non-zero ID is used as given.
        int id = c.ID;
        //cerca il primo id libero
        if (id == 0) {
            while (db.containsObject(new Integer(++id).toString()));
        }
        c.setID(id);
        // The change stays in memory until store() is called.
        db.setObject(new Integer(id).toString(), c.ht);
    }

    /** 
     * Deletes a CertDBItem from db (via its id)
     * @param c the CertDBItem object to delete from db
     */
    public void delete(CertDBItem c) throws CertDBException {
        // Removes by ID alone. The change is persisted only by store().
        db.removeObject(new Integer(c.getID()).toString());
    }

    /** 
     * Lists CertDBItems with a given type `type` in db (all with any usage)
     * @param type the type of the search objects
     */
    public CertDBItem[] list(int type) throws CertDBException {
        // 127 makes list(int, int) skip the usage test.
        return list(type, 127);
    }

    /** 
     * Lists CertDBItems with a given type `type` and a given usage `usage` in db
     * @param type the type of the search objects
     * @param usage the usage of the search objects
     * @return an array of CertDBItems
     */
    public CertDBItem[] list(int type, int usage)throws CertDBException {
        if (debug) print("getting object list ... ");
        String[] objs = db.getObjectList2();

        if (debug) print("selecting items list ... ");
        //prepara vector
        Vector vDb = new Vector();
        CertDBItem c;
        for (int i = 0; i < objs.length; i++) {
            // Object names are numeric IDs; a non-numeric name throws NumberFormatException here.
            c = new CertDBItem(db.getObject(objs[i]),
                new Integer(objs[i]).intValue(), this);
            //controllo dell'uso (127 = qualsiasi uso)
            if (usage != 127 && (usage & c.getUsage())==0){
                if (debug) print("list: skipped usage for " + c.getName());
                continue;
            }
            //controllo del tipo 
            if ((type & c.getType()) > 0) vDb.addElement((CertDBItem) c);
        }
        if (debug) print("returning items list ... ");
        //prepara vect
        CertDBItem[] ret = new CertDBItem[vDb.size()];
        for (int i = 0; i < vDb.size(); i++) ret[i] = (CertDBItem) vDb.elementAt(i);
        return ret;
    }


    /** 
     * Gets the total number of items in db
     * 
     * @return the number of items
     */
    public int getSize() {
        return db.getObjectList2().length;
    }

    /** 
     * Verifies a certificate against the DB, walking up its issuer chain
     * @param cert the byte array containing the certificate to verify
     * @return the issuer chain found in DB, starting from the direct issuer
     * @exception CertDBException if the chain is incomplete, untrusted or too long
     * @exception CapiException if input cert is wrong format
     */
    public CertDBItem[] verify(byte[] cert)throws CertDBException, CapiException {
        if (debug) print("verifying cert byte[]");
        return verify(cert, null);
    }

    /** 
     * Verifies a certificate item against the DB, walking up its issuer chain
     * @param cert the CertDBItem to be verified
     * @return the issuer chain found in DB, starting from the direct issuer
     * @exception CertDBException if the chain is incomplete, untrusted or too long
     * @exception CapiException if input cert is wrong format
     */
    public CertDBItem[] verify(CertDBItem cert)throws CertDBException, CapiException {
        if (debug) print("verifying cert DBItem");
        return verify(null, cert);
    }

    /** 
     * Changes old password with new one
     * @param pwd the old password
     * @param newPwd the new password to set
     */
    public void changePwd(String pwd, String newPwd) throws CertDBException {
        //handle oldpwd
        try {
            // Any failure here, a mismatch included, ends as 80002, because the catch below also
            // catches the mismatch exception.
            byte[] old = Util.getBytes(pwd);
            if (!Util.equalsBlock(old, password)) {
                throw new CertDBException("Wrong password",
                    80002);
            }
        } catch (Exception e) {
            if (debug) Trace.print(e);
            throw new CertDBException("Wrong password",
                80002);
        }
        try {
                // The new password is set before storing because store() writes with this field.
                password = Util.getBytes(newPwd);
        } catch (CapiException e) {
                if (debug) Trace.print(e);
                throw new CertDBException(e.getMessage(),
                        80000);
         }

        //try to store on file
        if (debug) print("changing pwd to DB...");
        try {
                store();
                if (debug) print("changed  pwd to DB...");
        } catch (CertDBException e) {
                //reset pwd
                if (debug) Trace.print(e);
                if (debug) print("problem changing pwd to DB; restoring old ");
                // handle oldpwd
                try {
                        // Store failed: the old password is put back so memory matches the file,
                        // then the store error is rethrown.
                        password = Util.getBytes(pwd);
                } catch (CapiException eCapi) {
                        if (debug) Trace.print(eCapi);
                        throw new CertDBException(eCapi.getMessage(),
                                80000);
                }
                throw e;
        }
    }

    /** 
     * Verifies a certificate can be imported: it must not be already in DB;
     * for types 1 and 2 an issuer found in DB must verify it, type 4 is
     * accepted directly.
     * @param cert the certificate to be imported
     * @return the CertdbItem 
     * @exception CertDBException if certificate is already present or unknown or suspect
     * @exception CapiException if certificate cannot be parsed
     */
    public CertDBItem canImport(byte[] cert) throws CapiException,
            CertDBException {

            // Parsing first makes a malformed certificate fail with CapiException before any DB
            // lookup.
            Certificate certToVerify = new Certificate(cert);
            //check if it's already in db
            if (contains(cert)!=null)
                throw new CertDBException(
                        "Cannot import item, already in DB",
                        80011);

            //build a new item, not bound to any DB
            CertDBItem item = new CertDBItem(null, cert);
            switch (item.getType()) {
            case 1:
            case 2: {

                    if (debug) print("searching issuer in DB ...");
                    //controlla se issuer in db
                    String issuer = certToVerify.getIssuerDN();
                    // Candidates are entries whose subject equals this issuer DN. With none, the
                    // certificate is importable as is. With some, one must verify its signature or
                    // verifyIssuers throws.
                    String[] issSubj = db.getObjectList2("subj", issuer);
                    //issuer not found in DB, import allowed directly
                    if (issSubj.length == 0) {
                            if (debug) print("no issuer in DB.");
                            return item;
                    }
                    //else checks  trusting verify the issuer certificate
                    try {
                        if (debug) print("verifying issuer(s) in DB.");
                            verifyIssuers(issSubj, certToVerify);
                            if (debug) print("verifyied issuer in DB.");

                            return item;
                    } catch (CertDBException e1) {
                            if (debug) Trace.print(e1);
                            throw e1;
                    }
            }
            // Type 4 is accepted without any issuer check.
            case 4:
                    return item;
            case 8:
                    throw new CertDBException(
                                    "Cannot import a certificate altered",
                                    80008);
            default:
                    throw new CertDBException(
                                    "Cannot import unknown certificate",
                                    80012);
            }
    }
    /**
     * Stores the DB to a file
     * @exception CertDBException
     */
    public void store() throws CertDBException{
        // Uses the password and file from the load or the last change. I/O and Capi errors map to
        // 80006 here, not 80005 as on load.
        try{
            db.store(fileName, password);
        }catch(IniFileException e){
            throw CertDBException.convertDB(e);
        } catch (UnrecoverableKeyException e) {
            throw new CertDBException("Wrong password or altered",
                80001);
        } catch (IOException e) {
            throw new CertDBException("I/O error", 
                80006);
        } catch (CapiException e) {
            throw new CertDBException(e.getMessage(), 
                80006);
        }
    }
    
    /** 
     * Checks if a certificate is already present in Db, comparing it with
     * the stored certificates having the same subject
     * @param cert
     * @return the CertDBItem  containing the cert or null
     */
    public CertDBItem contains(byte[] cert) throws CapiException {

        Certificate c = new Certificate(cert);

        String subject = c.getSubjectDN();
        // Only entries with the same subject DN are compared, each by parsing its stored cert and
        // using Certificate.equals.
        String[] subSubj = db.getObjectList2("subj", subject);

        //se nessun candidato trovato (= nessun subject uguale a quello dato)
        if (subSubj == null) return null;

        //confronta i certificati con subject identico
        String s = null;
        for (int i = 0; i < subSubj.length; i++) {
                try {
                        //handle subj
                        s = db.getProperty(subSubj[i], "cert");
                        Certificate d = new Certificate(Util.getBytes(s));
                        boolean alg = d.equals(c);
                        if (alg) {
                                return new CertDBItem(db.getObject(subSubj[i]), new Integer(
                                                subSubj[i]).intValue(), this);
                        }
                } catch (Exception e) {
                        // An entry whose stored cert cannot be read or parsed is skipped instead
                        // of failing the lookup.
                        if (debug) Trace.print(e);
                        continue;
                }
        }
        return null;
    }


    //PRIVATES
    /** 
     * Verifies a certificate in DB and its chain joining each parent if it's trusted
     * or verifies an item of DB 
     * @param cert, input cert as a plain byte array
     * @param item, if input cert is null
     * @return list of CertDBItem partial/total chain
     * @exception CertDBException if the chain is incomplete, untrusted or too long
     * @exception CapiException if input cert is wrong format
     */
    private CertDBItem[] verify(byte[] cert, CertDBItem item)
            throws CertDBException, CapiException {

            // Walks from the certificate up through issuers found in the DB. The first pass judges
            // the certificate itself into statusItself. Each later pass appends the issuer found
            // before to chain at idx, with its status at the same index of tmpStatus.
            Vector chain = new Vector();
            int idx = -1;
            boolean end = false;
            // The pre-decrement allows at most 19 passes. !end is tested first, so a walk that
            // ends on the last pass does not trip the limit check below.
            int MAX_LOOP = 20;
            boolean verified = false;
            //inizializza stato interno
            statusItself = 82112;
            tmpStatus = new Vector();
            Certificate certToVerify;
            CertDBItem child = null;
            //recupera certificato da verificare
            if (item==null) {
                certToVerify=new Certificate(cert);
                child=contains(cert);
            } else {
                certToVerify=item.getCertificate();
                child=item;
            }
        
            //per ogni livello di verifica
            while (!end && --MAX_LOOP > 0) {
                    if (verified) {
                         
                        // From the second pass on, the issuer found last is recorded, and its
                        // flags go to tmpStatus at idx.
                        if(debug) print("verify: cert issuer in CertDB");
                        //memorizza certificato in catena
                        chain.addElement(child);
                        idx++;
                        //controlla estensioni critiche non supportate
                        if (certToVerify.hasUnsupportedCriticalExtension()) {
                            if(debug) print("hasUnsupportedCritExt");
                            setStatus(idx, 82113);
                        }
                        //controlla il limite di pathlen
                        int pathlen = certToVerify.getBasicConstraintsPathLen();
                        // idx is the number of intermediate issuers between this one and the
                        // certificate being verified; the direct issuer is 0. A pathLen of 0 is
                        // met at idx 0 and violated at idx 1.
                        if (pathlen >= 0 && idx > pathlen) {
                          if (debug)
				print("verify KO: violated pathLen:"+pathlen);
                          setStatus(idx,82111);
                          end=true;
                          continue;
                        }else {
                            //verifica se è di fiducia
                            int trust = child.getTrust();
                            // Trust 2 ends the walk as a success and 0 as a failure. Any other
                            // value leaves the decision to the issuer above.
                            if (trust == 2) {
                                 if (debug) print("verify OK: cert trusted");
                                setStatus(idx,82101);
                                end = true;
                                continue;
                            //se non trusted
                            } else if (trust == 0) {
                                if(debug) print("verify KO: cert UNtrusted");
                                setStatus(idx,82111);
                                end = true;
                                continue;
                            //se UNKNOWN continua
                            } else {
                                if(debug) print("verify: inheriting status from parent");
                            }
                        }
                    }else {
                        // First pass: flags on the certificate itself go to statusItself, not
                        // tmpStatus.
                        if (certToVerify.hasUnsupportedCriticalExtension()) {
                            if(debug) print("hasUnsupportedCritExt");
                            setStatusItself(82113);
                        }
                        //(not verified) se il certificato da verificare è dentro certDB...
                        if (child != null) {
                                if(debug)print("verify: cert is already in CertDB");
                                int trust = child.getTrust();
                                if (trust == 2) {
                                        if(debug) print("verify OK: cert trusted");
                                        setStatusItself(82101);
                                        end = true;
                                        continue;
                                } else if (trust == 0) {
                                        if(debug) print("verify KO: cert UNtrusted");
                                        setStatusItself(82111);
                                        end = true;
                                        continue;
                                } else {
                                        if(debug) print("verify: inheriting status from parent");
                                }
                        }
                    }
                    
                    //identifica l'issuer nel DB
                    String issuer = certToVerify.getIssuerDN();
                    String[] issSubj = db.getObjectList2("subj", issuer);

                    //prende primo padre compatibile con verifica crittografica
                    CertDBItem issuerAlgorith = null;
                    try {
                            //cerca un genitore che verifichi il figlio: ritorna lui
                            issuerAlgorith = verifyIssuers(issSubj, certToVerify);
                            // A verifying issuer marks the current position, or the certificate
                            // itself on the first pass. From then on verified stays true.
                            if(verified) setStatus(idx,82100);
                            else{
                                setStatusItself(82100);
                                verified=true;
                            }

                    } catch (CertDBException e1) {
                        if(debug) Trace.print(e1);
                        if(verified) setStatus(idx,e1.getErrorCode());
                        else{
                            setStatusItself(e1.getErrorCode());
                            verified=true;
                        }
                        // With no verifying issuer, the exception code becomes the status and the
                        // walk stops, keeping the chain built so far.
                        break;
                    }
                    //assegna genitore
                    Certificate isCert = new Certificate(issuerAlgorith.getCert(false));

                    //self-signed: the chain ends here; reached without a trusted item, it has no anchor
                    if (isCert.equals(certToVerify)) {
                            if (idx >= 0)
                                    setStatus(idx, 82111);
                            end = true;
                    } else{
                        certToVerify=isCert;
                    }
                    child = issuerAlgorith;
            }

            // Reached only when 19 passes ran without ending. The chain is refused, not returned
            // partially.
            if (MAX_LOOP <= 0) {
                if(debug) print("verify: Max number of loops reached");
                    throw new CertDBException("Too many loop",
                                    80000);
            }

            int[] statusMem = new int[tmpStatus.size()];

            CertDBItem[] ret2 = new CertDBItem[chain.size()];
            for (int i = 0; i < ret2.length; i++) {
                ret2[i] = (CertDBItem) chain.elementAt(i);
                statusMem[i] = Integer.parseInt((String) tmpStatus.elementAt(i));
            }

            //se primario verificato: esce
            if (statusItself == 82101
                    || statusItself == 82100) {
                    // Success needs statusItself to be 82101 or 82100, and every chain status to
                    // be one of the two. An empty chain passes only with 82101, when the
                    // certificate itself is in the DB with trust 2.
                    if (ret2.length == 0) {
                            if (statusItself == 82101)
                                    return ret2;
                            else
                                    throw new CertDBException(
                                                    "Why VERIFIED and no chain ?",
                                                    80020);
                    }
                    //allora deve cercare i successivi
                    for (int i = 0; i < statusMem.length; i++) {
                        if (statusMem[i] != 82101
                                && statusMem[i] != 82100) {
                            throw new CertDBException(
                                "The chain is incomplete or untrusted",
                                80021,
                                ret2,
                                statusMem, statusItself);
                        }
                    }
                    return ret2;
            } else {

                    // A failure with no chain raises 30007 and 82111 under their own code and
                    // anything else as 80020. A partial chain always raises 80021. The exceptions
                    // carry the chain and the statuses.
                    if (ret2.length == 0) {
                           switch (statusItself) {
                              case 30007: throw new CertDBException("altered?", statusItself, ret2, statusMem, statusItself);
                              case 82111 : throw new CertDBException("untrusted", statusItself, ret2, statusMem, statusItself);
                              default:throw new CertDBException("Issuer certificate not found",
                                    80020, ret2, statusMem, statusItself);
                           }
                    } else {
                            throw new CertDBException(
                                "The chain is incomplete or untrusted", 
                                80021,
                                ret2, statusMem, statusItself);
                    }

            }
    }

    /**
     * Verifies the certDBItems with the given ids against a child certificate and
     * returns the one verifying it; if more than one verifies it then the first one
     * @param issSubj the list of ids of the CertDbItems to verify the certificate
     * @param c the certificate to verify
     * @return the verifying certDbITEM
     * @exception CertDBException raises verify first status error/no issuer found
     */
    private CertDBItem verifyIssuers(String[] issSubj,
        Certificate c)
        throws CertDBException {

        // An empty candidate list is reported as 82114.
        if (issSubj.length == 0) {
            throw new CertDBException("no issuer(s) found in CertDB",
                82114, null,null);
        }

        //supporto per la verifica della catena: check se questo cert
        //è del genitore
        CertDBItem[] item = new CertDBItem[issSubj.length];
        int[] status = new int[issSubj.length];
        // Every candidate is tried, giving one status per candidate: 82100 if it verifies c, the
        // CapiException code if verification fails, and 1003 for any other error. The lowest-index
        // verifying candidate wins.
        for (int i = 0; i < issSubj.length; i++) {
            //prende oggetto per subject
            item[i] = null;
            try {
                //carica oggetto
                CertDBItem candidate = new CertDBItem(db.getObject(issSubj[i]),
                    new Integer(issSubj[i]).intValue(), this);
                if (debug) print("Loop " + i + ": trying with " + candidate.getName());

                //verifica certificato
                try {
                    c.verify(candidate.getCert(false));
                    status[i] = 82100;
                } catch (CapiException e1) {
                    if (debug) Trace.print(e1);
                    // item is filled only for Capi failures and serves only the debug listing
                    // below.
                    item[i] = candidate;
                    status[i] = e1.getErrorCode();
                    continue;
                } 
                //(c'è posto anche per altre eccezioni minori)
                catch (Exception e1) {
                    if (debug) Trace.print(e1);
                    status[i] = 1003;
                }
            } catch (Exception e) {
                if (debug) Trace.print(e);
                status[i] = 1003;
            }
        }

        //check if more issuer are able to sign cert
        int[] verifyingIssuers = findTotIssuers(status,
                82100);

        //if ok (trusted): returns the first trusted certdbitem
        if (verifyingIssuers.length == 1)
            return new CertDBItem(db.getObject(issSubj[verifyingIssuers[0]]),
                    new Integer(issSubj[verifyingIssuers[0]]).intValue(),
                    this);
        //else if more than one: returns the first one
        if (verifyingIssuers.length > 1)
            return new CertDBItem(db.getObject(issSubj[verifyingIssuers[0]]),
                    new Integer(issSubj[verifyingIssuers[0]]).intValue(),
                    this);

        // Reached only when no candidate verified c.
        if (debug) print("no verified found; list status errors ...");

        //no issuer found (not verified or untrusted)
        for (int i = 0; i < status.length; i++) {
            switch (status[i]) {
            case 30002:
                if (debug) print("[" + i + "]=cert_format" + status[i] + ":"
                        + item[i]);
                break;
            case 30003:
                if (debug) print("[" + i + "]=cert_verify" + status[i] + ":"
                        + item[i]);
                break;
            case 30004:
                if (debug) print("[" + i + "]=crtverifyss" + status[i] + ":"
                        + item[i]);
                break;
            case 30006:
                if (debug) print("[" + i + "]=cert_subjki" + status[i] + ":"
                        + item[i]);
                break;
            case 30007:
                if (debug) print("[" + i + "]=certaltered" + status[i] + ":"
                        + item[i]);
                break;
            case 1001:
                if (debug) print("[" + i + "]=null_args  " + status[i] + ":"
                        + item[i]);
                break;
            default:
                if (debug) print("[" + i + "]=" + issSubj[i] + status[i] + ":"
                        + item[i]);
            }
        }
        // The thrown code is the first candidate's status, whatever the others hold.
        throw new CertDBException("issuer(s) not verified", status[0], null, null);
    }

    /**
     * Find int cell of array with input integer
     * @param status
     * @param toFind
     * @return the array of indexes of the cells with value toFind
     */
    private int[] findTotIssuers(final int[] status, int toFind)
            throws CertDBException {
        // Indexes come out in ascending order. Example: status {30003, 82100, 82100} with toFind
        // 82100 gives {1, 2}.
        int tot = 0;
        int[] tmpReturn = new int[status.length];
        for (int i = 0; i < status.length; i++) {
            if (status[i] == toFind)
                tmpReturn[tot++] = i;
        }
        int[] ret = new int[tot];
        for (int i = 0; i < tot; i++)
            ret[i] = tmpReturn[i];
        return ret;
    }

    /** 
     * Debug printing with class prefix
     * 
     * @param msg 
     */
    private void print(final String msg) {
            Trace.print("[CertDB] " + msg);
    }

    /**
     * Sets the original Integer warning attribute
     * @param value
     */
    private void setStatusItself(int value) {
        //stampa info di upgrade
        boolean overwritten = false;
        // Precedence rules. 82112 (the reset value) and 82100 yield to any value. 82101 yields to
        // all but 82100. 82111 yields to all but 82112, 82100 and 82101. 82113 yields to all but
        // 82112, 82100, 82111 and 82101. Any other code yields only to codes outside all five.
        // Example: once 82113 is set on the first pass, a later 82100 or 82101 leaves it in place,
        // so verify fails.
        switch (statusItself) {
            case 82112:
            case 82100:
                    if (debug) print("status itself ex-valid set to "+ value);
                    statusItself = value;
                    overwritten = true;
                    break;
            case 82101:
                    if (value != 82100) {
                            if (debug) print("status itself ex-valid set to "+ value);
                            statusItself = value;
                            overwritten = true;
                    }
                    if (!overwritten) {
                            if (debug) print("status itself value ="+ statusItself);
                            if (debug) print("not overwritten with="+ value);
                    }
                    break;
            case 82113:
                    if (value != 82112
                                    && value != 82100
                                    && value != 82111
                                    && value != 82101) {
                            if (debug) print("status itself ex-! set to "+ value);
                            statusItself = value;
                            overwritten = true;
                    }
                    if (!overwritten) {
                            if (debug) print("status itself value ="+ statusItself);
                            if (debug) print("not overwritten with=" +
                            value);
                    }
                    break;
            case 82111:
                    if (value != 82112
                                    && value != 82100
                                    && value != 82101)
                    {
                            if (debug) print("status itself ex-! set to "+ value);
                            statusItself = value;
                            overwritten = true;
                    }
                    if (!overwritten) {
                            if (debug) print("status itself value ="+ statusItself);
                            if (debug) print("not overwritten with=" +
                            value);
                    }
                    break;
            default:
                    if (value != 82100
                                    && value != 82101
                                    && value != 82112
                                    && value != 82113
                                    && value != 82111) {
                            if (debug) print("status itself ex-X set to "+ value);
                            statusItself = value;
                            overwritten = true;
                    }
                    if (!overwritten) {
                            if (debug) print("status itself value ="+ statusItself);
                            if (debug) print("not overwritten with=" +
                            value);
                    }
                    break;
            }

    }
    
    /**
     * Sets the ordered Integer warning attribute at idx position
     * @param idx
     * @param value
     */
    private void setStatus(int idx, int value) {

        //se nuova posizione si crea
        if (idx >= tmpStatus.size()) {
            // A position not held yet takes the value unconditionally.
            if (debug) print("status appending "+value+" at pos:"+idx);
            tmpStatus.insertElementAt(new Integer(value).toString(), idx);
            return;
        }
        // A held position follows the same precedence rules as setStatusItself.
        int previousStatus = Integer.parseInt(
        (String) tmpStatus.elementAt(idx));
        //stampa info di upgrade
        boolean overwritten=false;
        switch (previousStatus) {
        case 82112:
        case 82100:
	        	if (debug) print("status ex-valid set to "+value);
        		tmpStatus.setElementAt(new Integer(value).toString(), idx);
            	overwritten=true;
          break;
        case 82101:
            if(value!=82100){
	        	if (debug) print("status ex-valid set to "+value);
        		tmpStatus.setElementAt(new Integer(value).toString(), idx);
                overwritten=true;
            }
            if(!overwritten){
                if (debug) print("status value ="+previousStatus);
                if (debug) print("not overwritten with="+
                value);
            }
          break;
        case 82113:
            if(value!=82112 &&
                value!=82100 &&
                value!=82111 &&
                value!=82101
                ) {
	        	if (debug) print("status ex-! set to "+value);
        		tmpStatus.setElementAt(new Integer(value).toString(), idx);
                overwritten=true;
            }
            if(!overwritten){
                if (debug) print("status value ="+previousStatus);
                if (debug) print("not overwritten with="+
                value);
            }
          break;
         case 82111:
            if(value!=82112 &&
               value!=82100 &&
               value!=82101)
              {
	        	if (debug) print("status ex-! set to "+value);
        		tmpStatus.setElementAt(new Integer(value).toString(), idx);
                overwritten=true;
            }
            if(!overwritten){
                if (debug) print("status value ="+previousStatus);
                if (debug) print("not overwritten with="+
                value);
            }
          break;
         default:
            if(value!=82100 &&
                value!=82101 &&
                value!=82112 &&
                value!=82113 &&
                value!=82111

                )
              {
	        	if (debug) print("status ex-X set to "+value);
        		tmpStatus.setElementAt(new Integer(value).toString(), idx);
                overwritten=true;
            }
            if(!overwritten){
                if (debug) print("status value ="+previousStatus);
                if (debug) print("not overwritten with="+
                value);
            }
          break;

        }
    }

    /** changes debugging behaviour statically, also for CertDBItem and CertDBException.
     * Default: false, no debug
     * @param value value to set debug
     */
    public static void setDebug(boolean value){
        // This is static: it switches tracing for every CertDB instance, and for CertDBItem and
        // CertDBException, at once.
        debug=value;
        CertDBItem.debug = value;
        CertDBException.debug = value;
    }

}
