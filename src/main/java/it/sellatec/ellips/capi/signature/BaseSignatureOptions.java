/*
 * Mutable holder of signature settings with plain getters and setters. Level, digest, mode and
 * type start from defaults, and every other field starts as null. Setters store any value, null
 * included, without checks, so any rule about which fields must be set belongs to the code that
 * reads these options.
 */
package it.sellatec.ellips.capi.signature;

import it.sellatec.ellips.capi.certdb.CertDB;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.datahandlers.outputs.OutputHandler;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;

/**
 * Options to build a signature
 *
 */
public class BaseSignatureOptions {

	private InputHandler input = null;
	private OutputHandler output = null;
	private InputHandler detachedContent = null;
	private SignatureLevel signatureLevel = SignatureLevel.BES;
	/**
	 * The default SHA256 is marked RECOMMENDED by DigestAlgorithm's policy, so options left
	 * unchanged select a recommended digest.
	 */
	private DigestAlgorithm digestAlgorithm = DigestAlgorithm.SHA256;
	private SignatureMode signatureMode = SignatureMode.ENVELOPING;
	private String signaturePath = null;
	/**
	 * Stays null unless set, and getTimeStampOptions then returns null.
	 */
	private TimeStampOptions timeStampOptions = null;
	private SignatureType signatureType = SignatureType.DOCUMENT;
	/**
	 * Unlike level, mode and type, the profile has no default.
	 */
	private SignatureProfile signatureProfile = null;
	private NetworkConfig networkConfig = null;
	private CertDB certdb = null;

	public InputHandler getInput() {
		return this.input;
	}

	public void setInput(InputHandler input) {
		this.input = input;
	}

	public OutputHandler getOutput() {
		return this.output;
	}

	public void setOutput(OutputHandler output) {
		this.output = output;
	}

	public SignatureLevel getSignatureLevel() {
		return this.signatureLevel;
	}

	public void setSignatureLevel(SignatureLevel signatureLevel) {
		this.signatureLevel = signatureLevel;
	}

	public DigestAlgorithm getDigestAlgorithm() {
		return this.digestAlgorithm;
	}

	/**
	 * The value is not checked against isForbidden or isRecommended, so a NOT_RECOMMENDED
	 * algorithm or null is stored as given.
	 */
	public void setDigestAlgorithm(DigestAlgorithm digestAlgorithm) {
		this.digestAlgorithm = digestAlgorithm;
	}

	public SignatureMode getSignatureMode() {
		return this.signatureMode;
	}

	public void setSignatureMode(SignatureMode signatureMode) {
		this.signatureMode = signatureMode;
	}

	public TimeStampOptions getTimeStampOptions() {
		return this.timeStampOptions;
	}

	public void setTimeStampOptions(TimeStampOptions timeStampOptions) {
		this.timeStampOptions = timeStampOptions;
	}

	public InputHandler getDetachedContent() {
		return this.detachedContent;
	}

	public void setDetachedContent(InputHandler detachedContent) {
		this.detachedContent = detachedContent;
	}

	public String getSignaturePath() {
		return this.signaturePath;
	}

	public void setSignaturePath(String signaturePath) {
		this.signaturePath = signaturePath;
	}

	public NetworkConfig getNetworkConfig() {
		return this.networkConfig;
	}

	public void setNetworkConfig(NetworkConfig networkConfig) {
		this.networkConfig = networkConfig;
	}

	public CertDB getCertdb() {
		return this.certdb;
	}

	public void setCertdb(CertDB certdb) {
		this.certdb = certdb;
	}

	public SignatureType getSignatureType() {
		return this.signatureType;
	}

	public void setSignatureType(SignatureType signatureType) {
		this.signatureType = signatureType;
	}

	public SignatureProfile getSignatureProfile() {
		return this.signatureProfile;
	}

	public void setSignatureProfile(SignatureProfile signatureProfile) {
		this.signatureProfile = signatureProfile;
	}

}
