/*
 * Prepares the signature file system of an Athena card through a fixed sequence of calls on one
 * PKCS#11 slot, passing data the card produces to an admin server through the client held in the
 * parameters. The card's encrypted secure-messaging keys go to the server for decryption, and the
 * result is written back with its two halves swapped. The server then signs a card challenge,
 * which is presented to the card for external authentication. Only after that is the token
 * initialised and a PUK-authenticated session used to set the CNS PIN and the signature PUK and
 * PIN. The key round trip is then repeated for DF2, followed by a memory update, and each step
 * relies on the earlier ones having succeeded.
 */
package it.ralvanex.ca.pkcs11.card.athena;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.pkcs11.PKCS11Exception;
import it.sellatec.pkcs11.PKCS11Session;
import it.sellatec.pkcs11.nat.NativePKCS11;
import it.sellatec.pkcs11.nat.NativePKCS11Session;
import it.sellatec.pkcs11.nat.NativePKCS11Slot;
import it.sellatec.vol.utils.Constants;

import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;

public class AthenaDsFsGenerator {

	/**
	 * Every card operation in the sequence goes through this one slot.
	 */
	private NativePKCS11Slot slot;
	private AthenaFsStrategyParameters parameters;
	private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

	public AthenaDsFsGenerator(NativePKCS11 pkcs, NativePKCS11Slot slot, AthenaFsStrategyParameters parameters) {
		this.slot = slot;
		this.parameters = parameters;
	}

	public void generateDsFs() throws CapiException {

		logger.info("Inizio Procedura di creazione FileSystem di Firma Athena");

		// The reader name is needed by each control2 call, so the slot description is turned into
		// it once here.
		String readerName = new String(slot.getInfo().description());
		// The pattern removes only trailing whitespace, so a description of "Reader 0   " becomes
		// "Reader 0".
		readerName = readerName.replaceFirst("\\s++$", "");
		logger.debug("Individuato Lettore :{}", readerName);
		/**
		 * Set pin policy.
		 */
		logger.debug("Inizialiazzazione policy pin");

		slot.setPinRules();
		
		logger.debug("Inizialiazzazione policy pin avvenuta con successo");

		/**
		 * Control CONTROL_GET_DFDS_SM_ENCRYPTED_KEYS
		 */
		logger.debug("Inizio Control CONTROL_GET_DFDS_SM_ENCRYPTED_KEYS");

		// The card fills this 128-byte buffer with the encrypted key material that is sent to the
		// server.
		byte enc[] = new byte[128];
		slot.control(AthenaConstants.CONTROL_GET_DFDS_SM_ENCRYPTED_KEYS, enc, 128);		

		logger.debug("Control CONTROL_GET_DFDS_SM_ENCRYPTED_KEYS Terminato con successo {}", Hex.toHexString(enc));
				
		/**
		 * Send Data to Admin Server; the decrypted halves come back swapped
		 */
		String addecryptmknewnew = Hex.toHexString(parameters.getClient().serverReq("DF-DS", "D", enc));
		// Halves are split on hex characters, so a reply of a1b2c3d4 becomes c3d4a1b2. An even
		// byte count keeps every byte whole.
		addecryptmknewnew = addecryptmknewnew.substring(addecryptmknewnew.length() / 2)
				+ addecryptmknewnew.substring(0, addecryptmknewnew.length() / 2);

		logger.debug("Risultanto inversione Byte");
		/**
		 * Control CONTROL_SET_DFDS_SM_DECRYPTED_KEYS
		 */
		byte[] addecryptmknewnewbyte = Hex.decode(addecryptmknewnew);

		logger.debug("Inizio Control CONTROL_SET_DFDS_SM_DECRYPTED_KEYS");
		slot.control(AthenaConstants.CONTROL_SET_DFDS_SM_DECRYPTED_KEYS, addecryptmknewnewbyte, addecryptmknewnewbyte.length);
		logger.debug("Control CONTROL_SET_DFDS_SM_DECRYPTED_KEYS Terminato con successo");

		/**
		 * Control2 CONTROL_GET_CHALLENGE Challenge DFDS
		 */
		logger.debug("Inizio Control2 CONTROL_GET_CHALLENGE");

		byte challenge[] = new byte[16];
		// The card writes a 16-byte challenge into this buffer, which the server must sign next.
		slot.control2(readerName, AthenaConstants.CONTROL_GET_CHALLENGE, challenge, 16);

		logger.debug("Control2 CONTROL_GET_CHALLENGE Terminato con successo {}", Hex.toHexString(challenge));

		logger.debug("Send Challenge to Admin Server");
		// The server's reply is passed to the card unchanged, and its own length sets the size of
		// the control2 data.
		byte adddjabberDATAAnsi846Mac[] = parameters.getClient().serverReq("DF-DS", "A", challenge);
		logger.debug("Admin Server Return Signed Challenge {}", Hex.toHexString(adddjabberDATAAnsi846Mac));

		/**
		 * Control2 CONTROL_EXTERNAL_AUTHENTICATE_DFDS Challenge DFDS
		 */
		logger.debug("Inizio Control2 CONTROL_EXTERNAL_AUTHENTICATE_DFDS");
		slot.control2(readerName, AthenaConstants.CONTROL_EXTERNAL_AUTHENTICATE_DFDS, adddjabberDATAAnsi846Mac, adddjabberDATAAnsi846Mac.length);
		logger.debug("Control2 CONTROL_EXTERNAL_AUTHENTICATE_DFDS Terminato con successo");

		/**
		 * InitToken with a blank 32-char label
		 */

		String label = "";

		// A PKCS#11 token label is a 32-byte field padded with blanks, so the label is built as 32
		// spaces.
		for (int i=0;i<32;i++)
			label=label+" ";
		
		logger.debug("Inizio Init Token");

		// External authentication must already have succeeded here, and the PUK is the PIN given
		// to initToken.
		slot.initToken(parameters.getPuk(), label);

		logger.debug("Init Token terminata con successo");

		/**
		 * OpenSession (serial + read/write flags)
		 */
		logger.debug("Inizio Open Session");
		
		// Logout runs in an inner finally and close in an outer finally, so the session is logged
		// out before it is closed, even when a PIN step throws.
		PKCS11Session session = slot.openSession(6, null, null);
		try {

		/**
		 * Login via utente PUK
		 */
		logger.debug("Inizio Login");
		session.login(true, parameters.getPuk());
		try {

		/**
		 * InitPIN (Imposta PIN per DFCNS)
		 */
		session.initPIN(parameters.getPin());
		logger.debug("Impostato PIN CNS");
		/**
		 * InityPIN4 (Imposta PUK e PIN Firma)
		 */
		NativePKCS11Session native1 = (NativePKCS11Session) session;

		native1.initPIN4(null, parameters.getPuk(), (byte) 4, (byte) 0);
		logger.debug("InitPIN4 Impostato PUK di FIRMA");

		// The PUK set just above is given here as the old value when setting the signature PIN, so
		// the two calls must stay in this order.
		native1.initPIN4(parameters.getPuk(), parameters.getPin(), (byte) 3, (byte) 0);
		logger.debug("InitPIN4 Impostato PIN di FIRMA");

		} finally {
		/**
		 * Logut
		 */
		session.logout();
		}
		} finally {
		/**
		 * CloseSession
		 */
		session.close();
		}
		logger.debug("Chiusa Sessione");
		/**
		 * Control CONTROL_GET_DF2_SM_ENCRYPTED_KEYS DF Doc Firma
		 */
		logger.debug("Inizio Control CONTROL_GET_DF2_SM_ENCRYPTED_KEYS");
		byte addmk4142New[] = new byte[128];

		slot.control(AthenaConstants.CONTROL_GET_DF2_SM_ENCRYPTED_KEYS, addmk4142New, 128);
		logger.debug("Control2 CONTROL_GET_DF2_SM_ENCRYPTED_KEYS Terminato con successo {}", Hex.toHexString(addmk4142New));

		/**
		 * Send Data to Admin Server
		 */
		logger.debug("Send CONTROL_GET_DF2_SM_ENCRYPTED_KEYS to Admin Server");
		String addecryptmknewnew4142 = null;

		// A null reply skips every DF2 step and only logs a notice.
		byte[] addecryptmknewnew4142byte = parameters.getClient().serverReq("DF2", "D", addmk4142New);

		if (addecryptmknewnew4142byte != null) {

			try {
				addecryptmknewnew4142 = Hex.toHexString(addecryptmknewnew4142byte);

				logger.debug("Admin Server Return Decrypted 4142");

				// The DF2 reply gets the same half swap as the DF-DS keys.
				addecryptmknewnew4142 = addecryptmknewnew4142.substring(addecryptmknewnew4142.length() / 2)
						+ addecryptmknewnew4142.substring(0, addecryptmknewnew4142.length() / 2);

				/**
				 * Control CONTROL_SET_DF2_SM_DECRYPTED_KEYS DF Doc Firma
				 */
				addecryptmknewnew4142byte = Hex.decode(addecryptmknewnew4142);

				logger.debug("Inizio Control CONTROL_SET_DF2_SM_DECRYPTED_KEYS");
				
				slot.control(AthenaConstants.CONTROL_SET_DF2_SM_DECRYPTED_KEYS, addecryptmknewnew4142byte, addecryptmknewnew4142byte.length);
				logger.debug("Control2 CONTROL_SET_DF2_SM_DECRYPTED_KEYS Terminato con successo");

				/**
				 * CONTROL_UPDATE_DF2_EF_AVAIL_MEMORY
				 */
				byte availableMemory[] = new byte[2];
				// These two bytes are sent to the card exactly as written.
				availableMemory[0] = (byte) 0xef;
				availableMemory[1] = (byte) 0x15;
				logger.debug("Inizio Control CONTROL_UPDATE_DF2_EF_AVAIL_MEMORY");
				

				slot.control(AthenaConstants.CONTROL_UPDATE_DF2_EF_AVAIL_MEMORY, availableMemory, 2);
				logger.debug("Control2 CONTROL_UPDATE_DF2_EF_AVAIL_MEMORY Terminato con successo {}", Hex.toHexString(availableMemory));

			} catch (PKCS11Exception e) {
				logger.debug(e.getMessage(), e);
			}
		} else {
			logger.info("Attenzione chiave ");
		}

		logger.info("Terminata Procedura di creazione FileSystem di Firma Athena");

	}

}
