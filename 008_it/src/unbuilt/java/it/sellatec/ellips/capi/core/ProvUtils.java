/*
 * Registers the BouncyCastle JCE provider once per class loader and finds providers and tokens
 * through TokenManager services. initializeSecurityProvider checks the static already_initialize
 * flag without a lock, then _init checks it again under the class lock before doing any work.
 * Registration goes from _init through the two-argument addProvider to the synchronized
 * three-argument addProvider. That method clears SunRsaSign and any provider with the same name
 * before inserting at a fixed position. The two retrive methods ask each TokenManager found by
 * ServiceLoader in turn, and the first non-null answer wins.
 */
package it.sellatec.ellips.capi.core;

import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.util.Iterator;
import java.util.ServiceLoader;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;

public class ProvUtils {


    static boolean debug = false;
    private static Logger logger = Trace.getLogger("Token");

    private static boolean already_initialize = false;



    public static final void initializeSecurityProvider() throws CapiException {
        if (!already_initialize) {
            _init();
        }
    }
    // Syncronized method
    private static synchronized void _init() throws CapiException {
        // one more check
        if (already_initialize)
            return;

        // Define Software provider (BouncyCastle by default)
        BouncyCastleProvider bcp = new BouncyCastleProvider();
        String name = bcp.getName();
        logger.debug("checking software security provider " + name);

        // already registered: nothing to do
        if (Security.getProvider(name) != null) {
            already_initialize = true;
            return;
        }

        logger.debug("inizializing software security provider");
        addProvider(new BouncyCastleProvider(), 3);

        // do not re-enter ever again
        already_initialize=true;
    }

    static final void addProvider(Provider p, int position)
            throws CapiException {
        // A missing java.version, or a failure reading it, falls back to "1.4". Every branch below
        // makes the same three-argument call with null as the third argument.
        String jvm_version = null;
        logger.debug("getting system properties ...");
        try {
            jvm_version = System.getProperty("java.version");
            logger.debug("Java version is " + jvm_version);
            if (jvm_version == null)
                jvm_version = "1.4";
        } catch (Exception e) {
            logger.debug(e.getMessage());
            jvm_version = "1.4";
        }
        if (jvm_version.startsWith("1.2")) {
            logger.debug("adding provider for jdk 1.2.x ");
            ProvUtils.addProvider(p, position, null);
        } else if (jvm_version.startsWith("1.3")) {
            logger.debug("adding provider for jdk 1.3.x ");
            ProvUtils.addProvider(p, position, null);
        } else if (jvm_version.startsWith("1.4")) {
            logger.debug("adding provider for jdk 1.4.x ");
            ProvUtils.addProvider(p, position, null);
        } else {
            logger.debug("adding provider ");
            ProvUtils.addProvider(p, position, null);
        }
    }

    public static final synchronized void addProvider(Provider p, int position, String dummy) throws CapiException {
        String name;

        // SunRsaSign and every provider named like p are removed first, each by a loop that runs
        // until none is left, so p ends up registered only once.
        removeProvider("SunRsaSign");

        name=p.getName();
        removeProvider(name);
        logger.debug("addingProvider name="+name);
        // insertProviderAt returns the 1-based position used, or -1 if p is already installed. A
        // position beyond the installed count puts p at the end: with one provider left, asking
        // for 3 yields 2, which throws INTERNAL_ERR.
        int insAt = Security.insertProviderAt(p, position);
        if (insAt >= 0 && insAt == position)
            return;

        throw new CapiException("Cannot set JCE provider at position "
                + position + " result is " + insAt, CapiException.INTERNAL_ERR);
    }

    public static final void removeProvider(String name){
        while (Security.getProvider(name) != null) {
            logger.debug("removingProvider name="+name);
            Security.removeProvider(name);
        }
    }

    public static final void addSellatecAsProvider(boolean verifyOnlyMode) throws CapiException {
        // Only verify-only mode is accepted, and any other mode fails with TK_UNSUPPORTED_MODE
        // before BC is registered.
        if (!verifyOnlyMode)
            throw new CapiException("Unsupported mode: see Token.init methods", CapiException.TK_UNSUPPORTED_MODE);

        ProvUtils.initializeSecurityProvider();
    }

    public static Provider retriveBestProviderForKey(PrivateKey key) {
        Provider objReturn=null;
        // A fresh ServiceLoader is created on each call, so managers are instantiated again on
        // every lookup.
        ServiceLoader<TokenManager> managerLoader = ServiceLoader.load(TokenManager.class);
        Iterator<TokenManager> managers = managerLoader.iterator();
        TokenManager manager = null;
        
        while (managers.hasNext()) {
            manager = managers.next();

            objReturn = manager.retriveProviderForKey(key);
            if (null != objReturn) return objReturn;
        }

        // With no manager, or none that claims the key, a new BouncyCastleProvider instance is
        // returned. That instance is not registered with Security.
        return new BouncyCastleProvider();
    }

    public static TokenSpi retriveTokenByAlias(String alias) {
        TokenSpi objReturn = null;
        ServiceLoader<TokenManager> managerLoader = ServiceLoader.load(TokenManager.class);
        Iterator<TokenManager> managers = managerLoader.iterator();
        TokenManager manager = null;

        while (managers.hasNext()) {
            manager = managers.next();

            objReturn = manager.retriveTokenByAlias(alias);
            if (null != objReturn) return objReturn;
        }

        // The result is null when no manager is loaded or none knows the alias.
        return objReturn;
    }


    public final static String BouncyCastlename = "BC";
}
