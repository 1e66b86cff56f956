/*
 * Builds the digital-signature file system on an Athena card through a PKCS#11 slot, in one fixed
 * sequence where each step relies on the card state left by the previous one. The card's encrypted
 * DF-DS secure-messaging keys go to the admin server for decryption, come back with their halves
 * swapped, and are loaded into the card. A card challenge is then signed by the server and used to
 * authenticate. Next the token is initialised and the PIN and PUK values are set inside one
 * session. Finally the DF2 keys get the same decrypt-and-load treatment, followed by a memory
 * update.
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

/**
 * La seguente classe implementa la Generazione del FileSystem necessario per
 * la firma digitale su Smartcard Athena.
 */
public class AthenaDsFsGenerator {

	private NativePKCS11 pkcs11;

	private NativePKCS11Slot slot;

	private AthenaFsStrategyParameters param;

	private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

	/**
	 * Only stores the references with no null checks, so a null argument first fails inside
	 * generateDsFs.
	 */
	public AthenaDsFsGenerator(NativePKCS11 pkcs11, NativePKCS11Slot slot, AthenaFsStrategyParameters param) {
		this.pkcs11 = pkcs11;
		this.slot = slot;
		this.param = param;
	}

	public void generateDsFs() throws CapiException {
		logger.info("Inizio Procedura di creazione FileSystem di Firma Athena");

		String cardReader = new String(slot.getInfo().description());
		// Removes the trailing run of whitespace from the padded slot description, e.g. "Reader 0
		// " becomes "Reader 0"; control2 calls use this trimmed string as the reader name.
		cardReader = cardReader.replaceFirst("\\s++$", "");

		logger.debug("Individuato Lettore :{}", cardReader);

		logger.debug("Inizialiazzazione policy pin");
		/** Inizializa la configurazione del tipo di pin */
		slot.setPinRules();
		logger.debug("Inizialiazzazione policy pin avvenuta con successo");

		/** Attiva Modalita Secure Message */
		logger.debug("Inizio Control CONTROL_GET_DFDS_SM_ENCRYPTED_KEYS");
		// The card fills this 128-byte buffer in place.
		byte[] array = new byte[AthenaConstants.ENC_0405_SIZE];
		slot.control(AthenaConstants.CONTROL_GET_DFDS_SM_ENCRYPTED_KEYS, array, array.length);
		logger.debug("Control CONTROL_GET_DFDS_SM_ENCRYPTED_KEYS Terminato con successo {}", Hex.toHexString(array));

		/** Modalita SM init to the DS FS */
		String decryted0405HexStr = Hex.toHexString(param.getClient().serverReq("DF-DS", "D", array));

		/** Scambia le due meta' della risposta */
		decryted0405HexStr = decryted0405HexStr.substring(decryted0405HexStr.length() / 2)
				+ decryted0405HexStr.substring(0, decryted0405HexStr.length() / 2);

		logger.debug("Risultanto inversione Byte {}", decryted0405HexStr);
		// The halves are swapped on the hex string, so an even byte count swaps whole bytes: a
		// 48-byte reply (96 hex chars) becomes its last 24 bytes followed by its first 24.
		byte[] decodedString = Hex.decode(decryted0405HexStr);

		logger.debug("Inizio Control CONTROL_SET_DFDS_SM_DECRYPTED_KEYS");
		/** Inizializza il canale SM */
		slot.control(AthenaConstants.CONTROL_SET_DFDS_SM_DECRYPTED_KEYS, decodedString, decodedString.length);
		logger.debug("Control CONTROL_SET_DFDS_SM_DECRYPTED_KEYS Terminato con successo {}",
				Hex.toHexString(decodedString));

		logger.debug("Inizio Control2 CONTROL_GET_CHALLENGE");
		// The challenge is 16 bytes, and the same length is passed as a long to control2.
		byte[] chal = new byte[16];
		slot.control2(cardReader, AthenaConstants.CONTROL_GET_CHALLENGE, chal, 16l);
		logger.debug("Control2 CONTROL_GET_CHALLENGE Terminato con successo {}", Hex.toHexString(chal));

		logger.debug("Send Challenge to Admin Server");
		// Operation "A" asks the server to sign the challenge just read; the result is passed
		// unchanged to the external authenticate step below.
		byte[] signedChallenger = param.getClient().serverReq("DF-DS", "A", chal);

		logger.debug("Admin Server Return Signed Challenge {}", Hex.toHexString(signedChallenger));

		logger.debug("Inizio Control2 CONTROL_EXTERNAL_AUTHENTICATE_DFDS");
		slot.control2(cardReader, AthenaConstants.CONTROL_EXTERNAL_AUTHENTICATE_DFDS, signedChallenger,
				signedChallenger.length);
		logger.debug("Control2 CONTROL_EXTERNAL_AUTHENTICATE_DFDS Terminato con successo");
		/** Riempi label con 32 spazi */
		String pLabelStr = "";
		// Builds a 32-space label, the blank-padded width of a PKCS#11 token label.
		for (int ii = 0; ii < 32; ii++) {
			pLabelStr += " ";
		}

		/** Inizializza il token smartcard */
		logger.debug("Inizio Init Token");
		// The PUK goes where PKCS#11 token initialisation takes the SO PIN, and the later login
		// uses the same value.
		slot.initToken(param.getPuk(), pLabelStr);
		logger.debug("Init Token terminata con successo");

		logger.debug("Inizio Open Session");
		/** Apri sessione (CKF_RW_SESSION | CKF_SERIAL_SESSION) */
		PKCS11Session session = slot.openSession(AthenaConstants.CKF_RW_SESSION | AthenaConstants.CKF_SERIAL_SESSION, null, null);
		// The finally block closes the session even if a login or PIN step throws; logout runs
		// only when every step succeeds.
		try {

		/** Login con il puk ricevuto e impostazione di PIN e PUK */
		logger.debug("Inizio Login");
		// Logs in with the PUK and then sets the ordinary PIN, which PKCS#11 allows only in an
		// SO-logged-in session.
		session.login(true, param.getPuk());
		session.initPIN(param.getPin());
		logger.debug("Impostato PIN CNS");
		((NativePKCS11Session) session).initPIN4(null, param.getPuk(), (byte) AthenaConstants.CKU_DS_PUK, (byte) 0);
		// The PUK set by the call above is the first argument of the call below, so the two must
		// stay in this order.
		logger.debug("InitPIN4 Impostato PUK di FIRMA");
		((NativePKCS11Session) session).initPIN4(param.getPuk(), param.getPin(), (byte) AthenaConstants.CKU_DS_PIN,
				(byte) 0);
		logger.debug("InitPIN4 Impostato PIN di FIRMA");
		session.logout();
		} finally {
			session.close();
		}
		logger.debug("Chiusa Sessione");

		logger.debug("Inizio Control CONTROL_GET_DF2_SM_ENCRYPTED_KEYS");
		byte[] array2 = new byte[AthenaConstants.ENC_4142_SIZE];
		slot.control(AthenaConstants.CONTROL_GET_DF2_SM_ENCRYPTED_KEYS, array2, array2.length);

		logger.debug("Control2 CONTROL_GET_DF2_SM_ENCRYPTED_KEYS Terminato con successo {}", Hex.toHexString(array2));

		logger.debug("Send CONTROL_GET_DF2_SM_ENCRYPTED_KEYS to Admin Server");

		// A null reply skips every DF2 step and only writes an info log.
		byte[] decrypted4142 = param.getClient().serverReq("DF2", "D", array2);
		if (decrypted4142 != null) {

			try {
				String decryted4142Hex = Hex.toHexString(decrypted4142);
				logger.debug("Admin Server Return Decrypted 4142 {}", decryted4142Hex);

				decryted4142Hex = decryted4142Hex.substring(decryted4142Hex.length() / 2)
						+ decryted4142Hex.substring(0, decryted4142Hex.length() / 2);

				decrypted4142 = Hex.decode(decryted4142Hex);

				logger.debug("Inizio Control CONTROL_SET_DF2_SM_DECRYPTED_KEYS");
				slot.control(AthenaConstants.CONTROL_SET_DF2_SM_DECRYPTED_KEYS, decrypted4142, decrypted4142.length);
				logger.debug("Control2 CONTROL_SET_DF2_SM_DECRYPTED_KEYS Terminato con successo {}",
						Hex.toHexString(decrypted4142));

				byte[] controlArr = new byte[] { (byte) 0xEF, (byte) 0x15 };

				logger.debug("Inizio Control CONTROL_UPDATE_DF2_EF_AVAIL_MEMORY");
				/** Aggiorna la memoria disponibile del DF2 */
				slot.control(AthenaConstants.CONTROL_UPDATE_DF2_EF_AVAIL_MEMORY, controlArr, controlArr.length);
				logger.debug("Control2 CONTROL_UPDATE_DF2_EF_AVAIL_MEMORY Terminato con successo {}",
						Hex.toHexString(controlArr));

			} catch (PKCS11Exception ex) {
				// A PKCS11Exception from the DF2 steps is logged at debug and not rethrown, so the
				// method still ends normally once the DF-DS steps have succeeded.
				logger.debug(ex.getMessage(), ex);
			}
		} else {
			logger.info("Attenzione chiave ");
		}

		logger.info("Terminata Procedura di creazione FileSystem di Firma Athena");

	}

}
