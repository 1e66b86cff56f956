/*
 * Holds a verification's signer results and the message bundle picked once, by language, when the
 * object is built.
 */
package it.sellatec.ellips.capi.report.info;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

public class VerifyBean {
		
	//Languages
	public static final int IT = 0;
	public static final int EN = 1;
	public static final int DE = 2;
	/**
	 * Shares the value 0 with IT, so passing it to the constructor selects the Italian bundle.
	 */
	public static final int ALL = 0;
	
	/**
	 * Any code other than 0, 1 or 2 throws; a bundle absent from the classpath makes getBundle
	 * throw MissingResourceException.
	 */
	public VerifyBean(int language) throws Exception {
		switch(language) {
			case IT:
				dictionary = ResourceBundle.getBundle("VOLDictionary_it_IT", Locale.ITALY);
				break;
			case EN:
				dictionary = ResourceBundle.getBundle("VOLDictionary_en_GB", Locale.UK);
				break;
			case DE:
				dictionary = ResourceBundle.getBundle("VOLDictionary_de_DE", Locale.GERMAN);
				break;
			default:
				throw new Exception("Unsupported language");
		}
	}

	/**
	 * @return the signers
	 */
	public List<SignerBean> getSigners() {
		return signers;
	}

	/**
	 * @param signers the signers to set
	 */
	public void setSigners(List<SignerBean> signers) {
		this.signers = signers;
	}
	
	/**
	 * Starts empty, not null, until replaced by setSigners.
	 */
	protected List<SignerBean> signers = new ArrayList<SignerBean>();
	
	private ResourceBundle dictionary = null;

	public ResourceBundle getDictionary() {
		return dictionary;
	}
}
