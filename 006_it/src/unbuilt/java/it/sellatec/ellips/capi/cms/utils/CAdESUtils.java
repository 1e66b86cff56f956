/*
 * Converts CMS/PKCS#7 signed-data between the detached form, where the signature and the content
 * are separate, and the encapsulated form, where the content sits inside the envelope.
 * bundleP7Signature reads a detached signature and streams the content into a new encapsulated
 * envelope with the same signers and certificates. unbundleP7Signature does the reverse in memory,
 * writing the content and a detached DER signature. unbundleStreamP7Signature does the same with a
 * streaming parser and can write the signature as base64. Each method closes the streams it is
 * given in finally blocks and reports failures as CapiException with numeric codes.
 */
package it.sellatec.ellips.capi.cms.utils;

import it.sellatec.ellips.capi.core.Base64OutputStream;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;

import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSSignedDataParser;
import org.bouncycastle.cms.CMSSignedDataStreamGenerator;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.CMSTypedStream;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.io.Streams;
import org.slf4j.Logger;

public class CAdESUtils {

	/**
	 * DER true reads signature as raw binary. False reads it as base64 text, and if that fails, as
	 * PEM. out is closed when the method returns, whether or not it succeeds.
	 */
	public static void bundleP7Signature (InputStream signature, InputStream content, OutputStream out, boolean DER) throws CapiException {


		OutputStream envelopeStream = null;
		try {
			ContentInfo info;
			CMSSignedData signedData = null;
			if(DER) {
				// The constructor needs a content object. Only the signer infos and certificates
				// are read from signedData later, so these fixed bytes are never written to out.
				signedData = new  CMSSignedData(new CMSProcessableByteArray("qualsiasi".getBytes()),signature);
			} else {
				byte [] bytes = null;
				try {
					bytes = 	Streams.readAll(signature);
					byte [] decoded = Base64.decode(bytes);
					signedData = new  CMSSignedData(new CMSProcessableByteArray("qualsiasi".getBytes()),decoded);
				} catch (Exception e) {
					// This is the fallback when base64 decoding or parsing fails: the same bytes
					// are parsed again as PEM text.
					PEMParser parser = new PEMParser(new StringReader(new String(bytes)));
					try {
						info = (ContentInfo)parser.readObject();
						if (info == null) {
							throw new CapiException("Envelope format unknown or not implemented", 50021,e);
						} 
						// Any content type other than PKCS#7 signedData is rejected with code
						// 50021.
						if (!info.getContentType().equals(PKCSObjectIdentifiers.signedData)) {
							throw new CapiException("Not a valid PKCS#7 signed-data object - wrong header "+info.getContentType().getId(), 50021,e);
						} 
						signedData = new  CMSSignedData(new CMSProcessableByteArray("qualsiasi".getBytes()),info);
					} catch (Exception x) {
						throw new CapiException("Envelope format unknown or not implemented", 50021,x);
					}
				}
			}

			// The existing SignerInfos are copied as they are and the signatures are not
			// recomputed.
			CMSSignedDataStreamGenerator ssgen = new CMSSignedDataStreamGenerator();
			ssgen.addSigners(signedData.getSignerInfos());
			ssgen.addCertificates(signedData.getCertificates());
			// The second argument true encapsulates the content, so every byte piped into
			// envelopeStream is embedded in the envelope written to out.
			envelopeStream = ssgen.open(out,true);
			Streams.pipeAll(content, envelopeStream);
			// envelopeStream is cleared before close. The finally block then does not close it a
			// second time, and any close error reaches the catch below instead of being swallowed.
			OutputStream toClose = envelopeStream;
			envelopeStream = null;
			toClose.close();


		} catch (Exception e) {
			// Every failure is rewrapped with code 1003 and the inner message, including the 50021
			// errors from parsing.
			throw new CapiException(e.getMessage(),1003, e);
		} finally {
			if(envelopeStream!=null) try {
				envelopeStream.close();
			} catch (IOException e) {
			}
			try {
				signature.close();
			} catch (IOException e) {
			}
			try {
				content.close();
			} catch (IOException e) {
			}
			try {
				out.close();
			} catch (IOException e) {
			}
		}
	}


	/**
	 * The whole input is read into memory. The envelope must carry its content, because that
	 * content is written out and then re-signed as detached.
	 */
	public static void unbundleP7Signature (InputStream in, OutputStream signature, OutputStream content, boolean DER) throws CapiException {

		try {
			ContentInfo info;
			CMSTypedData cmsData = null;

			CMSSignedData signedData = null;
			byte [] bytes = Streams.readAll(in);
			if(DER) {
				signedData = new  CMSSignedData(bytes);
			} else {
				try {
					byte [] decoded = Base64.decode(bytes);
					signedData = new  CMSSignedData(decoded);
				} catch (Exception e) {
					PEMParser parser = new PEMParser(new StringReader(new String(bytes)));
					try {
						info = (ContentInfo)parser.readObject();
						if (info == null) {
							throw new CapiException("Envelope format unknown or not implemented", 50021,e);
						} 
						if (!info.getContentType().equals(PKCSObjectIdentifiers.signedData)) {
							throw new CapiException("Not a valid PKCS#7 signed-data object - wrong header "+info.getContentType().getId(), 50021,e);
						} 
						signedData = new  CMSSignedData(info);
					} catch (Exception x) {
						throw new CapiException("Envelope format unknown or not implemented", 50021,x);
					}
				}
			}

			// getSignedContent returns the encapsulated content, which is written unchanged to
			// content.
			cmsData = signedData.getSignedContent();
			cmsData.write(content);

			CMSSignedDataGenerator ssgen = new CMSSignedDataGenerator();
			ssgen.addSigners(signedData.getSignerInfos());
			ssgen.addCertificates(signedData.getCertificates());
			// The second argument false builds a detached envelope with the same signers and
			// certificates. getEncoded then gives its DER bytes.
			CMSSignedData nudeGenerated = ssgen.generate(cmsData,false);
			signature.write(nudeGenerated.getEncoded());


		} catch (Exception e) {

			throw new CapiException(e.getMessage(),1003, e);
		} finally {
			try {
				signature.close();
			} catch (IOException e) {
			}
			try {
				content.close();
			} catch (IOException e) {
			}
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * content may be null, and in that case the encapsulated data is read and discarded. DER false
	 * makes the signature output base64 text.
	 */
	public static void unbundleStreamP7Signature (InputStream in, OutputStream signature, OutputStream content, boolean DER) throws CapiException {


		Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
		OutputStream envelopeStream = null;

		try {
			// check data
			if (in==null) throw new CapiException("Null data",1001);
			try {

				// Parse input stream
				JcaDigestCalculatorProviderBuilder builder = new JcaDigestCalculatorProviderBuilder().setProvider(ProvUtils.bcProvider);
				// The parser reads in as it goes. The signed content has to be consumed before the
				// signer infos and certificates can be read.
				CMSSignedDataParser sp = new CMSSignedDataParser(builder.build(),in);
				logger.debug("parsed implicit signed data ok");

				// Extract content
				CMSTypedStream cmsData = sp.getSignedContent();


				// A missing content stream means the envelope is detached, and nothing can be
				// unbundled from it.
				if (cmsData==null) {
					logger.debug("no content found into envelope... is detached...");
					throw new CapiException("Envelope is detached",50000);
				}

				InputStream cis = cmsData.getContentStream();
				if (cis==null) {
					logger.debug("no content found into envelope... is detached...");
					throw new CapiException("Envelope is detached",50000);
				}


				// Copy the content out, or consume it when no output is given

				if (content!=null) {
					logger.debug("parsed implicit: copying data...");
					Streams.pipeAll(cis,content);
				}
				else {
					// Draining still reads the content, so the parser moves past it to the signer
					// section.
					cmsData.drain();
					logger.debug("parsed implicit: skipping data...");
				}

				logger.debug("parsed implicit: data ok");



				// Save envelope

				logger.debug("saving envelope ...");

				OutputStream base64stream = null;

				CMSSignedDataStreamGenerator ssgen = null;
				try {
					ssgen = new CMSSignedDataStreamGenerator();
					// At least one signer is required. The 50022 thrown here is caught just below
					// and turned into 50040, so callers see 50040.
					if (sp.getSignerInfos().size() > 0) ssgen.addSigners(sp.getSignerInfos());
					else throw new CapiException("Error parsing envelope: no signers", 50022);
					ssgen.addCertificates(sp.getCertificates());
				} catch (Exception e) {
					logger.debug(e.getMessage(),e);
					throw new CapiException("Error parsing signed envelope",50040);
				}

				try {
					if (!DER) base64stream =  new Base64OutputStream(signature,true);
					// The second argument false makes the envelope detached. Closing it straight
					// away writes the envelope with no content.
					envelopeStream = ssgen.open(DER ? signature:base64stream,false);
					envelopeStream.close();
					// base64stream is cleared before close so the finally block does not close it
					// again. Closing it flushes the last base64 characters.
					OutputStream b64 = base64stream;
					base64stream = null;
					if (b64!=null) b64.close();
					logger.debug("Envelope saved.");
				} catch (Exception e) {
					logger.debug(e.getMessage(),e);
					throw new CapiException("Error encoding signed envelope",50040);
				} finally {
					try {
						if (base64stream!=null) base64stream.close();
					} catch (IOException e) {
					}
					try {
						// The signature output is closed here, not in the outer finally, so it
						// stays open if an error happens before this block is reached.
						signature.close();
					} catch (Exception e) {
					}
				}

			} catch (CapiException e) {
				// CapiExceptions pass through unchanged. The catches below map other exceptions to
				// codes: CMSException becomes 50023, IOException becomes 50025, and anything else
				// becomes 50050. The original cause is not attached to any of them.
				logger.debug(e.getMessage(),e);
				throw e;
			} catch (CMSException e) {
				logger.debug(e.getMessage(),e);
				throw new CapiException("Envelope format unknown or not implemented",50023);
			} catch (IOException e) {
				logger.debug(e.getMessage(),e);
				throw new CapiException("Error writing envelope content",50025);
			} catch (Exception e) {
				logger.debug(e.getMessage(),e);
				throw new CapiException("Internal error",50050);
			} 
		}
		finally {
			try {
				in.close();
			} catch (Exception e) {
			} 
			try {
				if (content!=null) content.close();
			} catch (Exception e) {
			} 
		}

	}

}
