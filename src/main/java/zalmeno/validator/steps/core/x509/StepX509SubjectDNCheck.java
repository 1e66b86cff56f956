/*
 * Checks the signer certificate's subject DN against naming rules and returns a list of error and
 * warning messages. The rules depend on the certificate's QC statement semantic identifier.
 * Signatures whose format is TST are skipped, and so are certificates issued before the
 * DPCM_AGID_189_2017_DEADLINE constant. A legal-person identifier needs single C, O, CN and
 * organizationIdentifier values with a well-formed identifier. A natural-person identifier needs
 * single C, serial number and CN values, plus either a given name and surname or a pseudonym.
 * Certificates with no identifier issued before DPCM_AGID_121_2019 only get a warning-level check,
 * and every certificate that passes the guards is also checked for a dnQualifier attribute.
 */
package zalmeno.validator.steps.core.x509;

import zalmeno.validator.constants.SignatureFormat;
import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.MultipleValidationSubStepImpl;
import zalmeno.validator.steps.ValidationContextParameters;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;
import it.sellatec.vol.utils.Constants;

import java.util.LinkedList;
import java.util.List;

import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;

public class StepX509SubjectDNCheck extends MultipleValidationSubStepImpl {

	public StepX509SubjectDNCheck() {
		super(ValidationType.CERTIFICATE);
	}

	@Override
	protected List<ValidatorMessage> innerChecks(LinkedList<ValidatorMessage> subMessage,
			ValidationContextParameters param) {
		// The list stays empty, and is still returned, when param or the signer certificate is
		// missing, or when the signature has a null format or is TST; a null signature is still
		// checked.
		List<ValidatorMessage> msg = new LinkedList<>();

		if (param != null && param.getSignerCertificate() != null
				&& (param.getSignature() == null || param.getSignature().getFormat() != null
						&& !param.getSignature().getFormat().equals(SignatureFormat.TST))) {

			// Certificates whose notBefore is earlier than the deadline constant return an empty
			// list here, so neither the semantic checks nor the dnQualifier warning apply to them.
			if (param.getSignerCertificate().getCert().getInternalCert().getNotBefore()
					.before(Constants.DPCM_AGID_189_2017_DEADLINE))
				return msg;

			if (param.getSignerCertificate().getCert().getQcStatementSemanticIdentifier() != null
					&& param.getSignerCertificate().getCert().getQcStatementSemanticIdentifier()
							.equals("0.4.0.194121.1.2")) {
				// Legal person

				List<String> nra = param.getSignerCertificate().getCert()
						.getQcStatementNameRegistrationAuthorities();

				// Starts false so that a DN missing any of the four attributes, or holding one of
				// them more than once, ends as invalid without reaching the format test.
				boolean valid = false;
				try {
					String[] c = param.getSignerCertificate().getCert()
							.getSubjectDNAttribute(X509ObjectIdentifiers.countryName.getId());
					String[] o = param.getSignerCertificate().getCert()
							.getSubjectDNAttribute(X509ObjectIdentifiers.organization.getId());
					String[] cn = param.getSignerCertificate().getCert()
							.getSubjectDNAttribute(X509ObjectIdentifiers.commonName.getId());
					String[] organizationIdentifier = param.getSignerCertificate().getCert()
							.getSubjectDNAttribute("2.5.4.97");

					if (c != null && c.length == 1 && o != null && o.length == 1 && cn != null
							&& cn.length == 1 && organizationIdentifier != null
							&& organizationIdentifier.length == 1) {
						String orgId = organizationIdentifier[0];

						// Worked value: "VATIT-12345678" passes, since its length exceeds 6, index
						// 5 is '-' and it starts with "VAT" in any letter case. A value such as
						// "AB:CD-123" passes through the third alternative only if the QC
						// statement lists a non-null first name registration authority.
						if (orgId != null && orgId.length() > 6 && orgId.charAt(5) == '-'
								&& (orgId.toUpperCase().startsWith("VAT")
										|| orgId.toUpperCase().startsWith("NTR")
										|| ((orgId.charAt(2) == ':') && nra != null
												&& nra.size() > 0 && nra.get(0) != null))) {
							valid = true;
						} else {
							valid = false;
						}
					}

				} catch (CapiException e) {
					// Any failure reading the DN attributes counts as invalid and yields the
					// EC0020 error below.
					valid = false;
				}
				if (!valid) {
					msg.add(new ValidatorMessage(param.getConfig().getMessageFactory(),
							MessageLevel.ERROR,
							ValidatorMessageEnum.EC0020_INVALID_CERT_LEGAL_SEMANTIC));
				}

			} else if (param.getSignerCertificate().getCert()
					.getQcStatementSemanticIdentifier() != null
					&& param.getSignerCertificate().getCert()
							.getQcStatementSemanticIdentifier().equals("0.4.0.194121.1.1")) {

				// Natural person

				List<String> nra = param.getSignerCertificate().getCert()
						.getQcStatementNameRegistrationAuthorities();

				boolean valid = false;
				try {

					String[] c = param.getSignerCertificate().getCert()
							.getSubjectDNAttribute(X509ObjectIdentifiers.countryName.getId());
					String[] serialNumbers = param.getSignerCertificate().getCert()
							.getSubjectDNAttribute("2.5.4.5");
					String[] cn = param.getSignerCertificate().getCert()
							.getSubjectDNAttribute(X509ObjectIdentifiers.commonName.getId());

					// Given name, surname and pseudonym are read in separate try blocks, so a
					// failure on one of them only leaves that array null and the either/or rule
					// below decides; a failure reading C, serial number or CN invalidates the
					// whole DN.
					String[] givenName = null;
					try {
						givenName = param.getSignerCertificate().getCert()
								.getSubjectDNAttribute("2.5.4.42");
					} catch (CapiException e) {
					}
					String[] surname = null;
					try {
						surname = param.getSignerCertificate().getCert()
								.getSubjectDNAttribute("2.5.4.4");
					} catch (CapiException e) {
					}
					String[] pseudonym = null;
					try {
						pseudonym = param.getSignerCertificate().getCert()
								.getSubjectDNAttribute("2.5.4.65");
					} catch (CapiException e) {
					}

					// A single pseudonym is enough on its own; otherwise both given name and
					// surname must hold exactly one value each.
					if (c != null && c.length == 1 && serialNumbers != null
							&& serialNumbers.length == 1 && cn != null && cn.length == 1
							&& (((givenName != null && givenName.length == 1)
									&& (surname != null && surname.length == 1))
									|| (pseudonym != null && pseudonym.length == 1))) {
						String serialNumber = serialNumbers[0];

						// Same shape as the legal-person test, more than six characters with '-'
						// at index 5, but the accepted prefixes are "PAS", "IDC", "PNO", "VAT" and
						// "TIN", e.g. "TINIT-ABC123".
						if (serialNumber != null && serialNumber.length() > 6
								&& serialNumber.charAt(5) == '-'
								&& (serialNumber.toUpperCase().startsWith("PAS")
										|| serialNumber.toUpperCase().startsWith("IDC")
										|| serialNumber.toUpperCase().startsWith("PNO")
										|| serialNumber.toUpperCase().startsWith("VAT")
										|| serialNumber.toUpperCase().startsWith("TIN")
										|| ((serialNumber.charAt(2) == ':') && nra != null
												&& nra.size() > 0 && nra.get(0) != null))) {
							valid = true;
						} else {
							valid = false;
						}
					}

				} catch (CapiException e) {
					valid = false;
				}
				if (!valid) {
					msg.add(new ValidatorMessage(param.getConfig().getMessageFactory(),
							MessageLevel.ERROR,
							ValidatorMessageEnum.EC0019_INVALID_CERT_NATURAL_SEMANTIC));
				}

			} else if (param.getSignerCertificate().getCert()
					.getQcStatementSemanticIdentifier() == null
					&& param.getSignerCertificate().getCert().getInternalCert().getNotBefore()
							.before(Constants.DPCM_AGID_121_2019)) {

				// Both flags start true, so an absent or multi-valued attribute raises no warning;
				// only a single value that fails the format test, or a read failure, clears a
				// flag.
				boolean snValid = true;
				boolean orgValid = true;

				try {
					String[] serialNumbers = param.getSignerCertificate().getCert()
							.getSubjectDNAttribute("2.5.4.5");

					if (serialNumbers != null && serialNumbers.length == 1) {
						snValid = false;
						String serialNumber = serialNumbers[0];
						// Unlike the semantic branches, the ':' form at index 2 is accepted here
						// without a name registration authority, and "VAT" is not among the
						// prefixes.
						if (serialNumber != null && serialNumber.length() > 6
								&& serialNumber.charAt(5) == '-'
								&& (serialNumber.toUpperCase().startsWith("PAS")
										|| serialNumber.toUpperCase().startsWith("IDC")
										|| serialNumber.toUpperCase().startsWith("PNO")
										|| serialNumber.toUpperCase().startsWith("TIN")
										|| serialNumber.charAt(2) == ':')) {
							snValid = true;
						}
					}
				} catch (CapiException e) {
					snValid = false;
				}
				try {
					// The organization identifier here is read from the issuer DN, not the subject
					// DN.
					String[] organizationIdentifier = param.getSignerCertificate().getCert()
							.getIssuerDNAttribute("2.5.4.97");

					if (organizationIdentifier != null && organizationIdentifier.length == 1) {
						orgValid = false;
						String orgId = organizationIdentifier[0];
						if (orgId != null && orgId.length() > 6 && orgId.charAt(5) == '-'
								&& (orgId.toUpperCase().startsWith("VAT")
										|| orgId.toUpperCase().startsWith("NTR")
										|| orgId.charAt(2) == ':')) {
							orgValid = true;
						}
					}

				} catch (CapiException e) {
					orgValid = false;
				}

				// A failure of either check produces one WC0006 warning, not two.
				if (!orgValid || !snValid) {
					msg.add(new ValidatorMessage(param.getConfig().getMessageFactory(),
							MessageLevel.WARNING,
							ValidatorMessageEnum.WC0006_SERIALNUMBER_NOT_COMPLIANT));
				}

			}

			boolean dnQualifierCheck = false;

			// A read failure is ignored and leaves the flag false, so it also yields the WC0009
			// warning.
			try {
				if (param.getSignerCertificate().getCert().getSubjectDNAttribute("2.5.4.46") != null
						&& param.getSignerCertificate().getCert()
									.getSubjectDNAttribute("2.5.4.46").length > 0)
					dnQualifierCheck = true;
			} catch (CapiException e) {
			}

			if (!dnQualifierCheck)
				msg.add(new ValidatorMessage(param.getConfig().getMessageFactory(),
						MessageLevel.WARNING,
						ValidatorMessageEnum.WC0009_DNQUALIFIER_NOT_PRESENT));

		}
		return msg;
	}

}
