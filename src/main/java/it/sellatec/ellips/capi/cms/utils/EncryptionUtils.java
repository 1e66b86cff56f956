/*
 * Wraps data in CMS encrypted envelopes for a set of recipient certificates and opens such
 * envelopes with a key held on a token. encryptSafeEnvelop fills an EncryptEnvelopeOptions and
 * hands it to EncryptEnvelopeGenerator. decryptSafeEnvelop searches the token's objects for a
 * certificate whose serial number is among the envelope's recipients and decrypts with that alias.
 * Data moves in and out through InputHandler and OutputHandler.
 */
package it.sellatec.ellips.capi.cms.utils;

import it.sellatec.ellips.capi.cms.encrypt.EncryptEnvelopeGenerator;
import it.sellatec.ellips.capi.cms.encrypt.EncryptEnvelopeOptions;
import it.sellatec.ellips.capi.cms.encrypt.EncryptionAlgorithm;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.TokenHelper;
import it.sellatec.ellips.capi.core.TokenSpi;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.datahandlers.outputs.OutputHandler;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.pkcs7.StreamEncryptedEnvelope;
import it.sellatec.vol.utils.Constants;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.x500.X500Name;
import org.slf4j.Logger;

public class EncryptionUtils {

	/**
	 * Logger object.
	 */
	private static final Logger logger = EllipsLoggerFactory
			.getLogger(Constants.CAPI_LOGGER_NAME);

	/**
	 * Encrypts the input for the given certificates (DES_EDE3_CBC if no
	 * algorithm is given).
	 *
	 * @throws CapiException
	 * @throws Throwable
	 *             if no certificates are given
	 */
	public static void encryptSafeEnvelop(final InputHandler in,
			final OutputHandler out, final X509Certificate[] certificates,
			EncryptionAlgorithm encryptionAlgorithm) throws CapiException,
			Throwable {

		try {

			final EncryptEnvelopeOptions options = new EncryptEnvelopeOptions();
			// An empty array is refused with a plain Throwable, which the catch below does not
			// log.
			if (certificates.length == 0)
				throw new Throwable("No encryption certificates found");

			options.setRecipients(Arrays
					.asList(certificates));

			if (encryptionAlgorithm == null) {
				encryptionAlgorithm = EncryptionAlgorithm.DES_EDE3_CBC;
			}

			options.setAlgorithm(encryptionAlgorithm);
			options.setInput(in);
			options.setOutput(out);

			final EncryptEnvelopeGenerator generator = new EncryptEnvelopeGenerator();
			generator.encrypt(options);

		} catch (final CapiException ex) {
			// Only CapiExceptions are logged before being rethrown; other failures pass up
			// unlogged.
			logger.error(ex.getMessage(), ex);
			throw ex;
		}

	}

	/**
	 * Try providing a decrypted version of the input file using available
	 * alias.
	 *
	 * @return true if the envelope was decrypted
	 * @throws IOException
	 * @throws CapiException
	 */
	public static boolean decryptSafeEnvelop(final InputHandler in,
			final OutputHandler out, final TokenSpi token)
			throws CapiException, IOException {
		boolean bDecrypted = false;

		// Every alias the token lists for this object type is a candidate, tried in the order
		// listed.
		List<String> enumAlias = new ArrayList<String>(Arrays.asList(TokenHelper
				.listObjects(token, null, (byte) 4)));

		InputStream is = null;
		OutputStream os = null;
		try {

			is = in.getInputAsNewStream();
			os = out.getAsOutputStream();
			final StreamEncryptedEnvelope see = new StreamEncryptedEnvelope(is);
			final Map<String, X500Name> recipients = see.listRecipients();
			String certificateId;

			Iterator<String> iterator = enumAlias.iterator();

			while (iterator.hasNext()) {
				String alias = iterator.next();

				try {
					certificateId = new Certificate(token.getCert(alias)
							.getBytes()).getSerialNumber().toString();

					// Recipients are keyed by the string form of a certificate serial number, so
					// matching is on serial number alone; the first matching alias decrypts and
					// ends the loop.
					if (recipients.containsKey(certificateId)) {
						bDecrypted = see.decrypt(token, alias, os);
						break;
					}
				} catch (CapiException ex) {
					// A CapiException on one alias, whether reading its certificate or decrypting,
					// is logged and the next alias is tried, leaving bDecrypted false unless a
					// later alias succeeds.
					logger.error(ex.getMessage(), ex);
				}

			}

		} catch (final IOException ex) {
			logger.error(ex.getMessage(), ex);
			throw ex;
		} finally {
			// Close failures are rethrown as new IOExceptions carrying only the message.
			try {
				if (is != null)
					is.close();
			} catch (final IOException e) {
				throw new IOException(e.getMessage());
			}
			try {
				if (os != null) {
					os.close();
				}
			} catch (final IOException e) {
				throw new IOException(e.getMessage());
			}

		}
		// False when no alias matches; the output stream has still been opened and closed, so the
		// output may be left empty.
		return bDecrypted;
	}

}
