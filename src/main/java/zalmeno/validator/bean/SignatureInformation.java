package zalmeno.validator.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;

import zalmeno.validator.constants.ContainerFormat;
import zalmeno.validator.constants.SignatureFormat;
import zalmeno.validator.parser.utils.SignerInfoUtils;

import java.util.LinkedList;

/**
 * One signature as a parser found it: its format, the raw signer information (CMS signer info,
 * time-stamp token or XML signature), the id of the signer's certificate, the documents it refers
 * to, its counter-signatures and time-stamps.
 */
public class SignatureInformation {

	private SignatureFormat format;

	private ContainerFormat containerFormat;

	private byte[] signatureInfo;

	private String refsCertId;

	/** Date of the signature, "dd/MM/yyyy HH:mm:ss zzz". */
	private String signatureDate;

	private String signerName;

	private boolean corrupted = false;

	private boolean counterSignature = false;

	private boolean containsGraphometricInfo = false;

	private PadesSpecific padesSpecific;

	private TstSpecific tstSpecific;

	private LinkedList<ReferenceDoc> refDocs = new LinkedList<ReferenceDoc>();

	private LinkedList<SignatureInformation> counterSignaturesInformation = new LinkedList<SignatureInformation>();

	private LinkedList<SignatureInformation> timeStampTokens = new LinkedList<SignatureInformation>();

	private SignerInfoData signerInfoData = null;

	public SignatureFormat getFormat() {
		return format;
	}

	public void setFormat(SignatureFormat format) {
		this.format = format;
	}

	public ContainerFormat getContainerFormat() {
		return containerFormat;
	}

	public void setContainerFormat(ContainerFormat containerFormat) {
		this.containerFormat = containerFormat;
	}

	public byte[] getSignatureInfo() {
		return signatureInfo;
	}

	/**
	 * A new signer information drops the one parsed from the previous value.
	 */
	public void setSignatureInfo(byte[] signatureInfo) {
		this.signatureInfo = signatureInfo;
		this.signerInfoData = null;
	}

	public String getRefsCertId() {
		return refsCertId;
	}

	public void setRefsCertId(String refsCertId) {
		this.refsCertId = refsCertId;
	}

	public String getSignatureDate() {
		return signatureDate;
	}

	public void setSignatureDate(String signatureDate) {
		this.signatureDate = signatureDate;
	}

	public String getSignerName() {
		return signerName;
	}

	public void setSignerName(String signerName) {
		this.signerName = signerName;
	}

	public boolean isCorrupted() {
		return corrupted;
	}

	public void setCorrupted(boolean corrupted) {
		this.corrupted = corrupted;
	}

	public boolean isCounterSignature() {
		return counterSignature;
	}

	public void setCounterSignature(boolean counterSignature) {
		this.counterSignature = counterSignature;
	}

	public boolean isContainsGraphometricInfo() {
		return containsGraphometricInfo;
	}

	public void setContainsGraphometricInfo(boolean containsGraphometricInfo) {
		this.containsGraphometricInfo = containsGraphometricInfo;
	}

	public PadesSpecific getPadesSpecific() {
		return padesSpecific;
	}

	public void setPadesSpecific(PadesSpecific padesSpecific) {
		this.padesSpecific = padesSpecific;
	}

	public TstSpecific getTstSpecific() {
		return tstSpecific;
	}

	public void setTstSpecific(TstSpecific tstSpecific) {
		this.tstSpecific = tstSpecific;
	}

	public LinkedList<ReferenceDoc> getRefDocs() {
		return refDocs;
	}

	@JsonIgnore
	public void addRefDoc(ReferenceDoc refDoc) {
		refDocs.add(refDoc);
	}

	public LinkedList<SignatureInformation> getCounterSignaturesInformation() {
		return counterSignaturesInformation;
	}

	@JsonIgnore
	public void addCounterSignaturesInformation(SignatureInformation counterSignatureInformation) {
		counterSignaturesInformation.add(counterSignatureInformation);
	}

	public LinkedList<SignatureInformation> getTimeStampTokens() {
		return timeStampTokens;
	}

	@JsonIgnore
	public void addTimeStampToken(SignatureInformation timeStampToken) {
		timeStampTokens.add(timeStampToken);
	}

	/**
	 * Parses the raw signer information with the registered SignerInfoDataParsers on the first
	 * call and keeps the result; null when no parser reads it.
	 */
	@JsonIgnore
	public SignerInfoData getSignerInfoData() {
		if (signerInfoData == null && signatureInfo != null) {
			signerInfoData = SignerInfoUtils.parse(signatureInfo);
		}
		return signerInfoData;
	}
}
