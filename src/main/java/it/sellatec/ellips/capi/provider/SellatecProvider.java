/*
 * Builds a JCA security provider whose property table maps service names to implementation class
 * names: a key store, an RSA cipher, RSA signatures over SHA-1, SHA-2 and SHA-3 digests, and ECDSA
 * signatures. The constructor hands name, version and description to Provider and then fills the
 * table through setup. Each put adds one property. When getInstance asks this provider for a
 * service, the JCA reads the matching property and creates the named class by reflection.
 */
package it.sellatec.ellips.capi.provider;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.Provider;

import org.bouncycastle.asn1.teletrust.TeleTrusTObjectIdentifiers;

public class SellatecProvider extends Provider
{
	/**
	 * Sellatec_RSACipher looks the provider up by this name through Security.getProvider, so the
	 * two must stay identical.
	 */
	public static final String NAME = "Sellatec";
	/**
	 * Description string that Provider keeps and returns from getInfo.
	 */
	public static final String NAME_LONG = "Sellatec Security Provider 1.0";
	
    public SellatecProvider()
    {
        // Security.getProvider(NAME) can return this object only after it has been installed with
        // Security, for example through addProvider.
        super(NAME,1.0,NAME_LONG);
        
        // Under a security manager, Provider.put checks the caller's permission to set provider
        // properties. Running setup inside doPrivileged lets this provider's own permissions
        // decide instead.
        AccessController.doPrivileged(new PrivilegedAction()
        {

            public Object run()
            {
                setup();

                return null;
            }
        });
    }
	
	
	/**
	 * The three methods write disjoint keys, so the order of the calls does not change the final
	 * table.
	 */
	private void setup()
	{
		// KeyStore
		addKeyStoreAlgo();
		
		// RSA Algorithm oIDs = rsaEncryption 1.2.840.113549.1.1.1
		addRSAAlgo();
		
		// EC Algorithms
		addECAlgo();
	}
	
	private void addRSAAlgo()
	{
        // A transformation such as RSA/ECB/PKCS1Padding also resolves to this entry, with the mode
        // and padding passed on to engineSetMode and engineSetPadding.
        put("Cipher.RSA", "it.sellatec.ellips.capi.provider.Sellatec_RSACipher");

        // Every spelling of the SHA-1 name points to the same class, so any of them yields the
        // same implementation.
        put("Signature.SHA/RSA", "it.sellatec.ellips.capi.rsa.SHA1RSASignature");
        put("Signature.SHA1/RSA", "it.sellatec.ellips.capi.rsa.SHA1RSASignature");
        put("Signature.SHA1withRSA", "it.sellatec.ellips.capi.rsa.SHA1RSASignature");
        put("Signature.SHAwithRSA", "it.sellatec.ellips.capi.rsa.SHA1RSASignature");

        // oIDs
        put("Signature.SHA1WITHRSAENCRYPTION", "it.sellatec.ellips.capi.rsa.SHA1RSASignature");
        // Dotted digest identifiers joined with WITHRSA name the same classes as the plain-text
        // names.
        put("Signature.1.3.14.3.2.26WITHRSA", "it.sellatec.ellips.capi.rsa.SHA1RSASignature");
        put("Signature.2.16.840.1.101.3.4.2.1WITHRSA", "it.sellatec.ellips.capi.rsa.SHA256RSASignature");
        put("1.2.840.113549.1.1.1with1.3.14.3.2.26", "it.sellatec.ellips.capi.rsa.SHA1RSASignature");
        put("1.3.14.3.2.26WITHRSA", "it.sellatec.ellips.capi.rsa.SHA1RSASignature");

        //Sha2

        put("Signature.SHA224withRSA", "it.sellatec.ellips.capi.rsa.SHA224RSASignature");
        // The upper-case WITHRSAENCRYPTION spelling is a second full entry for the same class, not
        // an Alg.Alias.
        put("Signature.SHA224WITHRSAENCRYPTION", "it.sellatec.ellips.capi.rsa.SHA224RSASignature");

        put("Signature.SHA256withRSA", "it.sellatec.ellips.capi.rsa.SHA256RSASignature");
        put("Signature.SHA256WITHRSAENCRYPTION", "it.sellatec.ellips.capi.rsa.SHA256RSASignature");

        put("1.2.840.113549.1.1.1with2.16.840.1.101.3.4.2.1", "it.sellatec.ellips.capi.rsa.SHA256RSASignature");
        put("2.16.840.1.101.3.4.2.1WITHRSA", "it.sellatec.ellips.capi.rsa.SHA256RSASignature");

        put("Signature.SHA384withRSA", "it.sellatec.ellips.capi.rsa.SHA384RSASignature");
        put("Signature.SHA384WITHRSAENCRYPTION", "it.sellatec.ellips.capi.rsa.SHA384RSASignature");

        put("Signature.SHA512withRSA", "it.sellatec.ellips.capi.rsa.SHA512RSASignature");
        put("Signature.SHA512WITHRSAENCRYPTION", "it.sellatec.ellips.capi.rsa.SHA512RSASignature");


// Sha3 Rsa

        put("Signature.SHA3-224withRSA", "it.sellatec.ellips.capi.rsa.SHA3B224RSASignature");
        // Each SHA3 digest size is registered under two names that point to one class.
        put("Signature.SHA3-224WITHRSAENCRYPTION", "it.sellatec.ellips.capi.rsa.SHA3B224RSASignature");

        put("Signature.SHA3-256withRSA", "it.sellatec.ellips.capi.rsa.SHA3B256RSASignature");
        put("Signature.SHA3-256WITHRSAENCRYPTION", "it.sellatec.ellips.capi.rsa.SHA3B256RSASignature");

        put("Signature.SHA3-384withRSA", "it.sellatec.ellips.capi.rsa.SHA3B384RSASignature");
        put("Signature.SHA3-384WITHRSAENCRYPTION", "it.sellatec.ellips.capi.rsa.SHA3B384RSASignature");

        put("Signature.SHA3-512withRSA", "it.sellatec.ellips.capi.rsa.SHA3B512RSASignature");
        put("Signature.SHA3-512WITHRSAENCRYPTION", "it.sellatec.ellips.capi.rsa.SHA3B512RSASignature");

	}
	
	/**
	 * Type name used with KeyStore.getInstance("SellatecKeyStore", provider).
	 */
	private void addKeyStoreAlgo()
	{
        put("KeyStore.SellatecKeyStore", "it.sellatec.ellips.capi.provider.SellatecKeyStore");
	}
	
	/**
	 * Unlike the RSA section, which repeats the class name for every spelling, this section also
	 * uses Alg.Alias entries.
	 */
	private void addECAlgo()
	{
		// ECDSA
		
		put("Signature.ECDSA", "it.sellatec.ellips.capi.provider.SellatecECDSA$ecDSA");
		put("Signature.NONEwithECDSA", "it.sellatec.ellips.capi.provider.SellatecECDSA$ecDSAnone");
		
        // The JCA resolves an alias to the Signature.ECDSA entry, so each SHA-1 spelling below
        // creates SellatecECDSA$ecDSA. Inner classes are given by their binary name with '$',
        // because that is the form the JCA needs to load them by reflection.
        put("Alg.Alias.Signature.SHA1withECDSA", "ECDSA");
        put("Alg.Alias.Signature.ECDSAwithSHA1", "ECDSA");
        put("Alg.Alias.Signature.SHA1WITHECDSA", "ECDSA");
        put("Alg.Alias.Signature.ECDSAWITHSHA1", "ECDSA");
        put("Alg.Alias.Signature.SHA1WithECDSA", "ECDSA");
        put("Alg.Alias.Signature.ECDSAWithSHA1", "ECDSA");
        put("Alg.Alias.Signature.1.2.840.10045.4.1", "ECDSA");
        // Concatenation calls toString on the BouncyCastle identifier, which gives its dotted form
        // as the alias key.
        put("Alg.Alias.Signature." + TeleTrusTObjectIdentifiers.ecSignWithSha1, "ECDSA");
        
        put("Signature.NONEwithECDSA", "it.sellatec.ellips.capi.provider.SellatecECDSA$ecDSAnone");
        
        put("Signature.ECDDSA", "it.sellatec.ellips.capi.provider.SellatecECDSA$ecDetDSA");
        
        put("Signature.SHA224withECDSA", "it.sellatec.ellips.capi.provider.SellatecECDSA$ecDSA224");
        
        put("Signature.SHA256withECDSA", "it.sellatec.ellips.capi.provider.SellatecECDSA$ecDSA256");
        
        put("Signature.SHA384withECDSA", "it.sellatec.ellips.capi.provider.SellatecECDSA$ecDSA384");
	
        put("Signature.SHA512withECDSA", "it.sellatec.ellips.capi.provider.SellatecECDSA$ecDSA512");
		
		// Sha3
		put("Signature.SHA3-224withECDSA", "it.sellatec.ellips.capi.provider.SellatecECDSA$ecDSASha3_224");
		// Each SHA3 ECDSA variant is registered twice, under its name and under a dotted
		// identifier, as two Signature entries rather than an alias.
		put("Signature.2.16.840.1.101.3.4.3.9", "it.sellatec.ellips.capi.provider.SellatecECDSA$ecDSASha3_224");
		put("Signature.SHA3-256withECDSA", "it.sellatec.ellips.capi.provider.SellatecECDSA$ecDSASha3_256");
		put("Signature.2.16.840.1.101.3.4.3.10", "it.sellatec.ellips.capi.provider.SellatecECDSA$ecDSASha3_256");
		put("Signature.SHA3-384withECDSA", "it.sellatec.ellips.capi.provider.SellatecECDSA$ecDSASha3_384");
		put("Signature.2.16.840.1.101.3.4.3.11", "it.sellatec.ellips.capi.provider.SellatecECDSA$ecDSASha3_384");
		put("Signature.SHA3-512withECDSA", "it.sellatec.ellips.capi.provider.SellatecECDSA$ecDSASha3_512");
		put("Signature.2.16.840.1.101.3.4.3.12", "it.sellatec.ellips.capi.provider.SellatecECDSA$ecDSASha3_512");
		
	}
}
