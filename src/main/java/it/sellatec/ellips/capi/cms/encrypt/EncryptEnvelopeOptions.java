/*
 * Mutable settings read by EncryptEnvelopeGenerator.encrypt: where plaintext comes from, where the
 * envelope goes, the content cipher and the recipient certificates.
 */
package it.sellatec.ellips.capi.cms.encrypt;

import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.datahandlers.outputs.OutputHandler;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

public class EncryptEnvelopeOptions
{
	private InputHandler input = null;
	private OutputHandler output = null;
	/**
	 * Used when setAlgorithm is never called.
	 */
	private EncryptionAlgorithm algorithm = EncryptionAlgorithm.DES_EDE3_CBC;
	/**
	 * Starts empty; getRecipients returns this same list, so callers may add certificates to it
	 * directly, and setRecipients replaces it with the caller's list.
	 */
	private List<X509Certificate>  recipients = new ArrayList<X509Certificate>();

	public InputHandler getInput()
	{
		return input;
	}

	public void setInput(InputHandler input)
	{
		this.input = input;
	}

	public OutputHandler getOutput()
	{
		return output;
	}

	public void setOutput(OutputHandler output)
	{
		this.output = output;
	}

	public EncryptionAlgorithm getAlgorithm()
	{
		return algorithm;
	}

	public void setAlgorithm(EncryptionAlgorithm algorithm)
	{
		this.algorithm = algorithm;
	}

	public List<X509Certificate> getRecipients()
	{
		return recipients;
	}

	public void setRecipients(List<X509Certificate> recipients)
	{
		this.recipients = recipients;
	}
}
