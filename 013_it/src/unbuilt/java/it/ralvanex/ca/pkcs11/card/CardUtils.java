/*
 * Drives smart cards through a PKCS#11 layer: it finds cards by ATR, picks and starts a library
 * for each card family, and then manages PINs and PUKs, key pairs, certificates, a PDATA data
 * object and signed CSRs. Card discovery starts in retrieveCardMap, which reads ATRs through
 * SCardUtils, maps them to families in identifyModules2 and collects the cards that each started
 * library reports; refreshCard and refreshedCardOrSame repeat that whole scan to get a current
 * Card before several operations. Most operations open their own session on the card's slot, log
 * out and log in with a PIN or PUK, and log out and close again in a finally. Results are mostly
 * strings, either OK, a hash, a key ID or a Base64 value, or a text starting with KO-, rather than
 * exceptions. State shared by all calls is static: the black-listed serial, the custom override
 * family and the family list held by the CardService instance.
 */
package it.ralvanex.ca.pkcs11.card;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.core.TokenHelper;
import it.sellatec.ellips.capi.core.TokenSpi;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.provider.SellatecSingleton;
import it.sellatec.ellips.util.ATR;
import it.sellatec.pkcs11.PKCS11Exception;
import it.sellatec.pkcs11.PKCS11Object;
import it.sellatec.pkcs11.PKCS11Session;
import it.sellatec.pkcs11.PKCS11Slot;
import it.sellatec.pkcs11.nat.NativePKCS11;
import it.sellatec.pkcs11.nat.Platform;
import it.sellatec.vol.utils.Constants;
import it.ralvanex.ca.pcsc.SCardUtils;
import it.ralvanex.ca.utils.ConfigParameter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.Attribute;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.SubjectDirectoryAttributes;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.paddings.ZeroBytePadding;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.jce.PrincipalUtil;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;

/**
 * Smart card utilities.
 */
@Deprecated
public class CardUtils {
	/**
	 * Key-kind codes passed as kid to generateKey; generateKeyPair turns each into an alias prefix
	 * (0 gives DS or Firma, 1 AUTH, 2 CNS, 3 FP11), and kind 0 alone creates keys without encrypt,
	 * decrypt, wrap and unwrap rights.
	 */
	public static final int KEY_DS = 0;
	public static final int KEY_AUTH = 1;
	public static final int KEY_CNS = 2;
	public static final int KEY_P11 = 3;

	/**
	 * Bit lengths for the CNS and DS key kinds; the size a caller passes to generateKey must match
	 * the modulus length of the generated pair exactly, or the pair is destroyed and generated
	 * again.
	 */
	public static final int CNSKEY_SIZE = 1024;
	public static final int DSKEY_SIZE = 2048;

	/**
	 * The one serial that retrieveCardMap leaves out of its result; while it is null no card is
	 * left out, because equalsIgnoreCase(null) returns false.
	 */
	private static String blackList;

	/**
	 * Family built for a p11 override and kept between calls, so that identifyModules2 can reuse
	 * it while the override path stays the same, or finalize its library and drop it from the
	 * store when the path changes.
	 */
	private static CardFamily customFamily = null;
	private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

	/**
	 * Messages carried by the IOException that retrieveCardMap throws, one per failure kind, so
	 * that a caller can tell the cases apart by message text.
	 */
	public static final String NO_CARD_DETECTED = "No card detected";
	public static final String NO_MODULE_LOADED = "No module loaded";
	public static final String NO_DRIVER_INIT = "No driver initialized for identified modules";
	public static final String NO_CARD_LOADED = "No card loaded";
	public static final String NO_VALID_URL = "Not valid URL:";

	/**
	 * Shared card store and ATR lookup; identifyModules2 reads and changes the store's family
	 * list, so a family added or removed by one call is seen by every later call.
	 */
	private static CardService cardService = CardService.getInstance();

	/**
	 * Sets a black list for the module. It works globally for each function that
	 * retrieves the card list, so it will avoid card serials specified by this
	 * black list.
	 *
	 * @param serial
	 * @return
	 */
	@Deprecated
	public static int SetBlackList(String serial) {
		// Only one serial is held: each call replaces the one set before, and retrieveCardMap
		// compares it with card serials without regard to case.
		int retVal = 0;

		try {
			blackList = serial;
		} catch (Exception ex) {
			retVal = -1;
		}

		return retVal;
	}


	/**
	 * Retrieves the list of connected smart cards with their information.
	 *
	 * @param config p11 override, ignore-ATR flag and runtime type
	 * @return the cards found, or an empty list on error
	 */
	public static List<Card> retrieveCardListV2(ConfigParameter config) {
		// Copies the three settings that the card scan reads into the newer config type and
		// delegates to the CardUtilsConfig overload.
		CardUtilsConfig cardUtilsConfig = new CardUtilsConfig();
		cardUtilsConfig.setP11Override(config.getP11Override());
		cardUtilsConfig.setIgnoreATR(config.getIgnoreAtr());
		cardUtilsConfig.setRuntimeType(config.getRuntimeType());

		return retrieveCardListV2(cardUtilsConfig);
	}

	/**
	 * Retrieves the list of connected smart cards with their information.
	 *
	 * @param config p11 override, ignore-ATR flag and runtime type
	 * @return the cards found, or an empty list on error
	 */
	public static List<Card> retrieveCardListV2(CardUtilsConfig config) {
		// Flattens the per-family lists into one list; only the IOException of retrieveCardMap
		// becomes an empty list, so runtime exceptions from the scan still reach the caller.
		List<Card> fullList = new ArrayList<Card>();

		try {
			Map<CardFamily, List<Card>> cards = CardUtils.retrieveCardMap(config);
			for (List<Card> userCards : cards.values()) {
				fullList.addAll(userCards);
			}
		} catch (IOException ex) {
			logger.error("Errore metodo retrieveCardMap(): " + ex.getMessage(), ex);
			fullList.clear();
		}

		return fullList;

	}

	/**
	 * Reloads the current card list to check that is still inserted and retrieve a refreshed object.
	 *
	 * @param card
	 * @return the refreshed card, or null if it is not found
	 */
	public static Card refreshCard(Card card) {
		Card refreshedCard = null;

		List<Card> cards;

		try {
			// The card's own configuration drives a full rescan of all readers and modules; conf
			// is preferred when both conf and setup are set.
			if (card.getSetup() != null || card.getConf() != null) {
				if (card.getConf() != null) {
					cards = CardUtils.retrieveCardListV2(card.getConf());
				} else {
					cards = CardUtils.retrieveCardListV2(card.getSetup());
				}
				if (cards.size() > 0) {
					logger.info("scandisco l'elenco delle card");
					for (int i = 0; i < cards.size(); i++) {
						logger.info("confronto il seriale card con il seriale previsto dalla richiesta di rinnovo");
						// The first card in the fresh list whose serial equals the given card's
						// serial is returned; a card removed from its reader is simply not in the
						// list, and the result stays null.
						if (cards.get(i).getSerial().equals(card.getSerial())) {
							logger.info("card individuata");
							refreshedCard = cards.get(i);
							break;
						}
					}
				}
			} else {
				throw new CapiException("Card without any configuration!", 1003);
			}
		} catch (Throwable t) {
			// Any Throwable, including the missing-configuration error above and failures of the
			// scan, is logged and gives null, which refreshedCardOrSame turns back into the card
			// that was passed in.
			logger.error("Errore in fase di recupero card valida: " + t.getMessage());
		}

		return refreshedCard;
	}

	/**
	 * Verifies a given PIN for a certain card.
	 *
	 * @param card
	 * @param pin
	 * @return
	 * @throws PKCS11Exception
	 */
	public static boolean verifyPin(Card card, String pin) throws PKCS11Exception {
		boolean retVal = false;
		if (card != null) {
			NativePKCS11 pkcs = null;
			try {
				// The library handle obtained here is finalized in the outer finally with
				// libFinalizePublic, on success and on failure alike, after the session has been
				// closed by the inner finally.
				pkcs = card.getCardFamily().getPKCS11(true);
				PKCS11Session session = card.getSlot().openSession(6, null, null);
				if (session != null) {
					try {
						try {
							// Logout first, so that a login left from an earlier use of the token
							// does not make the next login fail; an error here, such as when
							// nobody is logged in, is only logged.
							session.logout();
						} catch (PKCS11Exception pkcsEx) {
							logger.debug(pkcsEx.getMessage() + " code: " + pkcsEx.getCode());
						}
						// A wrong PIN makes login throw; the exception is rethrown after the
						// finally has logged out and closed the session, so false comes back only
						// for a null card or a null session.
						session.login(false, pin);
						retVal = true;
					} catch (PKCS11Exception pkcsEx) {
						logger.debug(pkcsEx.getMessage() + " code: " + pkcsEx.getCode());
						throw pkcsEx;
					} finally {
						if (session != null) {
							try {
								session.logout();
							} catch (PKCS11Exception pkcsEx) {
								logger.debug(pkcsEx.getMessage() + " code: " + pkcsEx.getCode());
							}
							session.close();
						}
					}
				}
			} finally {
				if (pkcs != null) {
					pkcs.libFinalizePublic();
				}
			}
		}
		return retVal;
	}

	/**
	 * Resets PIN and PUKs.
	 *
	 * @param card
	 * @param newPIN
	 * @return
	 * @throws PKCS11Exception
	 */
	public static int ResetPinPuk(Card card, String newPIN) throws PKCS11Exception {
		// Return codes: 1 when both steps return true, -3 when initPin returns false, -2 when
		// changePuk returns false, -1 for a null card; a PKCS11Exception from either step
		// propagates instead of giving a code.
		int retVal = -1;
		if (card != null) {
			// newPIN fills the current-PUK argument of both calls: initPin logs in with it as the
			// PUK and sets the PIN to the family default PIN, then changePuk changes the PUK from
			// newPIN to the family default PUK.
			if (initPin(card, newPIN, card.getCardFamily().getDefaultPIN())) {
				if (changePuk(card, newPIN, card.getCardFamily().getDefaultPUK())) {
					retVal = 1;
				} else {
					retVal = -2;
				}
			} else {
				retVal = -3;
			}
		}
		return retVal;
	}

	public static String DecryptCodiceUtente(String chiave, String ciphertext) {
		String retVal = null;
		try {
			// chiave is the passphrase text and ciphertext is Base64; decrypt returns its 16-byte
			// output buffer as a string with the bytes removed by padding left as zeros, so only a
			// fixed-length prefix is kept.
			byte[] passwordByteArray = chiave.getBytes("UTF-8");
			byte[] cipherBytes = Base64.decode(ciphertext.getBytes("UTF-8"));
			retVal = decrypt(passwordByteArray, cipherBytes);
			// The first 8 characters of the decrypted block form the result.
			retVal = retVal.substring(0, 8);
		} catch (UnsupportedEncodingException ex) {
			retVal = "KO-Errore in fase di decifratura: " + ex.getMessage();
		}
		return retVal;
	}

	public static String DecryptPIN(String chiave, String ciphertext) {
		String retVal = null;
		try {
			byte[] passwordByteArray = chiave.getBytes("UTF-8");
			byte[] cipherBytes = Base64.decode(ciphertext.getBytes("UTF-8"));
			retVal = decrypt(passwordByteArray, cipherBytes);
			// A KO- message from decrypt is passed through whole; otherwise the first 5 characters
			// of the decrypted block form the PIN.
			if (!retVal.startsWith("KO-")) {
				retVal = retVal.substring(0, 5);
			}
		} catch (UnsupportedEncodingException ex) {
			retVal = "KO-Errore in fase di decifratura: " + ex.getMessage();
		}
		return retVal;
	}

	public static String DecryptPUK(String chiave, String ciphertext) {
		String retVal = null;
		try {
			byte[] passwordByteArray = chiave.getBytes("UTF-8");
			byte[] cipherBytes = Base64.decode(ciphertext.getBytes("UTF-8"));
			retVal = decrypt(passwordByteArray, cipherBytes);
			// Same path as DecryptCodiceUtente: the first 8 characters of the decrypted block.
			retVal = retVal.substring(0, 8);
		} catch (UnsupportedEncodingException ex) {
			retVal = "KO-Errore in fase di decifratura: " + ex.getMessage();
		}
		return retVal;
	}

	/**
	 * Decrypts one AES-CBC block with a key derived from the passphrase. cipherBytes must hold at
	 * least 32 bytes, or the copy loop throws ArrayIndexOutOfBoundsException before the try, and
	 * none of the Decrypt callers catch it.
	 */
	private static String decrypt(byte[] passwordByteArray, byte[] cipherBytes) {
		String retVal = null;

		// key is the output buffer for the plaintext; its 16 bytes start as zeros, so positions
		// that padding removal leaves unwritten stay zero in the returned string.
		byte[] key = new byte[16];
		byte[] ivValue = new byte[16];
		byte[] cipherBlock = new byte[16];

		int i, j;
		// Layout read from cipherBytes: bytes 0 to 7 become the first half of the IV and the
		// second half of the IV is zero, bytes 8 to 15 are not read, and bytes 16 to 31 are the
		// single ciphertext block.
		for (i = 0; i < 32; i++) {
			if (i < 16) {
				if (i <= 7) ivValue[i] = cipherBytes[i];
				else
					ivValue[i] = 0x00;
			} else {
				cipherBlock[i - 16] = cipherBytes[i];
			}
		}

		// The same AES engine serves both attempts; each CBC wrapper is initialised with the key
		// and IV before use, so the retry starts from a clean state.
		AESEngine aesEngine = new AESEngine();
		CBCBlockCipher cbcBlockCipher = new CBCBlockCipher(aesEngine);

		//Remove padding from the decrypted output
		PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(cbcBlockCipher);

		try {
			// The passphrase bytes are turned back into a String with the default charset and
			// hashed as ISO-8859-1 bytes; the 32-byte SHA-256 result makes this AES-256.
			cipher.init(false, new ParametersWithIV(new KeyParameter(sha256Digest(new String(passwordByteArray))), ivValue));
			// In decrypt mode the padded cipher holds back the last full block until doFinal, so
			// one 16-byte block gives j == 0 and doFinal writes the unpadded plaintext from offset
			// 0.
			j = cipher.processBytes(cipherBlock, 0, 16, key, 0);

			if (j == 0) {
				// cipher.doFinal returns the last part of decrypted bytes
				cipher.doFinal(key, j);
			}
			retVal = new String(key);
		} catch (Exception ex) {
			// on a padding error, retry with zero-byte padding
			if (ex.getMessage().equals("pad block corrupted")) {
				try {
					CBCBlockCipher cipher2 = new CBCBlockCipher(aesEngine);
					// ZeroBytePadding strips trailing zero bytes instead of checking PKCS7
					// padding, so a block that failed the first check can still be decrypted here.
					cipher = new PaddedBufferedBlockCipher(cipher2, new ZeroBytePadding());
					cipher.init(false, new ParametersWithIV(new KeyParameter(sha256Digest(new String(passwordByteArray))), ivValue));

					j = cipher.processBytes(cipherBlock, 0, 16, key, 0);

					if (j == 0) {
						// cipher.doFinal returns the last part of decrypted bytes
						cipher.doFinal(key, j);
					}
					retVal = new String(key);
				} catch (Exception ex2) {
					retVal = "KO-Errore in fase di decifratura: " + ex2.getMessage();
				}
			} else {
				retVal = "KO-Errore in fase di decifratura: " + ex.getMessage();
			}
		}

		return retVal;
	}

	/**
	 * Installs a certificate on the card.
	 *
	 * @param card
	 * @param pin
	 * @param alias
	 * @param certificatePemAscii
	 * @return
	 */
	public static String installX509(Card card, String pin, String alias, String certificatePemAscii) {
		// Delegates with the given PIN; a null or empty PIN makes installX509OnCard log in with
		// the family default PIN.
		return installX509OnCard(card, pin, alias, certificatePemAscii);
	}

	/**
	 * Installs a certificate on the card.
	 *
	 * @param card
	 * @param alias
	 * @param certificateDerBase64
	 * @return
	 */
	public static String installX509(Card card, String alias, String certificateDerBase64) {
		// Passes an empty PIN, so the login uses the family default PIN.
		return installX509OnCard(card, "", alias, certificateDerBase64);
	}

	/**
	 * Returns OK or a KO- text. The card is refreshed, a session is opened, logged out and logged
	 * in, the certificate ID is checked for an existing certificate, and only then is the
	 * certificate object created; the inner finally logs out and closes on every path.
	 */
	private static String installX509OnCard(Card card, String pin, String alias, String certificateDerBase64) {
		String retVal = "";
		if (card != null) {
			try {
				// refreshedCardOrSame rescans all readers; if the card is not found again, the
				// object passed in is used as it is.
				card = refreshedCardOrSame(card);
				PKCS11Session session = card.getSlot().openSession(6, null, null);
				if (session != null) {
					try {
						try {
							session.logout();
						} catch (PKCS11Exception pkcsEx) {
							logger.debug(pkcsEx.getMessage() + " code: " + pkcsEx.getCode());
						}
						// A null or empty PIN selects the family default PIN for this login.
						if (pin == null || pin.equals("")) {
							session.login(false, card.getCardFamily().getDefaultPIN());
						} else {
							session.login(false, pin);
						}
						// CKA_CLASS, CKA_ID
						if (countMatchingObjects(session, new int[]{0, 258}, new Object[]{PKCS11Object.CERTIFICATE, alias}) == 0) {
							CertificateFactory cf = CertificateFactory.getInstance("X.509");
							// The text is Base64-decoded into DER and parsed as X.509; a parse
							// failure lands in the generic catch below and gives its installation
							// KO- text.
							X509Certificate certificate = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(Base64.decode(certificateDerBase64)));
							// The serial number is wrapped as an ASN.1 INTEGER so that its DER
							// encoding can fill CKA_SERIAL_NUMBER.
							ASN1Integer serialCert = new ASN1Integer(certificate.getSerialNumber());
							if (certificate != null) {
								// CKA_CLASS, CKA_CERTIFICATE_TYPE, CKA_PRIVATE, CKA_TOKEN, CKA_SERIAL_NUMBER, CKA_ID, CKA_LABEL, CKA_VALUE, CKA_ISSUER, CKA_SUBJECT
								int[] attributes = new int[]{0, 128, 2, 1, 130, 258, 3, 17, 129, 257};
								// Values follow the attribute codes above one for one: a public,
								// persistent X.509 certificate whose CKA_ID and CKA_LABEL both
								// hold the alias as UTF-8 bytes, with the DER-encoded issuer and
								// subject names.
								Object[] templateValue = new Object[]{
										PKCS11Object.CERTIFICATE,
										PKCS11Object.X_509,
										PKCS11Object.FALSE,
										PKCS11Object.TRUE,
										serialCert.getEncoded("DER"),
										alias.getBytes("UTF-8"),
										alias.getBytes("UTF-8"),
										certificate.getEncoded(),
										PrincipalUtil.getIssuerX509Principal(certificate).getEncoded(),
										PrincipalUtil.getSubjectX509Principal(certificate).getEncoded()};
								try {
									// A refusal by the token is kept as KO- plus its message,
									// while the session is still logged out and closed by the
									// finally.
									session.createObject(attributes, templateValue);
									retVal = "OK";
								} catch (PKCS11Exception pkcsEx) {
									logger.debug(pkcsEx.getMessage() + " code: " + pkcsEx.getCode());
									retVal = "KO-" + pkcsEx.getMessage();
								}
							} else {
								retVal = "KO-Errore in fase di generazione dell'oggetto X509";
							}
						} else {
							retVal = "KO-La card contiene gi\u00e0 un certificato con la chiave indicata";
						}
					} catch (PKCS11Exception pkcsEx) {
						logger.debug(pkcsEx.getMessage() + " code: " + pkcsEx.getCode());
						retVal = "KO-Errore in fase di login alla card";
					} catch (Exception ex) {
						retVal = "KO-Errore in fase di installazione del certificato";
					} finally {
						if (session != null) {
							try {
								session.logout();
							} catch (PKCS11Exception pkcsEx) {
								logger.debug(pkcsEx.getMessage() + " code: " + pkcsEx.getCode());
							}
							session.close();
						}
					}
				}
			} catch (PKCS11Exception pkcsEx) {
				// Reached when openSession itself fails, before any login took place.
				logger.debug(pkcsEx.getMessage() + " code: " + pkcsEx.getCode());
				retVal = "KO-Errore in fase di accesso alla card";
			}
		} else {
			retVal = "KO-Nessuna card individuata";
		}
		return retVal;
	}

	/**
	 * Changes the PIN and the PUK.
	 *
	 * @param card
	 * @param currentPIN
	 * @param newPIN
	 * @return
	 * @throws PKCS11Exception
	 */
	public static String ChangePinPuk(Card card, String currentPIN, String newPIN, String currentPUK, String newPUK) throws PKCS11Exception {
		String retVal = "";

		// The PUK is changed only after the PIN change returned true; a PKCS11Exception from
		// either step propagates, so the KO- results come only from a false return.
		if (changePin(card, currentPIN, newPIN)) {
			if (changePuk(card, currentPUK, newPUK)) {
				retVal = "OK";
			} else {
				retVal = "KO-Fallito changePuk";
			}
		} else {
			retVal = "KO-Fallito changePin";
		}

		return retVal;
	}

	/**
	 * Change PIN.
	 *
	 * @param card
	 * @param currentPIN
	 * @param newPIN
	 * @return
	 * @throws PKCS11Exception
	 */
	public static boolean changePin(Card card, String currentPIN, String newPIN) throws PKCS11Exception {
		boolean retVal = false;
		if (card != null) {
			// The refreshed card, or the given one when the rescan misses it, provides the slot; a
			// null session throws on logout inside the try and ends as false through the generic
			// catch.
			card = refreshedCardOrSame(card);
			PKCS11Session session = card.getSlot().openSession(6, null, null);
			try {
				try {
					session.logout();
				} catch (PKCS11Exception pkcsEx) {
					logger.debug(pkcsEx.getMessage() + " code: " + pkcsEx.getCode());
				}
				// Logging in with the current PIN first means a wrong PIN fails here, before
				// setPIN; the exception is rethrown once the finally has logged out and closed.
				session.login(false, currentPIN);
				session.setPIN(currentPIN, newPIN);
				retVal = true;

			} catch (PKCS11Exception pkcsEx) {
				logger.debug(pkcsEx.getMessage() + " code: " + pkcsEx.getCode());
				throw pkcsEx;
			} catch (Exception ex) {
				logger.error(ex.getMessage(), ex);
			} finally {
				if (session != null) {
					try {
						session.logout();
					} catch (PKCS11Exception pkcsEx) {
						logger.debug(pkcsEx.getMessage() + " code: " + pkcsEx.getCode());
					}
					session.close();
				}
			}
		}
		return retVal;
	}

	/**
	 * Change PUK.
	 *
	 * @param card
	 * @param currentPUK
	 * @param newPUK
	 * @return
	 * @throws PKCS11Exception
	 */
	public static boolean changePuk(Card card, String currentPUK, String newPUK) throws PKCS11Exception {
		boolean retVal = false;
		if (card != null) {
			card = refreshedCardOrSame(card);
			PKCS11Session session = card.getSlot().openSession(6, null, null);
			try {
				try {
					session.logout();
				} catch (PKCS11Exception pkcsEx) {
					logger.debug(pkcsEx.getMessage() + " code: " + pkcsEx.getCode());
				}
				// The true flag logs in with the PUK, and setPIN then replaces that credential
				// with newPUK; a wrong current PUK throws here and is rethrown after cleanup.
				session.login(true, currentPUK);
				session.setPIN(currentPUK, newPUK);
				retVal = true;

			} catch (PKCS11Exception pkcsEx) {
				logger.debug(pkcsEx.getMessage() + " code: " + pkcsEx.getCode());
				throw pkcsEx;
			} catch (Exception ex) {
				logger.error(ex.getMessage(), ex);
			} finally {
				if (session != null) {
					try {
						session.logout();
					} catch (PKCS11Exception pkcsEx) {
						logger.debug(pkcsEx.getMessage() + " code: " + pkcsEx.getCode());
					}
					session.close();
				}
			}
		}
		return retVal;
	}

	/**
	 * InitPIN
	 *
	 * @param card
	 * @param currentPUK
	 * @param newPIN
	 * @return
	 * @throws PKCS11Exception
	 */
	public static boolean initPin(Card card, String currentPUK, String newPIN) throws PKCS11Exception {
		boolean retVal = false;
		if (card != null) {
			card = refreshedCardOrSame(card);
			PKCS11Session session = card.getSlot().openSession(6, null, null);
			try {
				try {
					session.logout();
				} catch (PKCS11Exception pkcsEx) {
					logger.debug(pkcsEx.getMessage() + " code: " + pkcsEx.getCode());
				}
				// After a PUK login, initPIN sets the user PIN to newPIN without asking for the
				// old one; ResetPinPuk relies on this to put the family default PIN back.
				session.login(true, currentPUK);
				session.initPIN(newPIN);
				retVal = true;

			} catch (PKCS11Exception pkcsEx) {
				logger.debug(pkcsEx.getMessage() + " code: " + pkcsEx.getCode());
				throw pkcsEx;
			} catch (Exception ex) {
				logger.error(ex.getMessage(), ex);
			} finally {
				if (session != null) {
					try {
						session.logout();
					} catch (PKCS11Exception pkcsEx) {
						logger.debug(pkcsEx.getMessage() + " code: " + pkcsEx.getCode());
					}
					session.close();
				}
			}
		}
		return retVal;
	}

	/**
	 * Generates a key pair of a specific type with a specific size on the given card.
	 * <p/>
	 * WARNING: if a PIN is still set on the card, this function will login automatically using the default PIN for the
	 * card. This is done ONLY IF THE SPECIFIED PIN IS AN EMPTY STRING OR "NULL". In this case the sensible data
	 * retrieved may lack.
	 *
	 * @param card
	 * @param pin
	 * @param kid
	 * @param keysize
	 * @return The key ID or an error message starting with the characters "KO-".
	 */
	public static String generateKey(Card card, String pin, int kid, int keysize, int keyNumber) {
		// keyNumber becomes the starting alias index; generateKeyPair raises negative values to 0.
		return generateKeyOnCard(card, pin, kid, keysize, keyNumber);
	}

	/**
	 * Generates a key pair of a specific type with a specific size on the given card.
	 * <p/>
	 * WARNING: if a PIN is still set on the card, this function will login automatically using the default PIN for the
	 * card. This is done ONLY IF THE SPECIFIED PIN IS AN EMPTY STRING OR "NULL". In this case the sensible data
	 * retrieved may lack.
	 *
	 * @param card
	 * @param pin
	 * @param kid
	 * @param keysize
	 * @return The key ID or an error message starting with the characters "KO-".
	 */
	public static String generateKey(Card card, String pin, int kid, int keysize) {
		// The alias search starts at index 0.
		return generateKeyOnCard(card, pin, kid, keysize, -1);
	}

	/**
	 * Generates a key pair of a specific type with a specific size on the given card.
	 * <p/>
	 * WARNING: if a PIN is still set on the card, this function will login automatically using the default PIN for the
	 * card. This is done ONLY IF THE SPECIFIED PIN IS AN EMPTY STRING OR "NULL". In this case the sensible data
	 * retrieved may lack.
	 *
	 * @param card
	 * @param kid
	 * @param keysize
	 * @return The key ID or an error message starting with the characters "KO-".
	 */
	public static String generateKey(Card card, int kid, int keysize) {
		// An empty PIN makes generateKeyOnCard log in with the family default PIN.
		return generateKeyOnCard(card, "", kid, keysize, -1);
	}

	/**
	 * Refreshes the card, logs in with pin or the family default PIN, generates the pair, then
	 * logs out and closes; the selected library's drive string goes on to generateKeyPair, where
	 * it decides the DS alias prefix.
	 */
	private static String generateKeyOnCard(Card card, String pin, int kid, int keysize, int offset) {
		String retVal = "";
		if (card != null) {
			try {
				card = refreshedCardOrSame(card);
				PKCS11Session session = card.getSlot().openSession(6, null, null);
				if (session != null) {
					try {
						// A null or empty PIN selects the family default PIN.
						if ((pin != null) && !pin.equals("")) {
							loginSession(session, pin);
						} else {
							loginSession(session, card.getCardFamily().getDefaultPIN());
						}
						// generateKeyPair returns either the new key ID or a KO- text, which
						// becomes the result as it is; a login failure is turned into a KO- text
						// by the catch below.
						retVal = generateKeyPair(session, kid, keysize, card.getCardFamily().getSelected_lib().getDrive(), offset);
					} catch (Exception ex) {
						retVal = "KO-" + CardUtils.class.getName() + "-" + ex.getMessage();
					}
				}
				// An exception from close goes to the outer catches and replaces the result, even
				// a key ID already obtained, with a KO- text.
				if (session != null) {
					try {
						session.logout();
					} catch (PKCS11Exception pkcsEx) {
						logger.debug(pkcsEx.getMessage() + " code: " + pkcsEx.getCode());
					}
					session.close();
				}
			} catch (PKCS11Exception pkcsEx) {
				logger.debug(pkcsEx.getMessage() + " code: " + pkcsEx.getCode());
				retVal = "KO-" + CardUtils.class.getName() + "-" + pkcsEx.getMessage();
			} catch (Exception ex) {
				retVal = "KO-" + CardUtils.class.getName() + "-" + ex.getMessage();
			}
		} else {
			retVal = "KO-" + CardUtils.class.getName() + "-Errore nessuna card individuata";
		}
		return retVal;
	}

	private static String generateKeyPair(PKCS11Session session, int kid, int keysize, String drive, int offset) {
		String retVal = "KO-Errore generico in fase di generazione chiave";
		// The offset -1 from the shorter overloads becomes index 0; larger values start the alias
		// search there.
		int index = Math.max(0, offset);
		String aliasPrefixed = "";
		String aliasPublicPrefixed = "";
		String aliasPrivatePrefixed = "";

		boolean notAvailable = false;

		try {
			if (session != null) {
				// Private key IDs listed before generation; afterwards the first ID that is
				// missing from this snapshot is taken as the new key's ID.
				ObjectsInfo keySurvey = listKeyIds(session, true);
				// Alias prefix by key kind: DS becomes Firma when the driver path contains
				// asepkcs; any other kid leaves all three aliases empty.
				switch (kid) {
					case KEY_AUTH:
						aliasPrefixed = "AUTH" + String.valueOf(index);
						aliasPublicPrefixed = "AUTH" + String.valueOf(index);
						aliasPrivatePrefixed = "AUTH" + String.valueOf(index);
						break;
					case KEY_CNS:
						aliasPrefixed = "CNS" + String.valueOf(index);
						aliasPublicPrefixed = "CNS" + String.valueOf(index);
						aliasPrivatePrefixed = "CNS" + String.valueOf(index);
						break;
					case KEY_DS:
						if (drive.contains("asepkcs")) {
							aliasPrefixed = "Firma" + String.valueOf(index);
							aliasPublicPrefixed = "Firma" + String.valueOf(index);
							aliasPrivatePrefixed = "Firma" + String.valueOf(index);
							break;
						}
						aliasPrefixed = "DS" + String.valueOf(index);
						aliasPublicPrefixed = "DS" + String.valueOf(index);
						aliasPrivatePrefixed = "DS" + String.valueOf(index);
						break;
					case KEY_P11:
						aliasPrefixed = "FP11" + String.valueOf(index);
						aliasPublicPrefixed = "FP11" + String.valueOf(index);
						aliasPrivatePrefixed = "FP11" + String.valueOf(index);
						break;
					default:
						break;
				}
				// CKA_CLASS, CKA_ID
				int[] functionParameters = new int[]{0, 258};
				Object[] templateValues = new Object[]{PKCS11Object.PRIVATE_KEY, aliasPrefixed};
				// Moves on while a private key with this CKA_ID exists. Example with offset 0 and
				// DS0 and DS1 present: DS0 hit, index 1; DS1 hit, index 2; DS2 not found, so DS2
				// is used. When index passes 9 after a hit the search ends as exhausted, so a
				// start above 9 allows only its own alias; a failed search (-1) also ends the loop
				// and keeps the current alias.
				while (countMatchingObjects(session, functionParameters, templateValues) == 1) {
					index++;
					switch (kid) {
						case KEY_AUTH:
							aliasPrefixed = "AUTH" + String.valueOf(index);
							aliasPublicPrefixed = "AUTH" + String.valueOf(index);
							aliasPrivatePrefixed = "AUTH" + String.valueOf(index);
							break;
						case KEY_CNS:
							aliasPrefixed = "CNS" + String.valueOf(index);
							aliasPublicPrefixed = "CNS" + String.valueOf(index);
							aliasPrivatePrefixed = "CNS" + String.valueOf(index);
							break;
						case KEY_DS:
							if (drive.contains("asepkcs")) {
								aliasPrefixed = "Firma" + String.valueOf(index);
								aliasPublicPrefixed = "Firma" + String.valueOf(index);
								aliasPrivatePrefixed = "Firma" + String.valueOf(index);
								break;
							}
							aliasPrefixed = "DS" + String.valueOf(index);
							aliasPublicPrefixed = "DS" + String.valueOf(index);
							aliasPrivatePrefixed = "DS" + String.valueOf(index);
							break;
						case KEY_P11:
							aliasPrefixed = "FP11" + String.valueOf(index);
							aliasPublicPrefixed = "FP11" + String.valueOf(index);
							aliasPrivatePrefixed = "FP11" + String.valueOf(index);
							break;
						default:
							break;
					}
					templateValues = new Object[]{PKCS11Object.PRIVATE_KEY, aliasPrefixed};
					// The limit is tested after the alias is rebuilt and before it is searched, so
					// index 10 is never searched.
					if (index > 9) {
						notAvailable = true;
						break;
					}
				}

				if (!notAvailable) {
					Integer choice;
					choice = PKCS11Object.PUBLIC_KEY;
					Integer privK = PKCS11Object.PRIVATE_KEY;
					Boolean canDecrypt = Boolean.FALSE;
					Boolean canWrap = Boolean.FALSE;
					// Only DS keys are created without encrypt, decrypt, wrap and unwrap rights;
					// every other kind gets them on both halves of the pair.
					if (kid != KEY_DS) {
						canDecrypt = Boolean.TRUE;
						canWrap = Boolean.TRUE;
					}

					int[] publicKeyAttributes = new int[]{
							0,   // CKA_CLASS
							258, // CKA_ID
							2,   // CKA_PRIVATE
							1,   // CKA_TOKEN
							3,   // CKA_LABEL
							260, // CKA_ENCRYPT
							266, // CKA_VERIFY
							262, // CKA_WRAP
							289, // CKA_MODULUS_BITS
							290, // CKA_PUBLIC_EXPONENT
							267  // CKA_VERIFY_RECOVER
					};

					// Values pair with publicKeyAttributes by position: CKA_ID is the alias as
					// default-charset bytes, the label is the alias String, keysize goes into
					// CKA_MODULUS_BITS and the public exponent is 65537.
					Object[] publicKeyValues = new Object[]{
							choice,
							aliasPrefixed.getBytes(),
							PKCS11Object.FALSE,
							PKCS11Object.TRUE,
							aliasPublicPrefixed,
							canDecrypt,
							PKCS11Object.TRUE,
							canWrap,
							keysize,
							new BigInteger("65537"),
							PKCS11Object.TRUE
					};

					int[] privateKeyAttrbutes = new int[]{
							0,   // CKA_CLASS
							258, // CKA_ID
							2,   // CKA_PRIVATE
							1,   // CKA_TOKEN
							3,   // CKA_LABEL
							259, // CKA_SENSITIVE
							261, // CKA_DECRYPT
							264, // CKA_SIGN
							263, // CKA_UNWRAP
							265  // CKA_SIGN_RECOVER
					};

					// Private half: the same CKA_ID and label as the public half, private and
					// sensitive, and always allowed to sign and to sign with recovery.
					Object[] privateKeyValues = new Object[]{
							privK,
							aliasPrefixed.getBytes(),
							PKCS11Object.TRUE,
							PKCS11Object.TRUE,
							aliasPrivatePrefixed,
							PKCS11Object.TRUE,
							canDecrypt,
							PKCS11Object.TRUE,
							canWrap,
							PKCS11Object.TRUE
					};

					try {
						// generate key pair

						boolean validKeys = false;
						// Up to five generations; a pair whose modulus lengths differ from
						// keysize, or whose top 8 modulus bits read as zero, is destroyed before
						// the next try, and after a fifth failure validKeys stays false.
						int retries = 5;
						logger.debug("start with key generation trials (" + retries + ")");

						for (int ll = 0; ll < retries; ll++) {
							logger.debug("trial " + ll + "...");
							PKCS11Object[] keyPair = session.generateKeyPair(0, null, publicKeyAttributes, publicKeyValues, privateKeyAttrbutes, privateKeyValues);
							logger.debug("generation done. now check consistency");
							// check key size (288 = CKA_MODULUS)
							validKeys = true;
							// Both halves are read for CKA_MODULUS (288); bitLength counts from
							// the highest set bit, so a 2048-bit request that yields a 2040-bit
							// modulus fails here.
							int bl0 = keyPair[0].getBigIntegerAttributeValue(288).bitLength();
							int bl1 = keyPair[1].getBigIntegerAttributeValue(288).bitLength();
							if (bl0 != keysize || bl1 != keysize) {
								validKeys = false;
								keyPair[0].destroy();
								keyPair[1].destroy();
								logger.error(String.format("errore %d: le chiavi dovevano essere a %d bit. La chiave 0 e' a %d bit e la chiave 1 e' a %d bit", ll, keysize, bl0, bl1));
								continue;
							}
							// shiftRight(bl0 - 8) keeps the 8 highest bits of the modulus; for a
							// 2048-bit modulus those are bits 2047 down to 2040.
							BigInteger b8 = keyPair[0].getBigIntegerAttributeValue(288).shiftRight(bl0 - 8);
							if (b8.intValue() == 0) {
								validKeys = false;
								keyPair[0].destroy();
								keyPair[1].destroy();
								logger.error(String.format("errore %d: La chiave 0 e' lunga %d bit ma il primo byte \u00e8 a zero", ll, bl0));
								continue;
							}
							b8 = keyPair[1].getBigIntegerAttributeValue(288).shiftRight(bl1 - 8);
							if (b8.intValue() == 0) {
								validKeys = false;
								keyPair[0].destroy();
								keyPair[1].destroy();
								logger.error(String.format("errore %d: La chiave 1 e' lunga %d bit ma il primo byte \u00e8 a zero", ll, bl1));
								continue;
							}
							logger.info("chiavi generate con la dimensione richiesta");
							// Leaves the retry loop with validKeys still true.
							break;
						}
						// After five rejected pairs none is left on the card, since each rejected
						// pair was destroyed.
						if (!validKeys) {
							retVal = "KO-Errore generazione chiave " + aliasPrefixed + ". Dimensione chiave non conforme alla richiesta";
						} else {
							logger.debug("search for created key ID...");
							// New-ID search: the first ID in the fresh list that is absent from
							// keySurvey is returned. Example: before [DS0], after [DS0, DS1] gives
							// DS1. If every ID was already present, the generic KO text set at the
							// start stays as the result.
							ObjectsInfo newKeySurvey = listKeyIds(session, true);
							boolean match = false;
							boolean found = false;
							for (int i = 0; i < newKeySurvey.getIDs().size(); i++) {
								String key = newKeySurvey.getIDs().get(i);
								for (int j = 0; j < keySurvey.getIDs().size(); j++) {
									if (key.equals(keySurvey.getIDs().get(j))) {
										match = true;
									}
								}
								if (!match) {
									retVal = key;
									found = true;
									logger.debug("key ID is: " + retVal);
								}
								// match is reset for the next candidate; found stops the scan at
								// the first new ID.
								match = false;
								if (found) {
									break;
								}
							}
						}
					} catch (Exception ex) {
						// An exception from generation or from reading the modulus ends the
						// attempts at once, with the alias in the KO- text.
						retVal = "KO-Errore generazione chiave " + aliasPrefixed + ": " + ex.getMessage();
					}
				} else {
					retVal = "KO-" + CardUtils.class.getName() + "Errore in fase di generazione chiave: elenco chiavi esaurito";
				}
			} else {
				retVal = "KO-" + CardUtils.class.getName() + "Errore in fase di generazione chiave: sessione non valida";
			}
		} catch (Exception ex) {
			retVal = "KO-" + CardUtils.class.getName() + "Errore in fase di generazione chiave: " + ex.getMessage();
		}
		return retVal;
	}

	/**
	 * Opens a session and logs in with pw, then logs out and closes; the result is 0 when that
	 * goes through and -1 when opening or login throws a PKCS11Exception.
	 */
	public static int existObject(Card card, int[] functionParameters, Object[] templateValues, String pw) {
		int result = 0;
		try {
			PKCS11Session session = null;
			try {
				session = card.getSlot().openSession(6, null, null);
				loginSession(session, pw);
				// constant false: the object count is never taken
				if (0L != 0L) {
					result = countMatchingObjects(session, functionParameters, templateValues);
				}
			} catch (PKCS11Exception pkcsEx) {
				logger.debug(pkcsEx.getMessage() + " code: " + pkcsEx.getCode());
				result = -1;
			} finally {
				if (session != null) {
					try {
						// A logout error is dropped so that close still runs.
						session.logout();
					} catch (PKCS11Exception pkcsEx) {
					}
					session.close();
				}
			}
			return result;
		} catch (PKCS11Exception pkcsEx) {
			logger.debug(pkcsEx.getMessage() + " code: " + pkcsEx.getCode());
			return -1;
		}
	}

	/**
	 * Returns 1 if an object matches the template, 0 if none does, -1 on error.
	 */
	private static int countMatchingObjects(PKCS11Session session, int[] functionParameters, Object[] templateValues) {
		int retVal = 0;
		try {
			// Reads only the first match, so several matching objects still give 1;
			// findObjectsFinal ends the search before the result is checked, so that the session
			// can start another search next. Callers read 1 as present and a value above 0 as
			// some.
			session.findObjectsInit(functionParameters, templateValues);
			PKCS11Object res = session.findObject();
			session.findObjectsFinal();
			if (res != null) {
				retVal = 1;
			}
		} catch (PKCS11Exception pkcsEx) {
			logger.debug(pkcsEx.getMessage() + " code: " + pkcsEx.getCode());
			retVal = -1;
		}

		return retVal;
	}

	/**
	 * Rimuove tutti i caratteri "+" da una stringa.
	 */
	private static String stripPlusSigns(String str) {
		// A backslash is copied like any other character, but when an unescaped backslash is
		// directly followed by a plus sign both are dropped. Examples: a+b gives ab, a\+b gives
		// ab, and a\\+b keeps both backslashes and drops only the plus sign.
		char[] charStr = str.toCharArray();
		String newStr = "";
		boolean escaped = false;
		for (int i = 0; i <= charStr.length - 1; i++) {
			if (charStr[i] != '+') {
				newStr += charStr[i];
			} else if (escaped) {
				newStr = newStr.substring(0, newStr.length() - 1);
			}
			// escaped turns off after a backslash pair, so the second backslash of a pair escapes
			// nothing.
			escaped = charStr[i] == '\\' && !escaped;
		}
		return newStr;
	}

	/**
	 * Hex string of x, left-padded with zeros to b characters.
	 */
	private static String toHexPadded(int x, int b) {
		// Lowercase hex from Integer.toHexString, left-padded to at least b characters: (4, 2)
		// gives 04, (93, 6) gives 00005d, and (300, 2) gives 12c because longer values are never
		// cut. A negative x gives its 8-digit two's-complement form, such as ffffffff for -1.
		String s = Integer.toHexString(x);
		for (int i = 1; i <= b; i++) {
			if (s.length() < b) {
				s = "0" + s;
			}
		}
		return s;
	}

	/**
	 * Remove PDATA buffer.
	 *
	 * @param card
	 * @param pin
	 * @return
	 */
	public static String destroyUserDataFile(Card card, String pin) {
		// Logs in with pin, destroys the first DATA object found and checks that none is left.
		// Results: OK, a KO- text, or an empty string when no DATA object exists or the card is
		// null.
		String retVal = "";
		String error = "";

		try {
			if (card != null) {
				PKCS11Session session = null;
				try {
					session = card.getSlot().openSession(6, null, null);
				} catch (PKCS11Exception pkcsEx) {
					logger.debug(pkcsEx.getMessage() + " code: " + pkcsEx.getCode());
					error = "KO-Errore in fase di apertura sessione: " + pkcsEx.getMessage();
				}

				try {

					if (session != null) {
						if (error.equals("")) {
							loginSession(session, pin);
							// CKA_CLASS
							int[] functionParameters = new int[]{0};
							Object[] templateValues = new Object[]{
									PKCS11Object.DATA,
							};
							session.findObjectsInit(functionParameters, templateValues);
							PKCS11Object pkcsObject = session.findObject();
							session.findObjectsFinal();
							if (pkcsObject != null) {
								pkcsObject.destroy();
								// Success is decided by a second search by class only: with two
								// DATA objects on the card, one survives the destroy, the count is
								// 1 and the KO text is returned although one object was removed.
								if (countMatchingObjects(session, functionParameters, templateValues) != 1) {
									error = "OK";
								} else {
									error = "KO-Errore in fase di cancellazione PDATA";
								}
							}
						}
					}
				} catch (PKCS11Exception pkcsEx) {
					logger.debug(pkcsEx.getMessage() + " code: " + pkcsEx.getCode());
					// A PKCS11Exception from login, search or destroy is reported with this login
					// message.
					error = "KO-Errore in fase di Login: " + pkcsEx.getMessage();
				} finally {
					if (session != null) {
						try {
							session.logout();
						} catch (PKCS11Exception pkcsEx) {
							logger.debug(pkcsEx.getMessage() + " code: " + pkcsEx.getCode());
						}
						session.close();
					}
				}
			}
		} catch (Exception ex) {
			error = "KO-" + ex.getMessage();
		} finally {
			// OK travels in error too, so this copy is what turns success into the result; an
			// empty error leaves the empty string.
			if (!error.equals("")) {
				retVal = error;
			}
		}
		return retVal;
	}

	/**
	 * retrieve a certificate.
	 */
	public static String retrieveCertificate(PKCS11Session session, int[] functionParameters, Object[] templateValues) {
		// No login is done here, so only objects visible to the session's current state are found.
		// A count of 1, meaning at least one match, returns the Base64 CKA_VALUE of the first
		// match; no match or a failed search gives an empty string, and a null session keeps the
		// default KO text.
		String retVal = "KO-Errore in fase di recupero certificato da rimuovere";

		try {
			if (session != null) {
				int numFound = countMatchingObjects(session, functionParameters, templateValues);
				if (numFound == 1) {
					session.findObjectsInit(functionParameters, templateValues);
					PKCS11Object pkcsObject = session.findObject();
					session.findObjectsFinal();
					// 17 = CKA_VALUE
					byte[] der = pkcsObject.getByteArrayAttributeValue(17);
					retVal = new String(Base64.encode(der));
				} else {
					retVal = "";
				}
			}
		} catch (Exception ex) {
			retVal = "KO-" + ex.getMessage();
		}
		return retVal;
	}

	/**
	 * retrieve a certificate.
	 */
	public static String retrieveCertificate(Card card, int[] functionParameters, Object[] templateValues) {
		String retVal = "KO-Errore in fase di recupero certificato da rimuovere";
		try {
			if (card != null) {
				PKCS11Session session = null;
				try {
					// The session is opened without a login and closed in the finally; the logout
					// there fails when nobody logged in, and that error is only logged.
					session = card.getSlot().openSession(6, null, null);
					if (session != null) {
						retVal = retrieveCertificate(session, functionParameters, templateValues);
					}
				} catch (PKCS11Exception pkcsEx) {
					logger.debug(pkcsEx.getMessage() + " code: " + pkcsEx.getCode());
					retVal = "KO-Errore in fase di apertura sessione: " + pkcsEx.getMessage();
				} finally {
					if (session != null) {
						try {
							session.logout();
						} catch (PKCS11Exception pkcsEx) {
							logger.debug(pkcsEx.getMessage() + " code: " + pkcsEx.getCode());
						}
						session.close();
					}
				}
			}
		} catch (Exception ex) {
			retVal = "KO-" + ex.getMessage();
		}

		return retVal;
	}

	/**
	 * retrieve a certificate.
	 */
	public static String retrieveCertificate(Card card, String id) {
		// Looks up a certificate whose CKA_ID is id through the card overload; the results have
		// the same meaning.
		String retVal = "KO-Errore in fase di recupero certificato da rimuovere";
		try {
			if (card != null) {
				// CKA_CLASS, CKA_ID
				retVal = retrieveCertificate(card, new int[]{0, 258}, new Object[]{PKCS11Object.CERTIFICATE, id});
			}
		} catch (Exception ex) {
			retVal = "KO-" + ex.getMessage();
		}
		return retVal;
	}

	/**
	 * retrieve a certificate list
	 */
	public static List<CertificateInfo> retrieveCertificates(Card card, int[] functionParameters, Object[] templateValues) {
		// Collects every match, not just the first: CKA_VALUE as Base64 and CKA_ID decoded with
		// the default charset. No login is done; on an error the items read so far are returned,
		// and a null card gives an empty list.
		List<CertificateInfo> retVal = new ArrayList<CertificateInfo>();

		try {
			if (card != null) {
				PKCS11Session session = null;
				try {
					session = card.getSlot().openSession(6, null, null);
					if (session != null) {
						int numFound = countMatchingObjects(session, functionParameters, templateValues);
						if (numFound > 0) {
							session.findObjectsInit(functionParameters, templateValues);
							PKCS11Object pkcsObject;
							while ((pkcsObject = session.findObject()) != null) {
								// 17 = CKA_VALUE, 258 = CKA_ID
								byte[] der = pkcsObject.getByteArrayAttributeValue(17);
								byte[] id = pkcsObject.getByteArrayAttributeValue(258);
								CertificateInfo certificate = new CertificateInfo();
								certificate.setX509(new String(Base64.encode(der)));
								certificate.setID(new String(id));
								retVal.add(certificate);
							}
						}
					}
				} catch (PKCS11Exception pkcsEx) {
					logger.debug(pkcsEx.getMessage() + " code: " + pkcsEx.getCode());
				} catch (Exception ex) {
					logger.error(ex.getMessage(), ex);
				} finally {
					if (session != null) {
						try {
							session.logout();
						} catch (PKCS11Exception pkcsEx) {
							logger.debug(pkcsEx.getMessage() + " code: " + pkcsEx.getCode());
						}
						session.close();
					}
				}
			}
		} catch (Exception ex) {
		}
		return retVal;
	}

	/**
	 * Lists IDs for keys (private or public).
	 */
	private static ObjectsInfo listKeyIds(PKCS11Session session, boolean isPrivate) {
		// Callers pass a session that is already logged in; IDs are decoded as UTF-8, and a
		// failure sets Esito to KO- while keeping the IDs read before it.
		ObjectsInfo retVal = new ObjectsInfo();
		retVal.setEsito("OK");
		logger.debug("get IDs list");
		retVal.setTipo("PubKey");
		if (isPrivate) {
			retVal.setTipo("PriKey");
		}

		try {
			// CKA_CLASS
			int[] functionParameters = new int[]{
					0,
			};
			// The first entry is replaced below by PRIVATE_KEY or PUBLIC_KEY according to
			// isPrivate.
			Object[] templateValues = new Object[]{
					PKCS11Object.PRIVATE_KEY,
			};
			if (isPrivate) {
				templateValues[0] = PKCS11Object.PRIVATE_KEY;
			} else {
				templateValues[0] = PKCS11Object.PUBLIC_KEY;
			}
			// A count of 0 or -1 skips the listing, leaving Esito OK and the ID list empty.
			int numFound = countMatchingObjects(session, functionParameters, templateValues);
			if (numFound > 0) {
				logger.debug("some ids are present");
				session.findObjectsInit(functionParameters, templateValues);
				logger.debug("ids found");
				try {
					PKCS11Object pkcsObject;
					while ((pkcsObject = session.findObject()) != null) {
						// 258 = CKA_ID
						byte[] bytes = pkcsObject.getByteArrayAttributeValue(258);
						String id = new String(bytes, "UTF-8");
						retVal.getIDs().add(id);
					}
				} catch (PKCS11Exception pkcsEx) {
					logger.debug(pkcsEx.getMessage() + " code: " + pkcsEx.getCode());
					throw pkcsEx;
				} finally {
					// Ends the search even when reading an ID throws, so the session can run
					// another search afterwards.
					session.findObjectsFinal();
				}
			} else {

				// no objects found
				retVal.setEsito("OK");
			}
		} catch (PKCS11Exception pkcsEx) {
			logger.debug(pkcsEx.getMessage() + " code: " + pkcsEx.getCode());
			retVal.setEsito("KO-" + pkcsEx.getMessage());
		} catch (UnsupportedEncodingException ex) {
			retVal.setEsito("KO-" + ex.getMessage());
		}
		logger.debug(retVal.getIDs().size() + " ids returned to caller");
		return retVal;
	}

	/**
	 * Lists IDs for keys (private or public).
	 */
	public static ObjectsInfo retrieveKeysIDList(Card card, String pw, boolean isPrivate) {
		// Refreshes the card, logs in with pw and lists key IDs. A null card or an error gives a
		// KO- Esito; if openSession returns null without throwing, the method returns null.
		ObjectsInfo retVal = null;
		try {
			if (card != null) {
				PKCS11Session session = null;
				try {
					card = refreshedCardOrSame(card);
					session = card.getSlot().openSession(6, null, null);
					if (session != null) {
						loginSession(session, pw);
						retVal = listKeyIds(session, isPrivate);
					}
				} catch (PKCS11Exception pkcsEx) {
					logger.debug(pkcsEx.getMessage() + " code: " + pkcsEx.getCode());
					retVal = new ObjectsInfo();
					retVal.setEsito("KO-" + pkcsEx.getMessage());
				} finally {
					if (session != null) {
						try {
							session.logout();
						} catch (PKCS11Exception pkcsEx) {
							logger.debug(pkcsEx.getMessage() + " code: " + pkcsEx.getCode());
						}
						session.close();
					}
				}
			} else {
				// Card non valida
				retVal = new ObjectsInfo();
				retVal.setEsito("KO-Errore in fase listing chiavi");
			}
		} catch (Exception ex) {
			if (retVal == null) {
				retVal = new ObjectsInfo();
			}
			retVal.setEsito("KO-" + ex.getMessage());
			// After an unexpected exception the ID list is set to null, so callers check Esito
			// before reading the IDs.
			retVal.setIDs(null);
		}
		return retVal;
	}

	/**
	 * Lists IDs for Certificates.
	 */
	public static ObjectsInfo retrieveCertsIDList(Card card, String pw) {
		// Starts as OK with type Cert and adds each certificate's CKA_ID as UTF-8 text after a
		// login with pw. PKCS11 failures set a KO- Esito and keep the IDs read so far; any other
		// exception also sets the list to null.
		ObjectsInfo retVal = new ObjectsInfo();
		retVal.setEsito("OK");
		retVal.setTipo("Cert");

		try {
			if (card != null) {
				try {
					PKCS11Session session = null;
					session = card.getSlot().openSession(6, null, null);
					if (session != null) {
						try {
							loginSession(session, pw);
							// CKA_CLASS
							int[] functionParameters = new int[]{
									0,
							};
							Object[] templateValues = new Object[]{
									PKCS11Object.CERTIFICATE,
							};

							int numFound = countMatchingObjects(session, functionParameters, templateValues);
							if (numFound > 0) {
								session.findObjectsInit(functionParameters, templateValues);
								PKCS11Object pkcsObject;
								while ((pkcsObject = session.findObject()) != null) {
									// 258 = CKA_ID
									byte[] bytes = pkcsObject.getByteArrayAttributeValue(258);
									String id = new String(bytes, "UTF-8");
									retVal.getIDs().add(id);
								}
							} else {

								// no objects found
								retVal.setEsito("OK");
							}
						} catch (PKCS11Exception pkcsEx) {
							logger.debug(pkcsEx.getMessage() + " code: " + pkcsEx.getCode());
							retVal.setEsito("KO-" + pkcsEx.getMessage());
						} finally {
							if (session != null) {
								try {
									session.logout();
								} catch (PKCS11Exception pkcsEx) {
									logger.debug(pkcsEx.getMessage() + " code: " + pkcsEx.getCode());
								}
								session.close();
							}
						}
					}
				} catch (PKCS11Exception pkcsEx) {
					logger.debug(pkcsEx.getMessage() + " code: " + pkcsEx.getCode());
					retVal.setEsito("KO-" + pkcsEx.getMessage());
				}
			} else {

				// Card non valida
				retVal.setEsito("KO-Errore in fase listing certificati");
			}
		} catch (Exception ex) {
			retVal.setEsito("KO-" + ex.getMessage());
			retVal.setIDs(null);
		}
		return retVal;
	}

	/**
	 * Retrieves the data objects matching the given template.
	 */
	public static List<DataFileInfo> retrieveDataFiles(Card card, int[] functionParameters, Object[] templateValues) {
		// Same pattern as retrieveCertificates for any template: CKA_VALUE as Base64 and CKA_ID as
		// default-charset text for each match, without a login.
		List<DataFileInfo> retVal = new ArrayList<DataFileInfo>();

		try {
			if (card != null) {
				PKCS11Session session = null;
				try {
					session = card.getSlot().openSession(6, null, null);
					if (session != null) {
						int numFound = countMatchingObjects(session, functionParameters, templateValues);
						if (numFound > 0) {
							session.findObjectsInit(functionParameters, templateValues);
							PKCS11Object pkcsObject;
							while ((pkcsObject = session.findObject()) != null) {
								// 17 = CKA_VALUE, 258 = CKA_ID
								byte[] der = pkcsObject.getByteArrayAttributeValue(17);
								byte[] id = pkcsObject.getByteArrayAttributeValue(258);
								DataFileInfo dataFileInfo = new DataFileInfo();
								dataFileInfo.setContent(new String(Base64.encode(der)));
								dataFileInfo.setID(new String(id));
								retVal.add(dataFileInfo);
							}
						}
					}
				} catch (PKCS11Exception pkcsEx) {
					logger.debug(pkcsEx.getMessage() + " code: " + pkcsEx.getCode());
				} catch (Exception ex) {
					logger.error(ex.getMessage(), ex);
				} finally {
					if (session != null) {
						try {
							session.logout();
						} catch (PKCS11Exception pkcsEx) {
							logger.debug(pkcsEx.getMessage() + " code: " + pkcsEx.getCode());
						}
						session.close();
					}
				}
			}
		} catch (Exception ex) {
		}
		return retVal;
	}

	/**
	 * Reads the value of the PDATA data object.
	 */
	public static String retrieveUserDataFile(Card card) {
		// Reads without a login. Returns the CKA_VALUE of the DATA object as default-charset text
		// when the count is 1, an empty string when none is found, or a KO- text on errors.
		String retVal = "";
		String error = "";
		String functionResponse = "";
		try {
			logger.info("Inizio retrieveUserDataFile");
			if (card != null) {
				PKCS11Session session = null;
				try {
					logger.info("Apro sessione");
					session = card.getSlot().openSession(6, null, null);
				} catch (PKCS11Exception pkcsEx) {
					logger.debug(pkcsEx.getMessage() + " code: " + pkcsEx.getCode());
					error = "KO-Errore in fase di apertura sessione: " + pkcsEx.getMessage();
				}
				if (session != null) {
					logger.info("Sessione aperta");
					try {
						if (error.equals("")) {
							if (error.equals("")) {
								logger.info("Ricerco PDATA");
								// CKA_CLASS
								int[] functionParameters = new int[]{
										0,
								};
								Object[] templateValues = new Object[]{
										PKCS11Object.DATA,
								};
								int numFound = countMatchingObjects(session, functionParameters, templateValues);
								if (numFound == 1) {
									logger.info("PDATA Individuato");
									session.findObjectsInit(functionParameters, templateValues);
									logger.info("FindObjectsInit eseguito");
									PKCS11Object pkcsObject = session.findObject();
									logger.info("FindObjects eseguito");
									session.findObjectsFinal();
									logger.info("FindObjectsFinal eseguito");
									logger.info("Recupero attributo VALUE");
									// 17 = CKA_VALUE
									functionResponse = new String(pkcsObject.getByteArrayAttributeValue(17));
									logger.info("Recupero il valore ottenuto: " + functionResponse);
									retVal = functionResponse;
								} else {
									logger.info("PDATA Assente");
									retVal = "";
								}
							}
						}

					} catch (PKCS11Exception pkcsEx) {
						logger.debug(pkcsEx.getMessage() + " code: " + pkcsEx.getCode());
						retVal = "KO-" + pkcsEx.getMessage();
					} catch (Exception ex) {
						retVal = "KO-" + ex.getMessage();
					} catch (Error ex) {
						retVal = "KO-" + ex.getMessage();
					} catch (Throwable ex) {
						retVal = "KO-" + ex.getMessage();
					} finally {
						if (session != null) {
							try {
								session.logout();
							} catch (PKCS11Exception pkcsEx) {
								logger.debug(pkcsEx.getMessage() + " code: " + pkcsEx.getCode());
							}
							session.close();
						}
					}
				}
			}

		} catch (Exception ex) {
			retVal = "KO-" + ex.getMessage();
		} catch (Error ex) {
			retVal = "KO-" + ex.getMessage();
		} catch (Throwable ex) {
			retVal = "KO-" + ex.getMessage();
		} finally {
			// An error from opening the session wins over anything set later.
			if (!error.equals("")) {
				retVal = error;
			}
		}
		logger.info("Fine retrieveUserDataFile");
		return retVal;
	}

	/**
	 * Retrieves the Base64 modulus of a key (private or public).
	 */
	public static String retrieveKeyModulus(Card card, String id, String pw, boolean isPrivate) {
		// Logs in with pw and returns the Base64 CKA_MODULUS of the key whose CKA_ID is id and
		// whose class follows isPrivate; a login failure, a missing key and a failed open each
		// give their own KO- text.
		String retVal = "KO-Errore in fase di recupero del modulo della chiave " + id;
		try {
			if (card != null) {
				PKCS11Session session = null;
				try {
					session = card.getSlot().openSession(6, null, null);
					if (session != null) {
						boolean isLogged = true;
						try {
							loginSession(session, pw);
						} catch (PKCS11Exception pkcsEx) {
							logger.debug(pkcsEx.getMessage() + " code: " + pkcsEx.getCode());
							isLogged = false;
							retVal = "KO-Errore in fase di login per recupero oggetto privato: " + pkcsEx.getMessage();
						}
						if (isLogged) {
							// CKA_CLASS, CKA_ID
							int[] attributes = new int[]{0, 258};
							Object[] values = new Object[]{PKCS11Object.PRIVATE_KEY, id};
							if (isPrivate) {
								values[0] = PKCS11Object.PRIVATE_KEY;
							} else {
								values[0] = PKCS11Object.PUBLIC_KEY;
							}
							int numFound = countMatchingObjects(session, attributes, values);
							if (numFound == 1) {
								session.findObjectsInit(attributes, values);
								PKCS11Object pkcsObject = session.findObject();
								session.findObjectsFinal();
								// 288 = CKA_MODULUS
								byte[] encoded = Base64.encode(pkcsObject.getByteArrayAttributeValue(288));
								retVal = new String(encoded);
							} else {
								retVal = "KO-chiave non trovata";
							}
						}
					}
				} catch (PKCS11Exception pkcsEx) {
					logger.debug(pkcsEx.getMessage() + " code: " + pkcsEx.getCode());
					retVal = "KO-Errore in fase di apertura sessione: " + pkcsEx.getMessage();
				} finally {
					// Closes the PKCS#11 session.
					if (session != null) {
						try {
							session.logout();
						} catch (PKCS11Exception pkcsEx) {
							logger.debug(pkcsEx.getMessage() + " code: " + pkcsEx.getCode());
						}
						session.close();
					}
				}
			}
		} catch (Exception ex) {
			retVal = "KO-" + ex.getMessage();
		}
		return retVal;
	}

	/**
	 * delete a certificate, private key and public key.
	 */
	public static String destroyCert(Card card, String id, String pin) {

		// Deletes the certificate, then the private key, then the public key with CKA_ID id, each
		// step only when the one before ended OK; a missing object counts as OK, so the result is
		// OK even when nothing matched.
		String retVal = "";
		try {
			logger.info("Avvio destroyCert");
			if (card != null) {
				PKCS11Session session = null;
				try {
					session = card.getSlot().openSession(6, null, null);
				} catch (PKCS11Exception pkcsEx) {
					logger.debug(pkcsEx.getMessage() + " code: " + pkcsEx.getCode());
					retVal = "KO-Errore in fase di apertura sessione: " + pkcsEx.getMessage();
				}
				if (session != null) {
					if (retVal.equals("")) {
						try {
							logger.info("Eseguo login");
							loginSession(session, pin);
							logger.info("Verifico presenza certificato");
							// CKA_CLASS, CKA_ID
							int[] attributes = new int[]{0, 258};
							// The same template array is reused: only the class entry changes
							// between the three searches.
							Object[] templateUpdate = new Object[]{PKCS11Object.CERTIFICATE, id};
							PKCS11Object pkcsObject = null;
							session.findObjectsInit(attributes, templateUpdate);
							pkcsObject = session.findObject();
							session.findObjectsFinal();
							if (pkcsObject != null) {
								logger.info("Avvio eliminazione certificato");
								try {
									pkcsObject.destroy();
									retVal = "OK";
									logger.info("Certificato eliminato con successo");
								} catch (PKCS11Exception pkcsEx) {
									logger.debug(pkcsEx.getMessage() + " code: " + pkcsEx.getCode());
									retVal = "KO-Errore in fase di cancellazione Certificato";
								}
							} else {
								logger.info("Certificato non presente");
								retVal = "OK";
							}
							// A failed certificate delete stops here and keeps both keys.
							if (retVal.equals("OK")) {
								logger.info("Verifico presenza chiave privata");
								templateUpdate[0] = PKCS11Object.PRIVATE_KEY;
								session.findObjectsInit(attributes, templateUpdate);
								pkcsObject = session.findObject();
								session.findObjectsFinal();
								if (pkcsObject != null) {
									logger.info("Avvio eliminazione chiave privata");
									try {
										pkcsObject.destroy();
										retVal = "OK";
										logger.info("Chiave privata eliminata con successo");
									} catch (PKCS11Exception pkcsEx) {
										logger.debug(pkcsEx.getMessage() + " code: " + pkcsEx.getCode());
										retVal = "KO-Errore in fase di cancellazione chiave privata";
									}
								} else {
									logger.info("Chiave privata non presente");
									retVal = "OK";
								}
								if (retVal.equals("OK")) {
									logger.info("Verifico presenza chiave pubblica");
									templateUpdate[0] = PKCS11Object.PUBLIC_KEY;
									session.findObjectsInit(attributes, templateUpdate);
									pkcsObject = session.findObject();
									session.findObjectsFinal();
									if (pkcsObject != null) {
										logger.info("Avvio eliminazione chiave pubblica");
										try {
											pkcsObject.destroy();
											retVal = "OK";
											logger.info("Chiave pubblica eliminata con successo");
										} catch (PKCS11Exception pkcsEx) {
											logger.debug(pkcsEx.getMessage() + " code: " + pkcsEx.getCode());
											retVal = "KO-Errore in fase di cancellazione chiave pubblica";
										}
									} else {
										logger.info("Chiave pubblica non presente");
										retVal = "OK";
									}
								}
							}
						} catch (PKCS11Exception pkcsEx) {
							logger.debug(pkcsEx.getMessage() + " code: " + pkcsEx.getCode());
							retVal = "KO-" + pkcsEx.getMessage();
						} finally {
							if (session != null) {
								try {
									session.logout();
								} catch (PKCS11Exception pkcsEx) {
									logger.debug(pkcsEx.getMessage() + " code: " + pkcsEx.getCode());
								}
								session.close();
							}
						}
					}
				}
			}
		} catch (PKCS11Exception pkcsEx) {
			logger.debug(pkcsEx.getMessage() + " code: " + pkcsEx.getCode());
			retVal = "KO-PKCS11Exception:" + pkcsEx.getMessage();
			logger.error("PKCS11Exception", pkcsEx);
		} catch (Exception ex) {
			retVal = "KO-" + ex.getMessage();
		} finally {
			logger.info("Fine destroyCert");
			// An empty result means no step ran, for example with a null card or a session that
			// opened as null; both end as OK.
			if (retVal.equals("")) {
				retVal = "OK";
			}
		}
		return retVal;
	}

	/**
	 * verify if a certificate is present.
	 */
	public static String existsCert(Card card, String id, String pin) {
		// Opens a session and hands it to the session overload, which logs in with pin and also
		// logs out and closes it. The result is OK when a certificate with CKA_ID id exists, KO
		// when none does, or a KO- text on errors.
		String retVal = "KO-Errore verifica esistenza certificato";
		try {
			if (card != null) {
				PKCS11Session session = null;
				refreshCard(card);
				try {
					session = card.getSlot().openSession(6, null, null);
					retVal = existsCert(session, id, pin);
				} catch (PKCS11Exception pkcsEx) {
					logger.debug(pkcsEx.getMessage() + " code: " + pkcsEx.getCode());
					retVal = "KO-" + pkcsEx.getMessage();
				}

			}
		} catch (Exception ex) {
			retVal = "KO-" + ex.getMessage();
		}
		return retVal;
	}

	/**
	 * verify if a certificate is present.
	 */
	public static String existsCert(PKCS11Session session, String id, String pin) {
		// Whenever the session is not null, the finally logs it out and closes it, so the caller
		// must not use it afterwards.
		String retVal = "KO-Errore verifica esistenza certificato";
		try {
			if (session != null) {
				try {
					loginSession(session, pin);
					// CKA_CLASS, CKA_ID
					int[] attributes = new int[]{0, 258};
					Object[] values = new Object[]{PKCS11Object.CERTIFICATE, id};
					session.findObjectsInit(attributes, values);
					final PKCS11Object pkcsObject = session.findObject();
					session.findObjectsFinal();
					if (pkcsObject != null) {
						retVal = "OK";
					} else {
						retVal = "KO";
					}
				} catch (PKCS11Exception pkcsEx) {
					logger.debug(pkcsEx.getMessage() + " code: " + pkcsEx.getCode());
					retVal = "KO-" + pkcsEx.getMessage();
				} finally {
					// Closes the PKCS#11 session.
					if (session != null) {
						try {
							session.logout();
						} catch (PKCS11Exception pkcsEx) {
							logger.debug(pkcsEx.getMessage() + " code: " + pkcsEx.getCode());
						}
						session.close();
					}
				}
			}
		} catch (Exception ex) {
			retVal = "KO-" + ex.getMessage();
		}

		return retVal;
	}

	/**
	 * verify if a key is present.
	 */
	public static String existsKey(Card card, String id, String pin, boolean isPrivate) {
		// Same contract as existsCert for a private or public key chosen by isPrivate, with the
		// session opened and closed here; results are OK, KO or a KO- text.
		String retVal = "KO-Errore verifica esistenza certificato";

		try {
			if (card != null) {
				refreshCard(card);
				PKCS11Session session = null;
				try {
					session = card.getSlot().openSession(6, null, null);
					if (session != null) {
						try {
							loginSession(session, pin);
							// CKA_CLASS, CKA_ID
							int[] attributes = new int[]{0, 258};
							Object[] values = new Object[]{PKCS11Object.PRIVATE_KEY, id};
							if (isPrivate) {
								values[0] = PKCS11Object.PRIVATE_KEY;
							} else {
								values[0] = PKCS11Object.PUBLIC_KEY;
							}
							session.findObjectsInit(attributes, values);
							final PKCS11Object pkcsObject = session.findObject();
							session.findObjectsFinal();
							if (pkcsObject != null) {
								retVal = "OK";
							} else {
								retVal = "KO";
							}
						} catch (PKCS11Exception pkcsEx) {
							logger.debug(pkcsEx.getMessage() + " code: " + pkcsEx.getCode());
							retVal = "KO-" + pkcsEx.getMessage();
						} finally {
							if (session != null) {
								try {
									session.logout();
								} catch (PKCS11Exception pkcsEx) {
									logger.debug(pkcsEx.getMessage() + " code: " + pkcsEx.getCode());
								}
								session.close();
							}
						}
					}
				} catch (PKCS11Exception pkcsEx) {
					logger.debug(pkcsEx.getMessage() + " code: " + pkcsEx.getCode());
					retVal = "KO-" + pkcsEx.getMessage();
				}
			}
		} catch (Exception ex) {
			retVal = "KO-" + ex.getMessage();
		}

		return retVal;
	}


	/**
	 * save user data file.
	 *
	 * @param card
	 * @param nome
	 * @param cognome
	 * @param luogoNascita
	 * @param dataNascita
	 * @param provinciaNascita
	 * @param sesso
	 * @param pec
	 * @param codiceFiscale
	 * @param numeroDocumento
	 * @param tipoDocumento
	 * @param annoRilascioDocumento
	 * @param autoritaRilascio
	 * @param statoRilascio
	 * @param localitaResidenza
	 * @param cap
	 * @param indirizzoResidenza
	 * @return the SHA-1 hash of the PDATA buffer, or an error starting with "KO-"
	 */
	public static String createUserDataFile(Card card, String nome, String cognome, String luogoNascita, String dataNascita,
	                                        String provinciaNascita, String sesso, String pec, String codiceFiscale,
	                                        String numeroDocumento, String tipoDocumento, String annoRilascioDocumento,
	                                        String autoritaRilascio, String statoRilascio, String localitaResidenza,
	                                        String cap, String indirizzoResidenza) {
		// Logs in with the family default PIN, refuses a card where one DATA object is counted,
		// checks field lengths, builds the PDATA string and stores it with the address in a
		// 400-character DATA object labelled PDATA. Returns the Base64 SHA-1 of the header plus
		// page, or a KO- text.
		String retVal = "";
		String error = "";

		try {
			if (card != null) {
				// Apre la sessione
				PKCS11Session session = null;
				try {
					session = card.getSlot().openSession(6, null, null);
				} catch (PKCS11Exception pkcsEx) {
					logger.debug(pkcsEx.getMessage() + " code: " + pkcsEx.getCode());
					error = "KO-Errore in fase di apertura sessione: " + pkcsEx.getMessage();
				}

				if (session != null & error.equals("")) {
					try {
						// The PIN argument is not used on this path; the family default PIN opens
						// the session for writing.
						loginSession(session, card.getCardFamily().getDefaultPIN());
						if (error.equals("")) {
							// CKA_CLASS
							int[] functionParameters = new int[]{0};
							Object[] templateValues = new Object[]{PKCS11Object.DATA,};
							int numFound = countMatchingObjects(session, functionParameters, templateValues);
							// One DATA object already on the card, whatever its label, ends here
							// with the already-present message.
							if (numFound != 1) {
								// A null field throws here and is reported by the catch below as a
								// login error.
								int nome_len = nome.length();
								int cognome_len = cognome.length();
								int luogoNascita_len = luogoNascita.length();
								int dataNascita_len = dataNascita.length();
								int provinciaNascita_len = provinciaNascita.length();
								int sesso_len = sesso.length();
								int cf_len = codiceFiscale.length();
								int tipoDocumento_len = tipoDocumento.length();
								int annoRilascio_len = annoRilascioDocumento.length();
								int indirizzo_len = indirizzoResidenza.length();
								// Giro i controlli

								if (nome_len > 0 && nome_len < 9 && cognome_len > 0 && cognome_len < 9
										&& luogoNascita_len > 0 && luogoNascita_len < 50 && dataNascita_len < 50
										&& provinciaNascita_len > 0 && provinciaNascita_len < 9 && sesso_len == 1
										&& cf_len == 16 && tipoDocumento_len == 4 && annoRilascio_len == 4) {
									// Accepted lengths: nome and cognome 1 to 8, luogoNascita 1 to
									// 49, dataNascita 0 to 49, provinciaNascita 1 to 8, sesso 1,
									// codiceFiscale 16, tipoDocumento and annoRilascioDocumento 4.
									// The page starts with 04 and the first 4 characters of the
									// card serial, which must be at least 4 long.
									String page_0 = "";
									page_0 += toHexPadded(4, 2);
									page_0 += card.getSerial().substring(0, 4);
									// Each field is two lowercase hex digits of its length
									// followed by its text; a 00 writes an empty field in its
									// slot.
									page_0 += toHexPadded(nome_len, 2);
									page_0 += nome;
									page_0 += toHexPadded(cognome_len, 2);
									page_0 += cognome;
									page_0 += toHexPadded(luogoNascita_len, 2);
									page_0 += luogoNascita;
									page_0 += toHexPadded(dataNascita_len, 2);
									page_0 += dataNascita;
									page_0 += toHexPadded(provinciaNascita_len, 2);
									page_0 += provinciaNascita;
									page_0 += toHexPadded(sesso_len, 2);
									page_0 += sesso;
									page_0 += toHexPadded(0, 2);
									page_0 += toHexPadded(cf_len, 2);
									page_0 += codiceFiscale;
									page_0 += toHexPadded(0, 2);
									page_0 += toHexPadded(tipoDocumento_len, 2);
									page_0 += tipoDocumento;
									page_0 += toHexPadded(0, 2);
									page_0 += toHexPadded(0, 2);
									page_0 += toHexPadded(annoRilascio_len, 2);
									page_0 += annoRilascioDocumento;
									page_0 += toHexPadded(0, 2);
									page_0 += toHexPadded(0, 2);
									// header: total length (page plus the 6 header characters) as 6 hex digits
									int dim_pdata = page_0.length() + 6;
									String str1 = toHexPadded(dim_pdata, 6) + page_0;
									try {
										// The hash covers only the header and the page; the
										// address added below is not part of it.
										retVal = sha1Base64(str1);
										if (retVal != "") {
											// The longest valid page is 183 characters, plus the
											// 6-character header 189, so it never reaches index
											// 201 where the address starts; an address of 1 to 199
											// characters ends at index 399 at most, inside the
											// 400-character buffer, and unused positions stay NUL.
											char[] inData = new char[400];
											char[] strChars = str1.toCharArray();
											for (int i = 0; i < strChars.length; i++) {
												inData[i] = strChars[i];
											}
											// An empty address, or one of 200 characters or more,
											// is left out while the rest is still written.
											if (indirizzo_len > 0 && indirizzo_len < 200) {
												char[] inChar = indirizzoResidenza.toCharArray();
												for (int i = 0; i < indirizzo_len; i++) {
													inData[i + 201] = inChar[i];
												}
											}
											// Verifica se è già presente l'oggetto (CKA_CLASS, CKA_LABEL)
											functionParameters = new int[]{0, 3};
											templateValues = new Object[]{PKCS11Object.DATA, "PDATA"};
											// A second search by class and the PDATA label; with a
											// count of 1 no object is created and the hash is
											// still returned.
											numFound = countMatchingObjects(session, functionParameters, templateValues);
											if (numFound != 1) {
												// Genera il template
												int[] attributes;
												Object[] templateObject;
												try {
													attributes = new int[]{
															0,  // CKA_CLASS
															1,  // CKA_TOKEN
															3,  // CKA_LABEL
															17  // CKA_VALUE
													};

													// The value is the 400-character buffer passed as a
													// String, whereas createUserDataFileV2 passes a byte
													// array.
													templateObject = new Object[]{
															PKCS11Object.DATA,
															PKCS11Object.TRUE,
															"PDATA",
															new String(inData)
													};
													// Genera l'oggetto dati
													try {
														session.createObject(attributes, templateObject);
													} catch (PKCS11Exception pkcsEx) {
														logger.debug(pkcsEx.getMessage() + " code: " + pkcsEx.getCode());
														error = "KO-Errore in fase di creazione file dati personali: " + pkcsEx.getMessage();
													}
												} catch (Exception ex) {
													error = "KO-Errore in fase di ricerca file dati personali: " + ex.getMessage();
												}
											}
										}
									} catch (NoSuchAlgorithmException ex) {
										error = "KO-Errore in fase di creazione file dati personali: " + ex.getMessage();
									} catch (UnsupportedEncodingException ex) {
										error = "KO-Errore in fase di creazione file dati personali: " + ex.getMessage();
									}
								} else {
									error = "KO-I dati forniti son malformati";
								}
							} else {
								// Errore: oggetto già presente
								error = "KO-La card contiene gia' un PDATA";
							}
						}
					} catch (Exception ex) {
						error = "KO-Errore in fase di Login: " + ex.getMessage();
					} finally {
						if (session != null) {
							try {
								session.logout();
							} catch (PKCS11Exception pkcsEx) {
								logger.debug(pkcsEx.getMessage() + " code: " + pkcsEx.getCode());
							}
							session.close();
						}
					}
				}
			}
		} catch (Exception ex) {
			error = "KO-: " + ex.getMessage();
		} finally {
			// error replaces the hash on any failure, including a refused createObject.
			if (!error.equals("")) {
				retVal = error;
			}
		}
		return retVal;
	}

	/**
	 * build the user data file string.
	 *
	 * @param card
	 * @param nome
	 * @param cognome
	 * @param luogoNascita
	 * @param dataNascita
	 * @param provinciaNascita
	 * @param sesso
	 * @param pec
	 * @param codiceFiscale
	 * @param numeroDocumento
	 * @param tipoDocumento
	 * @param annoRilascioDocumento
	 * @param autoritaRilascio
	 * @param statoRilascio
	 * @param localitaResidenza
	 * @param cap
	 * @param indirizzoResidenza
	 * @return the PDATA string, or an error starting with "KO-"
	 */
	public static String createUserDataFileString(Card card, String nome, String cognome, String luogoNascita, String dataNascita,
	                                              String provinciaNascita, String sesso, String pec, String codiceFiscale,
	                                              String numeroDocumento, String tipoDocumento, String annoRilascioDocumento,
	                                              String autoritaRilascio, String statoRilascio, String localitaResidenza,
	                                              String cap, String indirizzoResidenza) {
		// Builds the same header-plus-page string as createUserDataFile but writes nothing: no
		// login, no hash and no address. It still fails with the already-present message when one
		// DATA object is counted.
		String retVal = "";
		String error = "";

		try {
			if (card != null) {
				// Apre la sessione
				PKCS11Session session = null;
				try {
					session = card.getSlot().openSession(6, null, null);
				} catch (PKCS11Exception pkcsEx) {
					logger.debug(pkcsEx.getMessage() + " code: " + pkcsEx.getCode());
					error = "KO-Errore in fase di apertura sessione: " + pkcsEx.getMessage();
				}

				if (session != null & error.equals("")) {
					try {
						if (error.equals("")) {
							// CKA_CLASS
							int[] functionParameters = new int[]{0};
							Object[] templateValues = new Object[]{PKCS11Object.DATA,};
							int numFound = countMatchingObjects(session, functionParameters, templateValues);
							if (numFound != 1) {
								int nome_len = nome.length();
								int cognome_len = cognome.length();
								int luogoNascita_len = luogoNascita.length();
								int dataNascita_len = dataNascita.length();
								int provinciaNascita_len = provinciaNascita.length();
								int sesso_len = sesso.length();
								int cf_len = codiceFiscale.length();
								int tipoDocumento_len = tipoDocumento.length();
								int annoRilascio_len = annoRilascioDocumento.length();
								indirizzoResidenza.length();
								// Giro i controlli

								if (nome_len > 0 && nome_len < 9 && cognome_len > 0 && cognome_len < 9
										&& luogoNascita_len > 0 && luogoNascita_len < 50 && dataNascita_len < 50
										&& provinciaNascita_len > 0 && provinciaNascita_len < 9 && sesso_len == 1
										&& cf_len == 16 && tipoDocumento_len == 4 && annoRilascio_len == 4) {
									String page_0 = "";
									page_0 += toHexPadded(4, 2);
									page_0 += card.getSerial().substring(0, 4);
									page_0 += toHexPadded(nome_len, 2);
									page_0 += nome;
									page_0 += toHexPadded(cognome_len, 2);
									page_0 += cognome;
									page_0 += toHexPadded(luogoNascita_len, 2);
									page_0 += luogoNascita;
									page_0 += toHexPadded(dataNascita_len, 2);
									page_0 += dataNascita;
									page_0 += toHexPadded(provinciaNascita_len, 2);
									page_0 += provinciaNascita;
									page_0 += toHexPadded(sesso_len, 2);
									page_0 += sesso;
									page_0 += toHexPadded(0, 2);
									page_0 += toHexPadded(cf_len, 2);
									page_0 += codiceFiscale;
									page_0 += toHexPadded(0, 2);
									page_0 += toHexPadded(tipoDocumento_len, 2);
									page_0 += tipoDocumento;
									page_0 += toHexPadded(0, 2);
									page_0 += toHexPadded(0, 2);
									page_0 += toHexPadded(annoRilascio_len, 2);
									page_0 += annoRilascioDocumento;
									page_0 += toHexPadded(0, 2);
									page_0 += toHexPadded(0, 2);
									// header: total length (page plus the 6 header characters) as 6 hex digits
									int dim_pdata = page_0.length() + 6;
									// The result is the header and page only, in the layout worked
									// through in createUserDataFile.
									retVal = toHexPadded(dim_pdata, 6) + page_0;
								} else {
									error = "KO-I dati forniti son malformati";
								}
							} else {
								// Errore: oggetto già presente
								error = "KO-La card contiene gi\u00e0\u00a0un PDATA";
							}
						}
					} catch (Exception ex) {
						error = "KO-Errore in fase di creazione stringa PDATA: " + ex.getMessage();
					} finally {
						// The finally logs out a session that never logged in; that error is only
						// logged before close.
						try {
							session.logout();
						} catch (PKCS11Exception pkcsEx) {
							logger.debug(pkcsEx.getMessage() + " code: " + pkcsEx.getCode());
						}
						session.close();
					}
				}
			}
		} catch (Exception ex) {
			error = "KO-: " + ex.getMessage();
		} finally {
			if (!error.equals("")) {
				retVal = error;
			}
		}
		return retVal;
	}

	/**
	 * save user data file.
	 *
	 * @param buffer
	 * @param pin
	 * @return
	 */
	public static String createUserDataFileV2(Card card, String buffer, String pin) {
		// Stores a ready-made PDATA buffer, for example the string from createUserDataFileString,
		// as a 400-byte DATA object labelled PDATA, and returns the Base64 SHA-1 of the buffer or
		// a KO- text.
		String retVal = "";
		String retVal_0 = "";
		try {
			logger.info("Inizio createUserDataFileV2");
			logger.info("Buffer: " + buffer);
			if (card != null) {
				// Apre la sessione
				PKCS11Session session = null;
				try {
					session = card.getSlot().openSession(6, null, null);
				} catch (PKCS11Exception pkcsEx) {
					logger.debug(pkcsEx.getMessage() + " code: " + pkcsEx.getCode());
					retVal = "KO-Errore in fase di apertura sessione: " + pkcsEx.getMessage();
				}
				if (session != null & retVal.equals("")) {
					try {
						logger.info("Effettuo login");
						String pwd = pin;
						// An empty pin selects the family default PIN; a null pin throws here and
						// is reported as a login error.
						if (pin.equals("")) {
							pwd = card.getCardFamily().getDefaultPIN();
						}
						loginSession(session, pwd);
						if (retVal.equals("")) {
							// CKA_CLASS
							int[] functionParameters = new int[]{0};
							Object[] templateValues = new Object[]{PKCS11Object.DATA,};
							logger.info("Verifico presenza oggetto dati");
							int numFound = countMatchingObjects(session, functionParameters, templateValues);
							if (numFound != 1) {
								logger.info("Oggetto dati assente provvedo a creazione");
								try {
									logger.info("Calcolo hash del buffer");
									String digest = null;
									// The hash covers the buffer text as given; the zero bytes
									// added below are not hashed.
									digest = sha1Base64(buffer);
									if (digest != "") {
										retVal_0 = digest;
										byte[] inData = new byte[400];
										// The buffer is copied as ISO-8859-1 bytes into a
										// zero-filled 400-byte array; a buffer longer than 400
										// bytes throws ArrayIndexOutOfBoundsException, which the
										// outer catch reports as a login error.
										byte[] bufferBytes = buffer.getBytes("ISO-8859-1");
										for (int i = 0; i < bufferBytes.length; i++) {
											inData[i] = bufferBytes[i];
										}

										// Verifica se è già presente l'oggetto (CKA_CLASS, CKA_LABEL)
										functionParameters = new int[]{0, 3};
										templateValues = new Object[]{PKCS11Object.DATA, "PDATA"};
										logger.info("Verifico presenza PDATA");
										// A count of 1 here skips the write but keeps the hash in
										// retVal_0.
										numFound = countMatchingObjects(session, functionParameters, templateValues);
										if (numFound != 1) {
											logger.info("PDATA assente avvio creazione");
											// Genera il template
											int[] attributes;
											Object[] templateObject;
											try {
												logger.info("Definizione template");
												attributes = new int[]{
														0,  // CKA_CLASS
														1,  // CKA_TOKEN
														3,  // CKA_LABEL
														17  // CKA_VALUE
												};

												templateObject = new Object[]{
														PKCS11Object.DATA,
														PKCS11Object.TRUE,
														"PDATA",
														inData
												};
												// Genera l'oggetto dati
												try {
													logger.info("Avvio creazione");
													session.createObject(attributes, templateObject);
													// Success returns the hash kept in retVal_0.
													retVal = retVal_0;

												} catch (PKCS11Exception pkcsEx) {
													logger.debug(pkcsEx.getMessage() + " code: " + pkcsEx.getCode());
													retVal = "KO-Errore in fase di installazione PDATA: " + pkcsEx.getMessage();
												}
											} catch (Exception ex) {
												logger.error("Errore in fase di creazione Template PDATA: " + ex.getMessage());
												retVal = "KO-Errore in fase di creazione Template PDATA: " + ex.getMessage();
											}
										}
									}
								} catch (NoSuchAlgorithmException ex) {
									logger.error("Errore in fase di installazione PDATA: " + ex.getMessage());
									retVal = "KO-Errore in fase di installazione PDATA: " + ex.getMessage();
								} catch (UnsupportedEncodingException ex) {
									retVal = "KO-Errore in fase di installazione PDATA: " + ex.getMessage();
								}
							} else {
								// Errore: oggetto già presente
								logger.error("La card contiene gi\u00e0\u00a0 un PDATA");
								retVal = "KO-La card contiene gi\u00e0\u00a0 un PDATA";
							}
						}
					} catch (Exception ex) {
						logger.error("Errore in fase di Login: " + ex.getMessage());
						retVal = "KO-Errore in fase di Login: " + ex.getMessage();
					} finally {
						if (session != null) {
							try {
								session.logout();
							} catch (PKCS11Exception pkcsEx) {
								logger.debug(pkcsEx.getMessage() + " code: " + pkcsEx.getCode());
							}
							session.close();
						}
					}
				}
			}
		} catch (Exception ex) {
			retVal = "KO-: " + ex.getMessage();
			logger.error("Errore in fase di generazione PDATA: " + ex.getMessage());
		} finally {
			// When a PDATA object with that label already exists, nothing is written and retVal
			// stays empty, so the hash is returned without a write.
			if (retVal.equals("")) {
				retVal = retVal_0;
			}
			logger.info("Valore di ritorno: " + retVal);
			logger.info("Fine createUserDataFileV2");
		}
		return retVal;
	}

	/**
	 * Creates a CSR.
	 *
	 * @param card
	 * @param pin
	 * @param csrType
	 * @param keyID
	 * @param Nome
	 * @param Cognome
	 * @param Organizzazione
	 * @param UnitaOrganizzativa1
	 * @param UnitaOrganizzativa2
	 * @param UnitaOrganizzativa3
	 * @param UnitaOrganizzativa4
	 * @param UnitaOrganizzativa5
	 * @param Localita
	 * @param SerialeUtente
	 * @param Titolo
	 * @param Email
	 * @param upn
	 * @param Description
	 * @param DateOfBirth
	 * @param hashPDATA
	 * @return
	 */
	public static String createCSR(Card card, String pin, String csrType, String keyID, String Nome, String Cognome, String Organizzazione,
	                               String UnitaOrganizzativa1, String UnitaOrganizzativa2, String UnitaOrganizzativa3,
	                               String UnitaOrganizzativa4,
	                               String UnitaOrganizzativa5, String Localita, String SerialeUtente, String Titolo,
	                               String Email, String upn,
	                               String Description, String DateOfBirth, String hashPDATA) {
		// Same as the full overload with Org_Id null, so no organization ID appears in the
		// subject.
		return createCSR(card, pin, csrType, keyID, Nome, Cognome, Organizzazione, UnitaOrganizzativa1, UnitaOrganizzativa2,
				UnitaOrganizzativa3, UnitaOrganizzativa4, UnitaOrganizzativa5, Localita, SerialeUtente, Titolo, Email, upn,
				Description, DateOfBirth, hashPDATA, null);
	}

	public static String createCSR(Card card, String pin, String csrType, String keyID, String Nome, String Cognome, String Organizzazione,
	                               String UnitaOrganizzativa1, String UnitaOrganizzativa2, String UnitaOrganizzativa3,
	                               String UnitaOrganizzativa4,
	                               String UnitaOrganizzativa5, String Localita, String SerialeUtente, String Titolo,
	                               String Email, String upn,
	                               String Description, String DateOfBirth, String hashPDATA, String Org_Id) {

		// Passes every field unchanged to buildCSR.
		return buildCSR(card, pin, csrType, keyID, Nome, Cognome, Organizzazione, UnitaOrganizzativa1, UnitaOrganizzativa2,
				UnitaOrganizzativa3, UnitaOrganizzativa4, UnitaOrganizzativa5, Localita, SerialeUtente, Titolo, Email, upn,
				Description, DateOfBirth, hashPDATA, Org_Id);
	}

	/**
	 * Creates a CSR.
	 *
	 * @param card
	 * @param csrType
	 * @param keyID
	 * @param Nome
	 * @param Cognome
	 * @param Organizzazione
	 * @param UnitaOrganizzativa1
	 * @param UnitaOrganizzativa2
	 * @param UnitaOrganizzativa3
	 * @param UnitaOrganizzativa4
	 * @param UnitaOrganizzativa5
	 * @param Localita
	 * @param SerialeUtente
	 * @param Titolo
	 * @param Email
	 * @param upn
	 * @param Description
	 * @param DateOfBirth
	 * @param hashPDATA
	 * @return
	 */
	public static String createCSR(Card card, String csrType, String keyID, String Nome, String Cognome, String Organizzazione,
	                               String UnitaOrganizzativa1, String UnitaOrganizzativa2, String UnitaOrganizzativa3,
	                               String UnitaOrganizzativa4,
	                               String UnitaOrganizzativa5, String Localita, String SerialeUtente, String Titolo,
	                               String Email, String upn,
	                               String Description, String DateOfBirth, String hashPDATA) {

		// Passes an empty PIN on to the token session that reads the private key.
		return createCSR(card, "", csrType, keyID, Nome, Cognome, Organizzazione, UnitaOrganizzativa1, UnitaOrganizzativa2,
				UnitaOrganizzativa3, UnitaOrganizzativa4, UnitaOrganizzativa5, Localita, SerialeUtente, Titolo, Email, upn,
				Description, DateOfBirth, hashPDATA);
	}

	/**
	 * Creates a CSR.
	 *
	 * @return
	 */
	private static String buildCSR(Card card, String pin, String csrType, String keyID, String Nome, String Cognome, String Organizzazione,
	                               String UnitaOrganizzativa1, String UnitaOrganizzativa2, String UnitaOrganizzativa3,
	                               String UnitaOrganizzativa4,
	                               String UnitaOrganizzativa5, String Localita, String SerialeUtente, String Titolo,
	                               String Email, String upn, String Description, String DateOfBirth,
	                               String hashPDATA,
	                               String Org_Id) {
		String retVal = "";

		logger.debug("createCSR dump:");
		logger.debug("    TipoCSR=" + csrType);
		logger.debug("    KeyID=" + keyID);
		logger.debug("    Nome=" + Nome);
		logger.debug("    Cognome=" + Cognome);
		logger.debug("    Organizzazione=" + Organizzazione);
		logger.debug("    UnitaOrganizzativa1=" + UnitaOrganizzativa1);
		logger.debug("    UnitaOrganizzativa2=" + UnitaOrganizzativa2);
		logger.debug("    UnitaOrganizzativa3=" + UnitaOrganizzativa3);
		logger.debug("    UnitaOrganizzativa4=" + UnitaOrganizzativa4);
		logger.debug("    UnitaOrganizzativa5=" + UnitaOrganizzativa5);
		logger.debug("    Localita=" + Localita);
		logger.debug("    SerialeUtente=" + SerialeUtente);
		logger.debug("    Titolo=" + Titolo);
		logger.debug("    Email=" + Email);
		logger.debug("    upn=" + upn);
		logger.debug("    Description=" + Description);
		logger.debug("    DateOfBirth=" + DateOfBirth);
		logger.debug("    HashPDATA=" + hashPDATA);
		logger.debug("    OrgId=" + Org_Id);

		// Each subject field is cleaned the same way: every occurrence of its KEY= text is removed
		// and the rest is escaped by removeIllegalChars, so O=Rossi, Mario becomes Rossi\, Mario.
		// At least one field must stay non-empty, or a KO- text is returned before the card is
		// touched.
		boolean parametriValidi = false;

		String tmp;
		if (SerialeUtente != null && !SerialeUtente.isEmpty()) {
			tmp = SerialeUtente.replace("SERIALNUMBER=", "");
			SerialeUtente = removeIllegalChars(tmp);
			if (!SerialeUtente.isEmpty()) {
				parametriValidi = true;
			}
		}

		if (Cognome != null && !Cognome.isEmpty()){
			tmp = Cognome.replace("SURNAME=", "");
			Cognome = removeIllegalChars(tmp);
			if (!Cognome.isEmpty()) {
				parametriValidi = true;
			}
		}

		if (Nome != null && !Nome.isEmpty()) {
			tmp = Nome.replace("GIVENNAME=", "");
			Nome = removeIllegalChars(tmp);
			if (!Nome.isEmpty()) {
				parametriValidi = true;
			}
		}

		if (Titolo != null && !Titolo.isEmpty()){
			tmp = Titolo.replace("T=", "");
			Titolo = removeIllegalChars(tmp);
			if (!Titolo.isEmpty()) {
				parametriValidi = true;
			}
		}

		if (Localita != null && !Localita.isEmpty()){
			tmp = Localita.replace("C=", "");
			Localita = removeIllegalChars(tmp);
			if (!Localita.isEmpty()) {
				parametriValidi = true;
			}
		}

		if (Organizzazione != null && !Organizzazione.isEmpty()){
			tmp = Organizzazione.replace("O=", "");
			Organizzazione = removeIllegalChars(tmp);
			if (!Organizzazione.isEmpty()) {
				parametriValidi = true;
			}
		}

		if (Org_Id != null && !Org_Id.isEmpty()){
			tmp = Org_Id.replace("O=", "");
			Org_Id = removeIllegalChars(tmp);
			if (!Org_Id.isEmpty()) {
				parametriValidi = true;
			}
		}

		if (UnitaOrganizzativa5 != null && !UnitaOrganizzativa5.isEmpty()){
			tmp = UnitaOrganizzativa5.replace("OU=", "");
			UnitaOrganizzativa5 = removeIllegalChars(tmp);
			if (!UnitaOrganizzativa5.isEmpty()) {
				parametriValidi = true;
			}
		}

		if (UnitaOrganizzativa4 != null && !UnitaOrganizzativa4.isEmpty()){
			tmp = UnitaOrganizzativa4.replace("OU=", "");
			UnitaOrganizzativa4 = removeIllegalChars(tmp);
			if (!UnitaOrganizzativa4.isEmpty()) {
				parametriValidi = true;
			}
		}

		if (UnitaOrganizzativa3 != null && !UnitaOrganizzativa3.isEmpty()){
			tmp = UnitaOrganizzativa3.replace("OU=", "");
			UnitaOrganizzativa3 = removeIllegalChars(tmp);
			if (!UnitaOrganizzativa3.isEmpty()) {
				parametriValidi = true;
			}
		}

		if (UnitaOrganizzativa2 != null && !UnitaOrganizzativa2.isEmpty()){
			tmp = UnitaOrganizzativa2.replace("OU=", "");
			UnitaOrganizzativa2 = removeIllegalChars(tmp);
			if (!UnitaOrganizzativa2.isEmpty()) {
				parametriValidi = true;
			}
		}

		if (UnitaOrganizzativa1 != null && !UnitaOrganizzativa1.isEmpty()){
			tmp = UnitaOrganizzativa1.replace("OU=", "");
			UnitaOrganizzativa1 = removeIllegalChars(tmp);
			if (!UnitaOrganizzativa1.isEmpty()) {
				parametriValidi = true;
			}
		}

		if (Description != null && !Description.isEmpty()){
			tmp = Description.replace("2.5.4.13=", "");
			Description = removeIllegalChars(tmp);
			if (!Description.isEmpty()) {
				parametriValidi = true;
			}
		}

		if (!parametriValidi) {
			retVal = "KO-Errore generale: parametri non validi per la creazione del CSR.";
			return retVal;
		}

		// A null e-mail becomes empty so that the later toLowerCase does not throw.
		if (Email == null)
			Email = "";

		try {
			if (card != null) {
				// Apre la sessione
				PKCS11Session session = null;
				try {
					// The card is refreshed by a rescan first; the same card object later provides
					// the token and the serial used in the CN.
					card = refreshedCardOrSame(card);
					session = card.getSlot().openSession(6, null, null);
				} catch (PKCS11Exception pkcsEx) {
					logger.debug(pkcsEx.getMessage() + " code: " + pkcsEx.getCode());
					retVal = "KO-Errore in fase di apertura sessione: " + pkcsEx.getMessage();
				}
				if (session != null & retVal.equals("")) {
					try {
						// CKA_CLASS, CKA_ID
						int[] functionParameters = new int[]{0, 258};
						Object[] templateValues = new Object[]{PKCS11Object.PUBLIC_KEY, keyID};
						PKCS11Object pkcsObject = null;
						try {
							// Only the first public key with CKA_ID keyID is used.
							session.findObjectsInit(functionParameters, templateValues);
							pkcsObject = session.findObject();
							session.findObjectsFinal();
						} catch (PKCS11Exception pkcsEx) {
							logger.debug(pkcsEx.getMessage() + " code: " + pkcsEx.getCode());
							retVal = "KO-" + CardUtils.class.getName() + "-Errore in fase di ricerca chiave pubblica: " + pkcsEx.getMessage();
						}
						if (retVal.equals("")) {
							if (pkcsObject != null) {
								PublicKey publicKey = null;
								PrivateKey privateKey = null;
								TokenSpi token = null;
								try {
									byte[] buff;
									// 288 = CKA_MODULUS
									buff = pkcsObject.getByteArrayAttributeValue(288);

									KeyFactory keyFactory;
									// The modulus bytes are read as an ASN.1 INTEGER and
									// getPositiveValue treats them as unsigned, so a leading 1 bit
									// is not read as a sign; the exponent comes from
									// CKA_PUBLIC_EXPONENT.
									ASN1Integer n = new ASN1Integer(buff);
									// 290 = CKA_PUBLIC_EXPONENT
									ASN1Integer e = new ASN1Integer(pkcsObject.getBigIntegerAttributeValue(290));
									RSAPublicKeySpec pkSpec = new RSAPublicKeySpec(n.getPositiveValue(), e.getPositiveValue());
									// The RSA key factory is requested from the SunJSSE provider
									// by name; if that provider is absent, the exception goes to
									// the generic catch below.
									keyFactory = KeyFactory.getInstance("RSA", "SunJSSE");
									publicKey = keyFactory.generatePublic(pkSpec);
								} catch (NoSuchAlgorithmException ex) {
									logger.error("Errore in fase di recupero chiave pubblica", ex);
									retVal = "KO-" + CardUtils.class.getName() + "-Errore in fase di recupero chiave pubblica: " + ex.getMessage();
								} catch (InvalidKeySpecException ex) {
									logger.error("Errore in fase di recupero chiave pubblica", ex);
									retVal = "KO-" + CardUtils.class.getName() + "-Errore in fase di recupero chiave pubblica: " + ex.getMessage();
								} catch (Exception ex) {
									logger.error("Errore in fase di recupero chiave pubblica", ex);
									retVal = "KO-" + CardUtils.class.getName() + "-Errore in fase di recupero chiave pubblica: " + ex.getMessage();
								}
								// A failure to build the public key only sets a KO- text; the code
								// goes on to the private key and the CSR, and whatever those steps
								// set replaces it.
								try {
									token = card.getToken();
									token.openSession(false, pin);
									// 12 = private key objects
									String[] objectsList = TokenHelper.listObjects(token, null, (byte) 12);
									for (String alias : objectsList) {
										String id = new String(Hex.decode(TokenHelper.getObjectID(token, alias)));
										if (keyID.equals(id)) {
											privateKey = TokenHelper.getPrivateKeyByAlias(token, alias);
										}
									}
								} catch (Exception ex) {
									logger.error("Errore in fase di recupero chiave privata", ex);
									retVal = "KO-" + CardUtils.class.getName() + "-Errore in fase di recupero chiave privata: " + ex.getMessage();
								}
								try {
									GeneralNames subjectAltNames;

									// The subject alternative name holds only the e-mail,
									// lowercased and without quotes.
									GeneralName gn1 = new GeneralName(GeneralName.rfc822Name, Email.toLowerCase().replace("\"", ""));
									subjectAltNames = new GeneralNames(gn1);

									Vector<ASN1ObjectIdentifier> oids = new Vector<ASN1ObjectIdentifier>();
									Vector<X509Extension> values = new Vector<X509Extension>();

									oids.add(X509Extension.subjectAlternativeName);
									values.add(new X509Extension(false, new DEROctetString(subjectAltNames)));
									if (DateOfBirth != null && !DateOfBirth.equals("")) {
										// valida la data prima di inserirla nel CSR
										String regex = "^(0[1-9]|[12][0-9]|3[01])[- /.](0[1-9]|1[012])[- /.](19|20)\\d\\d$";

										// A date such as 15/03/1980 matches the day, month and
										// 19xx or 20xx year pattern and becomes the
										// GeneralizedTime 19800315000000Z inside a
										// subject-directory-attributes extension; a date that
										// fails the pattern is left out without an error.
										if (DateOfBirth.matches(regex)) {
											oids.add(X509Extension.subjectDirectoryAttributes);
											ASN1EncodableVector v = new ASN1EncodableVector();
											SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
											SimpleDateFormat formatIn = new SimpleDateFormat("dd/MM/yyyy");
											String dataNascitaFormatted = formatter.format(formatIn.parse(DateOfBirth));
											dataNascitaFormatted += "000000Z";

											v.add(new DERGeneralizedTime(dataNascitaFormatted));

											Attribute dateOfBirthAttr = new Attribute(new ASN1ObjectIdentifier("1.3.6.1.5.5.7.9.1"), new DERSet(v));

											Vector<Attribute> attrs = new Vector<Attribute>();
											attrs.add(dateOfBirthAttr);

											SubjectDirectoryAttributes subName = new SubjectDirectoryAttributes(attrs);
											values.add(new X509Extension(false, new DEROctetString(subName)));
										}
									}
									X509Extensions ext = null;
									ext = new X509Extensions(oids, values);

									// The extensions go into the request as a PKCS#9
									// extensionRequest attribute.
									Attribute a_ext = new Attribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, new DERSet(ext));

									String subjectDN = "";
									// FIRMA types put CN as surname, space, given name and include
									// the organization ID, all five units and the description;
									// every other type builds CN as user serial / card serial .
									// hashPDATA, for example ABC/0001.xyz, only when both serial
									// and hash are set, and keeps only the first unit.
									if (csrType.startsWith("FIRMA")) {
										if (SerialeUtente != null && !SerialeUtente.equals("")) {
											subjectDN += "SERIALNUMBER=" + SerialeUtente;
										}
										if (Localita != null && !Localita.equals("")) {
											subjectDN += ", C=" + Localita;
										}
										if (Nome != null && !Nome.equals("") && Cognome != null && !Cognome.equals("")) {
											subjectDN += ", CN=" + Cognome + " " + Nome;
										}

										if (Nome != null && !Nome.equals("")) {
											subjectDN += ", GIVENNAME=" + Nome;
										}
										if (Cognome != null && !Cognome.equals("")) {
											subjectDN += ", SURNAME=" + Cognome;
										}
										if (Titolo != null && !Titolo.equals("")) {
											subjectDN += ", T=" + Titolo;
										}
										if (Organizzazione != null && !Organizzazione.equals("")) {
											subjectDN += ", O=" + Organizzazione;
										}

										if (Org_Id != null && !Org_Id.equals("")) {
											subjectDN += ", 2.5.4.97=" + Org_Id;
										}

										if (UnitaOrganizzativa5 != null && !UnitaOrganizzativa5.equals("")) {
											subjectDN += ", OU=" + UnitaOrganizzativa5;
										}
										if (UnitaOrganizzativa4 != null && !UnitaOrganizzativa4.equals("")) {
											subjectDN += ", OU=" + UnitaOrganizzativa4;
										}
										if (UnitaOrganizzativa3 != null && !UnitaOrganizzativa3.equals("")) {
											subjectDN += ", OU=" + UnitaOrganizzativa3;
										}
										if (UnitaOrganizzativa2 != null && !UnitaOrganizzativa2.equals("")) {
											subjectDN += ", OU=" + UnitaOrganizzativa2;
										}
										if (UnitaOrganizzativa1 != null && !UnitaOrganizzativa1.equals("")) {
											subjectDN += ", OU=" + UnitaOrganizzativa1;
										}
										if (Description != null && !Description.equals("")) {
											subjectDN += ", 2.5.4.13=" + Description;
										}

									} else {
										if (SerialeUtente != null && !SerialeUtente.equals("")) {
											subjectDN += "SERIALNUMBER=" + SerialeUtente;
										}
										if (Localita != null && !Localita.equals("")) {
											subjectDN += ", C=" + Localita;
										}
										if (SerialeUtente != null && !SerialeUtente.equals("") && hashPDATA != null && !hashPDATA.equals("")) {
											subjectDN += ", CN=" + SerialeUtente + "/" + card.getSerial() + "." + hashPDATA;
										}
										if (Nome != null && !Nome.equals("")) {
											subjectDN += ", GIVENNAME=" + Nome;
										}
										if (Cognome != null && !Cognome.equals("")) {
											subjectDN += ", SURNAME=" + Cognome;
										}
										if (Titolo != null && !Titolo.equals("")) {
											subjectDN += ", T=" + Titolo;
										}
										if (Organizzazione != null && !Organizzazione.equals("")) {
											subjectDN += ", O=" + Organizzazione;
										}
										if (UnitaOrganizzativa1 != null && !UnitaOrganizzativa1.equals("")) {
											subjectDN += ", OU=" + UnitaOrganizzativa1;
										}
									}
									// Without SERIALNUMBER the string starts with a comma and
									// space; this strips them, so only GIVENNAME set gives
									// GIVENNAME=Mario.
									if (subjectDN.startsWith(", ")) {
										subjectDN = subjectDN.substring(2);
									}

									// Creiamo una stringa con tutti i campi del DN in chiaro
									String tmpTest;
									// Quotes are removed and then stripPlusSigns drops each plus
									// sign with its escaping backslash, so an escaped \+ made by
									// removeIllegalChars never reaches the X500Principal.
									tmpTest = subjectDN.replace("\"", "");
									X500Principal principal_csr = new X500Principal(stripPlusSigns(tmpTest));
									try {
										JcaPKCS10CertificationRequestBuilder requestBuilder = new JcaPKCS10CertificationRequestBuilder(principal_csr, publicKey);
										requestBuilder.addAttribute(a_ext.getAttrType(), a_ext.getAttributeValues());
										// The CSR is signed with SHA-1 and RSA through the
										// provider returned by the singleton, using the token's
										// private key; the token session is closed in the finally
										// whether or not signing works.
										JcaContentSignerBuilder signerBuilder = new JcaContentSignerBuilder("SHA1WithRSAEncryption");

										signerBuilder.setProvider(SellatecSingleton.getSellatecProvider());
										ContentSigner signer = signerBuilder.build(privateKey);
										PKCS10CertificationRequest request = (PKCS10CertificationRequest) requestBuilder.build(signer);

										byte[] der = request.getEncoded();
										if (der != null) {
											Base64 encoder = new Base64();
											// On success the Base64 of the DER request replaces
											// any earlier KO- text.
											retVal = new String(Base64.encode(der));
										}
									} catch (Exception ex) {
										logger.error("Errore in fase di costruzione del CSR", ex);
										retVal = "KO-" + CardUtils.class.getName() + "-Errore in fase di costruzione del CSR: " + ex.getMessage();
									} finally {
										if (token != null)
											token.closeSession();
									}

								} catch (Exception ex) {
									logger.error("Errore in fase di costruzione del CSR", ex);
									retVal = "KO-" + CardUtils.class.getName() + "-Errore in fase di costruzione del CSR: " + ex.getMessage();
								}
							} else {
								retVal = "KO-" + CardUtils.class.getName() + "-Nessuna chiave pubblica corrispondente al keyID passato trovata";
							}
						}
					} catch (Exception ex) {
						logger.error("Errore in fase di Login", ex);
						retVal = "KO-" + CardUtils.class.getName() + "-Errore in fase di Login: " + ex.getMessage();
					} finally {
						// Logout and close errors are swallowed so that they cannot replace the
						// CSR or error already in retVal.
						if (session != null) {
							try {
								try {
									session.logout();
								} catch (PKCS11Exception pkcsEx) {
									logger.debug(pkcsEx.getMessage() + " code: " + pkcsEx.getCode());
								}
								session.close();
							} catch (Exception ex) {
							}
						}
					}
				}
			}
		} catch (PKCS11Exception pkcsEx) {
			logger.debug(pkcsEx.getMessage() + " code: " + pkcsEx.getCode());
			retVal = "KO-" + CardUtils.class.getName() + "-" + pkcsEx.getMessage();
		}
		return retVal;
	}

	/**
	 * Generate CSR (Smar Logon)
	 *
	 * @param card
	 * @param pin
	 * @param SerialeUtente
	 * @param keyID
	 * @param Localita
	 * @param CommonName
	 * @param Nome
	 * @param Cognome
	 * @param Organizzazione
	 * @param UnitaOrganizzativa
	 * @param DateOfBirth
	 * @param Email
	 * @param hashPDATA
	 * @param Titolo
	 * @param smartLogOn
	 * @return
	 */
	public static String createCSR_CNS(Card card, String pin, String SerialeUtente, String keyID, String Localita, String CommonName, String Nome, String Cognome, String Organizzazione, String UnitaOrganizzativa, String DateOfBirth, String Email, String hashPDATA, String Titolo, String smartLogOn) {
		// Passes through to buildCsrCns; Localita is used as the country (C) attribute.
		return buildCsrCns(card, pin, SerialeUtente, keyID, Localita, CommonName, Nome, Cognome, Organizzazione, UnitaOrganizzativa, DateOfBirth, Email, hashPDATA, Titolo, smartLogOn);
	}

	public static String createCSR_CNS(Card card, String SerialeUtente, String keyID, String Localita, String CommonName, String Nome, String Cognome, String Organizzazione, String UnitaOrganizzativa, String DateOfBirth, String Email, String hashPDATA, String Titolo, String smartLogOn) {
		// Passes an empty PIN for the token session.
		return buildCsrCns(card, "", SerialeUtente, keyID, Localita, CommonName, Nome, Cognome, Organizzazione, UnitaOrganizzativa, DateOfBirth, Email, hashPDATA, Titolo, smartLogOn);
	}

	/**
	 * Generate CSR (Smar Logon)
	 *
	 * @param card
	 * @param pin
	 * @param SerialeUtente
	 * @param keyID
	 * @param Stato
	 * @param CommonName
	 * @param Nome
	 * @param Cognome
	 * @param Organizzazione
	 * @param UnitaOrganizzativa
	 * @param DateOfBirth
	 * @param Email
	 * @param hashPDATA
	 * @param Titolo
	 * @param smartLogOn
	 * @return
	 */
	private static String buildCsrCns(Card card, String pin, String SerialeUtente, String keyID, String Stato, String CommonName, String Nome, String Cognome, String Organizzazione, String UnitaOrganizzativa, String DateOfBirth, String Email, String hashPDATA, String Titolo, String smartLogOn) {
		String retVal = "";

		logger.debug("createCSR_CNS dump:");
		logger.debug("    SerialNumber=" + SerialeUtente);
		logger.debug("    KeyID=" + keyID);
		logger.debug("    Country=" + Stato);
		logger.debug("    CommonName=" + CommonName);
		logger.debug("    GivenName=" + Nome);
		logger.debug("    Surname=" + Cognome);
		logger.debug("    Organization=" + Organizzazione);
		logger.debug("    OrganizationUnit=" + UnitaOrganizzativa);
		logger.debug("    DateOfBirth=" + DateOfBirth);
		logger.debug("    Email=" + Email);
		logger.debug("    HashPDATA=" + hashPDATA);
		logger.debug("    Title=" + Titolo);
		logger.debug("    SmartLogOn=" + smartLogOn);

		// A null card is rejected before any field is checked.
		if (card == null) {
			return "KO-oggetto card non valido";
		}

		boolean parametriValidi = false;

		String tmp;

		// The same cleaning as in buildCSR for seven fields; at least one must stay non-empty.
		if (SerialeUtente != null && !SerialeUtente.isEmpty()) {
			tmp = SerialeUtente.replace("SERIALNUMBER=", "");
			SerialeUtente = removeIllegalChars(tmp);
			if (!SerialeUtente.isEmpty()) {
				parametriValidi = true;
			}
		}

		if (Nome != null && !Nome.isEmpty()) {
			tmp = Nome.replace("GIVENNAME=", "");
			Nome = removeIllegalChars(tmp);
			if (!Nome.isEmpty()) {
				parametriValidi = true;
			}
		}

		if (Cognome != null && !Cognome.isEmpty()) {
			tmp = Cognome.replace("SURNAME=", "");
			Cognome = removeIllegalChars(tmp);
			if (!Cognome.isEmpty()) {
				parametriValidi = true;
			}
		}

		if (Organizzazione != null && !Organizzazione.isEmpty()) {
			tmp = Organizzazione.replace("O=", "");
			Organizzazione = removeIllegalChars(tmp);
			if (!Organizzazione.isEmpty()) {
				parametriValidi = true;
			}
		}

		if (UnitaOrganizzativa != null && !UnitaOrganizzativa.isEmpty()) {
			tmp = UnitaOrganizzativa.replace("OU=", "");
			UnitaOrganizzativa = removeIllegalChars(tmp);
			if (!UnitaOrganizzativa.isEmpty()) {
				parametriValidi = true;
			}
		}

		if (Stato != null && !Stato.isEmpty()) {
			tmp = Stato.replace("C=", "");
			Stato = removeIllegalChars(tmp);
			if (!Stato.isEmpty()) {
				parametriValidi = true;
			}
		}

		if (Titolo != null && !Titolo.isEmpty()) {
			tmp = Titolo.replace("T=", "");
			Titolo = removeIllegalChars(tmp);
			if (!Titolo.isEmpty()) {
				parametriValidi = true;
			}
		}
		if(!parametriValidi) {
			return "KO-parametri non validi per la creazione del CSR: SerialNumber, GivenName, Surname, Organization, OrganizationUnit, Country, Title non possono essere tutti nulli";
		}

		if (Email == null)
			Email = "";

		try {
			if (card != null) {
				// Apre la sessione
				PKCS11Session session = null;
				try {
					card = refreshedCardOrSame(card);
					session = card.getSlot().openSession(6, null, null);
				} catch (PKCS11Exception pkcsEx) {
					logger.debug(pkcsEx.getMessage() + " code: " + pkcsEx.getCode());
					retVal = "KO-Errore in fase di apertura sessione: " + pkcsEx.getMessage();
				}
				// A null session without an exception gets its own KO- text here.
				if (session == null && retVal.equals("")) {
					retVal = "KO-Errore in fase di apertura sessione";
				}
				if (session != null & retVal.equals("")) {
					try {
						// CKA_CLASS, CKA_ID
						int[] functionParameters = new int[]{0, 258};
						Object[] functionTemplate = new Object[]{PKCS11Object.PUBLIC_KEY, keyID};
						PKCS11Object[] pkcs11Object = null;
						// Collects every public key with CKA_ID keyID; the list is complete before
						// findObjectsFinal ends the search.
						try {
							List<PKCS11Object> list = new ArrayList<PKCS11Object>();
							session.findObjectsInit(functionParameters, functionTemplate);
							PKCS11Object obj;
							while ((obj = session.findObject()) != null) {
								list.add(obj);
							}
							pkcs11Object = list.toArray(new PKCS11Object[list.size()]);
							session.findObjectsFinal();
						} catch (PKCS11Exception pkcsEx) {
							logger.debug(pkcsEx.getMessage() + " code: " + pkcsEx.getCode());
							retVal = "KO-" + pkcsEx.getMessage();
						}
						if (retVal.equals("")) {
							if (pkcs11Object != null) {
								int index = -1;
								// index ends on the last object whose CKA_ID, decoded as UTF-8,
								// equals keyID; when none matches, the no-key message is returned.
								for (int i = 0; i < pkcs11Object.length; i++) {
									// 258 = CKA_ID
									byte[] bytes = pkcs11Object[i].getByteArrayAttributeValue(258);
									String id = new String(bytes, "UTF-8");
									if (id.equals(keyID)) {
										index = i;
									}
								}
								if (index >= 0) {
									PublicKey publicKey = null;
									PrivateKey privateKey = null;
									TokenSpi token = null;
									try {
										KeyFactory keyFactory;
										try {
											// 288 = CKA_MODULUS
											byte[] buff = pkcs11Object[0].getByteArrayAttributeValue(288);
											ASN1Integer n = new ASN1Integer(buff);
											// 290 = CKA_PUBLIC_EXPONENT
											ASN1Integer e = new ASN1Integer(pkcs11Object[0].getBigIntegerAttributeValue(290));
											RSAPublicKeySpec pkSpec = new RSAPublicKeySpec(n.getPositiveValue(), e.getPositiveValue());
											keyFactory = KeyFactory.getInstance("RSA");
											publicKey = keyFactory.generatePublic(pkSpec);
										} catch (NoSuchAlgorithmException ex) {
											retVal = "KO-" + ex.getMessage();
										} catch (InvalidKeySpecException ex) {
											retVal = "KO-" + ex.getMessage();
										} catch (Exception ex) {
											retVal = "KO-" + ex.getMessage();
										}
										try {
											token = card.getToken();
											token.openSession(false, pin);
											// 12 = private key objects
											String[] objectsList = TokenHelper.listObjects(token, null, (byte) 12);
											for (String alias : objectsList) {
												String id = new String(Hex.decode(TokenHelper.getObjectID(token, alias)));
												if (keyID.equals(id)) {
													privateKey = TokenHelper.getPrivateKeyByAlias(token, alias);
													break;
												}
											}
										} catch (Exception ex) {
											logger.error("Errore in fase di recupero chiave privata: ", ex);
											retVal = "KO-" + CardUtils.class.getName() + "-Errore in fase di recupero chiave privata: " + ex.getMessage();
										}
									} catch (Exception ex) {
										logger.error(ex.getMessage(), ex);
										retVal = "KO-" + ex.getMessage();
									}
									try {
										GeneralNames subjectAltNames;
										// With a blank smartLogOn the alternative name is only the
										// e-mail; otherwise an otherName holding smartLogOn as a
										// UTF8String, explicitly tagged 0, follows the e-mail.
										if (smartLogOn == null || smartLogOn.trim().equals("")) {
											GeneralName gn1 = new GeneralName(GeneralName.rfc822Name, Email.toLowerCase().replace("\"", ""));
											subjectAltNames = new GeneralNames(gn1);
										} else {
											// subject alternative names: e-mail plus UPN
											ASN1Encodable encodable = new DERSequence(
													new ASN1Encodable[]{new ASN1ObjectIdentifier("1.3.6.1.4.1.311.20.2.3"), new DERTaggedObject(true, 0, new DERUTF8String(smartLogOn))});
											GeneralName gn = new GeneralName(GeneralName.otherName, encodable);
											GeneralName gn1 = new GeneralName(GeneralName.rfc822Name, Email.toLowerCase().replace("\"", ""));
											subjectAltNames = new GeneralNames(new GeneralName[]{gn1, gn});
										}

										Vector<ASN1ObjectIdentifier> oids = new Vector<ASN1ObjectIdentifier>();
										Vector<X509Extension> values = new Vector<X509Extension>();

										oids.add(X509Extension.subjectAlternativeName);
										values.add(new X509Extension(false, new DEROctetString(subjectAltNames)));
										if (DateOfBirth != null && !DateOfBirth.equals("")) {
											// valida la data prima di inserirla nel CSR
											String regex = "^(0[1-9]|[12][0-9]|3[01])[- /.](0[1-9]|1[012])[- /.](19|20)\\d\\d$";

											if (DateOfBirth.matches(regex)) {
												oids.add(X509Extension.subjectDirectoryAttributes);
												ASN1EncodableVector v = new ASN1EncodableVector();
												SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
												SimpleDateFormat formatIn = new SimpleDateFormat("dd/MM/yyyy");
												String dataNascitaFormatted = formatter.format(formatIn.parse(DateOfBirth));
												dataNascitaFormatted += "000000Z";

												v.add(new DERGeneralizedTime(dataNascitaFormatted));

												Attribute dateOfBirthAttr = new Attribute(new ASN1ObjectIdentifier("1.3.6.1.5.5.7.9.1"), new DERSet(v));

												Vector<Attribute> attrs = new Vector<Attribute>();
												attrs.add(dateOfBirthAttr);

												SubjectDirectoryAttributes subName = new SubjectDirectoryAttributes(attrs);
												values.add(new X509Extension(false, new DEROctetString(subName)));
											}
										}
										X509Extensions ext = null;
										ext = new X509Extensions(oids, values);

										Attribute a_ext = new Attribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, new DERSet(ext));

										// Subject order: SERIALNUMBER, C, CN as user serial / card
										// serial . hashPDATA when both are set, GIVENNAME,
										// SURNAME, T, O and OU.
										String DNLogFormat = "";
										if (SerialeUtente != null && !SerialeUtente.equals("")) {
											DNLogFormat += "SERIALNUMBER=" + SerialeUtente;
										}
										if (Stato != null && !Stato.equals("")) {
											DNLogFormat += ", C=" + Stato;
										}
										if (SerialeUtente != null && !SerialeUtente.equals("") && hashPDATA != null && !hashPDATA.equals("")) {
											DNLogFormat += ", CN=" + SerialeUtente + "/" + card.getSerial() + "." + hashPDATA;
										}
										if (Nome != null && !Nome.equals("")) {
											DNLogFormat += ", GIVENNAME=" + Nome;
										}
										if (Cognome != null && !Cognome.equals("")) {
											DNLogFormat += ", SURNAME=" + Cognome;
										}
										if (Titolo != null && !Titolo.equals("")) {
											DNLogFormat += ", T=" + Titolo;
										}
										if (Organizzazione != null && !Organizzazione.equals("")) {
											DNLogFormat += ", O=" + Organizzazione;
										}
										if (UnitaOrganizzativa != null && !UnitaOrganizzativa.equals("")) {
											DNLogFormat += ", OU=" + UnitaOrganizzativa;
										}
										if (DNLogFormat.startsWith(", ")) {
											DNLogFormat = DNLogFormat.substring(2);
										}

										String tmpTest;
										tmpTest = DNLogFormat.replace("\"", "");

										// Same quote and plus-sign handling as buildCSR; a DN that
										// X500Principal rejects ends in the outer catch with a KO-
										// text.
										X500Principal principal_csr = new X500Principal(stripPlusSigns(tmpTest));
										try {
											JcaPKCS10CertificationRequestBuilder requestBuilder = new JcaPKCS10CertificationRequestBuilder(principal_csr, publicKey);
											requestBuilder.addAttribute(a_ext.getAttrType(), a_ext.getAttributeValues());
											// Signed with SHA-1 and RSA by the singleton's
											// provider; the token session is closed whether or not
											// signing succeeds.
											JcaContentSignerBuilder signerBuilder = new JcaContentSignerBuilder("SHA1WithRSAEncryption");
											signerBuilder.setProvider(SellatecSingleton.getSellatecProvider());
											ContentSigner signer = signerBuilder.build(privateKey);

											PKCS10CertificationRequest request =
													(PKCS10CertificationRequest) requestBuilder.build(signer);

											byte[] der = request.getEncoded();
											if (der != null) {
												Base64 encoder = new Base64();
												retVal = new String(Base64.encode(der));
											}
										} catch (Exception ex) {
											logger.error(ex.getMessage(), ex);
											retVal = "KO-" + ex.getMessage();
										} finally {
											if (token != null)
												token.closeSession();
										}
									} catch (Exception ex) {
										logger.error(ex.getMessage(), ex);
										retVal = "KO-" + ex.getMessage();
									}

								} else {
									retVal = "KO-Nessuna chiave pubblica corrispondente al keyID passato trovata";
								}
							} else {
								retVal = "KO-Nessuna chiave pubblica corrispondente al keyID passato trovata";
							}
						}
					} catch (Exception ex) {
						logger.error(ex.getMessage(), ex);
						retVal = "KO-" + ex.getMessage();
					} finally {
						if (session != null) {
							try {
								try {
									session.logout();
								} catch (PKCS11Exception pkcsEx) {
									logger.debug(pkcsEx.getMessage() + " code: " + pkcsEx.getCode());
								}
								session.close();
							} catch (Exception ex) {
							}
						}
					}
				}
			}
		} catch (PKCS11Exception pkcsEx) {
			logger.error(pkcsEx.getMessage() + " code: " + pkcsEx.getCode());
			retVal = "KO-" + pkcsEx.getMessage();
		}
		return retVal;
	}

	/**
	 * Escapes the characters that are special in an X.500 distinguished name value.
	 *
	 * @param str
	 * @return the escaped value, or an empty string for null or empty input
	 */
	protected static String removeIllegalChars(String str) {
		// Null or empty input gives an empty string.
		if (str == null) {
			return "";
		}
		if (str.isEmpty()) {
			return "";
		}

		String retVal = "";
		// DN syntax requires escaping a leading space or #, so a bare one gets a backslash while
		// an already escaped one is kept as it is.
		if (str.startsWith("\\ ") || str.startsWith("\\#")){
			retVal = str.substring(0, 2);
			str = str.substring(2);
		} else if (str.startsWith(" ") || str.startsWith("#")) {
			retVal = "\\" + str.substring(0, 1);
			str = str.substring(1);
		}

		// Further leading spaces are copied unescaped; the loop below never sees them.
		while (str.length() > 0 && str.startsWith(" ")) {
			retVal += " ";
			str = str.substring(1);
		}

		boolean endsWithSpace = false;
		if (str.endsWith(" ")) {
			endsWithSpace = true;
		}

		// Each comma, plus, less-than, greater-than, semicolon or quote gets a backslash unless an
		// odd run of backslashes already precedes it: Rossi, Mario becomes Rossi\, Mario, while
		// a\;b stays a\;b.
		final String illegalChar = ",+<>;\"";

		boolean trim = true;
		boolean odd = false;

		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			// odd tracks whether the run of backslashes just read has odd length, that is whether
			// the next character is escaped; backslashes themselves are copied as they come.
			if (c == '\\') {
				odd = !odd;
			} else {
				if (illegalChar.indexOf(c) >= 0) {
					if (i == 0 || !odd) {
						retVal += "\\";
					}
				} else if (endsWithSpace && c == ' ' && i >= str.trim().length()) {
					if (odd) {
						trim = false;
					}
					else {
						retVal = retVal.trim();
					}
				}
				else if (odd) {
					retVal += "\\";
				}

				odd = false;
			}

			retVal += c;
		}
		// A trailing unpaired backslash is doubled so that it cannot escape anything placed after
		// the value.
		if (odd) retVal += "\\";
		if (trim) retVal = retVal.trim();

		return retVal;
	}

	/**
	 * SHA-1 digest of the ISO-8859-1 bytes of str, Base64 encoded.
	 */
	private static String sha1Base64(String str) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		String retVal = "";
		// Uses the provider in ProvUtils.bcProvider; passing str.length() as the byte count
		// matches ISO-8859-1, which gives one byte per character and turns unmappable characters
		// into question marks.
		MessageDigest md = MessageDigest.getInstance("SHA-1", ProvUtils.bcProvider);
		md.update(str.getBytes("iso-8859-1"), 0, str.length());
		byte[] sha1hash = md.digest();
		retVal = new String(Base64.encode(sha1hash));
		return retVal;
	}

	/**
	 * Returns the raw 32-byte digest that decrypt uses as its AES key; the length argument holds
	 * for the same reason as in sha1Base64.
	 */
	private static byte[] sha256Digest(String str) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		byte[] retVal = null;

		// Create MessageDigest object
		MessageDigest md = MessageDigest.getInstance("SHA-256", ProvUtils.bcProvider);

		// Supply the input string
		md.update(str.getBytes("iso-8859-1"), 0, str.length());

		retVal = md.digest();

		return retVal;
	}

	/**
	 * Logs in with the false flag, the mode this class uses with PINs, after a logout whose
	 * failure is only logged; a wrong PIN throws from login to the caller.
	 */
	private static void loginSession(PKCS11Session session, String pin) throws PKCS11Exception {
		try {
			session.logout();
		} catch (PKCS11Exception pkcsEx) {
			logger.debug(pkcsEx.getMessage() + " code: " + pkcsEx.getCode());
		}
		session.login(false, pin);
	}

	private static Card refreshedCardOrSame(Card card) {
		// Returns the card passed in when the rescan does not find it, so a non-null card never
		// becomes null here.
		Card refreshed = refreshCard(card);
		return refreshed != null ? refreshed : card;
	}

	/**
	 * Chooses the card families to load. Without a p11 override each ATR is matched through
	 * cardService; with one, a single custom family wraps that library. Runtime type 0 also adds a
	 * fixed module for the current platform. The result is null when no ATR was given, there is no
	 * override and the runtime type is not 0.
	 */
	private static List<CardFamilyMatch> identifyModules2(CardUtilsConfig config, List<ATR> atrList, boolean createCustomFamilyObject) {
		List<CardFamilyMatch> retVal = null;
		CardFamilyMatch tmpRegister = null;

		logger.debug("identifyModules() start");
		if (logger.isDebugEnabled()) {
			logger.debug("List of modules into DB");
			for (CardFamily cf : cardService.getCardStore().getCardFamilies()) {
				logger.debug("  Module: " + cf.getName());
			}
		}

		if (config.getP11Override() == null || config.getP11Override().isEmpty()) {
			logger.debug("Select modules by ATR");
			// Selects modules for each card in the ATR list
			try {
				// The list is created on the first ATR, so an empty ATR list leaves it null; ATRs
				// without a family are skipped, and an exception keeps the matches made so far.
				for (ATR atr : atrList) {
					if (retVal == null) retVal = new ArrayList<>();
					if ((tmpRegister = cardService.getFromAtr(atr)) != null) {
						retVal.add(tmpRegister);
					}
				}
			} catch (Throwable t) {
				logger.error(t.getMessage(), t);
			}
			if (retVal != null) {
				logger.info(String.format("%d CardFamilies selected:", retVal.size()));
				for (int i = 0; i < retVal.size(); i++) {
					logger.info(String.format(
							"Lector %s CardFamily %s",
							retVal.get(i).getTerminalName(),
							retVal.get(i).getFamily().getName()));
				}
			} else {
				logger.info("No module is selected!");
			}
		} else {
			logger.debug("Loading custom override module " + config.getP11Override());

			// if the existing custom card family is the same as configured one, keep it
			boolean keepCustomFamily = false;
			// The family is reused while its first library equals the override; otherwise the old
			// library is finalized and the family removed from the shared store before a new one
			// is built.
			if (customFamily != null) {
				if (customFamily.getLib().get(0).equals(config.getP11Override())) {
					keepCustomFamily = true;
				} else {
					try {
						customFamily.getPKCS11(false).libFinalizePublic();
					} catch (Throwable t) {
						logger.error("Error closing custom module currently open (" + customFamily.getName() + "): " + t.getMessage());
					}
					cardService.getCardStore().getCardFamilies().remove(customFamily);
				}
			}

			// custom family instantiation
			if (!keepCustomFamily) {
				customFamily = new CardFamily(FamilyName.CUSTOM.get(), "12345", "12345678", CNSStrategy.NONE, DSStrategy.NONE);
				customFamily.getLib().add(new CardLibrary.CustomCardLibrary(config.getP11Override()));
				cardService.getCardStore().getCardFamilies().add(customFamily);
			}
			retVal = new ArrayList<>();
			// On this path the custom family is the only match; the ATR list is not consulted.
			retVal.add(new CardFamilyMatch(customFamily, "CUSTOMOVERRIDE"));
		}

		// ArubaKey: replace any preloaded ArubaKey module with a new one for the current platform
		if (config.getRuntimeType() == 0) {
			// Library name per platform: the .so file on Linux, the .dylib file on Mac, and the
			// bare name elsewhere.
			String l = "bit4xpki";
			if(Platform.isLinux()){
				l = "libbit4xpki.so";
			}else if (Platform.isMac()) {
				l = "libbit4xpki.dylib";
			}
			final CardFamily cf = new CardFamily("ArubaKeyModule", "12345", "12345678", CNSStrategy.LABEL, DSStrategy.LABEL);
			final CardFamilyMatch cfm = new CardFamilyMatch(cf, "AK");
			cf.getLib().add(new CardLibrary.CustomCardLibrary(l));
			//Cerco  la famiglia preesistente e se la trovo la rimuovo
			logger.info("Verifico presenza modulo ArubaKey precaricato");
			int idx = 0;
			// Only the first family with the fixed module name is removed, and the loop stops
			// right after remove(idx) so that the for-each iterator is not used again on the
			// changed list; the new family is then appended and its match added to the result.
			for(CardFamily f : cardService.getCardStore().getCardFamilies()) {
				if(f.getName().equals("ArubaKeyModule")) {
					logger.info("Trovato - rimuovo");
					cardService.getCardStore().getCardFamilies().remove(idx);
					break;
				}
				idx++;
			}
			logger.info("Forzo caricamento modulo AK su lista moduli preesistente");
			cardService.getCardStore().getCardFamilies().add(cf);
			if (retVal == null) retVal = new ArrayList<>();
			retVal.add(cfm);
		}
		logger.debug("identifyModules() end");
		return retVal;
	}


	/**
	 * Retrieves the connected cards grouped by card family.
	 *
	 * @param config p11 override, ignore-ATR flag and runtime type
	 * @return
	 * @throws IOException
	 * @see CardUtils#retrieveCardMap(CardUtilsConfig)
	 */
	@Deprecated
	public static Map<CardFamily, List<Card>> retrieveCardMap(ConfigParameter config) throws IOException {
		// Copies the same three settings as retrieveCardListV2(ConfigParameter) and delegates.
		CardUtilsConfig cardUtilsConfig = new CardUtilsConfig();
		cardUtilsConfig.setP11Override(config.getP11Override());
		cardUtilsConfig.setIgnoreATR(config.getIgnoreAtr());
		cardUtilsConfig.setRuntimeType(config.getRuntimeType());

		return retrieveCardMap(cardUtilsConfig);
	}

	/**
	 * Retrieves the connected cards grouped by card family.
	 *
	 * @param config p11 override, ignore-ATR flag and runtime type
	 * @return
	 * @throws IOException when no card, no module or no driver is found
	 */
	@Deprecated
	public static Map<CardFamily, List<Card>> retrieveCardMap(CardUtilsConfig config) throws IOException {
		logger.debug("retrieveCardMap() start");

		// Maps each family to its cards. The ATR scan, the module choice, the module start and the
		// slot listing run in that order, and a module that fails to start or has no slots is
		// skipped rather than ending the scan.
		Map<CardFamily, List<Card>> retVal = new HashMap<CardFamily, List<Card>>();
		List<CardFamilyMatch> modules = null;

		// retrieve list of ATRs of inserted smart cards
		try {
			int countCards = 0;
			List<ATR> atrs = null;

			atrs = SCardUtils.retrieveATR();
			// Each ATR counts as one card, so a card seen by the reader counts even when no module
			// lists it.
			countCards += atrs.size();

			modules = identifyModules2(config, atrs, true);
			if (modules == null) {
				throw new IOException(NO_MODULE_LOADED);
			}

			// loop on selected modules
			for (CardFamilyMatch afc : modules) {
				if (afc != null) {
					NativePKCS11 p11;
					try {
						logger.debug("-- try to initialize the module " + afc.getFamily().getName() + " --");
						// An exception from initModule, or a null library, skips this family only.
						p11 = CardService.initModule(afc.getFamily());
					} catch (Exception e) {
						logger.debug("module is skipped because an exception was thrown");
						continue;
					}
					if (p11 == null) {
						logger.debug("module is skipped because no native PKCS11 lib was selected");
					} else {
						PKCS11Slot[] slots = null;
						try {
							// A failed slot listing is logged and leaves slots null, so the family
							// is skipped below.
							slots = p11.getSlotList(true);
						} catch (PKCS11Exception e) {
							logger.error(e.getMessage() + " code: " + e.getCode());
						}

						// if the module has no terminals, skip card retrieval
						if (slots == null) {
							logger.debug("module is skipped because no terminal slots are assigned to it");
						}
						// if at least one card is inserted, continue with card listing
						else {
							boolean found = false;
							// Slots holding a token add to countCards as well, so the count only
							// tells zero from non-zero and is not the number of cards.
							for (PKCS11Slot slot : slots) {
								if (slot.getInfo().tokenPresent()) {
									countCards++;
									found = true;
								}
							}
							if (!found) {
								logger.debug("module is skipped because no card is inserted into slots assigned to it");
								continue;
							} else {
								// The family list is created before listCards and handed to it;
								// the cards it returns are then added to that same list unless
								// their serial equals the black-listed one, ignoring case.
								if (retVal.get(afc.getFamily()) == null) {
									retVal.put(afc.getFamily(), new ArrayList<Card>());
								}
								List<Card> cards = CardService.listCards(
										afc,
										retVal.get(afc.getFamily()),
										null);
								if (cards != null && cards.size() > 0) {
									for (Card c : cards) {

										if (!c.getSerial().equalsIgnoreCase(blackList)) {
											retVal.get(afc.getFamily()).add(c);
										}
									}
								}
							}
						}
					}
				}
			}

			// check if there are cards inserted during this call
			if (countCards == 0) {
				// countCards stays 0 only when neither the ATR scan nor any slot found a card, and
				// this check comes before the empty-map check so the two messages stay distinct.
				throw new IOException(NO_CARD_DETECTED);
			}

			// no interested cards connected
			if (retVal.isEmpty()) {
				// A family whose cards were all black-listed still has an empty entry, so the map
				// is not empty and this exception is not raised.
				throw new IOException(NO_MODULE_LOADED);
			}

			// check that at least one native driver was initialized
			int openedLibs = NativePKCS11.nativeInstancesCount();
			if (openedLibs == 0) {
				throw new IOException(NO_DRIVER_INIT);
			}

		} finally {
			// The end is logged even when an IOException or a runtime error leaves the method.
			logger.debug("retrieveCardMap() end");
		}
		return retVal;
	}

}
