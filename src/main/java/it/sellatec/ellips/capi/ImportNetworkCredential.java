/*
 * Command-line tool that reads seven options, opens a software token file and logs in with the
 * PIN, then imports a credential into that token under the given alias. The credential is an
 * A1ServerKey built from the alias, the same PIN and a Properties set. That set holds the remote
 * URL, user and password, plus the RSA modulus and public exponent read from the certificate file.
 * The certificate is also passed to the import call. An unknown option or a missing required value
 * prints the usage text and exits with code 1.
 */
package it.sellatec.ellips.capi;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.Trace;
import it.sellatec.ellips.capi.core.Util;

import it.sellatec.ellips.capi.A1.A1Connection;
import it.sellatec.ellips.capi.provider.A1ServerKey;
import it.sellatec.ellips.capi.provider.Token;

import java.security.interfaces.RSAPublicKey;
import java.util.Properties;

public class ImportNetworkCredential {
    private static final String USAGE =
        "Usage: ImportNetworkCredential " +
        "[-token <token file>] [-pin <token pin>] " +
        "[-cert <certificate file>] "  +
        "[-url <remote url>] " +
        "[-user <remote user>] " +
        "[-pwd <remote password>] " +
        "[-alias <credential alias>]\n";
    
    public static void main(String[] args) throws Exception {
        String tokenFile = "Ellips.tok";
        String
            pin = null,
            certFile = null,
            serverURL = null,
            serverUser = null,
            serverPwd = null,
            credAlias = null;
        
        int i;
        // Options match by prefix, so "-pinX" counts as -pin. Each option takes the following
        // argument as its value, so an option given last throws ArrayIndexOutOfBoundsException.
        for(i=0;i<args.length;i++) {
            if (args[i].startsWith("-token"))
                tokenFile = args[++i];
            else if (args[i].startsWith("-pin"))
                pin = args[++i];
            else if (args[i].startsWith("-cert"))
                certFile = args[++i];
            else if (args[i].startsWith("-url"))
                serverURL = args[++i];
            else if (args[i].startsWith("-user"))
                serverUser = args[++i];
            else if (args[i].startsWith("-pwd"))
                serverPwd = args[++i];
            else if (args[i].startsWith("-alias"))
                credAlias = args[++i];
            else {
                System.err.println(USAGE);
                System.exit(1);
            }
        }
        
        // tokenFile starts as "Ellips.tok" and can only be replaced by a non-null argument, so
        // only the six other options must be supplied.
        if (tokenFile == null ||
            pin == null ||
            certFile == null ||
            serverURL == null ||
            serverUser == null ||
            serverPwd == null ||
            credAlias == null) {
            
            System.err.println(USAGE);
            System.exit(1);
        }
        
        A1Connection.setDebug(true);
        
        Token token = new Token();
        Properties tokProps = null;
        token.init("SoftToken", new String[] {tokenFile, "Ellips Software Token"});
        token.login(pin);
        
        Properties a1Props = new Properties();
        a1Props.setProperty("url", serverURL);
        a1Props.setProperty("swuser", serverUser);
        a1Props.setProperty("swpwd", serverPwd);
        
        Certificate cert = new Certificate(Util.readFile(certFile));
        Trace.getLogger("ImportNetworkCredential").debug("[cert]" + cert.getName());
        // The cast throws ClassCastException if the certificate's public key is not RSA.
        RSAPublicKey pubk = (RSAPublicKey) cert.getPublicKey();
        // Both numbers are stored as decimal strings; for example, an exponent of 65537 becomes
        // "65537".
        a1Props.setProperty("Modulus", pubk.getModulus().toString());
        a1Props.setProperty("PublicExponent", pubk.getPublicExponent().toString());
        
        A1ServerKey a1K = new A1ServerKey(credAlias, pin, a1Props);
        token.importCredential(credAlias, a1K, cert, 1, 1, true, false);
    }
}
