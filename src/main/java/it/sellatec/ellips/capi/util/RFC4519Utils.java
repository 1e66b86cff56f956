/*
 * Compares two distinguished names as sets of RDNs, ignoring the order in which the RDNs appear;
 * string forms are first parsed with RFC4519InternalStyle. Two names match when they have the same
 * RDN count and each RDN of the first equals some RDN of the second, attribute by attribute.
 */
package it.sellatec.ellips.capi.util;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;

public class RFC4519Utils {
    
	public static boolean compareDN(String dn, String dn2) {
		RDN[] uno = RFC4519InternalStyle.INSTANCE.fromString(dn);
		RDN[] due = RFC4519InternalStyle.INSTANCE.fromString(dn2);
		
		return compareDN(uno, due);
	}
	
    public static boolean compareDN(RDN[] dn, RDN[] dn2) {
        boolean ret = false;
        
        if (dn == null || dn2 == null) {
            return ret;
        }

        if (dn.length != dn2.length) {
            return false;
        }

        // Matches are not used up, so one RDN of dn2 can satisfy several RDNs of dn.
        for (RDN firstRDN : dn) {
            if (!findMatch(firstRDN, dn2)) {
            	return false;
            }
        }

        return true;
    }
    
    private static boolean findMatch(RDN rdn, RDN[] dn2) {
    	for (RDN rdn2 : dn2) {
    		if (areEquals(rdn, rdn2)) {
    			return true;
    		}
    	}	
    	
    	return false;
    }
    
    private static boolean areEquals(RDN rdn, RDN rdn2) {
    	// Each attribute of rdn needs a same-typed, equal-valued attribute in rdn2; extra
    	// attributes in rdn2 are not checked.
    	for (AttributeTypeAndValue atav : rdn.getTypesAndValues()) {
    		if (!isInRDN(atav, rdn2)) {
    			return false;
    		}
    	}
    	
    	return true;
    }
    
    private static boolean isInRDN(AttributeTypeAndValue atav, RDN rdn) {
    	for (AttributeTypeAndValue atav2 : rdn.getTypesAndValues()) {
    		if (atav.getType().equals(atav2.getType())) {
    			try {
    				String firstValue = asn1ToString(atav.getValue());
    				String secondValue = asn1ToString(atav2.getValue());

    				if (!firstValue.equals(secondValue)) {
    					continue;
    				} else {

    					return true;
    				}

    			} catch (IOException e) {
    				// No match has been found yet.
    			}
    		}
    	}
    	
    	return false;
    }
    
    private static String asn1ToString(ASN1Encodable value) throws IOException {
    	if (value instanceof ASN1String) {
    		return ((ASN1String)value).getString();
    	} else {
    		// Non-string values are compared as their encoded bytes turned into a String with the
    		// platform charset and trimmed; an IOException from encoding makes isInRDN skip that
    		// candidate.
    		return new String(value.toASN1Primitive().getEncoded()).trim();
    	}
    }
 
}
