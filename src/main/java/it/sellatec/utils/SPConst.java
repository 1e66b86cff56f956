/*
 * Holds shared constants for certificate flags, statuses and request types, plus static helpers
 * that parse a hexadecimal flag string and isolate or test its bit fields. Each helper parses with
 * Integer.valueOf(hex, 16), so a null, non-hex or above-7fffffff string throws
 * NumberFormatException.
 */
package it.sellatec.utils;

public class SPConst {

	// Maschere per la decodifica dei FLAGS
	public static final int MASK_ENV 			= 0x7c000000;
	public static final int MASK_CLASS 			= 0x03e00000;
	public static final int MASK_PROFILE 		= 0x001f0000;
	
	/**
	 * Union of the three field masks: 0x7c000000 | 0x03e00000 | 0x001f0000 = 0x7fff0000.
	 */
	public static final int MASK_ENVCLSPRF 		= MASK_ENV | MASK_CLASS | MASK_PROFILE;
	
	// Possibili stati di un certificato
	public static final String STATUS_AUT		= "AUT";		
	public static final String STATUS_ISS 		= "ISS";
	public static final String STATUS_PUB 		= "PUB";
	public static final String STATUS_PEN		= "PEN";
	public static final String STATUS_PFR		= "PFR";	

	public static final String STATUS_EXP		= "EXP";
	public static final String STATUS_SUS		= "SUS";		
	public static final String STATUS_REV 		= "REV";
	
	// Tipi di richiesta di certificati
	public static final int REQ_TYPE_NONE		= 0;
	public static final int REQ_TYPE_NEWREQ 	= 1;
	public static final int REQ_TYPE_RENEW 		= 2;
	public static final int REQ_TYPE_INSTALL		= 3;	
	public static final int REQ_TYPE_CHG_PIN 	= 4;
	
	/** Obtain Profile */
	public static int getProfile(String hexValue) {

		// E.g. "7c150000" parses to 0x7c150000 and masks to 0x00150000; getEnv and getClass
		// likewise return the field in place, not shifted down.
		int mask = Integer.valueOf(hexValue, 16).intValue();
		
		return mask & MASK_PROFILE;		
	}
	
	/** Obtain Env */
	public static int getEnv(String hexValue) {

		int mask = Integer.valueOf(hexValue, 16).intValue();
		
		return mask & MASK_ENV;		
	}
	
	/** Obtain Class */
	public static int getClass(String hexValue) {

		int mask = Integer.valueOf(hexValue, 16).intValue();
		
		return mask & MASK_CLASS;
	}
	
	/** Check Token */
	public static boolean mustUseHWToken(String hexValue) {

		int mask = Integer.valueOf(hexValue, 16).intValue();
		
		mask &= MASK_CLASS;
		
		// Only these two exact class-field values give true; bits outside MASK_CLASS are ignored,
		// so "7c200000" also yields true.
		if ((mask == 0x00200000) || (mask == 0x02C00000))
			return true;
		
		return false;
	}		
	
	/** Check Key Usage */
	public static int getUsageFromAW(String hexValue) {

		int mask = Integer.valueOf(hexValue, 16).intValue();
		
		mask &= MASK_CLASS;
		
		// Returns 1 for these two class values and 3 for every other, including a zero class
		// field.
		if ((mask == 0x00200000) || (mask == 0x00400000))
			return 1;
		
		return 3;
	}	
	
	/** Is encrypt */
	public static boolean isAWEncrypt(String hexValue) {

		int mask = Integer.valueOf(hexValue, 16).intValue();
		
		mask &= MASK_CLASS;
		
		
		if ((mask == 0x00800000) || (mask == 0x00A00000))
			return true;
		
		return false;
	}
}
