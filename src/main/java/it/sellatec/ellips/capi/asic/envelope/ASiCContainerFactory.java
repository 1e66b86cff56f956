/*
 * Collects settings through setters and add methods, then builds an ASiCSContainer or
 * ASiCEContainer from them in buildASiCContainer. Format and signature type live in a
 * MutableASiCOptions, while mimetype text, root comment, content data and the per-type signature
 * maps live in an inner ASiCFactoryOptions; both are handed to the container constructor. The
 * format must be set before building, and so must the signature type, since the containers switch
 * on it. reset replaces both holders, so containers built earlier keep the objects they were
 * given.
 */
package it.sellatec.ellips.capi.asic.envelope;

import it.sellatec.ellips.capi.asic.ASiCConst;
import it.sellatec.ellips.capi.asic.MutableASiCOptions;
import it.sellatec.ellips.capi.asic.parser.util.ASiCContentData;
import it.sellatec.ellips.capi.asic.utils.ASiCCommonUtils;
import it.sellatec.ellips.capi.dts.TimeStampToken;
import it.sellatec.ellips.capi.pkcs7.StreamSignedEnvelope;
import it.sellatec.ellips.capi.xml.parser.SignedXMLEnvelope;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.naming.OperationNotSupportedException;

/**
 * Factory for the generation of an ASiC container object. <br>
 *
 */
public class ASiCContainerFactory {

	/**
	 * Non-static inner class: its signature getters call the enclosing factory's check, so they
	 * compare against whatever the factory's signature type is at the moment of the call.
	 */
	class ASiCFactoryOptions {

		private String mimetypeContent;
		private Map<String, StreamSignedEnvelope> innerCadesEnvs = new HashMap<>();
		private Map<String, SignedXMLEnvelope> innerXadesEnvs = new HashMap<>();
		private Map<String, TimeStampToken> innerTimestampTokens = new HashMap<>();
		private List<String> unsignedDocs = new LinkedList<>();
		private String mimetypeRootComment;
		private Map<String, ASiCContentData> data = new HashMap<>();

		public String getMimetypeContent() {
			return this.mimetypeContent;
		}

		public Map<String, StreamSignedEnvelope> getInnerCadesEnvs() throws OperationNotSupportedException {
			throwExceptionIfUnsupportedGetSignature(ASiCConst.ASIC_SIGNATURE_TYPE.CADES);
			return this.innerCadesEnvs;
		}

		public Map<String, SignedXMLEnvelope> getInnerXadesEnvs() throws OperationNotSupportedException {
			throwExceptionIfUnsupportedGetSignature(ASiCConst.ASIC_SIGNATURE_TYPE.XADES);
			return this.innerXadesEnvs;
		}

		public Map<String, TimeStampToken> getInnerTimestampTokens() throws OperationNotSupportedException {
			throwExceptionIfUnsupportedGetSignature(ASiCConst.ASIC_SIGNATURE_TYPE.TIMESTAMP);
			return this.innerTimestampTokens;
		}

		public Map<String, ASiCContentData> getData() {
			return data;
		}

		public String getMimetypeRootComment() {
			return this.mimetypeRootComment;
		}

	}

	protected void throwExceptionIfUnsupportedGetSignature(ASiCConst.ASIC_SIGNATURE_TYPE wanted) throws OperationNotSupportedException {
		ASiCCommonUtils.throwExceptionIfUnsupportedGetSignature(getSignatureType(), wanted);
	}

	/**
	 * Built containers copy the data map but keep the signature maps by reference. Adding a
	 * signature after building, without calling reset, therefore also changes the maps an
	 * ASiCEContainer returns.
	 */
	private ASiCFactoryOptions factoryOpts = new ASiCFactoryOptions();

	private MutableASiCOptions asicOpts = new MutableASiCOptions();

	/**
	 * Build an ASiC object with previously specified options.
	 *
	 * @return the built container
	 * @throws OperationNotSupportedException
	 */
	public ASiCContainer buildASiCContainer() throws OperationNotSupportedException {

		ASiCContainer env = null;

		// A format must be set first. A null format is rejected here, since switching on a null
		// enum would throw NullPointerException before the default branch is reached.
		if (asicOpts.getFormat() == null) {
			throw new OperationNotSupportedException("Unable to build ASiC container object since ASiC format is not specified.");
		}
		switch (asicOpts.getFormat()) {
		case SIMPLE:
			env = new ASiCSContainer(asicOpts, factoryOpts);
			break;
		case EXTENDED:
			env = new ASiCEContainer(asicOpts, factoryOpts);
			break;
		default:
			// Only reached for an ASIC_FORMAT value that has no case above.
			throw new OperationNotSupportedException("Unable to build ASiC container object since ASiC format is not specified.");
		}

		return env;
	}

	/**
	 * Reset the current factory options
	 */
	public void reset() {
		// Creates new objects rather than clearing the old ones, so maps already shared with a
		// built container stay intact.
		this.asicOpts = new MutableASiCOptions();
		this.factoryOpts = new ASiCFactoryOptions();
	}

	/**
	 * Set the <code>mimetype</code> content.
	 *
	 * @param content of mimetype content
	 */
	public void setMimetypeContent(String content) {
		this.factoryOpts.mimetypeContent = content;
	}

	/**
	 * Set the <code>mimetype</code> comment.
	 *
	 * @param comment
	 *            of mimetype comment
	 */
	public void setMimetypeRootComment(String comment) {
		this.factoryOpts.mimetypeRootComment = comment;
	}

	/**
	 * Add a CADES inner signature envelope.
	 *
	 * @param filename
	 * @param innerEnvelope
	 */
	public void addInnerCADESEnv(String filename, StreamSignedEnvelope innerEnvelope) {
		// A second call with the same file name replaces the earlier envelope, since the map keeps
		// one value per key.
		this.factoryOpts.innerCadesEnvs.put(filename, innerEnvelope);
	}

	public void addInnerXADESEnv(String filename, SignedXMLEnvelope innerEnvelope) {
		this.factoryOpts.innerXadesEnvs.put(filename, innerEnvelope);
	}

	public void addInnerTIMESTAMPToken(String filename, TimeStampToken token) {
		factoryOpts.innerTimestampTokens.put(filename, token);
	}

	public void addObjectData(String filename, ASiCContentData dataStream) {
		factoryOpts.data.put(filename, dataStream);
	}

	public void setFormat(ASiCConst.ASIC_FORMAT format) {
		this.asicOpts.setFormat(format);
	}

	public void setSignatureType(ASiCConst.ASIC_SIGNATURE_TYPE signatureType) {
		this.asicOpts.setSignatureType(signatureType);
	}

	public ASiCConst.ASIC_FORMAT getFormat() {
		return this.asicOpts.getFormat();
	}

	public ASiCConst.ASIC_SIGNATURE_TYPE getSignatureType() {
		return this.asicOpts.getSignatureType();
	}

	/**
	 * Puts the content in the same data map as addObjectData, so a name used by both keeps only
	 * the last stream. It also records the name in the unsigned document list.
	 */
	public void addUnsignedFile(String filename, ASiCContentData dataStream) {
		factoryOpts.data.put(filename, dataStream);
		factoryOpts.unsignedDocs.add(filename);
	}

}
