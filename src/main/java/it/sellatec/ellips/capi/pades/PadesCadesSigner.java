/*
 * Adapts the PDFBox signing callback to the CAdES generator. The constructor builds one fixed
 * CAdES option set from the PAdES options: detached, DER-encoded, with the key, digest and
 * certificate settings copied over. Each sign call sends the bytes PDFBox supplies through the
 * generator and returns the signature bytes it writes. The options object is shared by all calls,
 * and its input and output are replaced on every call.
 */
package it.sellatec.ellips.capi.pades;

import it.sellatec.ellips.capi.cms.CadesSignatureGenerator;
import it.sellatec.ellips.capi.cms.CadesSignatureOptions;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.datahandlers.builders.DataHandlerBuilder;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.datahandlers.outputs.OutputHandler;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.pades.enums.PdfProfile;
import it.sellatec.ellips.capi.signature.SignatureLevel;
import it.sellatec.ellips.capi.signature.SignatureMode;
import it.sellatec.vol.utils.Constants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureInterface;
import org.slf4j.Logger;

final class PadesCadesSigner implements SignatureInterface {

	private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

	private CadesSignatureOptions cadesOptions;

	public PadesCadesSigner(PadesSignatureOptions opts) {
		this.cadesOptions = new CadesSignatureOptions();
		
		this.cadesOptions.setKeyStore(opts.getKeyStore());
		this.cadesOptions.setKeyStorePassword(opts.getKeyStorePassword());
		this.cadesOptions.setAlias(opts.getAlias());
		this.cadesOptions.setDigestAlgorithm(opts.getDigestAlgorithm());
		this.cadesOptions.setDerEncoded(true);
		this.cadesOptions.setSignatureMode(SignatureMode.DETACHED);
		// Any level other than BES, including null, becomes T and takes the caller's timestamp
		// options; for example, a non-BES level yields T here, while BES stays BES with no
		// timestamp settings copied.
		if (opts.getSignatureLevel() != SignatureLevel.BES) {
			this.cadesOptions.setSignatureLevel(SignatureLevel.T);
			this.cadesOptions.setTimeStampOptions(opts.getTimeStampOptions());
		}
		else {
			this.cadesOptions.setSignatureLevel(SignatureLevel.BES);
		}
		//per attivare la conformità con la profile=basic
		if(opts.getProfile() == PdfProfile.BASIC){
			this.cadesOptions.setIncludeSigningTime(true);
		}else{
			this.cadesOptions.setIncludeSigningTime(false);
		}
		
		this.cadesOptions.setIncludeCertificateChain(opts.isIncludeCertificateChain());
		// The certificate database is copied only when present, so a null leaves the default set
		// by CadesSignatureOptions.
		this.cadesOptions.setResolveCertificateChainResources(false); 
		if(opts.getCertdb()!=null){
			this.cadesOptions.setCertdb(opts.getCertdb());
		}
		this.cadesOptions.setSignWithExpiredCertificate(opts.isSignWithExpiredCertificate());
	}

	/**
	 * Wraps the content stream and an in-memory buffer in handlers, then runs the generator with
	 * the shared options.
	 */
	public final byte[] sign(InputStream content) throws IOException {
		ByteArrayOutputStream buff = new ByteArrayOutputStream();
		OutputHandler outputHandler = null;
		InputHandler inputHandler = null;
		try {          
			outputHandler = DataHandlerBuilder.get().setOutputStream(buff).buildOutput();
			inputHandler = DataHandlerBuilder.get().setInputStream(content).buildInput();
			this.cadesOptions.setInput(inputHandler);
			this.cadesOptions.setOutput(outputHandler);
			CadesSignatureGenerator closeGen = new CadesSignatureGenerator();
			closeGen.sign(this.cadesOptions);
		} catch (CapiException e) {
			logger.debug("Unable save envelope! Got an exception " +e.getMessage());
			throw new IOException("Unable save envelope! Got an exception " + e.getMessage(), e);
		} catch (Exception e) {
			logger.debug("Unable save envelope! Got an exception " +e.getMessage());
			throw new IOException("Unable save envelope! Got an exception " + e.getMessage());
		}
		finally{
			// Both handlers are closed whether signing succeeded or failed, and close errors do
			// not replace the thrown exception.
			Util.closeQuietly(outputHandler);
			Util.closeQuietly(inputHandler);
		}
		
		return buff.toByteArray();
	}

}
