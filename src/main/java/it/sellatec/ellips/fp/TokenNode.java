/*
 * Represents one object stored on the current token as a tree node, fetching its type, size, key
 * usage, description and icon lazily from the global crypto provider and caching each answer in a
 * field. getTokenObjectType is the hub: getDescr, getIcon and compareTo call it when the type is
 * unresolved, and it also loads the certificate and flags an expired one. getDescr then builds a
 * localised text from the type and key usage, and getIcon picks an image from the same data.
 * Sorting uses the numeric type code, so nodes group by kind.
 */
package it.sellatec.ellips.fp;

import it.sellatec.ellips.capi.certdb.CertDBItem;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.CertificateExpiredException;

import javax.swing.ImageIcon;

// TokenNode: class that defines a smart card/software token node (tree),
//     		  containing its data/certificate/key pair and the respective icon


public class TokenNode implements Comparable {
	
	// supported token objects 
	public static final int OBJ_DATA = 1;
	/**
	 * The values match the raw codes returned by getObjectType, so getTokenObjectType maps each
	 * code to the constant of the same value.
	 */
	public static final int OBJ_CERT = 2;			// certificate
	public static final int OBJ_CRED_WITH_CERT = 4; // keys and certificate
	public static final int OBJ_CRED_KEYS_ONLY = 8; // private keys only
	public static final int OBJ_OTHER = 16;
	
	String alias;
	/**
	 * -100 means not yet fetched; a failed or unavailable lookup stores -1, which is cached and
	 * not retried.
	 */
	int dimension = -100;
	int freeSpace = -100;
	/**
	 * -1 means unresolved; a failed lookup leaves -1, so the next call queries the provider again.
	 */
	int objType = -1;
	int usage = -1;
	/**
	 * Cached once non-null; paths that leave it null are recomputed on the next call.
	 */
	String descr = null;
	String cert = null;
	boolean isAnExpiredCert = false;
	
	// all possibile tokenNode type icons
	private ImageIcon imageSignCredKeys = null;
	private ImageIcon imageSignCredCert = null;
	private ImageIcon imageChipCredKeys = null;
	private ImageIcon imageChipCredCert = null;
	private ImageIcon imageCert = null;
	private ImageIcon imageData = null;
	private ImageIcon imageOther = null;
	
	public TokenNode (String alias) {
		this.alias = alias;
		// Each new node loads its own icons, and each sign/chip pair loads the same image file, so
		// the two variants look alike.
		if( imageSignCredKeys == null )
		{
			imageSignCredKeys = new ImageIcon( this.getClass().getResource("/images/TokenObject_KeyPair.png") );
			imageSignCredCert = new ImageIcon( this.getClass().getResource("/images/TokenObject_CertWithKey.png") );
			imageChipCredKeys = new ImageIcon( this.getClass().getResource("/images/TokenObject_KeyPair.png") );
			imageChipCredCert = new ImageIcon( this.getClass().getResource("/images/TokenObject_CertWithKey.png") );
			imageCert = new ImageIcon( this.getClass().getResource("/images/TokenObject_Cert.png") );
			imageData = new ImageIcon( this.getClass().getResource("/images/TokenObject_Data.png") );
			imageOther = new ImageIcon( this.getClass().getResource("/images/dsu_tree_unknown.gif") );
		}
	}
	
    public String toString() {
    	return getAlias();
    }
    
    public String getAlias() {
    	return alias;
    }

    /**
     * Returns the cached type if it is resolved, otherwise queries the provider and fetches the
     * PEM-style certificate text for plain certificates and credentials with certificates.
     */
    public int getTokenObjectType() {
    	int type;
    	if (objType != -1)
    		return objType;
    	
    	try {
			type = FPMainFrame.cps.getObjectType(alias);
			switch (type) {
				case 1:
					objType = OBJ_DATA;
					break;
				case 2:
					objType = OBJ_CERT;
					cert = FPMainFrame.cps.getCertificate(alias);
					break;
				case 4:
					objType = OBJ_CRED_WITH_CERT;
					cert = FPMainFrame.cps.getCertificate(alias);
					break;
				case 8:
					objType = OBJ_CRED_KEYS_ONLY;
					break;
				case 16:
					objType = OBJ_OTHER;
					break;
				default:
					objType = -1;
			}
		} catch (CapiException e) {
			e.printStackTrace();
			objType = -1;
			cert=null;
		}
		// check cert validity 
		if (cert != null) {
			try {
				CertDBItem it = new CertDBItem("", cert.getBytes());
				it.getCertificate().isValid();
			} catch (CertificateExpiredException e) {
				trace ("[getTokenObjectType] Certificate is expired ....");
				isAnExpiredCert = true;
			} catch (Exception e) {
				trace ("[getTokenObjectType] Exception "+e.getMessage());
			}
		}
		return objType;
    }

    /**
     * Asks the provider for the free space of the token as a whole, not of this alias; a failure
     * is cached as -1.
     */
    int getFreeSpace() {
    	try {
    		if (freeSpace == -100) 
    			freeSpace = FPMainFrame.cps.getFreeSpace();
		} catch (CapiException e) {
			e.printStackTrace();
			freeSpace = -1;
		}
		return freeSpace;
    }

    /**
     * Example: an expired plain certificate yields the general-certificate text, then a space,
     * then the expired text. A credential whose usage matches none of the listed single bits
     * leaves descr null and returns null.
     */
    public String getDescr() {
    	int usage;
    	
		if (descr != null) {
			return descr;
		}
		// description not found, getting it
		if (objType == -1) 
			getTokenObjectType();
		
		switch (objType) {
		case OBJ_DATA:
			descr = FPMainFrame.dictionary.getString("TokenNode.objType.UserData");
			break;
		case OBJ_CERT:
			descr = FPMainFrame.dictionary.getString("TokenNode.objType.GeneralCert");
			if (cert == null)
				trace ("[getDescr] No certificate found for "+alias);
			break;
		case OBJ_CRED_WITH_CERT:
			// Without a certificate no usage can be read, so descr stays null for this credential.
			if (cert == null) {
				trace ("[getDescr] No certificate found for credential "+alias);
				break;
			} 
			try {
				CertDBItem it = new CertDBItem("", cert.getBytes());
			    trace ("[getDescr] Credential usage :"+it.getUsageAsString());
				// The certificate's usage is matched as one of seven single-bit values from 1 to
				// 64; any other value leaves descr unset.
				switch (it.getUsage()) {
				case 1:		
					descr = FPMainFrame.dictionary.getString("TokenNode.KeyUsage.SignOnly");
					break;
				case 2:		
					descr = FPMainFrame.dictionary.getString("TokenNode.KeyUsage.Sign");
					break;
				case 4:			
					descr = FPMainFrame.dictionary.getString("TokenNode.KeyUsage.CiphOnly");
					break;
				case 8:					
					descr = FPMainFrame.dictionary.getString("TokenNode.KeyUsage.Ciph");
					break;			
				case 16:
					descr = FPMainFrame.dictionary.getString("TokenNode.KeyUsage.Any");
					break;	
				case 32:
					descr = FPMainFrame.dictionary.getString("TokenNode.KeyUsage.Other");
					break;
				case 64:
					descr = FPMainFrame.dictionary.getString("TokenNode.KeyUsage.OtherOnly");
					break;
				}
				break;
			} catch (CapiException e) {
				if (SaveOutput.isLogginActive()) {
					e.printStackTrace();
				}
				trace("[getDescr] Unable to find usage for credential "+alias+". Error "+e.getErrorCode()+":"+e.getMessage());
				break;
			}
		case OBJ_CRED_KEYS_ONLY:
			// Key-only credentials use the provider's key usage instead: 1 means sign, 2 cipher
			// and 3 both.
			usage = getUsage();
			switch (usage) {
			case 1:
				descr = FPMainFrame.dictionary.getString("TokenNode.objType.SignCredKeyOnly");
				break;
			case 2:
				descr = FPMainFrame.dictionary.getString("TokenNode.objType.CipherCredKeyOnly");
				break;
			case 3:
				descr = FPMainFrame.dictionary.getString("TokenNode.objType.SignAndCipherCredKeyOnly");
				break;
			}
			break;
			
		case OBJ_OTHER:
			descr = FPMainFrame.dictionary.getString("TokenNode.objType.UnknData");
			break;
		default:
			descr = FPMainFrame.dictionary.getString("TokenNode.objType.Mismatch");
		}
		// The expired suffix is added only once, because later calls return the cached descr
		// early.
		if (isAnExpiredCert && descr != null) {
			descr = descr.concat(" ");
			descr = descr.concat(FPMainFrame.dictionary.getString("TokenNode.Cert.isExpired"));
		}
		return descr;
    }

    public boolean isExpired() {
    	return isAnExpiredCert;
    }
    
    /**
     * Credentials pick their icon from the provider's key usage: 1 gives the sign icon, 2 or 3 the
     * chip icon, and anything else, including -1 from a failed lookup, the data icon.
     */
    public ImageIcon getIcon() {
    
    	int usage;
    	if (objType == -1) 
    		getTokenObjectType();

		switch (objType) {	
			case OBJ_DATA:
				return imageData;
			case OBJ_OTHER:
				return imageOther;
			case OBJ_CERT:
				return imageCert;
			case OBJ_CRED_WITH_CERT:
				usage = getUsage();
				switch (usage) {
	        	case 1:
	        		return imageSignCredCert;
	        	case 2:
	        		return imageChipCredCert;
	        	case 3:
	        		return imageChipCredCert;	
	        	default:
	        		return imageData;
				}
			case OBJ_CRED_KEYS_ONLY:
				usage = getUsage();
				switch (usage) {
	        	case 1:
	        		return imageSignCredKeys;
	        	case 2:
	        		return imageChipCredKeys;
	        	case 3:
	        		return imageChipCredKeys;
	        	default:
	        		return imageData;
				}
		}
		// Unresolved or unknown types fall back to the data icon.
		return imageData;
    }
    
    /**
     * When the provider reports the token as unavailable, -1 is cached without asking for the
     * object size.
     */
    public int getDimension() {
    	if (dimension != -100)
    		return dimension;
		try {
			if (FPMainFrame.cps.isAvailable()) {
				dimension = FPMainFrame.cps.getObjectSize(alias);
			} else {
				// token not available, dimension = -1
				dimension = -1;
			}
		} catch (CapiException e) {
			e.printStackTrace();
			dimension = -1;
		}
		return dimension;
    }
    
    /**
     * A failed lookup leaves -1, so the provider is asked again on the next call.
     */
    public int getUsage() {
    	if (usage != -1) {
    		return usage;
    	}
		try {
			usage = FPMainFrame.cps.getKeyUsage(alias);
		} catch (CapiException e) {
			e.printStackTrace();
			usage = -1;
		}
    	return usage;
    }
    /**
     * Orders by raw type code, so data (1) sorts before certificates (2), credentials (4, 8) and
     * other objects (16), and unresolved nodes (-1) come first.
     */
    public int compareTo(Object o) {
	    try {
	    	int i = this.getTokenObjectType();
	    	int j = ((TokenNode)o).getTokenObjectType();
	    	if (i==j) 
	    		return 0;
	    	if (i>=j)
	    		return 1;
	    	return -1;
	    } catch (Exception e) {
	    	// Returned when the comparison throws, for example when o is not a TokenNode.
	    	return -2;
	    }
	}
	
	private void trace(String mes) {
		SaveOutput.println("[TokenNode]" + mes);
	}
}
