/*
 * Holds the PIN, the PUK and the admin-server client given to the Athena file-system generator,
 * which uses them for token setup, login and server requests.
 */
package it.ralvanex.ca.pkcs11.card.athena;

import it.ralvanex.ca.pkcs11.card.FSStrategyParameters;

public class AthenaFsStrategyParameters implements FSStrategyParameters {

	private String pin;

	private String puk;

	private AthenaAdmClient client;

	public AthenaFsStrategyParameters(String pin, String puk, AthenaAdmClient client) {
		super();
		this.pin = pin;
		this.puk = puk;
		this.client = client;
	}

	public String getPin() {
		return pin;
	}

	public String getPuk() {
		return puk;
	}

	public AthenaAdmClient getClient() {
		return client;
	}
}
