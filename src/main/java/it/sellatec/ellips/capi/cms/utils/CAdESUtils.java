/*
 * Converts CMS/PKCS#7 signed-data envelopes between attached and detached forms with Bouncy
 * Castle. bundleP7Signature joins a detached signature with its data, unbundleP7Signature splits
 * an attached envelope in memory, and unbundleStreamP7Signature splits one while streaming the
 * content. Each method builds the new envelope by copying the existing signer infos and
 * certificates into a fresh generator, so no new signature is computed and no private key is
 * needed. bundleP7Signature and unbundleP7Signature close all three streams in their finally
 * blocks, and errors surface as CapiException with a numeric code.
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
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.io.Streams;
import org.slf4j.Logger;

public class CAdESUtils {

	/**
	 * Combines a detached PKCS#7 signature (DER if binary, otherwise Base64
	 * or PEM) with its data into an attached envelope. All streams are
	 * closed.
	 */
	public static void bundleP7Signature(final InputStream detachedSignature,
			final InputStream unsignedStreamData,
			final OutputStream bundledStreamData, boolean binary)
			throws CapiException {

		OutputStream dataOut = null;

		CMSSignedData sd = null;

		try {

			// With binary input the stream is parsed as DER directly; the content given alongside
			// it is never written out, because only the signer infos and certificates of sd are
			// used below.
			if (binary) {
				sd = new CMSSignedData(new CMSProcessableByteArray(
						"qualsiasi".getBytes()), detachedSignature);

			} else {

				// Text input is first tried as raw Base64; if reading, decoding or parsing fails,
				// the same bytes are reread as PEM, which must hold a ContentInfo of type
				// signedData.
				byte[] p7ByteArr = null;
				try {
					p7ByteArr = Streams.readAll(detachedSignature);
					final byte[] derp7ByteArr = Base64.decode(p7ByteArr);
					sd = new CMSSignedData(new CMSProcessableByteArray(
							"qualsiasi".getBytes()), derp7ByteArr);
				} catch (final Exception ex) {

					final PEMParser pemReader = new PEMParser(
							new StringReader(new String(p7ByteArr)));
					try {
						final ContentInfo cInfo = (ContentInfo) pemReader
								.readObject();
						if (cInfo == null) {
							throw new CapiException(
									"Envelope format unknown or not implemented",
									50021,
									ex);
						}
						// A PEM object of any other content type is rejected with code 50021, and
						// its type OID is put in the message.
						if (!cInfo.getContentType().equals(
								PKCSObjectIdentifiers.signedData)) {
							throw new CapiException(
									"Not a valid PKCS"
											+ "#7 signed-data object - wrong header "
											+ cInfo.getContentType().getId(),
									50021,
									ex);
						}
						sd = new CMSSignedData(new CMSProcessableByteArray(
								"qualsiasi".getBytes()), cInfo);
					} catch (final Exception ex2) {
						throw new CapiException(
								"Envelope format unknown or not implemented",
								50021,
								ex2);

					}
				}
			}

			if (sd == null) {
				throw new CapiException(
						"Envelope format unknown or not implemented",
						50021);
			}

			/**
			 * Start creating a generator.
			 */
			final CMSSignedDataStreamGenerator gen = new CMSSignedDataStreamGenerator();
			// The copied signer infos keep their original signatures, so the result verifies only
			// if the data piped in below is the data that was signed.
			gen.addSigners(sd.getSignerInfos());
			gen.addCertificates(sd.getCertificates());
			// true makes the generator encapsulate what is written to dataOut, so the piped data
			// ends up inside the output envelope, making it attached.
			dataOut = gen.open(bundledStreamData, true);

			Streams.pipeAll(unsignedStreamData, dataOut);
			// dataOut is cleared before close so that, if close throws, the finally block does not
			// close it a second time; closing is what writes the signer infos after the content.
			final OutputStream toClose = dataOut;
			dataOut = null;
			toClose.close();

		} catch (final Exception ex) {
			// Every failure, including the 50021 CapiExceptions raised above, is rewrapped here
			// with code 1003 and the original as cause.
			throw new CapiException(ex.getMessage(),
					1003, ex);

		} finally {
			// Close errors are swallowed so they cannot replace an exception already on its way
			// out.
			if (dataOut != null) {
				try {
					dataOut.close();
				} catch (final IOException e2) {
				}
			}
			try {
				detachedSignature.close();
			} catch (final IOException e2) {
			}
			try {
				unsignedStreamData.close();
			} catch (final IOException e2) {
			}

			try {
				bundledStreamData.close();
			} catch (final IOException e2) {
			}

		}

	}

	/**
	 * Splits an attached PKCS#7 envelope (DER if binary, otherwise Base64 or
	 * PEM) into its data and a DER detached signature. All streams are closed.
	 */
	public static void unbundleP7Signature(final InputStream bundledStreamData,
			final OutputStream detachedSignature,
			final OutputStream unsignedStreamData, boolean binary)
			throws CapiException {

		CMSSignedData sd = null;

		try {

			// The whole envelope is held in memory as one array, unlike the streaming variant
			// below.
			byte[] p7ByteArr = Streams.readAll(bundledStreamData);
			byte[] derp7ByteArr;
			if (binary)
				sd = new CMSSignedData(p7ByteArr);

			else {

				try {
					derp7ByteArr = Base64.decode(p7ByteArr);
					sd = new CMSSignedData(derp7ByteArr);
				} catch (final Exception ex) {

					final PEMParser pemReader = new PEMParser(
							new StringReader(new String(p7ByteArr)));
					try {
						final ContentInfo cInfo = (ContentInfo) pemReader
								.readObject();
						if (cInfo == null) {
							throw new CapiException(
									"Envelope format unknown or not implemented",
									50021,
									ex);

						}
						if (!cInfo.getContentType().equals(
								PKCSObjectIdentifiers.signedData)) {
							throw new CapiException(
									"Not a valid PKCS"
											+ "#7 signed-data object - wrong header "
											+ cInfo.getContentType().getId(),
									50021,
									ex);

						}
						sd = new CMSSignedData(cInfo);
					} catch (final Exception ex2) {
						throw new CapiException(
								"Envelope format unknown or not implemented",
								50021,
								ex2);
					}
				}
			}

			if (sd == null)
				throw new CapiException(
						"Envelope format unknown or not implemented",
						50021);

			// The encapsulated data is written out first and then passed to the generator, where
			// false as the second argument leaves it out of the new envelope, making it detached.
			final CMSTypedData cp = sd.getSignedContent();

			cp.write(unsignedStreamData);

			final CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
			gen.addSigners(sd.getSignerInfos());
			gen.addCertificates(sd.getCertificates());
			final CMSSignedData signedDetached = gen.generate(cp, false);

			detachedSignature.write(signedDetached.getEncoded());

		} catch (final Exception ex) {
			// As in bundleP7Signature, every failure, including the 50021 codes, is reported as
			// 1003 with the original as cause.
			throw new CapiException(ex.getMessage(),
					1003, ex);

		} finally {

			try {
				detachedSignature.close();
			} catch (final IOException e2) {
			}
			try {
				unsignedStreamData.close();
			} catch (final IOException e2) {
			}

			try {
				bundledStreamData.close();
			} catch (final IOException e2) {
			}
		}

	}

	/**
	 * Streaming variant of unbundleP7Signature: the data is copied to
	 * unsignedStreamData (or skipped if null) and the detached signature is
	 * written as DER if binary, otherwise Base64.
	 */
	public static void unbundleStreamP7Signature(
			final InputStream bundledStreamData,
			final OutputStream detachedSignature,
			final OutputStream unsignedStreamData, boolean binary)
			throws CapiException {

		Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

		try {

			// A null input is reported as code 1001 instead of failing further down.
			if (bundledStreamData == null) {
				throw new CapiException("Null data",
						1001);
			}
			try {

				final DigestCalculatorProvider dcp = new JcaDigestCalculatorProviderBuilder()
						.setProvider(ProvUtils.bcProvider).build();

				// The parser reads the envelope lazily from the stream, so the content has to be
				// read through before the signer infos can be fetched further down.
				final CMSSignedDataParser pkcs7SignedData = new CMSSignedDataParser(
						dcp, bundledStreamData);
				logger.debug("parsed implicit signed data ok");
				final CMSTypedStream cmsTypedS = pkcs7SignedData
						.getSignedContent();
				// An envelope without encapsulated content is already detached and is reported as
				// code 50000; the same holds if the content stream is null.
				if (cmsTypedS == null) {
					logger.debug("no content found into envelope... is detached...");
					throw new CapiException("Envelope is detached",
							50000);
				} else {
					final InputStream is = cmsTypedS.getContentStream();

					if (is == null) {
						logger.debug("no content found into envelope... is detached...");
						throw new CapiException("Envelope is detached",
								50000);
					}

					// When no output is given the content is drained rather than copied, because
					// the parser reaches the signer infos only after the content has been read
					// past.
					if (unsignedStreamData != null) {

						logger.debug("parsed implicit: copying data...");

						Streams.pipeAll(is, unsignedStreamData);

					} else {
						cmsTypedS.drain();
						logger.debug("parsed implicit: skipping data...");
					}
					logger.debug("parsed implicit: data ok");

				}

				logger.debug("saving envelope ...");

				CMSSignedDataStreamGenerator pkcs7SignedDataGen = null;
				Base64OutputStream stream = null;
				try {

					pkcs7SignedDataGen = new CMSSignedDataStreamGenerator();

					// An envelope with no signer is refused; its 50022 code, like any error in
					// this block, is replaced by 50040 in the catch below.
					if (pkcs7SignedData == null
							|| pkcs7SignedData.getSignerInfos().size() <= 0) {
						throw new CapiException(
								"Error parsing envelope: no signers",
								50022);
					}

					pkcs7SignedDataGen.addSigners(pkcs7SignedData
							.getSignerInfos());
					pkcs7SignedDataGen.addCertificates(pkcs7SignedData
							.getCertificates());

				} catch (final Exception x) {
					logger.debug(x.getMessage(), x);
					throw new CapiException("Error parsing signed envelope",
							50040);
				}

				try {

					OutputStream copyData = null;
					// The generator is opened with encapsulation off and nothing written, so
					// closing it yields an envelope of only signer infos and certificates, written
					// as DER or through the Base64 stream.
					if (!binary) {
						stream = new Base64OutputStream(detachedSignature, true);
						copyData = pkcs7SignedDataGen.open(stream, false);
					} else {
						copyData = pkcs7SignedDataGen.open(detachedSignature,
								false);
					}

					// copyData is closed first so the whole envelope reaches the Base64 stream
					// before that stream is closed; stream is cleared so the finally block does
					// not close it twice.
					copyData.close();
					final Base64OutputStream b64 = stream;
					stream = null;
					if (b64 != null)
						b64.close();
					logger.debug("Envelope saved.");

				} catch (final Exception x) {
					logger.debug(x.getMessage(), x);
					throw new CapiException("Error encoding signed envelope",
							50040);
				} finally {
					try {
						if (stream != null)
							stream.close();
					} catch (final IOException e2) {
					}
					try {
						detachedSignature.close();
					} catch (final Exception e2) {
					}
				}

			} catch (final CapiException e) {
				// CapiExceptions keep their own code; CMS parse errors map to 50023, I/O errors to
				// 50025 and anything else to 50050, with the cause only logged, not attached.
				logger.debug(e.getMessage(), e);
				throw e;
			} catch (final CMSException e) {
				logger.debug(e.getMessage(), e);
				throw new CapiException(
						"Envelope format unknown or not implemented",
						50023);
			} catch (final IOException e) {
				logger.debug(e.getMessage(), e);
				throw new CapiException("Error writing envelope content",
						50025);
			} catch (final Exception e) {
				logger.debug(e.getMessage(), e);
				throw new CapiException("Internal error",
						50050);
			}
		} catch (final CapiException e) {
			throw e;
		} finally {
			// The input and data streams are closed on every path; detachedSignature is closed
			// only once the encoding step has been reached.
			try {
				bundledStreamData.close();
			} catch (final Exception e2) {
			}
			try {
				if (unsignedStreamData != null)
					unsignedStreamData.close();
			} catch (final Exception e2) {
			}
		}
	}
}
