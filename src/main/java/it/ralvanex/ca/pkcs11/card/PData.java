/*
 * Reads the PDATA object from a card's PKCS#11 token through a public session and parses it into
 * sixteen string fields. The result is an immutable PData, or null when anything fails. The text
 * starts with a six-hex-digit end index, followed by fields that each carry a two-hex-digit length
 * prefix. The token is always logged out and destroyed afterwards, whether parsing succeeds or
 * not.
 */
package it.ralvanex.ca.pkcs11.card;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.TokenHelper;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.provider.pkcs11.PKCS11Token;
import it.sellatec.vol.utils.Constants;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public class PData {
	private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
	
	String enteEmettitore;
	String dataEmissione;
	String dataScadenza;
	String cognome;
	String nome;
	String dataDiNascita;
	String sesso;
	String statura;
	String codiceFiscale;
	String cittadinanza;
	String comuneDiNascita;
	String statoEsteroDiNascita;
	String estremiAttoDiNascita;
	String comuneResidenza;
	String IndirizzoResidenza;
	String espatrio;
	
	/**
	 * Private, so instances come only from getInstance. The parameters take the parsed fields in
	 * the order they appear in the record.
	 */
	private PData(String enteEmettitore, String dataEmissione, String dataScadenza, String cognome, String nome,
			String dataDiNascita, String sesso, String statura, String codiceFiscale, String cittadinanza,
			String comuneDiNascita, String statoEsteroDiNascita, String estremiAttoDiNascita, String comuneResidenza,
			String indirizzoResidenza, String espatrio) {
		super();
		this.enteEmettitore = enteEmettitore;
		this.dataEmissione = dataEmissione;
		this.dataScadenza = dataScadenza;
		this.cognome = cognome;
		this.nome = nome;
		this.dataDiNascita = dataDiNascita;
		this.sesso = sesso;
		this.statura = statura;
		this.codiceFiscale = codiceFiscale;
		this.cittadinanza = cittadinanza;
		this.comuneDiNascita = comuneDiNascita;
		this.statoEsteroDiNascita = statoEsteroDiNascita;
		this.estremiAttoDiNascita = estremiAttoDiNascita;
		this.comuneResidenza = comuneResidenza;
		IndirizzoResidenza = indirizzoResidenza;
		this.espatrio = espatrio;
	}

	public String getEnteEmettitore() {
		return enteEmettitore;
	}

	public String getDataEmissione() {
		return dataEmissione;
	}

	public String getDataScadenza() {
		return dataScadenza;
	}

	public String getCognome() {
		return cognome;
	}

	public String getNome() {
		return nome;
	}

	public String getDataDiNascita() {
		return dataDiNascita;
	}

	public String getSesso() {
		return sesso;
	}

	public String getStatura() {
		return statura;
	}

	public String getCodiceFiscale() {
		return codiceFiscale;
	}

	public String getCittadinanza() {
		return cittadinanza;
	}

	public String getComuneDiNascita() {
		return comuneDiNascita;
	}

	public String getStatoEsteroDiNascita() {
		return statoEsteroDiNascita;
	}

	public String getEstremiAttoDiNascita() {
		return estremiAttoDiNascita;
	}

	public String getComuneResidenza() {
		return comuneResidenza;
	}

	public String getIndirizzoResidenza() {
		return IndirizzoResidenza;
	}

	public String getEspatrio() {
		return espatrio;
	}
	
	public static PData getInstance(Card card) {
		PKCS11Token token = null;
		try {
			token = (PKCS11Token)card.getToken();
			token.openPublicSession();
			byte [] pdata = token.getData("PDATA");
			// new String uses the platform default charset, and every length below counts
			// characters of this decoded string, not bytes.
			String sPdata = new String(pdata);
			
			// The header is an end index into the whole string, header included. For example,
			// "00000C" gives 12, so the body is characters 6 to 11.
			final int len = Integer.parseInt(sPdata.substring(0, 6), 16);
			logger.debug("PData len {}", len);
			sPdata = sPdata.substring(6, len);
			logger.debug("PData body {}", sPdata);
			List<String> lstCampi = new ArrayList<String>();
			while (sPdata.length() > 0) {
				// Each field has a two-hex-digit length and then that many characters. For
				// example, "03ABC" yields "ABC" and leaves the rest of the string.
				final int len2 = Integer.parseInt(sPdata.substring(0, 2), 16);
				if (len2 > 0) {
					final String strValue = sPdata.substring(2, len2 + 2);
					lstCampi.add(strValue);
					logger.debug("PData field index {} value {}", lstCampi.size(), sPdata);
					sPdata = sPdata.substring(len2 + 2);
					
				} else {
					// A length of 00 still counts as a field, stored as an empty string, so
					// positions stay aligned.
					lstCampi.add("");
					sPdata = sPdata.substring(2);
				}
			}
			// Exactly sixteen fields are required, and any other count returns null.
			if (lstCampi.size() == 16) {
				return new PData(lstCampi.get(0), lstCampi.get(1), lstCampi.get(2), lstCampi.get(3), lstCampi.get(4), lstCampi.get(5), lstCampi.get(6), lstCampi.get(7), lstCampi.get(8), lstCampi.get(9), lstCampi.get(10), lstCampi.get(11), lstCampi.get(12), lstCampi.get(13), lstCampi.get(14), lstCampi.get(15));
			}
			return null;
		} catch (Exception ex) {
			logger.info("Impossibile recuperare il PData dalla carta: {}", card.getSerial(), ex);
			return null;
		} finally {
			if (token != null) {
				try {
					try {
						// destroy sits in a finally block so it runs even if logout throws. A
						// CapiException from either call is only logged.
						TokenHelper.logout(token);
					} finally {
						TokenHelper.destroy(token);
					}
				} catch (CapiException ex) {
					logger.debug("PData token cleanup failed", ex);
				}
			}
		}

	}
}
