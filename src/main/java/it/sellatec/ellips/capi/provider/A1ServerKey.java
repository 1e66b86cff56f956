/*
 * Represents an RSA private key whose signatures are produced over HTTP by a remote signing
 * server. A Properties set holds the public modulus and exponent plus optional server URL and
 * credentials, and it is kept encrypted under the PIN. The constructors decode or take that set
 * and load optional configuration from a classpath resource. init then builds an A1ServerToken
 * session that doFinal uses for each signature, so init must come before doFinal. A static
 * HttpClientPool, once set, supplies HTTP clients to every instance.
 */
package it.sellatec.ellips.capi.provider;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Trace;
import it.sellatec.ellips.capi.core.Util;

import it.sellatec.ellips.capi.http.HTTP;
import it.sellatec.ellips.capi.http.HttpClientPool;
import it.sellatec.ellips.capi.util.StringEncrypter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Properties;

import javax.crypto.Cipher;

import org.bouncycastle.util.encoders.Hex;

/**
 * RSA key whose signatures are produced by the A1 signing server.
 */
public class A1ServerKey extends AbstractSWKey {

    /**
     * Read from the decrypted key Properties; url, swuser and swpwd may also come from the
     * configuration resource, where the key's own values win.
     */
    public static final String A1KEY_MODULUS_PROPERTY = "Modulus";
    public static final String A1KEY_PE_PROPERTY = "PublicExponent";
    public static final String A1KEY_URL_PROPERTY = "url";
    public static final String A1KEY_SWUSER_PROPERTY = "swuser";
    public static final String A1KEY_SWPWD_PROPERTY = "swpwd";

    /**
     * Read only from the classpath configuration loaded by initConfig, never from the key
     * Properties.
     */
    public static final String A1CFG_PROXY_PROPERTY = "proxyhost";
    public static final String A1CFG_PROXY_PORT_PROPERTY = "proxyport";
    public static final String A1CFG_PROXY_REALM_PROPERTY = "proxyrealm";
    public static final String A1CFG_PROXY_USER_PROPERTY = "proxyuser";
    public static final String A1CFG_PROXY_PWD_PROPERTY = "proxypwd";
    public static final String A1CFG_PROXY_DOMAIN_PROPERTY = "proxyuserdomain";
    public static final String A1CFG_PROXY_NO_PROPERTY = "proxynonhosts";

    private static final String A1CFG_PROXY_PORT_DEFAULT = "8080";
    private static final String A1KEY_URL_DEFAULT = "https://127.0.0.1/....";

    /**
     * pkey is the decrypted key Properties, cfg the resource configuration, se the encrypter for
     * the PIN (created lazily), and tk the server session built by init.
     */
    private Properties pkey = null;
    private Properties cfg = null;
    private StringEncrypter se = null;
    private A1ServerToken tk = null;
    /**
     * Static, so a pool given to setHttpClientPool is used by the initToken of every instance.
     */
    private static HttpClientPool httpClientPool = null;

    public A1ServerKey() {
    }

    public static HttpClientPool getHttpClientPool() {
        return httpClientPool;
    }

    public static void setHttpClientPool(HttpClientPool pool) {
        A1ServerKey.httpClientPool = pool;
    }

    /**
     * encodedKey is the PIN-encrypted form and is decrypted at once, so a wrong PIN fails here
     * with a RuntimeException.
     */
    public A1ServerKey(String alias, String pin, byte[] encodedKey) {
        super(alias, pin, encodedKey);
        Properties kp = decodePrivateKey();
        this.pkey = kp;
        initConfig();
    }

    /**
     * The encoded bytes start null and are produced on demand by getEncoded.
     */
    public A1ServerKey(String alias, String pin, Properties pkey) {
        super(alias, pin, null);
        this.pkey=pkey;
        initConfig();
    }

    @Override
    public void init(String transformation, int mode_) {
        // Decrypt mode is refused; any other mode builds a new token session, replacing any
        // earlier one.
        if(mode_== Cipher.DECRYPT_MODE)
            throw new RuntimeException("Decryption not supported");
        initToken();
    }

    @Override
    public byte[] doFinal(byte[] val, int mode_) {
        byte[] rslt = null;
        try {
            print("doFinal - input: " + new String(Hex.encode(val)));
            // tk is null until init runs, and the resulting NullPointerException is wrapped like
            // any signing failure; mode_ is passed through to the token.
            rslt = tk.doSign(val, getAlias(), mode_);
        }
        catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        return rslt;
    }

    public void changePIN(String pin) {
          // decodePrivateKey reuses the existing encrypter, so the stored bytes are read under the
          // old PIN before se is replaced with one for the new PIN; swapping these steps would
          // decrypt with the wrong PIN.
          Properties kp = decodePrivateKey();
          pkey = kp;
          try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            pkey.store(baos, null);
            this.se = new StringEncrypter(pin);
            encoded = se.encryptBytes(baos.toByteArray());
            this.pin = pin;
          } catch (Exception e) {
            throw new RuntimeException(e);
          }
    }

    @Override
    public byte[] getForcedEncoded(String newPin) {
        // Returns the bytes re-encrypted under newPin, and as a side effect this key's PIN
        // changes.
        changePIN(newPin);
        return encoded;
    }

    /** An RSA key held by the server: SoftToken signs with it as an RSA key. */
    @Override
    public String getAlgorithm() {
        return "RSA";
    }

    private Properties decodePrivateKey() {
          Properties rslt = null;
          try {
            // The encrypter is cached, so later calls keep the PIN it was first built with.
            if(this.se==null)
            this.se = new StringEncrypter(pin);
            byte[] decoded_bytes = se.decryptBytes(encoded);
            ByteArrayInputStream bais = new ByteArrayInputStream(decoded_bytes);
            rslt = new Properties();
            rslt.load(bais);
          } catch (Exception e) {
            throw new RuntimeException(e);
          }
          return rslt;
    }

    @Override
          public PrivateKey getPrivateKeySpi() {
        // No separate private key object exists; this instance is returned.
        return this;
    }

    @Override
    public PublicKey getPublicKey() {
          PublicKey rslt = null;
          if (pkey == null)
        pkey = decodePrivateKey();
          // Both values are parsed as decimal strings, for example exponent "65537" gives 65537; a
          // missing property makes the BigInteger constructor throw.
          BigInteger m = new BigInteger(pkey.getProperty(A1KEY_MODULUS_PROPERTY));
          BigInteger pubkey = new BigInteger(pkey.getProperty(A1KEY_PE_PROPERTY));
          RSAPublicKeySpec spec = new RSAPublicKeySpec(m, pubkey);
          try {
        rslt = KeyFactory.getInstance("RSA").generatePublic(spec);
          } catch (Exception e) {
        throw new RuntimeException(e);
          }
          return rslt;
    }

    @Override
    public byte[] getEncoded() {
          // This is the lazy path for keys built from plain Properties: they are serialized with
          // store, encrypted under the PIN once, and then cached in encoded.
          if (encoded == null && pkey != null) {
        try {
              ByteArrayOutputStream baos = new ByteArrayOutputStream();
              pkey.store(baos, null);
              if(this.se==null)
            se = new StringEncrypter(pin);
            encoded = se.encryptBytes(baos.toByteArray());
        } catch (Exception e) {
              throw new RuntimeException(e);
        }
          }
          return encoded;
    }

    private void initToken() {
          // Precedence runs from lowest to highest: alias, a null password and the default URL,
          // then cfg values, then pkey values, so the key's own settings override the resource.
          String swuser = this.getAlias();
          String swpwd = null;
          String url = A1KEY_URL_DEFAULT;
            if (this.pkey == null )
                this.pkey = decodePrivateKey();
          if (this.cfg != null) {
            swuser = this.cfg.getProperty(A1KEY_SWUSER_PROPERTY, swuser);
            swpwd = this.cfg.getProperty(A1KEY_SWPWD_PROPERTY);
            url = this.cfg.getProperty(A1KEY_URL_PROPERTY, url);
          }
          swuser = this.pkey.getProperty(A1KEY_SWUSER_PROPERTY, swuser);
          swpwd = this.pkey.getProperty(A1KEY_SWPWD_PROPERTY, swpwd);
          url = this.pkey.getProperty(A1KEY_URL_PROPERTY, url);
        HTTP http = null;
        // A pooled client for the URL is preferred; a null from the pool, or no pool at all, falls
        // back to a new HTTP.
        if(A1ServerKey.httpClientPool!=null)
            http = A1ServerKey.getHttpClientPool().getClient(url);
        if(http==null)
          http = new HTTP();
          // A proxy is set only when proxyhost is configured; the port defaults to 8080, and a
          // non-numeric port throws NumberFormatException.
          if (this.cfg != null && this.cfg.getProperty(A1CFG_PROXY_PROPERTY) != null) {
        http.setProxyParams(true,
                this.cfg.getProperty(A1CFG_PROXY_PROPERTY),
                 new Integer(this.cfg.getProperty(A1CFG_PROXY_PORT_PROPERTY, A1CFG_PROXY_PORT_DEFAULT)),
                this.cfg.getProperty(A1CFG_PROXY_REALM_PROPERTY),
                this.cfg.getProperty(A1CFG_PROXY_USER_PROPERTY),
                this.cfg.getProperty(A1CFG_PROXY_PWD_PROPERTY),
                this.cfg.getProperty(A1CFG_PROXY_DOMAIN_PROPERTY),
                this.cfg.getProperty(A1CFG_PROXY_NO_PROPERTY));
          }
          http.setBasicAuthParams(swuser, swpwd);
          tk = new A1ServerToken();
          try {
        tk.initializeLib(http, url);
            // Any CapiException from library setup or from opening the session is rethrown
            // unchecked.
            tk.openSession(false, null);
          } catch (CapiException e) {
                throw new RuntimeException(e);
          }
    }

    private void initConfig() {
          this.cfg = new Properties();
          InputStream in = null;
          try {
        in = this.getClass().getResourceAsStream(this.getAlias() +
                ".properties");
        cfg.load(in);
          } catch (Exception e) {
            Util.closeQuietly(in);
            in = null;
            try {
                in = this.getClass().getResourceAsStream(this.getClass().getSimpleName() +
                ".properties");
                cfg.load(in);
            } catch (Exception ex) {
            }
          } finally {
            // Closes whichever stream was opened last.
            Util.closeQuietly(in);
          }
    }

    /**
     * Stampa un messaggio
     */
    void print(String msg_) {
        // Debug level only; doFinal sends the full hex-encoded input here.
        Trace.getLogger("A1ServerKey").debug("[A1ServerKey] " + msg_);
    }

}
