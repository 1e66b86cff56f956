/*
 * Caches downloaded CRLs in two tiers so revocation lookups avoid repeated downloads. A newly
 * added CRL sits in a static in-memory map and its id is queued; worker threads then write its
 * revoked serials into a per-CRL encrypted H2 MVStore file, record its JSON metadata in the shared
 * main store, and drop it from memory. A background job wakes about once a minute and re-downloads
 * any CRL whose nextUpdate is less than ten minutes away, feeding it back through the same queue.
 * Lookups check the in-memory map first, then the persisted copy while its nextUpdate is still in
 * the future. Caching stays off unless crl.dir is configured.
 */
package zalmeno.validator.x509status.crl;

import com.google.gson.Gson;

import zalmeno.validator.ValidationDate;
import zalmeno.validator.ValidatorConfig;
import zalmeno.validator.x509status.CrlBean;
import zalmeno.validator.x509status.RevocationBean;

import it.sellatec.ellips.capi.certdb.CertDB;
import it.sellatec.ellips.capi.certdb.CertDBException;
import it.sellatec.ellips.capi.core.CRL;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.http.arubautils.UrlClient;
import it.sellatec.ellips.capi.http.arubautils.UrlReturn;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;
import it.sellatec.vol.utils.I;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.net.URL;
import java.security.cert.X509CRLEntry;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.h2.mvstore.MVMap;
import org.h2.mvstore.MVStore;
import org.slf4j.Logger;

public class DefaultCrlCacheManager implements CRLCacheManager {
    /**
     * Stays true, making isCrlInCache return false and addCrlToCache do nothing, unless the
     * constructor finds a crl.dir setting.
     */
    boolean disabledCache = true;
    
    /**
     * Passed by getCache to every store it opens, so the main file and all per-CRL files use the
     * same key.
     */
    private final static String INIT_WORD = "CACHE_ENCRYPTION_KEY_PLACEHOLDER";
    
    private ValidatorConfig config = null;
    private Logger logger = null;
    
    /**
     * One open main store per cache file path, shared by all instances; only the instance that
     * first opens a path starts the job, the workers and the shutdown hook for it.
     */
    private final static HashMap<String,MVStore> oldStores = new HashMap<String, MVStore>();
    
    private MVStore cachedStore = null;
    
    private MVMap<String,String> crlInfos = null;
    
    /**
     * CRLs added but not yet persisted by a worker; addCrlToCache stops adding once this holds ten
     * entries, so further CRLs are then not cached.
     */
    private final static ConcurrentHashMap<String,CRL> transientCache = new ConcurrentHashMap<String, CRL>();
    /**
     * Open per-CRL stores keyed by crl id, filled lazily by isCrlInCache or replaced by a worker
     * after each rewrite.
     */
    private final static ConcurrentHashMap<String,MVStore> crlsCache = new ConcurrentHashMap<String,MVStore>();
    
    /**
     * Ids handed from addCrlToCache to the workers; a worker skips an id whose CRL is no longer in
     * transientCache.
     */
    private final static LinkedBlockingQueue<String> crlToElaborate = new LinkedBlockingQueue<String>();
    
    private Thread job = null;
    private Thread[] workers = null;
    
    private CrlInternalJob objJob = null;
    private CrlInternalWorker[] objWorkers = null;
    /**
     * Number of worker threads started together with a newly opened main store.
     */
    private int workerNum = 3;
        
    private Gson gson = new Gson();
    private CertDB certDB = null;

    private String fileName = null;
    
    public DefaultCrlCacheManager(ValidatorConfig config, Logger callerLogger) throws CapiException {
	this.config = config;
	
	// The library logger is the default; a non-null caller logger replaces it.
	logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
	if(callerLogger != null){
	    logger = callerLogger;
	}
	//load the certDB
	String name = config.getElement("certdb.file");
	String pwd = config.getElement("certdb.pwd");
	try {
	    // A missing or unreadable certdb aborts construction with an internal CapiException that
	    // wraps the cause.
	    certDB = CertDB.getInstance(name, pwd, false, true);
	} catch (CertDBException e) {
	    throw new CapiException("Impossibile trovare il certdb",CapiException.INTERNAL_ERR,e);
	}

    	String crldirstr = config.getElement("crl.dir");
    	if(crldirstr != null){
    	    File fCrlDir = new File(crldirstr);
    	    if(!fCrlDir.exists()){
    		fCrlDir.mkdirs();
    	    }
            disabledCache = false;
            // Main store path is crl.dir/crl.cache; workers derive the per-CRL file names from
            // this string.
            fileName = fCrlDir.getAbsolutePath()+File.separatorChar+"crl.cache";

            // opening the MV store
            synchronized (oldStores) {
                // Lookup and open happen under the oldStores monitor so that two instances created
                // concurrently for the same path cannot both open the file and start threads.
                cachedStore = oldStores.get(fileName);
                if (cachedStore == null) {
                    cachedStore = getCache(fileName);
                    crlInfos = cachedStore.openMap("crlInfos", new MVMap.Builder<String, String>());
                    
                    objJob = new CrlInternalJob();
                    job = new Thread(objJob);
                    job.setDaemon(true);
                    job.start();
                    objWorkers = new CrlInternalWorker[workerNum];
                    workers = new Thread[workerNum];
                    for(int i = 0; i<workerNum; i++){
                        objWorkers[i] = new CrlInternalWorker();
                        workers[i] = new Thread(objWorkers[i]);
                        workers[i].setDaemon(true);
                        workers[i].start();
                    }
                    oldStores.put(fileName, cachedStore);
                    // The hook stops this instance's threads and closes the stores when the JVM
                    // exits, so pending commits are not cut off mid-write.
                    Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
                        @Override
                        public void run() {
                            runHooks();
                        }
                    }));
                } else {
                    // A reusing instance still needs its own handle to the metadata map of the
                    // shared store.
                    crlInfos = cachedStore.openMap("crlInfos",new MVMap.Builder<String, String>());
                }
            }
    	}
    }

    /**
     * Stops the job and workers first so that none of them writes into a store after it is closed;
     * then closes every per-CRL store and finally the main store.
     */
    private void runHooks(){
        waitForJobs();
        for(String crlId : crlsCache.keySet()){
            crlsCache.get(crlId).close();
        }
        crlsCache.clear();
        cachedStore.close();
    }
    
    @Override
    public RevocationBean checkRevocation(Certificate cert,ValidationDate validationDate) {
        String crlId = CRLUtils.generateCrlId(cert);
        RevocationBean revocationBean = null;
        CRL crl = null;
        // An unpersisted CRL takes priority; if validateRevocationReason yields null, the
        // persisted copy is tried next.
        if((crl = transientCache.get(crlId))!=null){
            revocationBean = CRLUtils.validateRevocationReason(crl, cert.getInternalCert().getSerialNumber(), validationDate);
        }
        
        if(revocationBean != null){
            return revocationBean;
        }


        // No metadata means the CRL was never persisted or the refresh job has just removed it, so
        // null is returned.
        if(crlInfos.get(crlId) == null){
            logger.debug("Crl not in cache...");
            return revocationBean;
        }
        Date currentDate = new Date();
        CrlBean crlBean = gson.fromJson(crlInfos.get(crlId),CrlBean.class);
        if(crlBean.isCrlValid()){
            try {
                SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss zzz");
                // The persisted copy is used only while now is before nextUpdate; once it has
                // passed, the result stays null.
                if (currentDate.before(format.parse(crlBean.getNextUpdate()))) {
                    revocationBean = new RevocationBean();
                    revocationBean.setCrlBean(crlBean);
                    revocationBean.setCrlStatus(crlBean.getCrlStatusExplained());

                    // Relies on the store already being in crlsCache, where isCrlInCache or a
                    // worker puts it.
                    MVStore crlCache = crlsCache.get(crlId);

                    MVMap<BigInteger,String> mapRevoked = crlCache.openMap(crlId,new MVMap.Builder<BigInteger, String>());

                    String strEntry = mapRevoked.get(cert.getInternalCert().getSerialNumber());
                    // A serial absent from the revoked map means the certificate is not revoked.
                    if (strEntry == null) {
                        // certificato NON revocato! cert valid!
                        revocationBean.setCertRevoked(false);
                    } else {
                        // ho trovato l' entry significa che il cerificato e' revocato
                        InternalCrlEntry crlEntry = gson.fromJson(strEntry, InternalCrlEntry.class);
                        Date vDate = validationDate.getDate();
                        // A certificate is marked revoked only from its revocation instant on:
                        // revoked at time T and validated at T minus one second leaves it
                        // unmarked, validated at T or later marks it.
                        if (vDate.compareTo(crlEntry.getRevocationDate()) >= 0) {
                            revocationBean.setCertRevoked(true);
                            revocationBean.setRevocationDate(crlEntry.getRevocationDate());
                            revocationBean.setRevocationReason(Integer.toString(crlEntry.getRevocationCode()));
                            String revstr = CRLUtils.reasonCodeToCapiString(crlEntry.getRevocationCode());
                            // Any reason text already on the bean is kept, and the reason-code
                            // text is appended after " - ".
                            if (!revocationBean.getInvalidityReason().equalsIgnoreCase("")) {
                                revstr = revocationBean.getInvalidityReason() + " - " + revstr;
                            }
                            revocationBean.setInvalidityReason(revstr);
                        }
                    }
                }
            } catch (ParseException ex) {
                logger.error("unable to parse crl nextUpdate.", ex);
            }
        } else {
            logger.debug("Crl not valid");
        }
        return revocationBean;
    }
    
    @Override
    public boolean isCrlInCache(String crlId) {
        if(disabledCache){
            return false;
        }
        
        
        // Each negative branch falls back to transientCache, so a CRL that is added but not yet
        // persisted still counts as cached.
        if(crlInfos.get(crlId) == null){
            logger.debug("Crl's info for id:"+crlId+" is null");
            return transientCache.get(crlId)!=null;
        }

        CrlBean crlBean = gson.fromJson(crlInfos.get(crlId),CrlBean.class);
        if(!crlBean.isCrlValid()){
            logger.debug("Crl not valid");
            return transientCache.get(crlId)!=null;
        }

        // Double-checked under the crlsCache monitor so that concurrent callers open the file
        // named in the metadata only once and then share that store.
        MVStore crlCache = crlsCache.get(crlId);
        if(crlCache == null){
            synchronized (crlsCache){
                crlCache = crlsCache.get(crlId);
                if(crlCache == null){
                    crlCache = getCache(crlBean.getCacheFile());
                    crlsCache.put(crlId, crlCache);
                }
            }
        }
        
        if (crlCache != null) {
            Date currentDat = new Date();
            try {
                SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss zzz");
                // Reports a hit only while nextUpdate lies in the future; an expired or unparsable
                // date falls through to the transientCache check.
                if (currentDat.before(format.parse(crlBean.getNextUpdate()))) {
                    return true;
                }
            } catch (ParseException ex) {
                logger.error("unable to parse crl nextUpdate.", ex);
            }
        }
        return transientCache.get(crlId)!=null;
    }

    @Override
    public void addCrlToCache(String crlId, CRL crl) throws CapiException {
        // Only stores and enqueues; a worker persists the CRL later, and until then lookups find
        // it through transientCache.
        if(disabledCache) return;
        // check if must upgrade the crl on cache
        if(transientCache.size() < 10){
            transientCache.put(crlId, crl);
            crlToElaborate.add(crlId);
        }
    }

    /**
     * Background refresher that re-downloads CRLs close to expiry using the metadata in crlInfos.
     */
    private class CrlInternalJob implements Runnable {
        private boolean active = true;
        @Override
        public void run() {
            UrlClient client = new UrlClient(config.getNetConfiguration(),logger);
            while(active){
                try{
                    int i = 0;
                    // Sleeps in one-second steps up to sixty, so clearing active ends the wait
                    // within about a second instead of a minute.
                    while(active && i< 60){
                        Thread.sleep(1000);
                        i++;
                    }

                    Date currentDate = new Date();
                    // Skips the whole pass while ten or more CRLs await persistence, matching the
                    // cap in addCrlToCache.
                    if(transientCache.size() < 10){
                        for(Map.Entry<String,String> entry:crlInfos.entrySet()){
                            CrlBean crlBean = gson.fromJson(entry.getValue(), CrlBean.class);
                            SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss zzz");
                            // faccio refresh dieci minuti prima della scadenza canonica..
                            if(currentDate.after(new Date(format.parse(crlBean.getNextUpdate()).getTime()-(600*1000)))){
                                InputStream is = null;
                                CRL crl = null;
                                try {
                                    logger.debug(I.d()+"Url "+crlBean.getDownloadedUrl());
                                    // LDAP URLs are fetched into a byte array through downloadUrl;
                                    // other URLs are read as a stream.
                                    if(crlBean.getDownloadedUrl().startsWith("ldap")){
                                        UrlReturn ret = client.downloadUrl(crlBean.getDownloadedUrl(), null, null);
                                        if(!ret.equals("OK")){
                                            continue;
                                        }
                                        is = new ByteArrayInputStream(ret.getData());
                                    } else {
                                        is = client.getInputStream(new URL(crlBean.getDownloadedUrl()), null);
                                    }

                                    logger.debug(I.d()+"Fine download");
                                    crl = new CRL(new BufferedInputStream(is));
                                    crl.setDownloadedUrl(crlBean.getDownloadedUrl());
                                    // Goes back through transientCache and the queue, so a worker
                                    // rewrites the persisted copy.
                                    addCrlToCache(entry.getKey(), crl);

                                    //remove from the crlInfos because inserted into the transientCache
                                    crlInfos.remove(entry.getKey());                                    
                                } catch(Exception e){
                                    // A failed download is only logged; the remaining entries are
                                    // still checked in the same pass.
                                    logger.error(I.d()+"Errore: "+e.getMessage());
                                } finally{
                                    Util.closeQuietly(is);
                                }
                            } 
                        }
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }
        public void setActive(boolean active){
            this.active = active;
        }
    }
    
    /**
     * Turns a CRL from transientCache into a per-CRL store file plus a metadata entry, then frees
     * the in-memory copy.
     */
    private class CrlInternalWorker implements Runnable {
        private boolean active = true;
        @Override
        public void run() {
            try {
                while(active) {
                    // The one-second timeout lets the loop recheck active even when the queue is
                    // empty.
                    String crlId = crlToElaborate.poll(1, TimeUnit.SECONDS);
                    if(crlId == null)
                        continue;
                    CRL crl = transientCache.get(crlId);
                    if(crl == null){
                        continue;
                    }
                    CrlBean crlBean = null;
                    try {
                        crlBean = CRLUtils.retrieveCrlInfo(crl,new Date());

                        // The hex nano time makes every rewrite a new file, e.g. crl.cache becomes
                        // crl_<id>_<hex>.cache, so the old file stays open until the swap.
                        String nanoTok = BigInteger.valueOf(System.nanoTime()).toString(16);
                        String fileCache = fileName.replace(".cache", "_"+crlId+"_"+nanoTok+".cache");
                        MVStore crlCache = getCache(fileCache);
                        
                        MVMap<BigInteger,String> mapRevoked = crlCache.openMap(crlId);
                        InternalCrlEntry internalEntry = null;
                        if(crl.getInternalCRL() != null && crl.getInternalCRL().getRevokedCertificates() != null){
                            for (X509CRLEntry entry:crl.getInternalCRL().getRevokedCertificates()){
                                // When the reason code cannot be read, the entry is stored with
                                // code 0.
                                int code=0;
                                try {
                                    code = crl.getReasonCode(entry.getSerialNumber());
                                }catch(CapiException e){
                                    //reason code non definita
                                }
                                internalEntry = new InternalCrlEntry(entry.getSerialNumber(), code, entry.getRevocationDate());
                                
                                // keep the first entry stored for each serial number
                                mapRevoked.putIfAbsent(entry.getSerialNumber(),gson.toJson(internalEntry));
                            }
                        }
                        crlBean.setCacheFile(fileCache);
                        
                        // The new store becomes visible first; the previous store is then closed
                        // and its file, named in the metadata that this put replaces, is deleted.
                        MVStore oldCache = crlsCache.put(crlId, crlCache);
                        if(oldCache != null){
                            CrlBean oldCrlBean = gson.fromJson(crlInfos.put(crlId,gson.toJson(crlBean)), CrlBean.class);
                            oldCache.close();
                            File oldCrlFile = new File(oldCrlBean.getCacheFile());
                            oldCrlFile.delete();
                        } else {
                            crlInfos.put(crlId,gson.toJson(crlBean));
                        }
                        // Removed only after the metadata is in place, so lookups move from the
                        // in-memory copy to the persisted one.
                        transientCache.remove(crlId);
                        // Both the per-CRL store and the main store are synced and committed, so a
                        // restart sees the metadata and the file it names.
                        crlCache.sync();
                        cachedStore.sync();
                        crlCache.commit();
                        cachedStore.commit();
                    } catch(Exception ex){
                        logger.error("unable to parse crl.", ex);
                        ex.printStackTrace();
                    }
                }
            } catch(InterruptedException ex){
                logger.error("Worker Interrotto",ex);
                ex.printStackTrace();
            }
        }
        public void setActive(boolean active){
            this.active = active;
        }
    }
    
    /**
     * Revocation record stored as Gson JSON in the per-CRL map, keyed by serial number and read
     * back in checkRevocation.
     */
    private class InternalCrlEntry implements Serializable {
        private BigInteger serialNumber;
        private int revocationCode;
        private Date revocationDate;

        public InternalCrlEntry(BigInteger serialNumber, int revocationCode, Date revocationDate) {
            this.serialNumber = serialNumber;
            this.revocationCode = revocationCode;
            this.revocationDate = revocationDate;
        }

        public BigInteger getSerialNumber() {
            return serialNumber;
        }

        public void setSerialNumber(BigInteger serialNumber) {
            this.serialNumber = serialNumber;
        }
        public int getRevocationCode() {
            return revocationCode;
        }
        public void setRevocationCode(int revocationCode) {
            this.revocationCode = revocationCode;
        }

        public Date getRevocationDate() {
            return revocationDate;
        }
        public void setRevocationDate(Date revocationDate) {
            this.revocationDate = revocationDate;
        }

    }
    
    /**
     * Clears each thread's active flag and joins it; in instances that reused an open store both
     * objJob and objWorkers are null, so nothing is stopped.
     */
    private void waitForJobs() {
        try{
            if(objJob != null){
                objJob.setActive(false);
                job.join();
                objJob = null;
                job = null;
            }
            if(objWorkers == null) return;
            for(int i = 0; i<workerNum;i++){
                objWorkers[i].setActive(false);
                workers[i].join();
            }
            objWorkers = null;
            workers = null;
        }catch(Throwable ex){
            ex.printStackTrace();
        }
    }
    
    @Override
    public void finalize() throws Throwable {
        waitForJobs();
        super.finalize();
    }
    
    /**
     * Opens or creates a compressed, encrypted store at the given path; whoever calls this owns
     * the store and must close it.
     */
    private MVStore getCache(String cacheFile) {
        return new MVStore.Builder().
            fileName(cacheFile).
            encryptionKey(INIT_WORD.toCharArray()).
            compress().
            open();
    }
    
    
}
