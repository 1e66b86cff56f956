/*
 * Wraps either an in-memory EncryptedEnvelope or a StreamEncryptedEnvelope, chosen once in the
 * constructor from configuration, and forwards recipient, algorithm, save and decrypt calls to
 * whichever one is set. In normal mode the whole data file is read into memory, while in stream
 * mode only its name is kept and the content is streamed through the envelope when save runs.
 * Temporary files go in a configured directory. Encryption needs setData before addRecipient and
 * save, and decryption needs load before listRecipients or saveData; free removes temporary files
 * and is also called from finalize.
 */
package it.sellatec.ellips.fp;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.TokenSpi;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.pkcs7.EncryptedEnvelope;
import it.sellatec.ellips.capi.pkcs7.StreamEncryptedEnvelope;
import it.sellatec.ellips.capi.provider.Token;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Wrapper over a normal or a stream encrypted envelope, chosen
 * by configuration.
 */
public class CiphEnvelope {
	private boolean stream = false;
	/**
	 * Used only in stream mode, as the prefix for temporary file names.
	 */
	private String tmpDir = null;

	//only one of these will be != null
	private EncryptedEnvelope  ee  = null;	//Normal envelope
	/**
	 * The stream flag decides which of ee and see the forwarding methods use.
	 */
	private StreamEncryptedEnvelope see = null; //Stream envelope

	/**
	 * When true, free deletes the data file as well.
	 */
	private boolean dataIsTmp = false;	//Is the data file a temporary file?
	private String dataFileName = null;
	/**
	 * Temporary DER copy produced while loading a PEM envelope in stream mode; the envelope reads
	 * from it, and free deletes it.
	 */
	private String derFileName = null;
	/**
	 * Temporary header-stripped base64 file; load always deletes it before returning.
	 */
	private String tmpNoHeadersFileName = null;

	public CiphEnvelope() {
		stream = FPMainFrame.cfg.getBinElement(FPConfigFile.ENV_STREAM, FPConfigFile.DEF_ENV_STREAM);
		if (stream) {
			String usersDir = DBLogin.getUsersHomeDir(false);
			// Falls back to the users' home directory, and to the current directory if no path
			// results.
			tmpDir = FPMainFrame.cfg.getPathname(FPConfigFile.ENV_TMP_DIR, usersDir);
			if (tmpDir == null)
				tmpDir = "." + FPMainFrame.FILE_SEP;
		}

		trace("Envelope in " + (stream ? "STREAM" : "NORMAL") + " format");
	}

	public void setData(String fileName ) throws CapiException {
		// The algorithm code is read from configuration on every call; in stream mode the file is
		// not read here but later, by save.
		int ciphAlg = FPMainFrame.cfg.getIntElement(FPConfigFile.CONTENT_ENC_ALG, FPConfigFile.DEF_CONTENT_ENC_ALG);			
		trace("[doWork]setting encryption algorithm to " + ciphAlg);
		trace("[setData] Reading data from file " + fileName);
		if (!stream) { //normal
			byte[] data = Util.readFile(fileName);
			ee = new EncryptedEnvelope(ciphAlg);
			ee.setData(data);
		} else {
			see = new StreamEncryptedEnvelope(ciphAlg);
		}
		
		dataFileName = fileName;
		dataIsTmp = false;
	}

	/**
	 * Returns true if the file holds a real envelope, false if the
	 * file content was taken as data for a new envelope.
	 */
	public boolean load(String fileName, boolean onlyParse) throws CapiException {
		// Tries the bytes as PEM text first, then as DER by base64-encoding them; if both fail,
		// onlyParse rethrows the first error, otherwise the bytes become the data of a new
		// envelope built with the default constructor.
		if (!stream) { //normal
			byte[] env = Util.readFile(fileName);
			try {
				trace("Constructing the Encrypted Envelope in PEM format...");
				ee = new EncryptedEnvelope(new String(env));
			} catch (CapiException e) {
				if (SaveOutput.isLogginActive())
					e.printStackTrace();
				try {
					trace("Constructing the Encrypted Envelope in DER format...");
					ee = new EncryptedEnvelope(new String(Util.base64Encode(env)));
				} catch (CapiException ex) {
					if (SaveOutput.isLogginActive())
						ex.printStackTrace();
					if (onlyParse)
						throw e;
					
					trace("Constructing a new Signed Envelope from data...");
					ee = new EncryptedEnvelope();
					ee.setData(env);
					dataFileName = fileName;
					return false; //env is not a real envelope
				}
			}
			
			return true; //env is a real envelope
		}

		// The name is tmpDir plus "~b64" plus the current milliseconds.
		tmpNoHeadersFileName = getTmpName("b64");

		try {
			//First we check if env file is DER-encoded.
			//If it is, the magic number should match
			try {
				// The magic-number check reads a separate stream that is closed before the
				// envelope opens its own.
				trace("Checking and Constructing the Stream Encrypted Envelope in DER format...");
				InputStream checkIs = new FileInputStream(fileName);
				boolean isDer;
				try {
					isDer = StreamEncryptedEnvelope.isEncryptedEnvelope(checkIs);
				} finally {
					try { checkIs.close();} catch (Exception e) {}
				}
				if (!isDer)
					throw new CapiException("Not DER EncryptedEnvelope", 50023);
				// This stream is left open because the envelope reads from it later.
				see = new StreamEncryptedEnvelope(new FileInputStream(fileName));
				trace("OK env is DER");
				return true;
			} catch (CapiException e1) {
				trace("env is not DER");
				if (SaveOutput.isLogginActive())
					e1.printStackTrace();

				//We check if env file is in PEM format
				FileInputStream tmpNoHeadersIs = null;
				try {			
					InputStream derStream = null;
					OutputStream noHeadersOut = new FileOutputStream(tmpNoHeadersFileName);
					boolean containsHeaders;
					try {
						// Writes the file's content without header lines to the temporary file and
						// reports whether headers were found.
						containsHeaders = Util.fromPemString(
							new File(fileName), 
							noHeadersOut, true);
					} finally {
						try { noHeadersOut.close();} catch (Exception e) {}
					}
					if (containsHeaders) {
						trace("Checking and Constructing the Encrypted Envelope in PEM format...");
						//Construct the Encrypted Envelope in PEM format.
						//Here we work closely with file streams:
						tmpNoHeadersIs = new FileInputStream(tmpNoHeadersFileName);
						// The base64 body is decoded into a der_ temporary file that the envelope
						// then reads as DER; the different prefix keeps it apart from the b64 file
						// even within one millisecond.
						derFileName = getTmpName("der_");
						//make sure the file will be deleted on exit
						File f = new File(derFileName); f.deleteOnExit();
						OutputStream out = new FileOutputStream(derFileName);
						try {
							Util.base64Decode(tmpNoHeadersIs, out);
						} finally {
							try { out.close();} catch (Exception e) {}
						}
						derStream = new FileInputStream(derFileName);
					} else {
						// Without headers the stripped copy is not needed, so it is removed now.
						delFile(tmpNoHeadersFileName);
		
						trace("Constructing the Encrypted Envelope in Base64 format...");
						// chediamo se è base64
						FileReader fr = new FileReader(fileName);
						int c = fr.read();
						fr.close();
						// The file is accepted as bare base64 only when its first character is
						// 'M'; otherwise it is rejected as not an envelope.
						if (c == (int)'M') {
							derStream = Util.base64Decode(new FileInputStream(fileName));
						} else {
							throw new CapiException("Wrong Base64 format", 5001);
						}
					}

					see = new StreamEncryptedEnvelope(derStream);
					trace("OK env is PEM");
					return true;
				} catch (CapiException e2) {
					if (SaveOutput.isLogginActive())
						e2.printStackTrace();
	
					// With onlyParse the DER error e1 is rethrown rather than the PEM error.
					if (onlyParse)
						throw e1; //rethrown: it is NOT a real envelope
	
				} finally {
					if (tmpNoHeadersIs != null) {
						try { tmpNoHeadersIs.close();} catch (Exception e) {}
					}
				}
			}

			// Reached when neither DER nor PEM parsing succeeded: the file is kept as plain data,
			// to be streamed in when save is called.
			trace("Constructing a new Signed Envelope from data...");
			dataFileName = fileName;
			dataIsTmp = false;
			see = new StreamEncryptedEnvelope();
			return false;
			
		} catch (CapiException e3) {
			// CapiException passes through unchanged; a missing file becomes code 4002 and any
			// other failure becomes 50024.
			throw e3;

		} catch (FileNotFoundException ioe) {
			if (SaveOutput.isLogginActive())
				ioe.printStackTrace();
			throw new EnvelopeException("File not found", 4002);
		} catch (Exception ioe) {
			if (SaveOutput.isLogginActive())
				ioe.printStackTrace();
			throw new EnvelopeException("Problem writing to tmp dir", 50024);
		} finally {
			trace("......");
			// Runs on every exit, success included, since the envelope never reads this file.
			delFile(tmpNoHeadersFileName);
		}
	}

	public void addRecipient(byte[] certificate, boolean useSubjectKeyId) throws CapiException {
		if (!stream) {
			ee.addRecipient(certificate, useSubjectKeyId);
		} else {
			see.addRecipient(certificate, useSubjectKeyId);
		}
	}

	public void addRecipientFromToken(String alias) throws CapiException {
		if (!stream) {
			TokenSpi tk = Token.getTokenSpi(alias);
			ee.addRecipientFromToken(tk, alias);
		} else {
			see.addRecipientFromToken(alias);
		}
	}

	public String getEncryptionAlgorithm() throws CapiException {
		if (!stream) { 
			return ee.getEncryptionAlgorithm();
		} else {
			return see.getEncryptionAlgorithm();
		}
	}

	public String[] listRecipients(String separator) throws CapiException {
		if (!stream) {
			return ee.listRecipients(separator);
		} else {
			return see.listRecipients(separator);
		}
	}


	/**
	 * In normal mode getEncoded yields PEM text; DER output strips its headers and base64-decodes
	 * the body.
	 */
	public void save(String fileName, boolean pem) throws CapiException {
		if (!stream) { //normal
			if (pem) {
				trace("saving in PEM format");
				Util.saveToFile(ee.getEncoded().getBytes(), fileName);
			} else {
				trace("saving in DER format");
				String b64 = Util.fromPemString(ee.getEncoded(), true);
				Util.saveToFile(Util.base64Decode(b64.getBytes()), fileName);
			}
			return;
		}

		// A stream envelope holds no content of its own, so the data file name set by setData or
		// load is required.
		if (dataFileName == null)
			throw new EnvelopeException("Envelope content not specified", 50000);

		try {
			InputStream dataIs = new FileInputStream(dataFileName);
			OutputStream envOut = null;
			try {
				envOut = new FileOutputStream(fileName);
				// The data is encrypted on the fly from dataIs into envOut, PEM-wrapped when pem
				// is true.
				see.getEncoded(dataIs, 
						envOut, 
						pem);
			} finally {
				try { dataIs.close();} catch (Exception e) {}
				if (envOut != null) {
					try { envOut.close();} catch (Exception e) {}
				}
			}
		} catch (CapiException ce) {
			if (SaveOutput.isLogginActive())
				ce.printStackTrace();
			// A partly written output file is removed before the error is rethrown.
			delFile(fileName);

			throw ce; //rethrow
		} catch (Exception e) {
			if (SaveOutput.isLogginActive())
				e.printStackTrace();
			throw new EnvelopeException("Problem writing to tmp dir", 50024);
		}
	}

	/**
	 * Copies the data file's bytes unchanged, without encrypting or decrypting them.
	 */
	public void saveData(String fileName) throws CapiException {
		try {
			trace("Saving file " + fileName);
			byte[] data = null;

			data = Util.readFile(dataFileName);
			Util.saveToFile(data, fileName);
			trace("File saved");
		} catch (CapiException ce) {
			if (SaveOutput.isLogginActive())
				ce.printStackTrace();
			delFile(fileName);

			throw ce; //rethrow
		}
	}

	/**
	 * Decrypts with the token key found under alias; on any failure the partial output file is
	 * removed.
	 */
	public void saveData(String alias, String fileName) throws CapiException {
		if (!stream) { //normal
			try {
				trace("Saving file " + fileName);
				TokenSpi tk = Token.getTokenSpi(alias);
				byte[] data = ee.decrypt(tk, alias);
				Util.saveToFile(data, fileName);
				trace("File saved");
			} catch (CapiException ce) {
				if (SaveOutput.isLogginActive())
					ce.printStackTrace();
				delFile(fileName);

				throw ce; //rethrown
			}
		} else {
			try {
				trace("Saving file " + fileName);
				OutputStream decOut = new FileOutputStream(fileName);
				try {
					see.decrypt(alias, decOut);
				} finally {
					try { decOut.close();} catch (Exception e) {}
				}
				trace("File saved");
			} catch (CapiException ce) {
				if (SaveOutput.isLogginActive())
					ce.printStackTrace();
				delFile(fileName);

				throw ce; //rethrown
			} catch (Exception e) {
				if (SaveOutput.isLogginActive())
					e.printStackTrace();
				delFile(fileName);

				// Non-Capi I/O errors are reported as code 4001.
				throw new CapiException("Error writing file", 4001);
			}
		}
	}

	/**
	 * derFileName is always removed; the data file only when dataIsTmp is true.
	 */
	public void free() {
		if (dataIsTmp)
			delFile(dataFileName);
		delFile(derFileName);
	}

	/**
	 * Calls free so temporary files are removed when the object is garbage-collected.
	 */
	public void finalize() {
		free();
	}

	protected boolean isStream() {
		return stream;
	}

	private String getTmpName(String type) {
		return tmpDir + '~' + type + System.currentTimeMillis();
	}

	/**
	 * Deletes without overwriting, unlike CiphDirChecker.delFile; a failed delete is deferred to
	 * JVM exit.
	 */
	private void delFile(String name) {
		if (name == null)
			return;
		trace("deleting file " + name);
		try {
			File f = new File(name);
			if (f.exists()) {
				if (!f.delete())
					f.deleteOnExit();
			} else {
				trace("file doesn't exist");
			}
		} catch (Exception e) {
			if (SaveOutput.isLogginActive())
				e.printStackTrace();
		}
	}

	/**
	 * Copies in 1024-byte chunks and overwrites the target; failing to open the target gives 4001,
	 * and other failures delete the target and give 50024.
	 */
	protected void copyFile(String from, String to) throws EnvelopeException {
		byte[] buffer = new byte[1024];

		try {
			FileInputStream fis = new FileInputStream(from);
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(to, false);
			} catch (FileNotFoundException fnfe) {
				if (SaveOutput.isLogginActive())
					fnfe.printStackTrace();
				throw new EnvelopeException("File not found", 4001);
			}

			byte[] buf = new byte[1024];
			int len = 0;
			while ( (len = fis.read(buf)) > 0) {
				try {
					fos.write(buf, 0, len);
				} catch (Exception e) {
					if (SaveOutput.isLogginActive())
						e.printStackTrace();
					throw new EnvelopeException("Error writing file", 4001);
				}
			}
			fos.close();
			fis.close();
		} catch (EnvelopeException eex) {
			throw eex;
		} catch (Exception e) {
			if (SaveOutput.isLogginActive())
				e.printStackTrace();
			delFile(to);
			throw new EnvelopeException("Error copying file", 50024);
		}
	}

	/**
	 * Prefixes every log line with the class tag.
	 */
	private void trace(String x) {
		SaveOutput.println("[CiphEnvelope]"+x);
	}
}
