/*
 * Holds a simple-format container: the content files from the factory plus one signature,
 * timestamp token or XML envelope, chosen by the configured signature type, together with the file
 * name it was added under. getContentStream uses that name to find the matching content in the
 * data map. A signature and its content must therefore be added to the factory under the same
 * name.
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
import java.util.Map;

import javax.naming.OperationNotSupportedException;

/**
 * Container for ASiC simple format object. Only the first signature of the
 * selected type is taken.
 *
 */
public class ASiCSContainer extends ASiCContainer {

	protected StreamSignedEnvelope signatureEnvelope;

	protected SignedXMLEnvelope signatureXMLEnvelope;

	protected TimeStampToken timestampToken;

	protected String filename;

	public String getFilename() {
		return filename;
	}

	public StreamSignedEnvelope getSignatureEnvelope() throws OperationNotSupportedException {
		throwExceptionIfUnsupportedGetSignature(ASiCConst.ASIC_SIGNATURE_TYPE.CADES);
		return signatureEnvelope;
	}

	public TimeStampToken getTimestampToken() throws OperationNotSupportedException {
		throwExceptionIfUnsupportedGetSignature(ASiCConst.ASIC_SIGNATURE_TYPE.TIMESTAMP);
		return timestampToken;
	}

	public SignedXMLEnvelope getXMLEnvelope() throws OperationNotSupportedException {
		throwExceptionIfUnsupportedGetSignature(ASiCConst.ASIC_SIGNATURE_TYPE.XADES);
		return signatureXMLEnvelope;
	}

	ASiCSContainer(ASiCOptions opts, ASiCContainerFactory.ASiCFactoryOptions factoryOpts) throws OperationNotSupportedException {
		super(opts, factoryOpts);

		// A null signature type makes this switch throw NullPointerException before any case is
		// reached.
		switch (opts.getSignatureType()) {
		case CADES:
			// Takes one entry of the map. With several entries, the one chosen follows HashMap
			// iteration order, and an empty map makes next() throw NoSuchElementException.
			Map.Entry<String, StreamSignedEnvelope> c = factoryOpts.getInnerCadesEnvs().entrySet().iterator().next();
			this.filename = c.getKey();
			this.signatureEnvelope = c.getValue();
			break;
		case TIMESTAMP:
			Map.Entry<String, TimeStampToken> t = factoryOpts.getInnerTimestampTokens().entrySet().iterator().next();
			this.filename = t.getKey();
			this.timestampToken = t.getValue();
			break;
		case XADES:
			Map.Entry<String, SignedXMLEnvelope> x = factoryOpts.getInnerXadesEnvs().entrySet().iterator().next();
			this.filename = x.getKey();
			this.signatureXMLEnvelope = x.getValue();
			break;
		default:
			break;
		}

	}

	/**
	 * Returns null when no content was stored under the signature's file name.
	 */
	public InputStream getContentStream() throws IOException {
		if (this.data.containsKey(filename)) {
			return this.data.get(filename).getContentData();
		}
		return null;
	}

	public Map<String, ASiCContentData> getContentData() {
		return this.data;
	}

}
