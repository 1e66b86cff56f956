/*
 * Turns a list of signature verification results into a localized report tree.
 * createVerifyInfoBean builds a VerifyBean in the configured language and keeps its resource
 * bundle as the shared dictionary. It then converts each signature into a SignerBean through
 * parseSignature, which recurses into timestamp tokens and countersignatures. Certificate
 * descriptions come from parseCertificate and verification messages from parseSignatureMsgs. Every
 * message text is read from the dictionary, so the private methods depend on createVerifyInfoBean
 * having set it first. Message validity codes follow one scheme: 0 valid, 1 failure, 2 warning,
 * left unset for purely informational lines.
 */
package it.sellatec.ellips.capi.report.info;

import it.sellatec.ellips.capi.signature.DigestAlgorithm;
import it.sellatec.vol.bean.CertificateBean;
import it.sellatec.vol.bean.SignatureBean;
import it.sellatec.vol.utils.Constants;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

public class VerifyBeanFactory {

	/**
	 * Passed to the VerifyBean constructor, which supplies the dictionary, so it must be set
	 * before createVerifyInfoBean to change the report language.
	 */
	private int language = 0;
	private int infoLevel = 0;
	/**
	 * Shared by all private builders; null until createVerifyInfoBean runs and replaced on every
	 * call, so messages always use the bundle of the bean being built.
	 */
	private ResourceBundle dictionary = null;

	
	public int getInfoLevel() {
		return infoLevel;
	}

	public void setInfoLevel(int infoLevel) {
		this.infoLevel = infoLevel;
	}

	public int getLanguage() {
		return language;
	}

	public void setLanguage(int language) {
		this.language = language;
	}

	/**
	 * Constructs a VerifyBean from a list of SignatureBean.
	 * @param envelope a list of SignatureBean
	 * @return VerifyBean
	 */
	
	public VerifyBean createVerifyInfoBean(List<SignatureBean> envelope) throws Exception {

		VerifyBean vb = new VerifyBean(language);
		// Must precede parseSignatures, because every message and certificate line below reads its
		// text from this field.
		dictionary = vb.getDictionary();
		List<SignerBean> signers = parseSignatures(envelope);
		vb.setSigners(signers);
		return vb;
	}

	private List<SignerBean> parseSignatures(List<SignatureBean> envelope) throws Exception {
		
		List<SignerBean> signers = new ArrayList<SignerBean>();
		
		// One SignerBean per entry, kept in input order; an empty envelope yields a bean with an
		// empty signer list.
		for (int i = 0; i < envelope.size(); i++) {
			SignatureBean sig = envelope.get(i);
			SignerBean signer = parseSignature(sig);
			signers.add(signer);
		}
		return signers;
	}
	
	
	/**
	 * Builds one signer node and calls itself for the timestamp token and each countersignature,
	 * so nested signatures become nested SignerBeans.
	 */
	private SignerBean parseSignature(SignatureBean signatureBean) throws Exception {
	
		
		SignerBean signer = new SignerBean();
		signer.setSigType(signatureBean.getEnvelopeType());
		// Same convention as the message codes: 0 when the signature verified, 1 otherwise.
		signer.setValid(signatureBean.isSignatureValid() ? 0 : 1);
		signer.setSignerCName(signatureBean.getCertificateBean() != null ? signatureBean.getCertificateBean().getCertName() : null);
	
		// With no certificate an empty name is used, so the loop finds nothing and the issuer
		// stays null. An unparsable issuer string throws InvalidNameException out of this method,
		// whereas parseCertificate catches it.
		LdapName ldapDN = signatureBean.getCertificateBean() != null ? new LdapName(signatureBean.getCertificateBean().getCert_issuer()) : new LdapName(new ArrayList<Rdn>());

		String issCn = null;

		// getRdns lists the rightmost RDN first, so the last CN in the list wins. For "CN=A, O=X,
		// CN=B" the list is CN=B, O=X, CN=A and issCn ends as "A".
		for (Rdn rdn : ldapDN.getRdns()) {
			if (rdn.getType().compareToIgnoreCase("cn") == 0)
				issCn = (String) rdn.getValue();
		}
		
		signer.setIssuerCName(issCn);
		signer.setSigDate(signatureBean.getSignatureDate());

		if (signatureBean.getCertificateBean() != null) {

			// Type 0 marks a signer certificate and 2 a timestamp authority certificate. Only type
			// 0 adds the fiscal code and qualification lines in parseCertificate.
			int type = 0;
			if (signatureBean.getEnvelopeType().compareToIgnoreCase("Timestamp") == 0)
				type = 2;

			CertBean c = parseCertificate(type, signatureBean.getCertificateBean());

			signer.setSignerCert(c);

		}
		// Chain certificates use type 1, so like timestamp certificates they omit the signer-only
		// lines.
		if (signatureBean.getRootCertificateChainBean() != null
				&& signatureBean.getRootCertificateChainBean().size() > 0) {

			List<CertificateBean> cacerts = signatureBean.getRootCertificateChainBean();
			List<CertBean> caCerts = parseCertificates(1, cacerts);
			signer.setCaCerts(caCerts);
		}
		List<MessageBean> messages = parseSignatureMsgs(signatureBean);
		signer.setMessages(messages);

		
		List<SignerBean> csigners = new ArrayList<SignerBean>();
		// The timestamp token is itself a SignatureBean, so it passes through the same checks,
		// typically reaching the "Timestamp" branch of parseSignatureMsgs.
		if (signatureBean.getTimeStampToken() != null) {

			SignerBean tst = parseSignature(signatureBean.getTimeStampToken());
			signer.setTst(tst);

		}
		// The countersigner list is attached only when there is at least one countersignature;
		// otherwise the signer's sub-signer list is never set.
		if (signatureBean.getCounterSignatureList() != null && signatureBean.getCounterSignatureList().size() > 0) {

			for (int idx = 0; idx < signatureBean.getCounterSignatureList().size(); idx++) {

				SignatureBean counterSignatureBean = signatureBean.getCounterSignatureList().get(idx);
				SignerBean csb = parseSignature(counterSignatureBean);
				csigners.add(csb);
			}
			signer.setSigners(csigners);
		}
		return signer;

	}

	
	/**
	 * Builds the verification messages for a signature.
	 * @param signatureBean the signature to describe
	 * @return the list of messages
	 */
	
	private List<MessageBean> parseSignatureMsgs(SignatureBean signatureBean) {
		List<MessageBean> msgs = new ArrayList<MessageBean>();
		
		// Current time is the fallback if neither the signature date nor the verification date
		// parses with the "dd/MM/yyyy HH:mm:ss zzz" pattern.
		Date signatureDate = Calendar.getInstance().getTime();
		
		try {
			signatureDate = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss zzz").parse(signatureBean.getSignatureDate());
		} catch (ParseException ex) {
			try {
				signatureDate = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss zzz").parse(signatureBean.getVerificationDate());
			} catch (ParseException ex2) {
			}
		}
		
		// These two informational lines are always first. The final check compares the list size
		// with 2 to tell whether any check added a message.
		msgs.add(getMessage(null, dictionary.getString("SignDate") + " " + signatureBean.getSignatureDate()));
		msgs.add(getMessage(null, dictionary.getString("EnvType") + " " + signatureBean.getEnvelopeType()));
		
		// Branch on envelope type. Types matching none of the branches get only the two
		// informational lines, and so always end with "SignatureValid".
		if(signatureBean.getEnvelopeType().equalsIgnoreCase("p7m")){
			
			if (signatureBean.isSignatureCorrupted())
				msgs.add(getMessage(Boolean.valueOf(false), dictionary.getString("CorruptedSignature")));

			if (signatureBean.getCertificateBean() == null) {
				msgs.add(getMessage(Boolean.valueOf(false), dictionary.getString("NotVerifiable"), dictionary.getString("NoSignCertificate")));
			} else if (!signatureBean.getCertificateBean().getCertValid()) {
				msgs.add(getMessage(Boolean.valueOf(false), dictionary.getString("InvalidCertificate"), null));
			}

			// A weak digest inside the threshold window, after CNIPA45_THRESHOLD_DATE and before
			// DPCM_AGID_121_2019, gets the compliance message. Outside it, the algorithm is named
			// instead.
			if (!signatureBean.isValidDigestAlgorithm()) {
				if ( signatureDate.after(Constants.CNIPA45_THRESHOLD_DATE.getTime()) && Constants.DPCM_AGID_121_2019.after(signatureDate)) {
					msgs.add(getMessage(Boolean.valueOf(false), dictionary.getString("NoCNIPA45Compliant"),dictionary.getString("NoSha256Digest")));
				} else {
					String algName = signatureBean.getSignerDigestAlg();
					// Translates a CAdES identifier into the enum name when known; otherwise the
					// raw identifier is shown as is.
					DigestAlgorithm algorithm = DigestAlgorithm.valueFromCadesId(algName);
					if(algorithm!=null)
						algName = algorithm.name();
					msgs.add(getMessage(Boolean.valueOf(false), dictionary.getString("hashAlgoritmNotPermitted"),algName));
				}
			}
			
			if ( !signatureBean.isHasSigningCertificateV2()) {
				msgs.add(getMessage(Boolean.valueOf(false), dictionary.getString("MissingSignerCertV2")));
			}
			
			// Only codes 2 (failure) and 1 (warning) add a message here; any other value adds
			// nothing.
			if (signatureBean.isAdvancedSignatureOk() == 2){
				msgs.add(getMessage(Boolean.valueOf(false), dictionary.getString("InvalidEnvelopeFormat")));
			}
			else if (signatureBean.isAdvancedSignatureOk() == 1){
				msgs.add(getMessage(Integer.valueOf(2), dictionary.getString("DPCMFeb2013Compliant"),null));
			}

		}

		else if (signatureBean.getEnvelopeType().contains("padesbasic") || signatureBean.getEnvelopeType().contains("padesbes") ||signatureBean.getEnvelopeType().contains("pdf")) {
			
			// The PAdES branch is chosen by case-sensitive substring match, unlike the
			// case-insensitive tests used for the other types.
			if (signatureBean.isSignatureCorrupted())
				msgs.add(getMessage(Boolean.valueOf(false), dictionary.getString("CorruptedSignature")));

			if (signatureBean.getCertificateBean() == null) {
				msgs.add(getMessage(Boolean.valueOf(false), dictionary.getString("NotVerifiable"), dictionary.getString("NoSignCertificate")));
			} else if (!signatureBean.getCertificateBean().getCertValid()) {
				msgs.add(getMessage(Boolean.valueOf(false), dictionary.getString("InvalidCertificate"), null));
			}

			if (!signatureBean.isValidDigestAlgorithm()) {
				if (signatureDate.after(Constants.CNIPA45_THRESHOLD_DATE.getTime()) && Constants.DPCM_AGID_121_2019.after(signatureDate)) {
					msgs.add(getMessage(Boolean.valueOf(false), dictionary.getString("NoCNIPA45Compliant"),dictionary.getString("NoSha256Digest")));
				} else {
					String algName = signatureBean.getSignerDigestAlg();
					DigestAlgorithm algorithm = DigestAlgorithm.valueFromCadesId(algName);
					if(algorithm!=null)
						algName = algorithm.name();
					msgs.add(getMessage(Boolean.valueOf(false), dictionary.getString("hashAlgoritmNotPermitted"),algName));
				}
			}

			// A subfilter outside the three accepted ones is a format failure. The two adbe.pkcs7
			// ones add a warning (code 2), and ETSI.CAdES.detached adds nothing.
			if ( ! signatureBean.getSubfilter().equalsIgnoreCase("adbe.pkcs7.detached") 
					&& !signatureBean.getSubfilter().equalsIgnoreCase("adbe.pkcs7.sha1") 
					&& ! signatureBean.getSubfilter().equalsIgnoreCase("ETSI.CAdES.detached"))
				msgs.add(getMessage(Boolean.valueOf(false), dictionary.getString("InvalidSignatureFormat"), dictionary.getString("SubfilterNotPades")));
			
			else if (signatureBean.getSubfilter().equalsIgnoreCase("adbe.pkcs7.detached") 
					|| signatureBean.getSubfilter().equalsIgnoreCase("adbe.pkcs7.sha1"))
				msgs.add(getMessage(Integer.valueOf(2), dictionary.getString("NoCEDecision2011Compliant"),null));
				
			
			// Codes 5 to 1 each map to a specific failure message; 0 or any other value adds none.
			if (signatureBean.isAdvancedSignatureOk() == 5){
				msgs.add(getMessage(Boolean.valueOf(false), dictionary.getString("InvalidSignatureFormat"),dictionary.getString("NoPadesBes_FieldCert")));
			}
			else if (signatureBean.isAdvancedSignatureOk() == 4){
				msgs.add(getMessage(Boolean.valueOf(false), dictionary.getString("InvalidSignatureFormat")));
			}
			else if (signatureBean.isAdvancedSignatureOk() == 3){
				msgs.add(getMessage(Boolean.valueOf(false), dictionary.getString("InvalidEnvelopeFormat")));
			}
			else if (signatureBean.isAdvancedSignatureOk() == 2){
				msgs.add(getMessage(Boolean.valueOf(false), dictionary.getString("InvalidEnvelopeFormat"),dictionary.getString("NoPadesBes_MissingFields")));
			}
			else if (signatureBean.isAdvancedSignatureOk() == 1){
				msgs.add(getMessage(Boolean.valueOf(false), dictionary.getString("InvalidEnvelopeFormat"),dictionary.getString("NoPadesBes_P7FieldsNotAllowed")));
			}
			
		}
		
		else if (signatureBean.getEnvelopeType().equalsIgnoreCase("Timestamp")){
			
			// firma della TSA corrotta: segnalata solo se il certificato della TSA è presente
			
			if (signatureBean.isSignatureCorrupted() && signatureBean.getCertificateBean()!=null){

				msgs.add(getMessage(Boolean.valueOf(false), dictionary.getString("TSCorruptedSignature")));
			}
			
			
			if (signatureBean.getCertificateBean() == null) {

				// certificato della TSA non disponibile

				msgs.add(getMessage(Boolean.valueOf(false), dictionary.getString("MissingTSACert")));
			} else if (!signatureBean.getCertificateBean().getCertValid()) {

				msgs.add(getMessage(Boolean.valueOf(false), dictionary.getString("InvalidCertificate"), null));
			}

			if (!(signatureBean.isTsCorresponding()))
				msgs.add(getMessage(Boolean.valueOf(false), dictionary.getString("TSNotMatching")));

			// The message imprint algorithm is checked separately from the signer digest. Its date
			// falls back to now if the signature date fails to parse, without trying the
			// verification date.
			String messageImprintAlgorithmName = signatureBean.getTimeStampTokenCapi().getInternalTst().getTstInfo().getMessageImprint().getAlgorithmName();
			
			DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss zzz");
			Date date;
			try {
				date = df.parse(signatureBean.getSignatureDate());
			} catch (ParseException e) {
				date = new Date();
			}
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			boolean isValidDigestImprintAlgorithmName = isDigestAlgorithmValid(messageImprintAlgorithmName, cal);
			
			// A weak digest in either place is reported only as a warning (code 2), but it still
			// prevents the final "SignatureValid" line.
			if(!signatureBean.isValidDigestAlgorithm() || !isValidDigestImprintAlgorithmName){
				msgs.add(getMessage(Integer.valueOf(2),dictionary.getString("DPCMFeb2013CompliantTSA"),dictionary.getString("TSNoSha256Digest")));
			}

			if (signatureBean.isAdvancedSignatureOk() == 2){
				msgs.add(getMessage(Boolean.valueOf(false), dictionary.getString("TSInvalidFormat")));
			}
			else if (signatureBean.isAdvancedSignatureOk() == 1){
				// Code 1 yields a warning only when the signature date lies in the threshold
				// window; outside it nothing is added.
				if(signatureDate.after( Constants.CNIPA45_THRESHOLD_DATE.getTime() ) && Constants.DPCM_AGID_121_2019.after(signatureDate)){
					msgs.add(getMessage(Integer.valueOf(2),dictionary.getString("DPCMFeb2013CompliantTSA"),null));
				}
			}
			
		}
		else if (signatureBean.getEnvelopeType().equalsIgnoreCase("Xml")){
			
			if (signatureBean.isSignatureCorrupted())
				msgs.add(getMessage(Boolean.valueOf(false), dictionary.getString("CorruptedSignature")));

			if (signatureBean.getCertificateBean() == null) {
				msgs.add(getMessage(Boolean.valueOf(false), dictionary.getString("NotVerifiable"), dictionary.getString("NoSignCertificate")));
			} else if (!signatureBean.getCertificateBean().getCertValid()) {
				msgs.add(getMessage(Boolean.valueOf(false), dictionary.getString("InvalidCertificate"), null));
			}

			if (!signatureBean.isValidDigestAlgorithm()) {
				if (signatureDate.after(Constants.CNIPA45_THRESHOLD_DATE.getTime()) && Constants.DPCM_AGID_121_2019.after(signatureDate)) {
					msgs.add(getMessage(Boolean.valueOf(false), dictionary.getString("NoCNIPA45Compliant"),dictionary.getString("NoSha256Digest")));
				} else {
					String algName = signatureBean.getSignerDigestAlg();
					DigestAlgorithm algorithm = DigestAlgorithm.valueFromCadesId(algName);
					if(algorithm!=null)
						algName = algorithm.name();
					msgs.add(getMessage(Boolean.valueOf(false), dictionary.getString("hashAlgoritmNotPermitted"),algName));
				}
			}
			
			// The warning text is compared with the localized "NOSIGNERV2" entry, so both must
			// come from the same dictionary language for this to match.
			if(signatureBean.getWarningDelib45Message().equalsIgnoreCase(dictionary.getString("NOSIGNERV2"))){
				if(signatureDate.after(Constants.CNIPA45_THRESHOLD_DATE.getTime()) && Constants.DPCM_AGID_121_2019.after(signatureDate)){
					msgs.add(getMessage(Integer.valueOf(2), dictionary.getString("DPCMFeb2013Compliant"),dictionary.getString("MissingSignerCertV2")));
				}
			}
			
			// Codes 1 and 2 each add a warning naming the missing attribute; other values add
			// nothing.
			if (signatureBean.isAdvancedSignatureOk() == 1){
				msgs.add(getMessage(Integer.valueOf(2), dictionary.getString("NoCEDecision2011Compliant"),dictionary.getString("MissingSigningTime")));
			}
			if (signatureBean.isAdvancedSignatureOk() == 2){
				msgs.add(getMessage(Integer.valueOf(2), dictionary.getString("NoCEDecision2011Compliant"),dictionary.getString("MissingSigningCertificate")));
			}
		}
		
		// Any failure or warning added above makes the size exceed 2, which suppresses the success
		// line.
		if (msgs.size() == 2) {
			msgs.add(getMessage(Boolean.valueOf(true), dictionary.getString("SignatureValid"), null));
		}
		
		
		return msgs;
	}
	
	

	/**
	 * Builds a certificate description: descriptive lines first, then problem messages, and
	 * finally "CertValid" only if no problem was found. type selects the signer-only lines.
	 */
	private CertBean parseCertificate(int type, CertificateBean cer) {

		CertBean c = new CertBean();
		List<MessageBean> msgs = new ArrayList<MessageBean>();
		
		msgs.add(getMessage(null, dictionary.getString("Subject") + " " + (cer.getCertName() != null ? cer.getCertName() : dictionary.getString("NotAvalable"))));
		if (type == 0)
			msgs.add(getMessage(null, dictionary.getString("Cf") + " "+ (cer.getCf() != null ? cer.getCf() : dictionary.getString("NotAvalable"))));
		msgs.add(getMessage(null, dictionary.getString("Organization") + " "+ (cer.getOrganization() != null ? cer.getOrganization() : dictionary.getString("NotAvalable"))));
		msgs.add(getMessage(null, dictionary.getString("State") + " " + (cer.getState() != null ? cer.getState() : dictionary.getString("NotAvalable"))));
		msgs.add(getMessage(null, dictionary.getString("Sn") + " " + cer.getCert_serno()));
		
		LdapName ldapDN = null;
		String issCn = null;
		try {
			// Here an unparsable issuer is reported as an "ErrorIssuer" failure message instead of
			// aborting the report; if no CN exists, "null" is printed.
			ldapDN = new LdapName(cer.getCert_issuer());
			for (Rdn rdn : ldapDN.getRdns()) {
				if (rdn.getType().compareToIgnoreCase("cn") == 0)
					issCn = (String) rdn.getValue();
			}
			msgs.add(getMessage(null, dictionary.getString("Issuer") + " " + issCn));
		} catch (InvalidNameException e) {
			msgs.add(getMessage(Boolean.valueOf(false), dictionary.getString("ErrorIssuer") + " " + e.getMessage()));
		}
		
		msgs.add(getMessage(null, dictionary.getString("KeyUsage") + " " + kuToString(cer.getCert_keyUsage())));

		// Policies are joined with ", " after each entry, trailing separator included. For
		// ["p1","p2"] the text is "p1, p2, ".
		StringBuffer result = new StringBuffer();

		for (int i = 0; cer.getCert_polic() != null && i < cer.getCert_polic().length; i++) {
			result.append(cer.getCert_polic()[i]);
			result.append(", ");
		}

		String policies = cer.getCert_polic() != null ? result.toString() : dictionary.getString("NotAvalable");
		
		msgs.add(getMessage(null, dictionary.getString("Policies") + " " + policies));
		msgs.add(getMessage(null, dictionary.getString("ValidFrom") + " " + cer.getCert_valfrom() + " "
				+ dictionary.getString("ValidTo") + " " + cer.getCert_valuntil()));

		if (type == 0)
			msgs.add(getMessage(null, cer.isCert_qualified() ? dictionary.getString("CertQualified") : dictionary.getString("CertNotQualified")));

		// Marks where descriptive lines end; the comparison below detects whether any problem
		// message followed.
		int size = msgs.size();
		
		if (cer.getCertCorrupted())
			msgs.add(getMessage(Boolean.valueOf(false), dictionary.getString("CorruptedCertificate")));
		
		if (!cer.getCerTrust())
			msgs.add(getMessage(Boolean.valueOf(false), dictionary.getString("CertUntrusted")));
		
		if (!cer.getCertTimeValid())
			msgs.add(getMessage(Boolean.valueOf(false), dictionary.getString("CertTimeNotValid")));
		
		// The SHA-256 complaint applies only when the certificate's notBefore falls inside the
		// threshold window.
		if (cer.isCert_notSha256ValidCert() 
				&& cer.getCertif().getInternalCert().getNotBefore().after( Constants.CNIPA45_THRESHOLD_DATE.getTime() )
				&& cer.getCertif().getInternalCert().getNotBefore().before( Constants.DPCM_AGID_121_2019))
			msgs.add(getMessage(Boolean.valueOf(false), dictionary.getString("CertNoCNIPA45Compliant"), dictionary.getString("CertAlgorithmNoSha256")));
		
		if (cer.getCertRevoked()) {
			// Revocation reason "6" (certificateHold in X.509 CRL reasons) is shown as a
			// suspension; any other reason as a revocation. Both carry the date and a hint to
			// verify on another date.
			if (cer.getRevocationReason().equalsIgnoreCase("6"))
				msgs.add(getMessage(Boolean.valueOf(false), dictionary.getString("CertSuspended") + cer.getRevocationDate(), dictionary.getString("CanVerifyOnAnotherDate")));
			else
				msgs.add(getMessage(Boolean.valueOf(false), dictionary.getString("CertRevoked") + cer.getRevocationDate(), dictionary.getString("CanVerifyOnAnotherDate")));
		}
		// Root certificates skip the revocation-status check; any other certificate whose CRL
		// status is not "VALID" gets an unknown-status failure.
		if (!cer.isRoot() && !cer.getCrlStatus().equalsIgnoreCase("VALID"))
			msgs.add(getMessage(Boolean.valueOf(false), dictionary.getString("RevocationUnknown"), dictionary.getString("MsgServiceUnavailable")));
		
		if (msgs.size() == size)
			msgs.add(getMessage(Boolean.valueOf(true), dictionary.getString("CertValid")));
		
		c.setMessages(msgs);
		return c;
	}

	private MessageBean getMessage(Boolean bool, String message) {
		return getMessage(bool, message, null);
	}
	
	/**
	 * A null flag leaves the validity unset for informational lines; true maps to 0 and false to
	 * 1. A null secondary text is left unset.
	 */
	private MessageBean getMessage(Boolean bool, String message, String message2) {
		MessageBean msg = new MessageBean();
		msg.setText(message);
		if (message2 != null)
			msg.setSecondaryText(message2);
		if (bool == null)
			return msg;
		if (bool.booleanValue())
			msg.setValid(0);
		else
			msg.setValid(1);

		return msg;
	}
	
	/**
	 * Used when a call passes Integer.valueOf(2): the Boolean overload cannot accept an Integer,
	 * so it unboxes to this one, which stores the code directly as a warning.
	 */
	private MessageBean getMessage(int val, String message, String message2) {
		MessageBean msg = new MessageBean();
		msg.setText(message);
		if (message2 != null)
			msg.setSecondaryText(message2);
		msg.setValid(val);
		
		return msg;
	}

	/**
	 * Converts each certificate in order with the same type, so a chain of three gives three
	 * CertBeans.
	 */
	private List<CertBean> parseCertificates(int type, List<CertificateBean> certificates) throws Exception {
		List<CertBean> certs = new ArrayList<CertBean>();
		for (int i = 0; i < certificates.size(); i++) {
			CertificateBean cb = certificates.get(i);
			CertBean crb = parseCertificate(type, cb);
			certs.add(crb);
		}
		return certs;
	}

	/**
	 * Bit 0 is digitalSignature and bit 1 nonRepudiation, but nonRepudiation is written first.
	 * Each name has a space before and after, so value 3 gives " nonRepudiation  digitalSignature
	 * " and 0 gives "".
	 */
	private String kuToString(int value) {
		String st = "";
		String term = " ";
		if ((value & 1 << 1) > 0)
			st = st + " nonRepudiation" + term;
		if ((value & 1) > 0)
			st = st + " digitalSignature" + term;
		if ((value & 1 << 2) > 0)
			st = st + " keyEncipherment" + term;
		if ((value & 1 << 3) > 0)
			st = st + " dataEncipherment" + term;
		if ((value & 1 << 4) > 0)
			st = st + " keyAgreement" + term;
		if ((value & 1 << 5) > 0)
			st = st + " keyCertSign" + term;
		if ((value & 1 << 6) > 0)
			st = st + " cRLSign" + term;
		if ((value & 1 << 7) > 0)
			st = st + " encipherOnly" + term;
		if ((value & 1 << 8) > 0)
			st = st + " decipherOnly" + term;
		return st;
	}

	private String arrayToString(String[] arr) {
		StringBuilder builder = new StringBuilder();
		for (String s : arr) {
			builder.append(s);
		}
		return builder.toString();
	}
	
	/**
	 * Lower-cases and strips hyphens, so "SHA-256" becomes "sha256" and passes. Any other
	 * algorithm passes only if the current date or the signing date is before the threshold. For
	 * example, "SHA-1" signed and checked after it returns false.
	 */
	public static boolean isDigestAlgorithmValid(String digestAlgorithm, Calendar signingDate) {
		String digestAlgorithmToVerify = digestAlgorithm.toLowerCase().replace("-", "");
		boolean isValid = true;
		if (!digestAlgorithmToVerify.contains("sha256")) {
			isValid = false;
			Calendar currentDate = Calendar.getInstance();
			if (currentDate.before(SignerBean.CNIPA45_THRESHOLD_DATE)
					|| signingDate.before(SignerBean.CNIPA45_THRESHOLD_DATE)) {
				isValid = true;
			}
		}
		return isValid;
	}

}
