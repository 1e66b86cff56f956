/*
 * Carries what a detected card needs for token creation: its PKCS#11 slot, serial, CardFamily and
 * an optional PData. getToken hands this object itself to TokenHelper.initToken as the
 * TokenParameters for a "PKCS11Token". ConfigParameter and CardUtilsConfig sit in deprecated
 * fields with plain accessors.
 */
package it.ralvanex.ca.pkcs11.card;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.TokenHelper;
import it.sellatec.ellips.capi.core.TokenParameters;
import it.sellatec.ellips.capi.core.TokenSpi;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.pkcs11.PKCS11Slot;
import it.sellatec.vol.utils.Constants;
import it.ralvanex.ca.utils.ConfigParameter;

import org.slf4j.Logger;

public class Card implements TokenParameters {

	private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
	

	public static final int  KEY_DS=0;
	public static final int  KEY_AUTH=1;
	public static final int  KEY_CNS=2;
	public static final int  KEY_P11=3;

	private PKCS11Slot slot;
	private String strSerial;
	private CardFamily cardFamily;
	private ConfigParameter conf;
    private CardUtilsConfig setup;
	/**
	 * Stays null until setpData is called.
	 */
	private PData pData=null;



	public CardFamily getCardFamily() {
		return cardFamily;
	}


	public void setCardFamily(CardFamily cardFamily) {
		this.cardFamily = cardFamily;
	}


	public PKCS11Slot getSlot() {
		return slot;
	}
	
	public void setSlot(PKCS11Slot slot) {
		this.slot = slot;
	}
	
	public String getSerial() {
		return strSerial;
	}
	
	public void setSerial(String strSerial) {
		this.strSerial = strSerial;
	}
	
	/**
	 * Joins family name and serial with an underscore, e.g. family "A" and serial "123" give
	 * "A_123". It throws NullPointerException while no family is set, and a missing serial prints
	 * as "null".
	 */
	public String toString(){
		return cardFamily.getName()  +"_"+ strSerial;
	}



    @Deprecated
	public ConfigParameter getConf() {
		return conf;
	}

    @Deprecated
	public void setConf(ConfigParameter conf) {
		this.conf = conf;
	}
	


	// genera il token specifico
	public TokenSpi getToken() throws CapiException {
		logger.info("Inizializzazione Token PKCS11");
		return TokenHelper.initToken("PKCS11Token", this);
	}
	

    @Deprecated
	public CardUtilsConfig getSetup() {
	  return setup;
	}
  
    @Deprecated
	public void setSetup(CardUtilsConfig setup) {
	  this.setup = setup;
	}


	public void setpData(PData pData) {
		this.pData = pData;
	}


	public PData getpData() {
		return pData;
	}
	

}
