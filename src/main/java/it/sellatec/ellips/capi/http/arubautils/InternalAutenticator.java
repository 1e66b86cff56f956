/*
 * Answers the JDK's authentication callbacks for the whole process. Server challenges are answered
 * from credentials stored per thread and target URL; proxy challenges from a NetworkConfig found
 * by proxy host name, by thread id, or by the proxy's IP address. When the same proxy credentials
 * would be handed out a second time for one target, it asks the config's ProxyAutenticator for new
 * ones, writes them back into the config and sets its changed flag. The callback, setProxyConfig
 * and removeProxyConfig are synchronized on the instance, which serialises their use of the two
 * plain HashMaps.
 */
package it.sellatec.ellips.capi.http.arubautils;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InternalAutenticator extends Authenticator {

    /**
     * Last proxy credentials returned, keyed by target host + port + default port + protocol; a
     * repeat of the same user and password for a key triggers a request for new ones.
     */
    private HashMap<String, PasswordAuthentication> oldcredential = new HashMap<>();
    /**
     * Configs registered by setProxyConfig, keyed by the proxy host string as given, which may be
     * a name or an IP address.
     */
    private HashMap<String, NetworkConfig> config_forproxy = new HashMap<>();
    /**
     * Server credentials the HTTPUrlConnectionProvider registers before a request, keyed by thread
     * name, target host, port, default port and protocol.
     */
    private ConcurrentHashMap<String, URLCredentials> credentilas = new ConcurrentHashMap<>();
    /**
     * The config of the request running on a thread, keyed by thread id: used when no config is
     * registered for the requesting proxy host.
     */
    private ConcurrentHashMap<String, NetworkConfig> config_forthread = new ConcurrentHashMap<>();
    /**
     * Logger of NetworkConfig, used until setLogger replaces it.
     */
    private static final Logger defaultLogger = LoggerFactory.getLogger(NetworkConfig.class);

    private Logger logger = defaultLogger;

    @Override
    protected synchronized PasswordAuthentication getPasswordAuthentication() {
        // The JDK reports SERVER for a challenge from the target site and PROXY for one from a
        // proxy; only the server case uses the per-thread credentials map.
        if (getRequestorType() == RequestorType.SERVER) {
            URL url = getRequestingURL();
            URLCredentials cred = url == null ? null : credentilas.get(Thread.currentThread().getName()
                    + url.getHost() + url.getPort() + url.getDefaultPort() + url.getProtocol());
            // A missing entry or a null password yields null, which tells the JDK no credentials
            // are available.
            return cred == null || cred.getPassword() == null ? null
                    : new PasswordAuthentication(cred.getUser(), cred.getPassword().toCharArray());
        }
        //recupero la config associata
        NetworkConfig conf = config_forproxy.get(getRequestingHost());
        // Lookup order: the proxy host as named in the challenge, then the config of the current
        // thread id, then the proxy's IP address.
        if (conf == null) {
            conf = config_forthread.get("" + Thread.currentThread().getId());
        }
        if (conf == null && getRequestingSite() != null) {
            logger.debug("Config non trovata per l'host "+getRequestingHost());
            logger.debug("Tentativo di recupero della config con l'ip "+getRequestingSite().getHostAddress());
            conf = config_forproxy.get(getRequestingSite().getHostAddress());
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Protocol:" + getRequestingProtocol());
            logger.debug("Prompt:" + getRequestingPrompt());
            logger.debug("Scheme:" + getRequestingScheme());
            logger.debug("Type:" + getRequestorType().toString());
            logger.debug("URL:" + getRequestingURL());
            if (getRequestingSite() != null) {
                logger.debug("SITE Hostname:" + getRequestingSite().getHostName());
                logger.debug("SITE IP:" + getRequestingSite().getHostAddress());
            }
            logger.debug("HOST:" + getRequestingHost());
            logger.debug("PORT:" + getRequestingPort());

            logger.debug("Ricerca Configurazione Thread {}", Thread.currentThread().getId());
            logger.debug("Thread Name {}", Thread.currentThread().getName());

            if (conf != null) {
                logger.debug("Proxy Host configured {}", conf.getProxy());
                logger.debug("Proxy Port configured {}", conf.getProxyPort());
            } else {
                logger.debug("No config found");
            }
        }
        PasswordAuthentication objReturn = null;
        // The challenge matches the HTTP proxy when the config's proxy host equals the requesting
        // host name or its IP address and the proxy port string equals the requesting port, e.g.
        // "3128" against 3128. The HTTP proxy is tested first, so if both proxies share host and
        // port the HTTP credentials answer.
        if (conf != null) {
            //Proxy http
            if (conf.getProxy() != null && !conf.getProxy().isEmpty() && (conf.getProxy().equals(getRequestingHost()) || (getRequestingSite() != null && conf.getProxy().equals(getRequestingSite().getHostAddress()))) && conf.getProxyPort().equals(String.valueOf(getRequestingPort())) ) {
                logger.debug("Richiesta Credenziali Per Proxy http");
                // With a configured user, that user and its password, or an empty password when
                // null, are returned; with none, the ProxyAutenticator, if any, is asked.
                if (conf.getUserProxy() != null && !conf.getUserProxy().equals("")) {
                    objReturn = new PasswordAuthentication(conf.getUserProxy(), conf.getPasswordProxy() == null ? new char[0] : conf.getPasswordProxy().toCharArray());
                    URL url = this.getRequestingURL();
                    PasswordAuthentication oldpa = null;
                    if (url != null) {
                        // Keyed like the server credentials but without the thread name, so all
                        // threads share the record of what was last sent for a target.
                        String urlpath = url.getHost() + url.getPort() + url.getDefaultPort() + url.getProtocol();
                        oldpa = oldcredential.get(urlpath);
                        oldcredential.put(urlpath, objReturn);
                    }

                    // The same user and password as last time for this target means they were
                    // already sent once; a ProxyAutenticator, when present, gets the prompt and
                    // the old values and returns replacements, which are stored in the config so
                    // later requests use them.
                    if (oldpa != null
                            && oldpa.getUserName().equals(objReturn.getUserName())
                            && new String(oldpa.getPassword()).equals(new String(objReturn.getPassword()))) {
                        if (conf.getProxyauthenticator() != null) {
                            objReturn = conf.getProxyauthenticator().getAuth(getRequestingPrompt(), objReturn.getUserName(), new String(objReturn.getPassword()), "http");
                            conf.setUserProxy(objReturn.getUserName());
                            conf.setPasswordProxy(new String(objReturn.getPassword()));
                            conf.setChanged(true);
                        }
                    }
                } else {
                    if (objReturn == null) {
                        if (conf.getProxyauthenticator() != null) {
                            // With no user configured the ProxyAutenticator is asked with null
                            // user and password; without one the method returns null.
                            objReturn = conf.getProxyauthenticator().getAuth(this.getRequestingPrompt(), null, null, "http");
                            conf.setUserProxy(objReturn.getUserName());
                            conf.setPasswordProxy(new String(objReturn.getPassword()));
                            conf.setChanged(true);
                        }
                    } else {
                        URL url = this.getRequestingURL();
                        String urlpath = url.getHost() + url.getPort() + url.getDefaultPort() + url.getProtocol();
                        PasswordAuthentication oldpa = oldcredential.get(urlpath);
                        oldcredential.put(urlpath, objReturn);

                        if (oldpa != null
                                && oldpa.getUserName().equals(objReturn.getUserName())
                                && new String(oldpa.getPassword()).equals(new String(objReturn.getPassword()))) {

                            if (conf.getProxyauthenticator() != null) {
                                objReturn = conf.getProxyauthenticator().getAuth(this.getRequestingPrompt(), objReturn.getUserName(), new String(objReturn.getPassword()), "http");
                                conf.setUserProxy(objReturn.getUserName());
                                conf.setPasswordProxy(new String(objReturn.getPassword()));
                                conf.setChanged(true);
                            }
                        }
                    }
                }
            //Proxy ldap
            } else if (conf.getLdapProxy() != null && !conf.getLdapProxy().isEmpty() && ( conf.getLdapProxy().equals(getRequestingHost()) || (getRequestingSite() != null && conf.getLdapProxy().equals(getRequestingSite().getHostAddress()))) && conf.getLdapProxyPort().equals(String.valueOf(getRequestingPort())) ) {
                // LDAP proxy branch: same matching and repeat logic as the HTTP one, but reading
                // and writing the ldap credential fields and passing "ldap" to the
                // ProxyAutenticator.
                logger.debug("Richiesta Credenziali Per Proxy ldap");
                if (conf.getLdapUserProxy() != null && !conf.getLdapUserProxy().equals("")) {
                    objReturn = new PasswordAuthentication(conf.getLdapUserProxy(), conf.getLdapPasswordProxy() == null ? new char[0] : conf.getLdapPasswordProxy().toCharArray());
                    URL url = this.getRequestingURL();
                    PasswordAuthentication oldpa = null;
                    if (url != null) {
                        String urlpath = url.getHost() + url.getPort() + url.getDefaultPort() + url.getProtocol();
                        oldpa = oldcredential.get(urlpath);
                        oldcredential.put(urlpath, objReturn);
                    }
                    
                    if (oldpa != null
                        && oldpa.getUserName().equals(objReturn.getUserName())
                        && new String(oldpa.getPassword()).equals(new String(objReturn.getPassword()))) {
                        if (conf.getProxyauthenticator() != null) {
                            objReturn = conf.getProxyauthenticator().getAuth(this.getRequestingPrompt(), objReturn.getUserName(), new String(objReturn.getPassword()), "ldap");
                            conf.setLdapUserProxy(objReturn.getUserName());
                            conf.setLdapPasswordProxy(new String(objReturn.getPassword()));
                            conf.setChanged(true);
                        }
                    }
                } else {
                    if (objReturn == null) {
                        if (conf.getProxyauthenticator() != null) {
                            objReturn = conf.getProxyauthenticator().getAuth(this.getRequestingPrompt(), null, null, "ldap");
                            conf.setLdapUserProxy(objReturn.getUserName());
                            conf.setLdapPasswordProxy(new String(objReturn.getPassword()));
                            conf.setChanged(true);
                        }
                    } else {
                        PasswordAuthentication oldpa = null;
                        URL url = this.getRequestingURL();
                        if (url != null) {
                            String urlpath = url.getHost() + url.getPort() + url.getDefaultPort() + url.getProtocol();
                            oldpa = oldcredential.get(urlpath);
                            oldcredential.put(urlpath, objReturn);
                        }

                        if (oldpa != null
                                && oldpa.getUserName().equals(objReturn.getUserName())
                                && new String(oldpa.getPassword()).equals(new String(objReturn.getPassword()))) {
                            if (conf.getProxyauthenticator() != null) {
                                objReturn = conf.getProxyauthenticator().getAuth(this.getRequestingPrompt(), objReturn.getUserName(), new String(objReturn.getPassword()), "ldap");
                                conf.setLdapUserProxy(objReturn.getUserName());
                                conf.setLdapPasswordProxy(new String(objReturn.getPassword()));
                                conf.setChanged(true);
                            }
                        }
                    }
                }
            }
        }
        // Null here means no config matched or no credentials could be produced.
        return objReturn;
    }

    /**
     * Returns the live map itself, so callers can read or clear the remembered credentials.
     */
    public HashMap<String, PasswordAuthentication> getOldCredential() {
        return oldcredential;
    }
    
    /**
     * Live map where server credentials are put, each under the thread-name key described in
     * getPasswordAuthentication.
     */
    public ConcurrentHashMap<String, URLCredentials> getCredentilas() {
        return credentilas;
    }

    public ConcurrentHashMap<String, NetworkConfig> getConfig_forthread() {
        return config_forthread;
    }

    //imposto la config del proxy per l'host
    //proxyHost key
    public synchronized void setProxyConfig(String proxyHost, NetworkConfig config) {
        if (!config_forproxy.containsKey(proxyHost)) { // put
            config_forproxy.put(proxyHost, config);
        } else { // se diverso faccio il replace
            // For a known host the stored config is replaced only when one of its user or password
            // fields, HTTP or LDAP, is non-null and differs from the new config's. Example: stored
            // user "a", new user "b" replaces it; a stored config whose four credential fields are
            // all null is never replaced, and a change of proxy host or port alone keeps the old
            // object.
            if ((config_forproxy.get(proxyHost).getUserProxy() != null && !config_forproxy.get(proxyHost).getUserProxy().equals(config.getUserProxy())) ||
                (config_forproxy.get(proxyHost).getPasswordProxy() != null && !config_forproxy.get(proxyHost).getPasswordProxy().equals(config.getPasswordProxy())) || 
                (config_forproxy.get(proxyHost).getLdapUserProxy() != null && !config_forproxy.get(proxyHost).getLdapUserProxy().equals(config.getLdapUserProxy())) || 
                (config_forproxy.get(proxyHost).getLdapPasswordProxy() != null && !config_forproxy.get(proxyHost).getLdapPasswordProxy().equals(config.getLdapPasswordProxy()))
            ) {
                config_forproxy.put(proxyHost, config);
            }
        }
    }
    
    //cancello la config del proxy per l'host
    public synchronized void removeProxyConfig(String proxyHost) {
        // Removes only the proxy-host entry; remembered credentials and per-thread configs stay in
        // place.
        config_forproxy.remove(proxyHost);
    }

    /**
     * Every NetworkConfig that installs the shared instance calls this, so the latest one wins.
     */
    public void setLogger(Logger logger) {
        this.logger = logger;

    }

}
