/*
 * Loads the dictionary bundle for a language code, where any code other than 1 or 2 gives Italian.
 * getValidationInterpreter reads the flags of a SignatureBean and its CertificateBean and turns
 * each finding into a MessageBean. Grades are stored as translated text, so gradeKey maps them
 * back to keys through the same dictionary. Both lists then go to MessageBeanList, which computes
 * the worst grade.
 */
package it.sellatec.vol.messages;

import it.sellatec.vol.bean.CertificateBean;
import it.sellatec.vol.bean.MessageBean;
import it.sellatec.vol.bean.SignatureBean;
import it.sellatec.vol.exception.VolException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Reads a verified signature and says what its outcome means, in the language asked for
 * (0 Italian, 1 English, 2 German), with the texts of the VOLDictionary bundles.
 */
public class MessageFactory {

	/** The grades, from the best to the worst. */
	static final List<String> GRADES = Arrays.asList("VALID", "WARNING", "NOTVERIFICABLE", "NOTVALID");

	private final ResourceBundle dictionary;

	/**
	 * A missing bundle is wrapped in VolException, and no other language is tried instead.
	 */
	public MessageFactory(int language) throws VolException {
		try {
		switch (language) {
		case 1:
			dictionary = ResourceBundle.getBundle("VOLDictionary_en_GB", Locale.UK, MessageFactory.class.getClassLoader());
			break;
		case 2:
			dictionary = ResourceBundle.getBundle("VOLDictionary_de_DE", Locale.GERMAN, MessageFactory.class.getClassLoader());
			break;
		default:
			dictionary = ResourceBundle.getBundle("VOLDictionary_it_IT", Locale.ITALY, MessageFactory.class.getClassLoader());
		}
		} catch (MissingResourceException e) {
			throw new VolException(e.getMessage(), e);
		}
	}

	public String getMessage(String key) {
		// A key missing from the bundle throws MissingResourceException.
		return dictionary.getString(key);
	}

	/** The grade key of a grade text. */
	String gradeKey(String text) {
		// Each grade's translated text is compared in GRADES order, so if two grades share a text,
		// the better one wins.
		for (String g : GRADES)
			if (getMessage(g).equals(text))
				return g;
		return "VALID";
	}

	public MessageBeanList getValidationInterpreter(SignatureBean sb) {
		List<MessageBean> signature = new ArrayList<MessageBean>();
		List<MessageBean> certificate = new ArrayList<MessageBean>();
		String id = sb.getId();

		// A corrupted or invalid signature gets one NOTVALID message with the alteration note;
		// otherwise it gets one VALID message.
		if (sb.isSignatureCorrupted() || !sb.isSignatureValid())
			signature.add(message(id, "NOTVALID", "frmVerify.Firma_Non_Valida", "frmVerify.Il_documento_potrebbe_essere_stato_alterato"));
		else
			signature.add(message(id, "VALID", "frmVerify.Firma_Valida", null));
		if (!sb.isValidDigestAlgorithm())
			signature.add(message(id, "WARNING", "hashAlgoritmNotPermitted", null));
		// The signing-certificate check runs only when signed attributes are present.
		if (!sb.isHasSignedAttribute())
			signature.add(message(id, "WARNING", "frmVerify.La_firma_non_e_aderente_allo_standard_Cades_BES_assenza_dei_signed_attributes", null));
		else if (!sb.isHasSigningCertificateV2() && !sb.isHasSigningCertificate())
			signature.add(message(id, "WARNING", "frmVerify.La_firma_non_e_aderente_allo_standard_Cades_BES_mancanza_del_SigningCertificate", null));
		// A value of 2 or more warns; 0 and 1 do not.
		if (sb.isAdvancedSignatureOk() >= 2)
			signature.add(message(id, "WARNING", "InvalidEnvelopeFormat", null));

		CertificateBean cb = sb.getCertificateBean();
		if (cb == null) {
			// With no certificate, this is the only certificate message, so the certificate
			// summary becomes NOTVERIFICABLE.
			certificate.add(message(id, "NOTVERIFICABLE", "frmVerify.Non_e_stato_trovato_un_certificato_valido_per_il_firmatario", null));
		} else {
			if (cb.getCertCorrupted())
				certificate.add(message(id, "NOTVALID", "frmVerify.La_firma_del_certificato_di_sottoscrizione_e_corrotta", null));
			if (!cb.getCerTrust())
				certificate.add(message(id, "NOTVALID", "frmVerify.L_autorita_di_certificazione_che_ha_emesso_questo_certificato_non_e_attendibile", null));
			if (cb.getCertRevoked())
				certificate.add(message(id, "NOTVALID", "6".equals(cb.getRevocationReason()) ? "CertSuspended" : "CertRevoked", cb.getRevocationDate()));
			if (!cb.getCertTimeValid())
				certificate.add(message(id, "NOTVALID", "CertTimeNotValid", cb.getInvalidityReason()));
			// A certificate that is not revoked but has a status such as "NOT FOUND" or
			// "OCSP_CHECK" gets a warning.
			if (!cb.getCertRevoked() && !"VALID".equalsIgnoreCase(cb.getCrlStatus()))
				certificate.add(message(id, "WARNING", "RevocationUnknown", null));
			if (cb.getCertValid())
				certificate.add(message(id, "VALID", "frmVerify.Il_certificato_e_attendibile", null));
			else if (certificate.isEmpty())
				certificate.add(message(id, "NOTVALID", "frmVerify.Il_certificato_non_e_attendibile", cb.getInvalidityReason()));
			// This warning is added whether or not the certificate is valid.
			if (!cb.isCert_qualified())
				certificate.add(message(id, "WARNING", "frmVerify.Il_certificato_non_risulta_qualificato", null));
		}
		return new MessageBeanList(this, id, signature, certificate);
	}

	private MessageBean message(String id, String grade, String key, String note) {
		MessageBean m = new MessageBean(id, getMessage(grade), getMessage(key));
		if (note != null && !note.isEmpty())
			m.getNotes().add(dictionary.containsKey(note) ? getMessage(note) : note);
		return m;
	}
}
