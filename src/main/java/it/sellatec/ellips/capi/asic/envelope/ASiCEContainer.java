/*
 * Holds an extended-format container: all content files from the factory in the inherited data
 * map, and one map of signatures keyed by file name for the configured signature type. The
 * constructor picks that map by signature type and leaves the other two fields null. Each getter
 * first runs the unsupported-type check for its own type.
 */
package it.sellatec.ellips.capi.asic.envelope;

import it.sellatec.ellips.capi.asic.ASiCConst;
import it.sellatec.ellips.capi.asic.ASiCOptions;
import it.sellatec.ellips.capi.asic.parser.util.ASiCContentData;
import it.sellatec.ellips.capi.dts.TimeStampToken;
import it.sellatec.ellips.capi.pkcs7.StreamSignedEnvelope;
import it.sellatec.ellips.capi.xml.parser.SignedXMLEnvelope;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.OperationNotSupportedException;

/**
 * Container for ASiC extended format object.
 *
 */
public class ASiCEContainer extends ASiCContainer {

	protected Map<String, StreamSignedEnvelope> signatureEnvelopes;

	protected Map<String, TimeStampToken> timestampTokens;

	protected Map<String, SignedXMLEnvelope> xmlEnvelopes;

	public Map<String, StreamSignedEnvelope> getSignatureEnvelopes() throws OperationNotSupportedException {
		throwExceptionIfUnsupportedGetSignature(ASiCConst.ASIC_SIGNATURE_TYPE.CADES);
		return signatureEnvelopes;
	}

	public Map<String, TimeStampToken> getTimestampTokens() throws OperationNotSupportedException {
		throwExceptionIfUnsupportedGetSignature(ASiCConst.ASIC_SIGNATURE_TYPE.TIMESTAMP);
		return timestampTokens;
	}

	public Map<String, SignedXMLEnvelope> getXmlEnvelopes() throws OperationNotSupportedException {
		throwExceptionIfUnsupportedGetSignature(ASiCConst.ASIC_SIGNATURE_TYPE.XADES);
		return xmlEnvelopes;
	}

	/**
	 * The signature map is taken by reference from the factory options. A null signature type
	 * makes the switch throw NullPointerException.
	 */
	ASiCEContainer(ASiCOptions opts, ASiCContainerFactory.ASiCFactoryOptions factoryOpts) throws OperationNotSupportedException {
		super(opts, factoryOpts);

		switch (opts.getSignatureType()) {
		case CADES:
			this.signatureEnvelopes = factoryOpts.getInnerCadesEnvs();
			break;
		case TIMESTAMP:
			this.timestampTokens = factoryOpts.getInnerTimestampTokens();
			break;
		case XADES:
			this.xmlEnvelopes = factoryOpts.getInnerXadesEnvs();
			break;
		default:
			throw new OperationNotSupportedException("XADES not supported yet.");
		}
	}

	/**
	 * Returns null when no content was added under this name. The stream comes from
	 * ASiCContentData.getContentData, which may throw IOException.
	 */
	public InputStream getContentStream(String filename) throws IOException {
		if (this.data.containsKey(filename)) {
			return this.data.get(filename).getContentData();

		}
		return null;
	}

	/**
	 * Copies the key set into a new list, so changes to the list do not touch the container; the
	 * order follows HashMap iteration, not insertion.
	 */
	public List<String> getFilenames() {
		Set<String> files = this.data.keySet();
		ArrayList<String> fileNames = new ArrayList<>();
		for (String file : files) {
			fileNames.add(file);
		}
		return fileNames;
	}

	/**
	 * Returns the live map, so changes made through it change this container.
	 */
	public Map<String, ASiCContentData> getContentData() {
		return this.data;
	}

}
