/*
 * Encrypts an input stream into a CMS enveloped-data structure written to the output handler. One
 * key-transport recipient info is added per recipient certificate, and the content cipher is
 * picked by the OID of the chosen algorithm, with the Bouncy Castle provider. The data is copied
 * in 64000-byte chunks through the encrypting stream.
 */
package it.sellatec.ellips.capi.cms.encrypt;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cms.CMSEnvelopedDataStreamGenerator;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.operator.OutputEncryptor;
import org.slf4j.Logger;

public class EncryptEnvelopeGenerator
{
	private final static Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

	public void encrypt(EncryptEnvelopeOptions options) throws CapiException
	{
		InputStream objIn = null;
		OutputStream objOut = null;
		OutputStream safeOut = null;
		try
		{
			objIn = options.getInput().getInputAsNewStream();
			objOut = options.getOutput().getAsOutputStream();

			byte []buf = new byte[64000];
			CMSEnvelopedDataStreamGenerator generator = new CMSEnvelopedDataStreamGenerator();

			// Each recipient certificate yields a key-transport recipient info, so any of those
			// recipients can later recover the content key.
			for(int i=0;i<options.getRecipients().size();i++)
			{
				JceKeyTransRecipientInfoGenerator recipientGenerator = new JceKeyTransRecipientInfoGenerator(options.getRecipients().get(i));
				generator.addRecipientInfoGenerator(recipientGenerator);
			}

			// The first chunk is read before the encryptor is built; the loop below writes it and
			// then reads the next, until read returns -1.
			int reads = objIn.read(buf);

			ASN1ObjectIdentifier algorithmId = new ASN1ObjectIdentifier(options.getAlgorithm().getOid());
			JceCMSContentEncryptorBuilder encryptorBuilder = new JceCMSContentEncryptorBuilder(algorithmId);
			encryptorBuilder.setProvider(ProvUtils.bcProvider);
			OutputEncryptor encryptor = encryptorBuilder.build();

			// open writes the envelope header to objOut and returns the stream that encrypts
			// whatever is written to it.
			safeOut = generator.open(objOut, encryptor);

			while(reads!=-1)
			{
				safeOut.write(buf,0,reads);
				reads=objIn.read(buf);
			}

			// The encrypting stream must be closed before objOut so that the final cipher block
			// and the end of the structure reach the output; nulling each stream keeps finally
			// from closing it again.
			safeOut.close();
			safeOut = null;

			objOut.close();
			objOut = null;
			objIn.close();
			objIn = null;
		}
		catch (IOException ex)
		{
			logger.error(ex.getMessage(),ex);
			throw new CapiException("Encrypt Envelope Generation Exception:"+ex.getMessage(), 50040);

		}
		catch (Exception ex)
		{
			// Any other failure, including cipher or certificate errors, is reported with the same
			// code 50040 as I/O errors.
			logger.error(ex.getMessage(),ex);
			throw new CapiException("Encrypt Envelope Generation Exception:"+ex.getMessage(), 50040);
		}
		finally
		{
			// After a failure, whatever stream is still open gets closed here; close errors are
			// only logged so the original exception still propagates.
			if(objOut!=null)
			{
				try
				{
					objOut.close();
					objOut=null;
				}
				catch (IOException ex)
				{
					logger.error(ex.getMessage(),ex);
				}
			}
			if(objIn!=null)
			{
				try
				{
					objIn.close();
					objIn=null;
				}
				catch (IOException ex)
				{
					logger.error(ex.getMessage(),ex);
				}
			}
			if(safeOut!=null)
			{
				try
				{
					safeOut.close();
					safeOut=null;
				}
				catch (IOException ex)
				{
					logger.error(ex.getMessage(),ex);
				}
			}
		}
	}
}
