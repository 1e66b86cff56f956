package it.ralvanex.ca.pkcs11.card;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.core.TokenHelper;
import it.sellatec.ellips.capi.core.TokenSpi;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.provider.SellatecSingleton;
import it.sellatec.ellips.util.ATR;
import it.sellatec.pkcs11.PKCS11Exception;
import it.sellatec.pkcs11.PKCS11Mechanism;
import it.sellatec.pkcs11.PKCS11Object;
import it.sellatec.pkcs11.PKCS11Session;
import it.sellatec.pkcs11.PKCS11SessionInfo;
import it.sellatec.pkcs11.PKCS11Slot;
import it.sellatec.pkcs11.nat.NativePKCS11;
import com.sun.jna.Platform;
import it.sellatec.vol.utils.Constants;
import it.ralvanex.ca.pcsc.SCardUtils;
import it.ralvanex.ca.utils.ConfigParameter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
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
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;

@Deprecated
public class CardUtils {

	public static final int KEY_DS = 0;
	public static final int KEY_AUTH = 1;
	public static final int KEY_CNS = 2;
	public static final int KEY_P11 = 3;

	public static final int CNSKEY_SIZE = 1024;
	public static final int DSKEY_SIZE = 2048;

	private static String mstrBlackListSerial;

	private static CardFamily lastCustomOverride = null;

	private final static Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

	public static final String NO_CARD_DETECTED = "No card detected";
	public static final String NO_MODULE_LOADED = "No module loaded";
	public static final String NO_DRIVER_INIT = "No driver initialized for identified modules";
	public static final String NO_CARD_LOADED = "No card loaded";
	public static final String NO_VALID_URL = "Not valid URL:";

	private static CardService cardService = CardService.getInstance();

	/**
	 * The service ignore Card having serial like one contains into a defined
	 * BlackList (avoid the use of problematics object).
	 *
	 * @param strBlackListSerialNumber The serial number of Card that must be
	 *                                 ignored.
	 * @return 0, or -1 on error
	 */
	@Deprecated
	public static int SetBlackList(String strBlackListSerialNumber) {
		int intRet = 0;
		try {
			mstrBlackListSerial = strBlackListSerialNumber;
		} catch (Exception ex) {
			intRet = -1;
		}

		return intRet;
	}

	/**
	 * Return a List of Card objects. If
	 * {@link #retrieveCardMap(ConfigParameter) retrieveCardMap()} fails an empty
	 * list is returned.
	 *
	 * @param conf Configuration parameters to retrieve the list of card.
	 * @return List of Card Object
	 * @see Card
	 */
	public static List<Card> retrieveCardListV2(ConfigParameter conf) {
		CardUtilsConfig setup = new CardUtilsConfig();
		setup.setP11Override(conf.getP11Override());
		setup.setIgnoreATR(conf.getIgnoreAtr());
		setup.setRuntimeType(conf.getRuntimeType());
		return retrieveCardListV2(setup);
	}

	/**
	 * Return a List of Card objects. If
	 * {@link #retrieveCardMap(it.ralvanex.ca.pkcs11.card.CardUtilsConfig)
	 * retrieveCardMap()} fails an empty list is returned.
	 *
	 * @param setup Configuration parameters to retrieve the list of card.
	 * @return List of Card Object
	 * @see Card
	 */
	public static List<Card> retrieveCardListV2(CardUtilsConfig setup) {
		List<Card> cardList = new ArrayList<>();
		try {
			Map<CardFamily, List<Card>> mapModule_CardList = retrieveCardMap(setup);

			for (List<Card> currCardList : mapModule_CardList.values()) {
				cardList.addAll(currCardList);
			}
		} catch (IOException ex) {
			logger.error("Errore metodo retrieveCardMap(): " + ex.getMessage(), ex);
			cardList.clear();
		}

		return cardList;
	}

	/**
	 * Method to initialize a retrieve Card reference for further operation. This
	 * Card is retrieved based on the Card serial number.
	 *
	 * @param card Card object to inizitalize
	 * @return Card object initialized and ready to be used, or null if not found
	 * @see Card
	 */
	public static Card refreshCard(Card card) {
		Card objRet = null;

		try {
			List<Card> objCardList = null;
			if (card.getSetup() == null && card.getConf() == null) {
				throw new CapiException("Card without any configuration!", CapiException.INTERNAL_ERR);
			}

			if (card.getConf() != null) {
				objCardList = retrieveCardListV2(card.getConf());
			} else {
				objCardList = retrieveCardListV2(card.getSetup());
			}

			if (objCardList.size() > 0) {
				logger.info("scandisco l'elenco delle card");
				for (int intCounter = 0; intCounter < objCardList.size(); intCounter++) {
					logger.info("confronto il seriale card con il seriale previsto dalla richiesta di rinnovo");
					if (objCardList.get(intCounter).getSerial().equals(card.getSerial())) {
						logger.info("card individuata");
						objRet = objCardList.get(intCounter);
						break;
					}
				}
			}
		} catch (Throwable ex) {
			logger.error("Errore in fase di recupero card valida: " + ex.getMessage());
		}

		return objRet;
	}

	/**
	 * Method to verify the Card PIN based on defined card object. This
	 * verification modify the Card state.
	 *
	 * @param objCard Card object to verify
	 * @param Pin     the PIN supposed valid for this card
	 * @return true if PIN is valid
	 * @throws PKCS11Exception to notify particular PKCS11 Error not managed inside
	 *                         Method
	 * @see Card
	 */
	public static boolean verifyPin(Card objCard, String Pin) throws PKCS11Exception {
		boolean blnReturn = false;

		if (objCard != null) {
			NativePKCS11 objPkcs11 = null;
			try {
				objPkcs11 = objCard.getCardFamily().getPKCS11(true);

				PKCS11Session Session = objCard.getSlot().openSession(PKCS11SessionInfo.RW_SESSION | PKCS11SessionInfo.SERIAL_SESSION, null, null);
				if (Session != null) {
					try {
						try {
							Session.logout();
						} catch (PKCS11Exception ex) {
							logger.debug(ex.getMessage() + " code: " + ex.getCode());
						}
						Session.login(false, Pin);
						blnReturn = true;
					} catch (PKCS11Exception ex) {
						logger.debug(ex.getMessage() + " code: " + ex.getCode());
						throw ex;
					} finally {
						if (Session != null) {
							try {
								Session.logout();
							} catch (PKCS11Exception ex) {
								logger.debug(ex.getMessage() + " code: " + ex.getCode());
							}
							Session.close();
						}
					}
				}
			} finally {
				if (objPkcs11 != null) {
					objPkcs11.libFinalizePublic();
				}
			}
		}

		return blnReturn;
	}

	/**
	 * Reset the Card PIN and PUK to the defaults of the card family. This
	 * operation modify the Card state.
	 *
	 * @param objCard   Card to reset
	 * @param strOldPuk Puk that enable card operation
	 * @return -1 if no card is given, 1 in case of success, -2 if the PUK change
	 *         fails, -3 if the PIN initialization fails.
	 * @throws PKCS11Exception to notify particular PKCS11 Error not managed inside
	 *                         Method
	 * @see Card
	 */
	public static int ResetPinPuk(Card objCard, String strOldPuk) throws PKCS11Exception {
		int intReturn = -1;

		if (objCard != null) {
			if (initPin(objCard, strOldPuk, objCard.getCardFamily().getDefaultPIN())) {
				if (changePuk(objCard, strOldPuk, objCard.getCardFamily().getDefaultPUK())) {
					intReturn = 1;
				} else {
					intReturn = -2;
				}
			} else {
				intReturn = -3;
			}
		}

		return intReturn;
	}

	/**
	 * Decrypt the Card User code with a key derived from CodiceBusta.
	 *
	 * @param CodiceBusta  the code used to derive the decryption key
	 * @param CodiceUtente the encrypted user code, Base64 encoded
	 * @return The Card user code
	 */
	public static String DecryptCodiceUtente(final String CodiceBusta, String CodiceUtente) {
		String strReturn = "";

		try {
			strReturn = Decode(CodiceBusta.getBytes("UTF-8"), Base64.decode(CodiceUtente.getBytes("UTF-8")));
			if (!strReturn.startsWith("KO-")) {
				strReturn = strReturn.substring(0, 8);
			}
		} catch (UnsupportedEncodingException ex) {
			strReturn = "KO-Errore in fase di decifratura: " + ex.getMessage();
		}

		return strReturn;
	}

	/**
	 * Decrypt the Card PIN with a key derived from CodiceBusta.
	 *
	 * @param CodiceBusta the code used to derive the decryption key
	 * @param PIN         the encrypted PIN, Base64 encoded
	 * @return The Card PIN
	 */
	public static String DecryptPIN(String CodiceBusta, String PIN) {
		String strReturn = "";

		try {
			strReturn = Decode(CodiceBusta.getBytes("UTF-8"), Base64.decode(PIN.getBytes("UTF-8")));
			if (!strReturn.startsWith("KO-")) {
				strReturn = strReturn.substring(0, 5);
			}
		} catch (UnsupportedEncodingException ex) {
			strReturn = "KO-Errore in fase di decifratura: " + ex.getMessage();
		}

		return strReturn;
	}

	/**
	 * Decrypt the Card PUK with a key derived from CodiceBusta.
	 *
	 * @param CodiceBusta the code used to derive the decryption key
	 * @param PUK         the encrypted PUK, Base64 encoded
	 * @return The Card PUK
	 */
	public static String DecryptPUK(String CodiceBusta, String PUK) {
		String strReturn = "";

		try {
			strReturn = Decode(CodiceBusta.getBytes("UTF-8"), Base64.decode(PUK.getBytes("UTF-8")));
			if (!strReturn.startsWith("KO-")) {
				strReturn = strReturn.substring(0, 8);
			}
		} catch (UnsupportedEncodingException ex) {
			strReturn = "KO-Errore in fase di decifratura: " + ex.getMessage();
		}

		return strReturn;
	}

	private static String Decode(final byte[] Codice, final byte[] ToDecode) {
		String strReturn = "";
		String strRet = "";
		byte[] bobjReturn = new byte[16];

		// the first 8 bytes of the input are the IV, bytes 16..31 the ciphertext block
		byte[] iv = new byte[16];
		byte[] ToDecodeBlock = new byte[16];

		for (int i = 0; i < 32; i++) {
			if (i < 16) {
				if (i > 7) {
					iv[i] = (byte) 0;
				} else {
					iv[i] = ToDecode[i];
				}
			} else {
				ToDecodeBlock[i - 16] = ToDecode[i];
			}
		}

		AESEngine engine = new AESEngine();

		CBCBlockCipher objCipher = new CBCBlockCipher(engine);
		PaddedBufferedBlockCipher cip2 = new PaddedBufferedBlockCipher(objCipher);
		try {
			cip2.init(false, new ParametersWithIV(new KeyParameter(SHA256(new String(Codice))), iv));
			int len = cip2.processBytes(ToDecodeBlock, 0, 16, bobjReturn, 0); // dec
			if (len == 0) {
				len = cip2.doFinal(bobjReturn, len);
			}
			strRet = new String(bobjReturn);
		} catch (Exception ex) {
			if (ex.getMessage().equals("pad block corrupted")) {
				// retry with zero byte padding
				objCipher = new CBCBlockCipher(engine);
				try {
					cip2 = new PaddedBufferedBlockCipher(objCipher, new ZeroBytePadding());
					cip2.init(false, new ParametersWithIV(new KeyParameter(SHA256(new String(Codice))), iv));
					int len = cip2.processBytes(ToDecodeBlock, 0, 16, bobjReturn, 0); // dec
					if (len == 0) {
						len = cip2.doFinal(bobjReturn, len);
					}
					strRet = new String(bobjReturn);
				} catch (Exception ex2) {
					strRet = "KO-Errore in fase di decifratura: " + ex2.getMessage();
				}
			} else {
				strRet = "KO-Errore in fase di decifratura: " + ex.getMessage();
			}
		} finally {
			strReturn = strRet;
		}
		return strReturn;
	}

	/**
	 * Install an X509 certificate to the card. Returned String admit two types of
	 * values: "OK" the certificate is installed, "KO-" card is not installed and
	 * the string after KO- prefix contains the reson of this state.
	 *
	 * @param objCard Card to use for installation
	 * @param PIN     the PIN to use for Card commands
	 * @param KeyID   the ID to assign to the certificate object
	 * @param X509    the certificate encoded into a Base64 String
	 * @return "OK" or "KO-REASON"
	 */
	public static String installX509(Card objCard, String PIN, String KeyID, String X509) {
		return _installX509(objCard, PIN, KeyID, X509);
	}

	/**
	 * Install an X509 certificate to the card. Returned String admit two types of
	 * values: "OK" the certificate is installed, "KO-" card is not installed and
	 * the string after KO- prefix contains the reson of this state.
	 * <br><b>Note:</b> This operation uses the default PIN (see
	 * {@link it.ralvanex.ca.pkcs11.card.CardFamily CardFamily} object for getting
	 * them).
	 *
	 * @param objCard Card to use for installation
	 * @param KeyID   the ID to assign to the certificate object
	 * @param X509    the certificate encoded into a Base64 String
	 * @return "OK" or "KO-REASON"
	 */
	public static String installX509(Card objCard, String KeyID, String X509) {
		return _installX509(objCard, "", KeyID, X509);
	}

	private static String _installX509(Card objCard, String PIN, String KeyID, String X509) {
		String strRet = "";

		if (objCard != null) {
			try {
				objCard = refreshedCardOrSame(objCard);

				PKCS11Session Session = objCard.getSlot().openSession(PKCS11SessionInfo.RW_SESSION | PKCS11SessionInfo.SERIAL_SESSION, null, null);
				if (Session != null) {
					try {
						try {
							Session.logout();
						} catch (PKCS11Exception ex) {
							logger.debug(ex.getMessage() + " code: " + ex.getCode());
						}
						if (PIN != null && !PIN.equals("")) {
							Session.login(false, PIN);
						} else {
							Session.login(false, objCard.getCardFamily().getDefaultPIN());
						}

						int[] intTemplate = new int[2];
						intTemplate[0] = PKCS11Object.CLASS;
						intTemplate[1] = PKCS11Object.ID;

						Object[] objTemplate = new Object[2];
						objTemplate[0] = PKCS11Object.CERTIFICATE;
						objTemplate[1] = KeyID;

						int intFound = ObjectExists(Session, intTemplate, objTemplate);

						if (intFound == 0) {
							CertificateFactory objCertFact = CertificateFactory.getInstance("X.509");
							InputStream objIn = new ByteArrayInputStream(Base64.decode(X509));

							X509Certificate objX509 = (X509Certificate) objCertFact.generateCertificate(objIn);
							ASN1Integer ser = new ASN1Integer(objX509.getSerialNumber());

							if (objX509 != null) {
								int[] intCertTemplate = new int[10];
								intCertTemplate[0] = PKCS11Object.CLASS;
								intCertTemplate[1] = PKCS11Object.CERTIFICATE_TYPE;
								intCertTemplate[2] = PKCS11Object.PRIVATE;
								intCertTemplate[3] = PKCS11Object.TOKEN;
								intCertTemplate[4] = PKCS11Object.SERIAL_NUMBER;
								intCertTemplate[5] = PKCS11Object.ID;
								intCertTemplate[6] = PKCS11Object.LABEL;
								intCertTemplate[7] = PKCS11Object.VALUE;
								intCertTemplate[8] = PKCS11Object.ISSUER;
								intCertTemplate[9] = PKCS11Object.SUBJECT;

								Object[] objCertTemplate = new Object[10];
								objCertTemplate[0] = PKCS11Object.CERTIFICATE;
								objCertTemplate[1] = PKCS11Object.X_509;
								objCertTemplate[2] = PKCS11Object.FALSE;
								objCertTemplate[3] = PKCS11Object.TRUE;
								objCertTemplate[4] = ser.getEncoded("DER");
								objCertTemplate[5] = KeyID.getBytes("UTF-8");
								objCertTemplate[6] = KeyID.getBytes("UTF-8");
								objCertTemplate[7] = objX509.getEncoded();
								objCertTemplate[8] = PrincipalUtil.getIssuerX509Principal(objX509).getEncoded();
								objCertTemplate[9] = PrincipalUtil.getSubjectX509Principal(objX509).getEncoded();

								try {
									Session.createObject(intCertTemplate, objCertTemplate);
									strRet = "OK";
								} catch (PKCS11Exception ex) {
									logger.debug(ex.getMessage() + " code: " + ex.getCode());

									strRet = "KO-" + ex.getMessage();
								}
							} else {
								strRet = "KO-Errore in fase di generazione dell'oggetto X509";
							}
						} else {
							strRet = "KO-La card contiene gi\u00e0 un certificato con la chiave indicata";
						}
					} catch (PKCS11Exception ex) {
						logger.debug(ex.getMessage() + " code: " + ex.getCode());

						strRet = "KO-Errore in fase di login alla card";
					} catch (Exception e) {
						strRet = "KO-Errore in fase di installazione del certificato";
					} finally {
						if (Session != null) {
							try {
								Session.logout();
							} catch (PKCS11Exception ex) {
								logger.debug(ex.getMessage() + " code: " + ex.getCode());
							}
							Session.close();
						}
					}
				}
			} catch (PKCS11Exception ex) {
				logger.debug(ex.getMessage() + " code: " + ex.getCode());

				strRet = "KO-Errore in fase di accesso alla card";
			}
		} else {
			strRet = "KO-Nessuna card individuata";
		}

		return strRet;
	}

	/**
	 * Change both PIN and PUK of the Card. This operation modify the Card state.
	 * Returned String admit two types of values: "OK" both codes were changed,
	 * "KO-" followed by the reason of the failure.
	 *
	 * @param objCard Card to use.
	 * @param OldPIN  the PIN to use as current in this transaction for
	 *                authentication
	 * @param NewPIN  the PIN to set after transaction
	 * @param OldPUK  the PUK to use as current in this transaction for
	 *                authentication
	 * @param NewPUK  the PUK to set after transaction
	 * @return "OK" or "KO-REASON"
	 * @throws PKCS11Exception to notify particular PKCS11 Error not managed inside
	 *                         Method
	 * @see #ResetPinPuk(it.ralvanex.ca.pkcs11.card.Card, java.lang.String)
	 */
	public static String ChangePinPuk(Card objCard, String OldPIN, String NewPIN, String OldPUK, String NewPUK)
			throws PKCS11Exception {
		String strReturn = "KO-";

		if (changePin(objCard, OldPIN, NewPIN)) {
			if (changePuk(objCard, OldPUK, NewPUK)) {
				strReturn = "OK";
			} else {
				strReturn = "KO-Fallito changePuk";
			}
		} else {
			strReturn = "KO-Fallito changePin";
		}

		return strReturn;
	}

	/**
	 * Change the PIN associated to the Card. This operation modify the Card state.
	 *
	 * @param objCard Card to use.
	 * @param oldPin  the PIN to use as current in this transaction for
	 *                authentication
	 * @param newPin  the PIN to set after transaction
	 * @return true if operation success, false otherwise
	 * @throws PKCS11Exception to notify particular PKCS11 Error not managed inside
	 *                         Method
	 */
	public static boolean changePin(Card objCard, String oldPin, String newPin) throws PKCS11Exception {
		boolean blnReturn = false;

		if (objCard != null) {
			objCard = refreshedCardOrSame(objCard);

			PKCS11Session Session = objCard.getSlot().openSession(PKCS11SessionInfo.RW_SESSION | PKCS11SessionInfo.SERIAL_SESSION, null, null);
			try {
				try {
					Session.logout();
				} catch (PKCS11Exception ex) {
					logger.debug(ex.getMessage() + " code: " + ex.getCode());
				}
				Session.login(false, oldPin);
				Session.setPIN(oldPin, newPin);
				blnReturn = true;
			} catch (PKCS11Exception ex) {
				logger.debug(ex.getMessage() + " code: " + ex.getCode());
				throw ex;
			} catch (Exception ex) {
				logger.error(ex.getMessage(), ex);
			} finally {
				if (Session != null) {
					try {
						Session.logout();
					} catch (PKCS11Exception ex) {
						logger.debug(ex.getMessage() + " code: " + ex.getCode());
					}
					Session.close();
				}
			}
		}

		return blnReturn;
	}

	/**
	 * Change the PUK associated to the Card. This operation modify the Card state.
	 *
	 * @param objCard Card to use.
	 * @param oldPuk  the PUK to use as current in this transaction for
	 *                authentication
	 * @param newPuk  the PUK to set after transaction
	 * @return true if operation success, false otherwise
	 * @throws PKCS11Exception to notify particular PKCS11 Error not managed inside
	 *                         Method
	 */
	public static boolean changePuk(Card objCard, String oldPuk, String newPuk) throws PKCS11Exception {
		boolean blnReturn = false;

		if (objCard != null) {
			objCard = refreshedCardOrSame(objCard);

			PKCS11Session Session = objCard.getSlot().openSession(PKCS11SessionInfo.RW_SESSION | PKCS11SessionInfo.SERIAL_SESSION, null, null);
			try {
				try {
					Session.logout();
				} catch (PKCS11Exception ex) {
					logger.debug(ex.getMessage() + " code: " + ex.getCode());
				}
				Session.login(true, oldPuk);
				Session.setPIN(oldPuk, newPuk);
				blnReturn = true;
			} catch (PKCS11Exception ex) {
				logger.debug(ex.getMessage() + " code: " + ex.getCode());
				throw ex;
			} catch (Exception ex) {
				logger.error(ex.getMessage(), ex);
			} finally {
				if (Session != null) {
					try {
						Session.logout();
					} catch (PKCS11Exception ex) {
						logger.debug(ex.getMessage() + " code: " + ex.getCode());
					}
					Session.close();
				}
			}
		}

		return blnReturn;
	}

	/**
	 * Set a new PIN on the Card authenticating with the PUK. This operation modify
	 * the Card state.
	 *
	 * @param objCard Card to use.
	 * @param Puk     the PUK to use as current in this transaction for
	 *                authentication
	 * @param newPin  the PIN to set up
	 * @return true if operation success, false otherwise
	 * @throws PKCS11Exception to notify particular PKCS11 Error not managed inside
	 *                         Method
	 */
	public static boolean initPin(Card objCard, String Puk, String newPin) throws PKCS11Exception {
		boolean blnReturn = false;

		if (objCard != null) {
			objCard = refreshedCardOrSame(objCard);

			PKCS11Session Session = objCard.getSlot().openSession(PKCS11SessionInfo.RW_SESSION | PKCS11SessionInfo.SERIAL_SESSION, null, null);
			try {
				try {
					Session.logout();
				} catch (PKCS11Exception ex) {
					logger.debug(ex.getMessage() + " code: " + ex.getCode());
				}
				Session.login(true, Puk);
				Session.initPIN(newPin);
				blnReturn = true;
			} catch (PKCS11Exception ex) {
				logger.debug(ex.getMessage() + " code: " + ex.getCode());
				throw ex;
			} catch (Exception ex) {
				logger.error(ex.getMessage(), ex);
			} finally {
				if (Session != null) {
					try {
						Session.logout();
					} catch (PKCS11Exception ex) {
						logger.debug(ex.getMessage() + " code: " + ex.getCode());
					}
					Session.close();
				}
			}
		}

		return blnReturn;
	}

	/**
	 * Generate keys for CNS, DS, AUTH. This operation modify the Card state.
	 *
	 * @param objCard Card to use for generation.
	 * @param PIN     the PIN to use; if empty the default PIN of the card family
	 *                is used.
	 * @param Type    Define the key type (KEY_DS, KEY_AUTH, KEY_CNS, KEY_P11)
	 * @param Size    size of the key to generate
	 * @param baseId  preferred key id
	 * @return the ID of the generated key or "KO-REASON"
	 */
	public static String generateKey(Card objCard, String PIN, int Type, int Size, int baseId) {
		return _generateKey(objCard, PIN, Type, Size, baseId);
	}

	/**
	 * Generate keys for CNS, DS, AUTH. This operation modify the Card state.
	 *
	 * @param objCard Card to use for generation.
	 * @param PIN     the PIN to use; if empty the default PIN of the card family
	 *                is used.
	 * @param Type    Define the key type (KEY_DS, KEY_AUTH, KEY_CNS, KEY_P11)
	 * @param Size    size of the key to generate
	 * @return the ID of the generated key or "KO-REASON"
	 */
	public static String generateKey(Card objCard, String PIN, int Type, int Size) {
		return _generateKey(objCard, PIN, Type, Size, -1);
	}

	/**
	 * Generate keys for CNS, DS, AUTH using the default PIN associated to the
	 * Card. This operation modify the Card state.
	 * <br><b>Note:</b> This operation uses the default PIN (see
	 * {@link it.ralvanex.ca.pkcs11.card.CardFamily CardFamily} object for getting
	 * them).
	 *
	 * @param objCard Card to use for generation.
	 * @param Type    Define the key type (KEY_DS, KEY_AUTH, KEY_CNS, KEY_P11)
	 * @param Size    size of the key to generate
	 * @return the ID of the generated key or "KO-REASON"
	 * @see CardFamily
	 */
	public static String generateKey(Card objCard, int Type, int Size) {
		return _generateKey(objCard, "", Type, Size, -1);
	}

	private static String _generateKey(Card objCard, String PIN, int Type, int Size, int baseId) {
		String strRet = "";

		if (objCard != null) {
			try {
				objCard = refreshedCardOrSame(objCard);

				PKCS11Session Session = objCard.getSlot().openSession(PKCS11SessionInfo.RW_SESSION | PKCS11SessionInfo.SERIAL_SESSION, null, null);
				if (Session != null) {
					try {

						boolean blnPIN = (PIN != null ? true : false);
						blnPIN = blnPIN && (!PIN.equals("") ? true : false);

						if (blnPIN) {
							LoginUser(Session, PIN);
						} else {
							LoginUser(Session, objCard.getCardFamily().getDefaultPIN());
						}

						strRet = GenerateKeyPair(Session, Type, Size, objCard.getCardFamily().getSelected_lib().getDrive(),
								baseId);
					} catch (Exception ex) {
						strRet = "KO-" + CardUtils.class.getName() + "-" + ex.getMessage();
					}
				}

				if (Session != null) {
					try {
						Session.logout();
					} catch (PKCS11Exception ex) {
						logger.debug(ex.getMessage() + " code: " + ex.getCode());
					}
					Session.close();
				}
			} catch (PKCS11Exception ex) {
				logger.debug(ex.getMessage() + " code: " + ex.getCode());

				strRet = "KO-" + CardUtils.class.getName() + "-" + ex.getMessage();
			} catch (Exception ex) {
				strRet = "KO-" + CardUtils.class.getName() + "-" + ex.getMessage();
			}
		} else {
			strRet = "KO-" + CardUtils.class.getName() + "-Errore nessuna card individuata";
		}

		return strRet;
	}

	private static String GenerateKeyPair(PKCS11Session session, int KeyType, int Size, String LibName, int forcedBaseId) {
		long[] keyref = null;
		int BaseID = Math.max(0, forcedBaseId);
		String ID = "";
		String LabelPub = "";
		String LabelPriv = "";
		String strReturn = "";
		String strRet = "KO-Errore generico in fase di generazione chiave";
		int error = 0;

		try {
			if (session != null) {
				// verify the modulus of the generated keys
				boolean bCheckModLen = true;

				// key IDs present before the generation, used to find the ID of the new key
				ObjectsInfo infoKeyIDsBefore = retrieveKeysIDList(session, true);

				switch (KeyType) {
					case KEY_DS:
						if (LibName.contains("asepkcs")) {
							ID = "Firma" + String.valueOf(BaseID);
							LabelPub = "Firma" + String.valueOf(BaseID);
							LabelPriv = "Firma" + String.valueOf(BaseID);
						} else {
							ID = "DS" + String.valueOf(BaseID);
							LabelPub = "DS" + String.valueOf(BaseID);
							LabelPriv = "DS" + String.valueOf(BaseID);
						}
						break;
					case KEY_AUTH:
						ID = "AUTH" + String.valueOf(BaseID);
						LabelPub = "AUTH" + String.valueOf(BaseID);
						LabelPriv = "AUTH" + String.valueOf(BaseID);
						break;
					case KEY_CNS:
						ID = "CNS" + String.valueOf(BaseID);
						LabelPub = "CNS" + String.valueOf(BaseID);
						LabelPriv = "CNS" + String.valueOf(BaseID);
						break;
					case KEY_P11:
						ID = "FP11" + String.valueOf(BaseID);
						LabelPub = "FP11" + String.valueOf(BaseID);
						LabelPriv = "FP11" + String.valueOf(BaseID);
						break;
				}

				int[] intTemplate = new int[2];
				intTemplate[0] = PKCS11Object.CLASS;
				intTemplate[1] = PKCS11Object.ID;

				Object[] objTemplate = new Object[2];
				objTemplate[0] = PKCS11Object.PRIVATE_KEY;
				objTemplate[1] = ID;

				while (ObjectExists(session, intTemplate, objTemplate) == 1) {
					BaseID++;
					switch (KeyType) {
						case KEY_DS:
							if (LibName.contains("asepkcs")) {
								ID = "Firma" + String.valueOf(BaseID);
								LabelPub = "Firma" + String.valueOf(BaseID);
								LabelPriv = "Firma" + String.valueOf(BaseID);
							} else {
								ID = "DS" + String.valueOf(BaseID);
								LabelPub = "DS" + String.valueOf(BaseID);
								LabelPriv = "DS" + String.valueOf(BaseID);
							}
							break;
						case KEY_AUTH:
							ID = "AUTH" + String.valueOf(BaseID);
							LabelPub = "AUTH" + String.valueOf(BaseID);
							LabelPriv = "AUTH" + String.valueOf(BaseID);
							break;
						case KEY_CNS:
							ID = "CNS" + String.valueOf(BaseID);
							LabelPub = "CNS" + String.valueOf(BaseID);
							LabelPriv = "CNS" + String.valueOf(BaseID);
							break;
						case KEY_P11:
							ID = "FP11" + String.valueOf(BaseID);
							LabelPub = "FP11" + String.valueOf(BaseID);
							LabelPriv = "FP11" + String.valueOf(BaseID);
							break;
					}
					objTemplate[1] = ID;
					if (BaseID > 9) {
						error = 1;
						break;
					}
				}

				if (error == 0) {
					Integer pub = PKCS11Object.PUBLIC_KEY;
					Integer priv = PKCS11Object.PRIVATE_KEY;

					Boolean decryptVal = false;
					Boolean wrapVal = false;

					if (KeyType != KEY_DS) {
						decryptVal = true;
						wrapVal = true;
					}

					int[] intPubKeyTemplate = new int[11];
					intPubKeyTemplate[0] = PKCS11Object.CLASS;
					intPubKeyTemplate[1] = PKCS11Object.ID;
					intPubKeyTemplate[2] = PKCS11Object.PRIVATE;
					intPubKeyTemplate[3] = PKCS11Object.TOKEN;
					intPubKeyTemplate[4] = PKCS11Object.LABEL;
					intPubKeyTemplate[5] = PKCS11Object.ENCRYPT;
					intPubKeyTemplate[6] = PKCS11Object.VERIFY;
					intPubKeyTemplate[7] = PKCS11Object.WRAP;
					intPubKeyTemplate[8] = PKCS11Object.MODULUS_BITS;
					intPubKeyTemplate[9] = PKCS11Object.PUBLIC_EXPONENT;
					intPubKeyTemplate[10] = PKCS11Object.VERIFY_RECOVER;

					Object[] objPubKeyTemplate = new Object[11];
					objPubKeyTemplate[0] = pub;				 		 // class
					objPubKeyTemplate[1] = ID.getBytes();	         // id
					objPubKeyTemplate[2] = PKCS11Object.FALSE; 	     // private
					objPubKeyTemplate[3] = PKCS11Object.TRUE;		 // token
					objPubKeyTemplate[4] = LabelPub;				 // label
					objPubKeyTemplate[5] = decryptVal;        		 // encrypt
					objPubKeyTemplate[6] = PKCS11Object.TRUE;		 // verify
					objPubKeyTemplate[7] = wrapVal;					 // wrap
					objPubKeyTemplate[8] = Size;                     // modulus_bits
					objPubKeyTemplate[9] = new BigInteger("65537");  // public_exponent
					objPubKeyTemplate[10] = PKCS11Object.TRUE;       // verify_recover

					int[] intPriKeyTemplate = new int[10];
					intPriKeyTemplate[0] = PKCS11Object.CLASS;
					intPriKeyTemplate[1] = PKCS11Object.ID;
					intPriKeyTemplate[2] = PKCS11Object.PRIVATE;
					intPriKeyTemplate[3] = PKCS11Object.TOKEN;
					intPriKeyTemplate[4] = PKCS11Object.LABEL;
					intPriKeyTemplate[5] = PKCS11Object.SENSITIVE;
					intPriKeyTemplate[6] = PKCS11Object.DECRYPT;
					intPriKeyTemplate[7] = PKCS11Object.SIGN;
					intPriKeyTemplate[8] = PKCS11Object.UNWRAP;
					intPriKeyTemplate[9] = PKCS11Object.SIGN_RECOVER;

					Object[] objPriKeyTemplate = new Object[10];
					objPriKeyTemplate[0] = priv;				// class
					objPriKeyTemplate[1] = ID.getBytes();		// id
					objPriKeyTemplate[2] = PKCS11Object.TRUE; 	// private
					objPriKeyTemplate[3] = PKCS11Object.TRUE;	// token
					objPriKeyTemplate[4] = LabelPriv;			// label
					objPriKeyTemplate[5] = PKCS11Object.TRUE;	// sensitive
					objPriKeyTemplate[6] = decryptVal;        	// decrypt
					objPriKeyTemplate[7] = PKCS11Object.TRUE; 	// sign
					objPriKeyTemplate[8] = wrapVal;				// unwrap
					objPriKeyTemplate[9] = PKCS11Object.TRUE; 	// sign_recover

					int trials = 5;

					logger.debug("start with key generation trials (" + trials + ")");
					try {
						if (bCheckModLen) {
							boolean bGenerationBitsOk = false;
							for (int iTry = 0; iTry < trials; iTry++) {
								logger.debug("trial " + iTry + "...");
								PKCS11Object[] objects = session.generateKeyPair(PKCS11Mechanism.RSA_PKCS_KEY_PAIR_GEN, null, intPubKeyTemplate, objPubKeyTemplate,
										intPriKeyTemplate, objPriKeyTemplate);

								logger.debug("generation done. now check consistency");
								// check modulus bit size is correct
								int nBitsKey0 = objects[0].getBigIntegerAttributeValue(PKCS11Object.MODULUS).bitLength();
								int nBitsKey1 = objects[1].getBigIntegerAttributeValue(PKCS11Object.MODULUS).bitLength();
								if (nBitsKey0 != Size || nBitsKey1 != Size)
								{
									objects[0].destroy();
									objects[1].destroy();
									logger.error(String.format("errore %d: le chiavi dovevano essere a %d bit. La chiave 0 e' a %d bit e la chiave 1 e' a %d bit",
											iTry, Size, nBitsKey0, nBitsKey1));
									continue;
								}

								// check modulus first byte is > zero
								BigInteger shifted0 = objects[0].getBigIntegerAttributeValue(PKCS11Object.MODULUS).shiftRight(nBitsKey0 - 8);
								if (shifted0.intValue() == 0) {
									objects[0].destroy();
									objects[1].destroy();
									logger.error(String.format("errore %d: La chiave 0 e' lunga %d bit ma il primo byte \u00e8 a zero", iTry, nBitsKey0));
									continue;
								}
								BigInteger shifted1 = objects[1].getBigIntegerAttributeValue(PKCS11Object.MODULUS).shiftRight(nBitsKey1 - 8);
								if (shifted1.intValue() == 0) {
									objects[0].destroy();
									objects[1].destroy();
									logger.error(String.format("errore %d: La chiave 1 e' lunga %d bit ma il primo byte \u00e8 a zero", iTry, nBitsKey1));
									continue;
								}

								logger.info("chiavi generate con la dimensione richiesta");
								bGenerationBitsOk = true;
								break;
							}
							if (bGenerationBitsOk == false) {
								strRet = "KO-Errore generazione chiave " + ID + ". Dimensione chiave non conforme alla richiesta";
							} else {
								logger.debug("search for created key ID...");
								ObjectsInfo infoKeyIDsAfter = retrieveKeysIDList(session, true);
								for (int iAfterId = 0; iAfterId < infoKeyIDsAfter.getIDs().size(); iAfterId++) {
									String curId = infoKeyIDsAfter.getIDs().get(iAfterId);
									boolean bFound = false;
									for (int iBeforeId = 0; iBeforeId < infoKeyIDsBefore.getIDs().size();
											iBeforeId++) {
										if (curId.equals(infoKeyIDsBefore.getIDs().get(iBeforeId))) {
											bFound = true;
											break;
										}
									}

									if (bFound == false) {
										strRet = curId;
										logger.debug("key ID is: " + strRet);
										break;
									}
								}
							}
						} else {
							session.generateKeyPair(PKCS11Mechanism.RSA_PKCS_KEY_PAIR_GEN, null, intPubKeyTemplate, objPubKeyTemplate,
									intPriKeyTemplate, objPriKeyTemplate);

							strRet = ID;
						}
					} catch (Exception ex) {
						strRet = "KO-Errore generazione chiave " + ID + ": " + ex.getMessage();
					}
				} else {
					strRet = "KO-" + CardUtils.class.getName() + "Errore in fase di generazione chiave: elenco chiavi esaurito";
				}
			} else {
				strRet = "KO-" + CardUtils.class.getName() + "Errore in fase di generazione chiave: sessione non valida";
			}
		} catch (Exception ex) {
			strRet = "KO-" + CardUtils.class.getName() + "Errore in fase di generazione chiave: " + ex.getMessage();
			strReturn = strRet;
		} finally {
			strReturn = strRet;
		}

		return strReturn;
	}

	/**
	 * Check for existence of a PKCS11 object. Object is defined by a set of
	 * parameters definied into the Template.
	 *
	 * @param objCard     Card to use for check.
	 * @param intTemplate attribute types that compose the template used to find
	 *                    an Object.
	 * @param objTemplate values matching the attribute types of intTemplate.
	 * @param strPIN      PIN used to authentication
	 * @return -1 in case of PKCS11 errors, otherwise 0
	 */
	public static int existObject(Card objCard, int[] intTemplate, Object[] objTemplate, String strPIN) {
		int intReturn = 0;
		int intTemp = 0;

		try {
			PKCS11Session Session = null;

			try {
				Session = objCard.getSlot().openSession(PKCS11SessionInfo.RW_SESSION | PKCS11SessionInfo.SERIAL_SESSION, null, null);
				LoginUser(Session, strPIN);

				if (Session != null && intTemp == 0) {
					intTemp = ObjectExists(Session, intTemplate, objTemplate);
				}
			} catch (PKCS11Exception ex) {
				logger.debug(ex.getMessage() + " code: " + ex.getCode());

				intTemp = -1;
			} finally {
				if (Session != null) {
					try {
						Session.logout();
					} catch (PKCS11Exception ex) {
					}
					Session.close();
				}
			}
		} catch (PKCS11Exception ex) {
			logger.debug(ex.getMessage() + " code: " + ex.getCode());

			intTemp = -1;
		} finally {
			intReturn = intTemp;
		}

		return intReturn;
	}

	private static int ObjectExists(PKCS11Session Session, int[] intTemplate, Object[] objTemplate) {
		int intReturn = 0;
		int intTemp = 0;

		try {
			Session.findObjectsInit(intTemplate, objTemplate);

			PKCS11Object objFound = Session.findObject();

			Session.findObjectsFinal();

			if (objFound != null) {
				intTemp = 1;
			}
		} catch (PKCS11Exception ex) {
			logger.debug(ex.getMessage() + " code: " + ex.getCode());

			intTemp = -1;
		} finally {
			intReturn = intTemp;
		}

		return intReturn;
	}

	/**
	 * Removing the plus character from a String (used to build the DN of a CSR)
	 *
	 * @param s String value
	 * @return String without plus character
	 */
	private static String formatPlus(String s) {
		char[] c = s.toCharArray();
		String s1 = "";

		for (int i = 0; i <= c.length - 1; i++) {
			if (c[i] != '+') {
				s1 = s1 + c[i];
			}
		}
		return s1;
	}

	/**
	 * @return an Hex string left padded with zeros to length "lunghezza".
	 */
	private static String getHexFromNumber(int Numero, int lunghezza) {
		String strReturn = "";

		String strHexString = Integer.toHexString(Numero);
		for (int i = 1; i <= lunghezza; i++) {
			if (strHexString.length() < lunghezza) {
				strHexString = "0" + strHexString;
			}
		}
		strReturn = strHexString;

		return strReturn;
	}

	/**
	 * Remove the PData object file for the card represented by the input object.
	 *
	 * @param objCard Card used for destroy PDATA operation
	 * @param PIN     the PIN used for destroy PDATA operation
	 *
	 * @return "OK", "KO-REASON" or an empty string if no data object is found
	 */
	public static String destroyUserDataFile(Card objCard, String PIN) {
		String strReturn = "";
		String strUserHash = "";
		String strRet = "";

		try {
			if (objCard != null) {
				PKCS11Session Session = null;
				try {
					Session = objCard.getSlot().openSession(PKCS11SessionInfo.RW_SESSION | PKCS11SessionInfo.SERIAL_SESSION, null, null);
				} catch (PKCS11Exception ex) {
					logger.debug(ex.getMessage() + " code: " + ex.getCode());

					strRet = "KO-Errore in fase di apertura sessione: " + ex.getMessage();
				}

				if (Session != null) {
					try {
						if (strRet.equals("")) {
							LoginUser(Session, PIN);

							int[] intTemplate = new int[1];
							intTemplate[0] = PKCS11Object.CLASS;

							Object[] objTemplate = new Object[1];
							objTemplate[0] = PKCS11Object.DATA;

							Session.findObjectsInit(intTemplate, objTemplate);
							PKCS11Object objFound = Session.findObject();
							Session.findObjectsFinal();

							if (objFound != null) {
								objFound.destroy();

								if (ObjectExists(Session, intTemplate, objTemplate) != 1) {
									strRet = "OK";
								} else {
									strRet = "KO-Errore in fase di cancellazione PDATA";
								}
							}
						}
					} catch (PKCS11Exception ex) {
						logger.debug(ex.getMessage() + " code: " + ex.getCode());

						strRet = "KO-Errore in fase di Login: " + ex.getMessage();
					} finally {
						if (Session != null) {
							try {
								Session.logout();
							} catch (PKCS11Exception ex) {
								logger.debug(ex.getMessage() + " code: " + ex.getCode());
							}
							Session.close();
						}
					}
				}
			}
		} catch (Exception ex) {
			strRet = "KO-" + ex.getMessage();
		} finally {
			if (strRet.equals("")) {
				strReturn = strUserHash;
			} else {
				strReturn = strRet;
			}
		}

		return strReturn;
	}

	public static String retrieveCertificate(PKCS11Session Session, int[] intTemplate, Object[] objTemplate) {
		String strReturn = "";
		String strRet = "KO-Errore in fase di recupero certificato da rimuovere";

		try {
			if (Session != null) {
				if (ObjectExists(Session, intTemplate, objTemplate) == 1) {
					Session.findObjectsInit(intTemplate, objTemplate);
					PKCS11Object objFound = Session.findObject();
					Session.findObjectsFinal();

					byte[] value;
					value = objFound.getByteArrayAttributeValue(PKCS11Object.VALUE);
					strRet = new String(Base64.encode(value));
				} else {
					strRet = "";
				}
			}
		} catch (Exception ex) {
			strRet = "KO-" + ex.getMessage();
		} finally {
			strReturn = strRet;
		}

		return strReturn;
	}

	/**
	 * Recupero CERTIFICATE corrispondente ad una chiave.
	 *
	 * @param objCard     Card dalla quale recuperare CERTIFICATE
	 * @param intTemplate tipi di attributo sui quali concentrare la ricerca.
	 * @param objTemplate valori sui quali concentrare la ricerca.
	 * @return CERTIFICATE selezionato
	 */
	public static String retrieveCertificate(Card objCard, int[] intTemplate, Object[] objTemplate) {
		String strReturn = "";
		String strRet = "KO-Errore in fase di recupero certificato da rimuovere";

		try {
			if (objCard != null) {
				PKCS11Session Session = null;
				try {
					Session = objCard.getSlot().openSession(PKCS11SessionInfo.RW_SESSION | PKCS11SessionInfo.SERIAL_SESSION, null, null);
				} catch (PKCS11Exception ex) {
					logger.debug(ex.getMessage() + " code: " + ex.getCode());

					strRet = "KO-Errore in fase di apertura sessione: " + ex.getMessage();
				}

				if (Session != null) {
					try {
						strRet = retrieveCertificate(Session, intTemplate, objTemplate);
					} catch (PKCS11Exception ex) {
						logger.debug(ex.getMessage() + " code: " + ex.getCode());

						strRet = "KO-Errore in fase di apertura sessione: " + ex.getMessage();
					} finally {
						if (Session != null) {
							try {
								Session.logout();
							} catch (PKCS11Exception ex) {
								logger.debug(ex.getMessage() + " code: " + ex.getCode());
							}
							Session.close();
						}
					}
				}
			}
		} catch (Exception ex) {
			strRet = "KO-" + ex.getMessage();
		} finally {
			strReturn = strRet;
		}

		return strReturn;
	}

	/**
	 * Recupero CERTIFICATE corrispondente ad una chiave.
	 *
	 * @param objCard Card per la quale recuperare il CERTIFICATE.
	 * @param KeyID   String contente l'id della chiave corrispondente al
	 *                CERTIFICATE da individuare.
	 * @return String content CERTIFICATE, empty String if no certificates found or
	 *         "KO-[REASON]" if some error occurs.
	 */
	public static String retrieveCertificate(Card objCard, String KeyID) {
		String strRet = "KO-Errore in fase di recupero certificato da rimuovere";

		try {
			if (objCard != null) {
				int[] intTemplate = new int[2];
				intTemplate[0] = PKCS11Object.CLASS;
				intTemplate[1] = PKCS11Object.ID;

				Object[] objTemplate = new Object[2];
				objTemplate[0] = PKCS11Object.CERTIFICATE;
				objTemplate[1] = KeyID;

				strRet = retrieveCertificate(objCard, intTemplate, objTemplate);
			}
		} catch (Exception ex) {
			strRet = "KO-" + ex.getMessage();
		}

		return strRet;
	}

	/**
	 * @param objCard     Card ulla quale ricercare certificati
	 * @param intTemplate Template per la ricerca
	 * @param objTemplate Template per la ricerca
	 * @return List of informations on object as CertificateInfo object.
	 */
	public static List<CertificateInfo> retrieveCertificates(Card objCard, int[] intTemplate, Object[] objTemplate) {
		List<CertificateInfo> lstReturn = null;
		List<CertificateInfo> lstRet = new ArrayList<>();

		try {
			if (objCard != null) {
				PKCS11Session Session = null;
				try {
					Session = objCard.getSlot().openSession(PKCS11SessionInfo.RW_SESSION | PKCS11SessionInfo.SERIAL_SESSION, null, null);
					if (Session != null) {
						if (ObjectExists(Session, intTemplate, objTemplate) > 0) {
							Session.findObjectsInit(intTemplate, objTemplate);
							PKCS11Object obj = null;
							while ((obj = Session.findObject()) != null) {
								byte[] value;
								value = obj.getByteArrayAttributeValue(PKCS11Object.VALUE);
								byte[] id = obj.getByteArrayAttributeValue(PKCS11Object.ID);

								CertificateInfo objInfo = new CertificateInfo();
								objInfo.setX509(new String(Base64.encode(value)));
								objInfo.setID(new String(id));

								lstRet.add(objInfo);
							}
						}
					}
				} catch (PKCS11Exception ex) {
					logger.debug(ex.getMessage() + " code: " + ex.getCode());
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				} finally {
					if (Session != null) {
						try {
							Session.logout();
						} catch (PKCS11Exception ex) {
							logger.debug(ex.getMessage() + " code: " + ex.getCode());
						}
						Session.close();
					}
				}
			}
		} catch (Exception ex) {
		} finally {
			lstReturn = lstRet;
		}

		return lstReturn;
	}

	private static ObjectsInfo retrieveKeysIDList(PKCS11Session session, boolean blnPrivate) {
		logger.debug("get IDs list");

		ObjectsInfo objRet = new ObjectsInfo();
		objRet.setEsito("OK");
		objRet.setTipo("PubKey");

		if (blnPrivate) {
			objRet.setTipo("PriKey");
		}

		try {
			int[] intTemplate = new int[1];
			intTemplate[0] = PKCS11Object.CLASS;

			Object[] objTemplate = new Object[1];
			objTemplate[0] = PKCS11Object.PRIVATE_KEY;

			if (blnPrivate) {
				objTemplate[0] = PKCS11Object.PRIVATE_KEY;
			} else {
				objTemplate[0] = PKCS11Object.PUBLIC_KEY;
			}

			if (ObjectExists(session, intTemplate, objTemplate) > 0) {
				logger.debug("some ids are present");

				session.findObjectsInit(intTemplate, objTemplate);
				logger.debug("ids found");

				try {
					PKCS11Object obj = null;
					while ((obj = session.findObject()) != null) {
						String id = new String(obj.getByteArrayAttributeValue(PKCS11Object.ID), "UTF-8");
						objRet.getIDs().add(id);
					}
				} catch (PKCS11Exception ex) {
					logger.debug(ex.getMessage() + " code: " + ex.getCode());
					throw ex;
				} finally {
					session.findObjectsFinal();
				}
			} else {
				objRet.setEsito("OK");
			}
		} catch (PKCS11Exception ex) {
			logger.debug(ex.getMessage() + " code: " + ex.getCode());
			objRet.setEsito("KO-" + ex.getMessage());
		} catch (UnsupportedEncodingException ex) {
			objRet.setEsito("KO-" + ex.getMessage());
		}

		logger.debug(objRet.getIDs().size() + " ids returned to caller");

		return objRet;
	}

	/**
	 * Return a list of IDs. An ID represent 0 or more pair of Private Key - Public
	 * Key. ID list could be more than 1 in case of a lot of keys was generated for
	 * the same card.
	 *
	 * @param objCard    Card ulla quale individuare elenco ID chiavi
	 * @param strPIN     PIN da utilizzare durante il recupero elenco
	 * @param blnPrivate Choose the type of key to consider, if it is a private key or not.
	 * @return Elenco ID delle chiavi
	 */
	public static ObjectsInfo retrieveKeysIDList(Card objCard, String strPIN, boolean blnPrivate) {
		ObjectsInfo objReturn = new ObjectsInfo();

		try {
			if (objCard != null) {
				PKCS11Session session = null;

				try {
					objCard = refreshedCardOrSame(objCard);
					session = objCard.getSlot().openSession(PKCS11SessionInfo.RW_SESSION | PKCS11SessionInfo.SERIAL_SESSION, null, null);
					if (session != null) {
						LoginUser(session, strPIN);

						objReturn = retrieveKeysIDList(session, blnPrivate);
					}
				} catch (PKCS11Exception ex) {
					logger.debug(ex.getMessage() + " code: " + ex.getCode());

					objReturn.setEsito("KO-" + ex.getMessage());
				} finally {
					if (session != null) {
						try {
							session.logout();
						} catch (PKCS11Exception ex) {
							logger.debug(ex.getMessage() + " code: " + ex.getCode());
						}
						session.close();
					}
				}
			} else {
				objReturn.setEsito("KO-Errore in fase listing chiavi");
			}
		} catch (Exception ex) {
			objReturn.setEsito("KO-" + ex.getMessage());
			objReturn.setIDs(null);
		}

		return objReturn;
	}

	/**
	 *
	 * @param objCard Card ulla quale individuare elenco ID certificati
	 * @param strPIN  PIN da utilizzare durante il recupero elenco
	 * @return Elenco ID dei certificati
	 */
	public static ObjectsInfo retrieveCertsIDList(Card objCard, String strPIN) {
		ObjectsInfo objReturn = null;

		ObjectsInfo objRet = new ObjectsInfo();
		objRet.setEsito("OK");
		objRet.setTipo("Cert");

		try {
			if (objCard != null) {
				PKCS11Session Session = null;

				try {
					Session = objCard.getSlot().openSession(PKCS11SessionInfo.RW_SESSION | PKCS11SessionInfo.SERIAL_SESSION, null, null);
					if (Session != null) {
						try {
							LoginUser(Session, strPIN);

							int[] intTemplate = new int[1];
							intTemplate[0] = PKCS11Object.CLASS;

							Object[] objTemplate = new Object[1];
							objTemplate[0] = PKCS11Object.CERTIFICATE;

							if (ObjectExists(Session, intTemplate, objTemplate) > 0) {
								Session.findObjectsInit(intTemplate, objTemplate);

								PKCS11Object obj = null;
								while ((obj = Session.findObject()) != null) {
									String id = new String(obj.getByteArrayAttributeValue(PKCS11Object.ID), "UTF-8");
									objRet.getIDs().add(id);
								}
							} else {
								objRet.setEsito("OK");
							}
						} catch (PKCS11Exception ex) {
							logger.debug(ex.getMessage() + " code: " + ex.getCode());

							objRet.setEsito("KO-" + ex.getMessage());
						} finally {
							if (Session != null) {
								try {
									Session.logout();
								} catch (PKCS11Exception ex) {
									logger.debug(ex.getMessage() + " code: " + ex.getCode());
								}
								Session.close();
							}
						}
					}
				} catch (PKCS11Exception ex) {
					logger.debug(ex.getMessage() + " code: " + ex.getCode());

					objRet.setEsito("KO-" + ex.getMessage());
				}
			} else {
				objRet.setEsito("KO-Errore in fase listing certificati");
			}
		} catch (Exception ex) {
			objRet.setEsito("KO-" + ex.getMessage());
			objRet.setIDs(null);
		} finally {
			objReturn = objRet;
		}

		return objReturn;
	}

	/**
	 *
	 * @param objCard     Card ulla quale ricercare datafiles
	 * @param intTemplate Template per la ricerca
	 * @param objTemplate Template per la ricerca
	 * @return List of informations on object as DataFileInfo object.
	 */
	public static List<DataFileInfo> retrieveDataFiles(Card objCard, int[] intTemplate, Object[] objTemplate) {
		List<DataFileInfo> lstReturn = null;
		List<DataFileInfo> lstRet = new ArrayList<>();

		try {
			if (objCard != null) {
				PKCS11Session Session = null;
				try {
					Session = objCard.getSlot().openSession(PKCS11SessionInfo.RW_SESSION | PKCS11SessionInfo.SERIAL_SESSION, null, null);
					if (Session != null) {
						if (ObjectExists(Session, intTemplate, objTemplate) > 0) {
							Session.findObjectsInit(intTemplate, objTemplate);
							PKCS11Object obj = null;
							while ((obj = Session.findObject()) != null) {
								byte[] value;
								value = obj.getByteArrayAttributeValue(PKCS11Object.VALUE);
								byte[] id = obj.getByteArrayAttributeValue(PKCS11Object.ID);

								DataFileInfo objInfo = new DataFileInfo();
								objInfo.setContent(new String(Base64.encode(value)));
								objInfo.setID(new String(id));

								lstRet.add(objInfo);
							}
						}
					}
				} catch (PKCS11Exception ex) {
					logger.debug(ex.getMessage() + " code: " + ex.getCode());
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				} finally {
					if (Session != null) {
						try {
							Session.logout();
						} catch (PKCS11Exception ex) {
							logger.debug(ex.getMessage() + " code: " + ex.getCode());
						}
						Session.close();
					}
				}
			}
		} catch (Exception ex) {
		} finally {
			lstReturn = lstRet;
		}

		return lstReturn;
	}

	/**
	 * Return the value of PDATA stored into the token corresponded to objCard
	 * parameter represented the token in use.
	 *
	 * @param objCard Card containing PData object
	 * @return The content of PData Value attribute or empty string "" if the object
	 *         is not present or the String "KO-" in case of some errors.
	 */
	public static String retrieveUserDataFile(Card objCard) {
		String strReturn = "";
		String strUserHash = "";
		String strRet = "";

		try {
			logger.info("Inizio retrieveUserDataFile");
			if (objCard != null) {
				PKCS11Session Session = null;
				try {
					logger.info("Apro sessione");
					Session = objCard.getSlot().openSession(PKCS11SessionInfo.RW_SESSION | PKCS11SessionInfo.SERIAL_SESSION, null, null);
				} catch (PKCS11Exception ex) {
					logger.debug(ex.getMessage() + " code: " + ex.getCode());

					strRet = "KO-Errore in fase di apertura sessione: " + ex.getMessage();
				}

				if (Session != null) {
					if (strRet.equals("")) {
						logger.info("Sessione aperta");
						try {
							if (strRet.equals("")) {
								logger.info("Ricerco PDATA");
								int[] intTemplate = new int[1];
								intTemplate[0] = PKCS11Object.CLASS;

								Object[] objTemplate = new Object[1];
								objTemplate[0] = PKCS11Object.DATA;

								if (ObjectExists(Session, intTemplate, objTemplate) == 1) {
									logger.info("PDATA Individuato");

									Session.findObjectsInit(intTemplate, objTemplate);
									logger.info("FindObjectsInit eseguito");
									PKCS11Object objFound = Session.findObject();
									logger.info("FindObjects eseguito");
									Session.findObjectsFinal();
									logger.info("FindObjectsFinal eseguito");

									logger.info("Recupero attributo VALUE");
									strRet = new String(objFound.getByteArrayAttributeValue(PKCS11Object.VALUE));
									logger.info("Recupero il valore ottenuto: " + strRet);
								} else {
									logger.info("PDATA Assente");
									strRet = "";
								}
							}
						} catch (PKCS11Exception ex) {
							logger.debug(ex.getMessage() + " code: " + ex.getCode());

							strRet = "KO-" + ex.getMessage();
						} catch (Exception ex) {
							strRet = "KO-" + ex.getMessage();
						} catch (Error ex) {
							strRet = "KO-" + ex.getMessage();
						} catch (Throwable ex) {
							strRet = "KO-" + ex.getMessage();
						} finally {
							if (Session != null) {
								try {
									Session.logout();
								} catch (PKCS11Exception ex) {
									logger.debug(ex.getMessage() + " code: " + ex.getCode());
								}
								Session.close();
							}
						}
					}
				}
			}
		} catch (Exception ex) {
			strRet = "KO-" + ex.getMessage();
		} catch (Error ex) {
			strRet = "KO-" + ex.getMessage();
		} catch (Throwable ex) {
			strRet = "KO-" + ex.getMessage();
		} finally {
			if (strRet.equals("")) {
				strReturn = strUserHash;
			} else {
				strReturn = strRet;
			}
		}

		logger.info("Fine retrieveUserDataFile");

		return strReturn;
	}

	/**
	 * Recupero modulo chiave a partire da card e id
	 *
	 * @param objCard    Card sulla quale eseguire il recupero.
	 * @param KeyID      String key id (see {@link PKCS11Object})
	 * @param strPIN     PIN per autenticazione di sessione
	 * @param blnPrivate Choose the type of key to consider, if it is a private key or not.
	 * @return Modulo della chiave richiesta
	 */
	public static String retrieveKeyModulus(Card objCard, String KeyID, String strPIN, boolean blnPrivate) {
		String strRet = "KO-Errore in fase di recupero del modulo della chiave " + KeyID;

		try {
			if (objCard != null) {
				PKCS11Session Session = null;
				try {
					Session = objCard.getSlot().openSession(PKCS11SessionInfo.RW_SESSION | PKCS11SessionInfo.SERIAL_SESSION, null, null);
					if (Session != null) {
						boolean blnGo = true;

						try {
							LoginUser(Session, strPIN);
						} catch (PKCS11Exception ex) {
							logger.debug(ex.getMessage() + " code: " + ex.getCode());

							blnGo = false;
							strRet = "KO-Errore in fase di login per recupero oggetto privato: " + ex.getMessage();
						}

						if (blnGo) {
							int[] intTemplate = new int[2];
							intTemplate[0] = PKCS11Object.CLASS;
							intTemplate[1] = PKCS11Object.ID;

							Object[] objTemplate = new Object[2];
							objTemplate[0] = PKCS11Object.PRIVATE_KEY;
							objTemplate[1] = KeyID;

							if (blnPrivate) {
								objTemplate[0] = PKCS11Object.PRIVATE_KEY;
							} else {
								objTemplate[0] = PKCS11Object.PUBLIC_KEY;
							}

							if (ObjectExists(Session, intTemplate, objTemplate) == 1) {
								Session.findObjectsInit(intTemplate, objTemplate);
								PKCS11Object objFound = Session.findObject();
								Session.findObjectsFinal();

								strRet = new String(Base64.encode(objFound.getByteArrayAttributeValue(PKCS11Object.MODULUS)));
							} else {
								strRet = "KO-chiave non trovata";
							}
						}
					}
				} catch (PKCS11Exception ex) {
					logger.debug(ex.getMessage() + " code: " + ex.getCode());

					strRet = "KO-Errore in fase di apertura sessione: " + ex.getMessage();
				} finally {
					if (Session != null) {
						try {
							Session.logout();
						} catch (PKCS11Exception ex) {
							logger.debug(ex.getMessage() + " code: " + ex.getCode());
						}
						Session.close();
					}
				}
			}
		} catch (Exception ex) {
			strRet = "KO-" + ex.getMessage();
		}

		return strRet;
	}

	/**
	 *
	 * @param objCard Card sulla quale eseguire la cancellazione del certificato.
	 * @param KeyID   String key id (see {@link PKCS11Object})
	 * @param strPIN  PIN per autenticazione di sessione
	 * @return "OK" if no errors occured, "KO-[DESCRIPTION]" in case of problems.
	 */
	public static String destroyCert(Card objCard, String KeyID, String strPIN) {
		String strReturn = "";
		String strUserHash = "";
		String strRet = "";

		try {
			logger.info("Avvio destroyCert");
			if (objCard != null) {
				PKCS11Session Session = null;
				try {
					Session = objCard.getSlot().openSession(PKCS11SessionInfo.RW_SESSION | PKCS11SessionInfo.SERIAL_SESSION, null, null);
				} catch (PKCS11Exception ex) {
					logger.debug(ex.getMessage() + " code: " + ex.getCode());

					strRet = "KO-Errore in fase di apertura sessione: " + ex.getMessage();
				}

				if (Session != null) {
					if (strRet.equals("")) {
						try {
							logger.info("Eseguo login");
							LoginUser(Session, strPIN);

							logger.info("Verifico presenza certificato");
							int[] intTemplate = new int[2];
							intTemplate[0] = PKCS11Object.CLASS;
							intTemplate[1] = PKCS11Object.ID;

							Object[] objTemplate = new Object[2];
							objTemplate[0] = PKCS11Object.CERTIFICATE;
							objTemplate[1] = KeyID;

							Session.findObjectsInit(intTemplate, objTemplate);
							PKCS11Object objFound = Session.findObject();
							Session.findObjectsFinal();

							if (objFound != null) {
								logger.info("Avvio eliminazione certificato");
								try {
									objFound.destroy();
									strRet = "OK";
									logger.info("Certificato eliminato con successo");
								} catch (PKCS11Exception ex) {
									logger.debug(ex.getMessage() + " code: " + ex.getCode());
									strRet = "KO-Errore in fase di cancellazione Certificato";
								}
							} else {
								logger.info("Certificato non presente");
								strRet = "OK";
							}

							if (strRet.equals("OK")) {
								logger.info("Verifico presenza chiave privata");
								objTemplate[0] = PKCS11Object.PRIVATE_KEY;

								Session.findObjectsInit(intTemplate, objTemplate);
								objFound = Session.findObject();
								Session.findObjectsFinal();

								if (objFound != null) {
									logger.info("Avvio eliminazione chiave privata");
									try {
										objFound.destroy();
										strRet = "OK";
										logger.info("Chiave privata eliminata con successo");
									} catch (PKCS11Exception ex) {
										logger.debug(ex.getMessage() + " code: " + ex.getCode());
										strRet = "KO-Errore in fase di cancellazione chiave privata";
									}
								} else {
									logger.info("Chiave privata non presente");
									strRet = "OK";
								}

								if (strRet.equals("OK")) {
									logger.info("Verifico presenza chiave pubblica");
									objTemplate[0] = PKCS11Object.PUBLIC_KEY;

									Session.findObjectsInit(intTemplate, objTemplate);
									objFound = Session.findObject();
									Session.findObjectsFinal();

									if (objFound != null) {
										logger.info("Avvio eliminazione chiave pubblica");
										try {
											objFound.destroy();
											strRet = "OK";
											logger.info("Chiave pubblica eliminata con successo");
										} catch (PKCS11Exception ex) {
											logger.debug(ex.getMessage() + " code: " + ex.getCode());
											strRet = "KO-Errore in fase di cancellazione chiave pubblica";
										}
									} else {
										logger.info("Chiave pubblica non presente");
										strRet = "OK";
									}
								}
							}
						} catch (PKCS11Exception ex) {
							logger.debug(ex.getMessage() + " code: " + ex.getCode());

							strRet = "KO-" + ex.getMessage();
						} finally {
							if (Session != null) {
								try {
									Session.logout();
								} catch (PKCS11Exception ex) {
									logger.debug(ex.getMessage() + " code: " + ex.getCode());
								}
								Session.close();
							}
						}
					}
				}
			}
		} catch (PKCS11Exception ex) {
			logger.debug(ex.getMessage() + " code: " + ex.getCode());

			strRet = "KO-PKCS11Exception:" + ex.getMessage();

			logger.error("PKCS11Exception", ex);
		} catch (Exception ex) {
			strRet = "KO-" + ex.getMessage();
		} finally {
			logger.info("Fine destroyCert");
			if (strRet.equals("")) {
				strReturn = "OK";
			} else {
				strReturn = strRet;
			}
		}

		return strReturn;
	}

	/**
	 *
	 * @param objCard Card sulla quale verificare esistenza certificato.
	 * @param KeyID   String key id (see {@link PKCS11Object})
	 * @param strPIN  PIN per autenticazione di sessione
	 * @return "OK" if certificate exist.
	 */
	public static String existsCert(Card objCard, String KeyID, String strPIN) {
		String strReturn = "";
		String strRet = "KO-Errore verifica esistenza certificato";

		try {
			if (objCard != null) {
				objCard = refreshedCardOrSame(objCard);

				PKCS11Session Session = null;
				try {
					Session = objCard.getSlot().openSession(PKCS11SessionInfo.RW_SESSION | PKCS11SessionInfo.SERIAL_SESSION, null, null);
					return existsCert(Session, KeyID, strPIN);
				} catch (PKCS11Exception ex) {
					logger.debug(ex.getMessage() + " code: " + ex.getCode());

					strRet = "KO-" + ex.getMessage();
				}
			}
		} catch (Exception ex) {
			strRet = "KO-" + ex.getMessage();
		} finally {
			strReturn = strRet;
		}

		return strReturn;
	}

	public static String existsCert(PKCS11Session Session, String KeyID, String strPIN) {
		String strReturn = "";
		String strRet = "KO-Errore verifica esistenza certificato";

		try {
			if (Session != null) {
				try {
					LoginUser(Session, strPIN);

					int[] intTemplate = new int[2];
					intTemplate[0] = PKCS11Object.CLASS;
					intTemplate[1] = PKCS11Object.ID;

					Object[] objTemplate = new Object[2];
					objTemplate[0] = PKCS11Object.CERTIFICATE;
					objTemplate[1] = KeyID;

					Session.findObjectsInit(intTemplate, objTemplate);
					PKCS11Object objFound = Session.findObject();
					Session.findObjectsFinal();

					if (objFound != null) {
						strRet = "OK";
					} else {
						strRet = "KO";
					}
				} catch (PKCS11Exception ex) {
					logger.debug(ex.getMessage() + " code: " + ex.getCode());

					strRet = "KO-" + ex.getMessage();
				} finally {
					if (Session != null) {
						try {
							Session.logout();
						} catch (PKCS11Exception ex) {
							logger.debug(ex.getMessage() + " code: " + ex.getCode());
						}
						Session.close();
					}
				}
			}
		} catch (Exception ex) {
			strRet = "KO-" + ex.getMessage();
		} finally {
			strReturn = strRet;
		}

		return strReturn;
	}

	public static String existsKey(Card objCard, String KeyID, String strPIN, boolean blnPrivate) {
		String strReturn = "";
		String strRet = "KO-Errore verifica esistenza certificato";

		try {
			if (objCard != null) {
				objCard = refreshedCardOrSame(objCard);

				PKCS11Session Session = null;
				try {
					Session = objCard.getSlot().openSession(PKCS11SessionInfo.RW_SESSION | PKCS11SessionInfo.SERIAL_SESSION, null, null);
					if (Session != null) {
						try {
							LoginUser(Session, strPIN);

							int[] intTemplate = new int[2];
							intTemplate[0] = PKCS11Object.CLASS;
							intTemplate[1] = PKCS11Object.ID;

							Object[] objTemplate = new Object[2];
							objTemplate[0] = PKCS11Object.PRIVATE_KEY;
							objTemplate[1] = KeyID;

							if (blnPrivate) {
								objTemplate[0] = PKCS11Object.PRIVATE_KEY;
							} else {
								objTemplate[0] = PKCS11Object.PUBLIC_KEY;
							}

							Session.findObjectsInit(intTemplate, objTemplate);
							PKCS11Object objFound = Session.findObject();
							Session.findObjectsFinal();

							if (objFound != null) {
								strRet = "OK";
							} else {
								strRet = "KO";
							}
						} catch (PKCS11Exception ex) {
							logger.debug(ex.getMessage() + " code: " + ex.getCode());

							strRet = "KO-" + ex.getMessage();
						} finally {
							if (Session != null) {
								try {
									Session.logout();
								} catch (PKCS11Exception ex) {
									logger.debug(ex.getMessage() + " code: " + ex.getCode());
								}
								Session.close();
							}
						}
					}
				} catch (PKCS11Exception ex) {
					logger.debug(ex.getMessage() + " code: " + ex.getCode());

					strRet = "KO-" + ex.getMessage();
				}
			}
		} catch (Exception ex) {
			strRet = "KO-" + ex.getMessage();
		} finally {
			strReturn = strRet;
		}

		return strReturn;
	}

	/**
	 * Create the PDATA object from the given personal data, logging in with the
	 * default PIN of the card family.
	 *
	 * @return the SHA-1 hash (Base64) of the PDATA buffer, an empty string if the
	 *         data are not valid, or a string starting with "KO-" in case of errors
	 */
	public static String createUserDataFile(Card objCard, String DataEmissione, String DataScadenza, String Cognome,
			String Nome, String DataNascita, String Sesso, String Statura, String CodiceFiscale, String Cittadinanza,
			String ComuneNascita, String ComuneResidenza, String IndirizzoResidenza, String AnnotazioniEspatrio,
			String AmministrazioneEmittente, String Nazione, String Matricola) {
		String strReturn = "";
		String strUserHash = "";
		String strRet = "";

		try {
			if (objCard != null) {
				PKCS11Session Session = null;
				try {
					Session = objCard.getSlot().openSession(PKCS11SessionInfo.RW_SESSION | PKCS11SessionInfo.SERIAL_SESSION, null, null);
				} catch (PKCS11Exception ex) {
					logger.debug(ex.getMessage() + " code: " + ex.getCode());

					strRet = "KO-Errore in fase di apertura sessione: " + ex.getMessage();
				}

				if (Session != null) {
					if (strRet.equals("")) {
						try {
							LoginUser(Session, objCard.getCardFamily().getDefaultPIN());

							if (strRet.equals("")) {
								int[] intTemplate = new int[1];
								intTemplate[0] = PKCS11Object.CLASS;

								Object[] objTemplate = new Object[1];
								objTemplate[0] = PKCS11Object.DATA;

								if (ObjectExists(Session, intTemplate, objTemplate) != 1) {
									int len = 6;
									int lenEmettitore = 4;
									int lenDataEmissione = DataEmissione.length();
									int lenDataScadenza = DataScadenza.length();
									int lenCognome = Cognome.length();
									int lenNome = Nome.length();
									int lenDataNascita = DataNascita.length();
									int lenSesso = Sesso.length();
									int lenStatura = 0;
									int lenCodiceFiscale = CodiceFiscale.length();
									int lenCittadinanza = 0;
									int lenComuneNascita = ComuneNascita.length();
									int lenStatoEsteroNascita = 0;
									int lenEstremiAttoNascita = 0;
									int lenComuneResidenza = ComuneResidenza.length();
									int lenIndirizzoResidenza = 0;
									int lenMatricola = Matricola.length();
									int lenAnnotazioni = 0;

									String strBuffer = "";

									if (lenEmettitore > 0 && lenEmettitore < 5 && lenDataEmissione > 0
											&& lenDataEmissione < 9 && lenDataScadenza > 0 && lenDataScadenza < 9
											&& lenCognome > 0 && lenCognome < 50 && lenNome < 50
											&& lenDataNascita > 0 && lenDataNascita < 9 && lenSesso == 1
											&& lenCodiceFiscale == 16 && lenComuneNascita == 4
											&& lenComuneResidenza == 4) {
										// each field is preceded by its length as two hex digits
										strBuffer = getHexFromNumber(lenEmettitore, 2)
												+ objCard.getSerial().substring(0, 4)
												+ getHexFromNumber(lenDataEmissione, 2) + DataEmissione
												+ getHexFromNumber(lenDataScadenza, 2) + DataScadenza
												+ getHexFromNumber(lenCognome, 2) + Cognome
												+ getHexFromNumber(lenNome, 2) + Nome
												+ getHexFromNumber(lenDataNascita, 2) + DataNascita
												+ getHexFromNumber(lenSesso, 2) + Sesso
												+ getHexFromNumber(lenStatura, 2)
												+ getHexFromNumber(lenCodiceFiscale, 2) + CodiceFiscale
												+ getHexFromNumber(lenCittadinanza, 2)
												+ getHexFromNumber(lenComuneNascita, 2) + ComuneNascita
												+ getHexFromNumber(lenStatoEsteroNascita, 2)
												+ getHexFromNumber(lenEstremiAttoNascita, 2)
												+ getHexFromNumber(lenComuneResidenza, 2) + ComuneResidenza
												+ getHexFromNumber(lenIndirizzoResidenza, 2)
												+ getHexFromNumber(lenAnnotazioni, 2);

										int intLenBuffer = strBuffer.length();
										len += intLenBuffer;

										strBuffer = getHexFromNumber(len, 6) + strBuffer;

										try {
											strUserHash = SHA1(strBuffer);

											if (strUserHash != "") {
												char[] bufPDATA = new char[400];
												char[] bufTempPDATA = strBuffer.toCharArray();

												for (int i = 0; i < bufTempPDATA.length; i++) {
													bufPDATA[i] = bufTempPDATA[i];
												}

												// the serial number is stored starting at offset 201
												if (lenMatricola > 0 && lenMatricola < 200) {
													char[] bufMatricola = Matricola.toCharArray();

													for (int i = 0; i < lenMatricola; i++) {
														bufPDATA[201 + i] = bufMatricola[i];
													}
												}

												int[] intTemplateCreate = new int[2];
												intTemplateCreate[0] = PKCS11Object.CLASS;
												intTemplateCreate[1] = PKCS11Object.LABEL;

												Object[] objTemplateCreate = new Object[2];
												objTemplateCreate[0] = PKCS11Object.DATA;
												objTemplateCreate[1] = "PDATA";

												if (ObjectExists(Session, intTemplateCreate, objTemplateCreate) != 1) {
													try {
														int[] intPrivateDataTemplate = new int[4];
														intPrivateDataTemplate[0] = PKCS11Object.CLASS;
														intPrivateDataTemplate[1] = PKCS11Object.TOKEN;
														intPrivateDataTemplate[2] = PKCS11Object.LABEL;
														intPrivateDataTemplate[3] = PKCS11Object.VALUE;

														Object[] objPrivateDataTemplate = new Object[4];
														objPrivateDataTemplate[0] = PKCS11Object.DATA;
														objPrivateDataTemplate[1] = PKCS11Object.TRUE;
														objPrivateDataTemplate[2] = "PDATA";
														objPrivateDataTemplate[3] = new String(bufPDATA);

														try {
															Session.createObject(intPrivateDataTemplate,
																	objPrivateDataTemplate);
														} catch (PKCS11Exception ex) {
															logger.debug(ex.getMessage() + " code: " + ex.getCode());

															strRet = "KO-Errore in fase di creazione file dati personali: "
																	+ ex.getMessage();
														}
													} catch (Exception ex) {
														strRet = "KO-Errore in fase di ricerca file dati personali: "
																+ ex.getMessage();
													}
												}
											}
										} catch (NoSuchAlgorithmException ex) {
											strRet = "KO-Errore in fase di creazione file dati personali: "
													+ ex.getMessage();
										} catch (UnsupportedEncodingException ex2) {
											strRet = "KO-Errore in fase di creazione file dati personali: "
													+ ex2.getMessage();
										}
									}
								} else {
									strRet = "KO-La card contiene gia' un PDATA";
								}
							}
						} catch (Exception ex) {
							strRet = "KO-Errore in fase di Login: " + ex.getMessage();
						} finally {
							if (Session != null) {
								try {
									Session.logout();
								} catch (PKCS11Exception ex) {
									logger.debug(ex.getMessage() + " code: " + ex.getCode());
								}
								Session.close();
							}
						}
					}
				}
			}
		} catch (Exception ex) {
			strRet = "KO-: " + ex.getMessage();
		} finally {
			if (strRet.equals("")) {
				strReturn = strUserHash;
			} else {
				strReturn = strRet;
			}
		}

		return strReturn;
	}

	/**
	 * Build the PDATA buffer from the given personal data without writing it to
	 * the card.
	 *
	 * @return the PDATA buffer, or a string starting with "KO-" in case of errors
	 */
	public static String createUserDataFileString(Card objCard, String DataEmissione, String DataScadenza,
			String Cognome, String Nome, String DataNascita, String Sesso, String Statura, String CodiceFiscale,
			String Cittadinanza, String ComuneNascita, String ComuneResidenza, String IndirizzoResidenza,
			String AnnotazioniEspatrio, String AmministrazioneEmittente, String Nazione, String Matricola) {
		String strReturn = "";
		String strUserHash = "";
		String strRet = "";

		try {
			if (objCard != null) {
				PKCS11Session Session = null;
				try {
					Session = objCard.getSlot().openSession(PKCS11SessionInfo.RW_SESSION | PKCS11SessionInfo.SERIAL_SESSION, null, null);
				} catch (PKCS11Exception ex) {
					logger.debug(ex.getMessage() + " code: " + ex.getCode());

					strRet = "KO-Errore in fase di apertura sessione: " + ex.getMessage();
				}

				if (Session != null) {
					if (strRet.equals("")) {
						try {
							if (strRet.equals("")) {
								int[] intTemplate = new int[1];
								intTemplate[0] = PKCS11Object.CLASS;

								Object[] objTemplate = new Object[1];
								objTemplate[0] = PKCS11Object.DATA;

								if (ObjectExists(Session, intTemplate, objTemplate) != 1) {
									int len = 6;
									int lenEmettitore = 4;
									int lenDataEmissione = DataEmissione.length();
									int lenDataScadenza = DataScadenza.length();
									int lenCognome = Cognome.length();
									int lenNome = Nome.length();
									int lenDataNascita = DataNascita.length();
									int lenSesso = Sesso.length();
									int lenStatura = 0;
									int lenCodiceFiscale = CodiceFiscale.length();
									int lenCittadinanza = 0;
									int lenComuneNascita = ComuneNascita.length();
									int lenStatoEsteroNascita = 0;
									int lenEstremiAttoNascita = 0;
									int lenComuneResidenza = ComuneResidenza.length();
									int lenIndirizzoResidenza = 0;
									int lenMatricola = Matricola.length();
									int lenAnnotazioni = 0;

									String strBuffer = "";

									if (lenEmettitore > 0 && lenEmettitore < 5 && lenDataEmissione > 0
											&& lenDataEmissione < 9 && lenDataScadenza > 0 && lenDataScadenza < 9
											&& lenCognome > 0 && lenCognome < 50 && lenNome < 50
											&& lenDataNascita > 0 && lenDataNascita < 9 && lenSesso == 1
											&& lenCodiceFiscale == 16 && lenComuneNascita == 4
											&& lenComuneResidenza == 4) {
										// each field is preceded by its length as two hex digits
										strBuffer = getHexFromNumber(lenEmettitore, 2)
												+ objCard.getSerial().substring(0, 4)
												+ getHexFromNumber(lenDataEmissione, 2) + DataEmissione
												+ getHexFromNumber(lenDataScadenza, 2) + DataScadenza
												+ getHexFromNumber(lenCognome, 2) + Cognome
												+ getHexFromNumber(lenNome, 2) + Nome
												+ getHexFromNumber(lenDataNascita, 2) + DataNascita
												+ getHexFromNumber(lenSesso, 2) + Sesso
												+ getHexFromNumber(lenStatura, 2)
												+ getHexFromNumber(lenCodiceFiscale, 2) + CodiceFiscale
												+ getHexFromNumber(lenCittadinanza, 2)
												+ getHexFromNumber(lenComuneNascita, 2) + ComuneNascita
												+ getHexFromNumber(lenStatoEsteroNascita, 2)
												+ getHexFromNumber(lenEstremiAttoNascita, 2)
												+ getHexFromNumber(lenComuneResidenza, 2) + ComuneResidenza
												+ getHexFromNumber(lenIndirizzoResidenza, 2)
												+ getHexFromNumber(lenAnnotazioni, 2);

										int intLenBuffer = strBuffer.length();
										len += intLenBuffer;

										strBuffer = getHexFromNumber(len, 6) + strBuffer;

										strRet = strBuffer;
									} else {
										strRet = "KO-I dati forniti son malformati";
									}
								} else {
									strRet = "KO-La card contiene gi\u00e0\u00a0un PDATA";
								}
							}
						} catch (Exception ex) {
							strRet = "KO-Errore in fase di creazione stringa PDATA: " + ex.getMessage();
						} finally {
							try {
								Session.logout();
							} catch (PKCS11Exception ex) {
								logger.debug(ex.getMessage() + " code: " + ex.getCode());
							}
							Session.close();
						}
					}
				}
			}
		} catch (Exception ex) {
			strRet = "KO-: " + ex.getMessage();
		} finally {
			if (strRet.equals("")) {
				strReturn = strUserHash;
			} else {
				strReturn = strRet;
			}
		}

		return strReturn;
	}

	/**
	 * Create a new PDATA object on the card with the given buffer.
	 *
	 * @param objCard   Token to use for create PDATA
	 * @param strBuffer the PDATA content
	 * @param Pin       the PIN of Card; if empty the default PIN of the card
	 *                  family is used
	 * @return the SHA-1 hash (Base64) of the buffer if success or string starting
	 *         with prefix "KO-" in case of some kind of problems
	 */
	public static String createUserDataFileV2(Card objCard, String strBuffer, String Pin) {
		String strReturn = "";
		String strUserHash = "";
		String strRet = "";

		try {
			logger.info("Inizio createUserDataFileV2");
			logger.info("Buffer: " + strBuffer);

			if (objCard != null) {
				PKCS11Session Session = null;
				try {
					Session = objCard.getSlot().openSession(PKCS11SessionInfo.RW_SESSION | PKCS11SessionInfo.SERIAL_SESSION, null, null);
				} catch (PKCS11Exception ex) {
					logger.debug(ex.getMessage() + " code: " + ex.getCode());

					strRet = "KO-Errore in fase di apertura sessione: " + ex.getMessage();
				}

				if (Session != null) {
					if (strRet.equals("")) {
						try {
							logger.info("Effettuo login");
							String strPin = Pin;

							if (strPin.equals("")) {
								strPin = objCard.getCardFamily().getDefaultPIN();
							}

							LoginUser(Session, strPin);

							if (strRet.equals("")) {
								int[] intTemplate = new int[1];
								intTemplate[0] = PKCS11Object.CLASS;

								Object[] objTemplate = new Object[1];
								objTemplate[0] = PKCS11Object.DATA;

								logger.info("Verifico presenza oggetto dati");
								if (ObjectExists(Session, intTemplate, objTemplate) != 1) {
									logger.info("Oggetto dati assente provvedo a creazione");
									try {
										logger.info("Calcolo hash del buffer");
										strUserHash = SHA1(strBuffer);

										if (strUserHash != "") {
											byte[] bufPDATA = new byte[400];
											byte[] bufTempPDATA = strBuffer.getBytes("ISO-8859-1");

											for (int i = 0; i < bufTempPDATA.length; i++) {
												bufPDATA[i] = bufTempPDATA[i];
											}

											int[] intTemplateCreate = new int[2];
											intTemplateCreate[0] = PKCS11Object.CLASS;
											intTemplateCreate[1] = PKCS11Object.LABEL;

											Object[] objTemplateCreate = new Object[2];
											objTemplateCreate[0] = PKCS11Object.DATA;
											objTemplateCreate[1] = "PDATA";

											logger.info("Verifico presenza PDATA");
											if (ObjectExists(Session, intTemplateCreate, objTemplateCreate) != 1) {
												logger.info("PDATA assente avvio creazione");
												try {
													logger.info("Definizione template");
													int[] intPrivateDataTemplate = new int[4];
													intPrivateDataTemplate[0] = PKCS11Object.CLASS;
													intPrivateDataTemplate[1] = PKCS11Object.TOKEN;
													intPrivateDataTemplate[2] = PKCS11Object.LABEL;
													intPrivateDataTemplate[3] = PKCS11Object.VALUE;

													Object[] objPrivateDataTemplate = new Object[4];
													objPrivateDataTemplate[0] = PKCS11Object.DATA;
													objPrivateDataTemplate[1] = PKCS11Object.TRUE;
													objPrivateDataTemplate[2] = "PDATA";
													objPrivateDataTemplate[3] = bufPDATA;

													try {
														logger.info("Avvio creazione");
														Session.createObject(intPrivateDataTemplate,
																objPrivateDataTemplate);
														strRet = strUserHash;
													} catch (PKCS11Exception ex) {
														logger.debug(ex.getMessage() + " code: " + ex.getCode());

														strRet = "KO-Errore in fase di installazione PDATA: "
																+ ex.getMessage();
													}
												} catch (Exception ex) {
													logger.error(
															"Errore in fase di creazione Template PDATA: " + ex.getMessage());

													strRet = "KO-Errore in fase di creazione Template PDATA: "
															+ ex.getMessage();
												}
											}
										}
									} catch (NoSuchAlgorithmException ex) {
										logger.error("Errore in fase di installazione PDATA: " + ex.getMessage());

										strRet = "KO-Errore in fase di installazione PDATA: " + ex.getMessage();
									} catch (UnsupportedEncodingException ex2) {
										strRet = "KO-Errore in fase di installazione PDATA: " + ex2.getMessage();
									}
								} else {
									logger.error("La card contiene gi\u00e0\u00a0 un PDATA");

									strRet = "KO-La card contiene gi\u00e0\u00a0 un PDATA";
								}
							}
						} catch (Exception ex) {
							logger.error("Errore in fase di Login: " + ex.getMessage());

							strRet = "KO-Errore in fase di Login: " + ex.getMessage();
						} finally {
							if (Session != null) {
								try {
									Session.logout();
								} catch (PKCS11Exception ex) {
									logger.debug(ex.getMessage() + " code: " + ex.getCode());
								}
								Session.close();
							}
						}
					}
				}
			}
		} catch (Exception ex) {
			strRet = "KO-: " + ex.getMessage();

			logger.error("Errore in fase di generazione PDATA: " + ex.getMessage());
		} finally {
			if (strRet.equals("")) {
				strReturn = strUserHash;
			} else {
				strReturn = strRet;
			}

			logger.info("Valore di ritorno: " + strReturn);

			logger.info("Fine createUserDataFileV2");
		}

		return strReturn;
	}

	/**
	 * Create a new Request for cirtification object (CSR)
	 *
	 * @param objCard               Card con identificazione chiave
	 * @param PIN                   PIN dell'oggetto
	 * @param strTipoCSR            Stringa che identifica il formato del CSR
	 *                              richiesto: se inizia con "FIRMA" viene
	 *                              prodotto il DN per la firma, altrimenti quello
	 *                              con CN composto da seriale e hash del PDATA
	 * @param KeyID                 String che rappresenta l'id univoco della
	 *                              chiave per cui richiedere il certificato
	 * @param Nome                  string value representing possible key GivenName
	 *                              attribute value
	 * @param Cognome               String value representing possible key Surname
	 *                              attribute value
	 * @param Organizzazione        String value representing possible key
	 *                              Organization attribute value
	 * @param UnitaOrganizzativa1   String value representing possible key
	 *                              OrganizationalUnit attribute value
	 * @param UnitaOrganizzativa2   String value used only in case of strTipoCSR
	 *                              starts with FIRMA, represent possible key
	 *                              OrganizationalUnit attribute value
	 * @param UnitaOrganizzativa3   String value used only in case of strTipoCSR
	 *                              starts with FIRMA, represent possible key
	 *                              OrganizationalUnit attribute value
	 * @param UnitaOrganizzativa4   String value used only in case of strTipoCSR
	 *                              starts with FIRMA, represent possible key
	 *                              OrganizationalUnit attribute value
	 * @param UnitaOrganizzativa5   String value used only in case of strTipoCSR
	 *                              starts with FIRMA, represent possible key
	 *                              OrganizationalUnit attribute value
	 * @param Localita              String value representing possible key Country
	 *                              attribute value
	 * @param SerialeUtente         String value representing possible key
	 *                              SerialNumber attribute value
	 * @param Titolo                String value representing possible key Title
	 *                              attribute value
	 * @param Email                 String value representing possible key Email
	 *                              attribute value
	 * @param upn                   String value representing possible key UPN
	 *                              attribute value
	 * @param Description           String value used only in case of strTipoCSR
	 *                              starts with FIRMA, represent possible key
	 *                              Description attribute value
	 * @param DateOfBirth           data di nascita formattata dd/MM/yyyy
	 * @param HashPDATA             hash of PDATA
	 * @param OrgId                 Codice Fiscale dell'azienda
	 * @return "KO-" in case of error ("KO-Errore generale: parametri non validi per
	 *         la creazione del CSR." in case of invalid user data), a valid Base64
	 *         String representing CSR.
	 */
	public static String createCSR(Card objCard, String PIN, String strTipoCSR, String KeyID, String Nome,
			String Cognome, String Organizzazione, String UnitaOrganizzativa1, String UnitaOrganizzativa2,
			String UnitaOrganizzativa3, String UnitaOrganizzativa4, String UnitaOrganizzativa5,
			String Localita, String SerialeUtente, String Titolo, String Email, String upn,
			String Description, String DateOfBirth, String HashPDATA, String OrgId) {
		return _createCSR(objCard, PIN, strTipoCSR, KeyID, Nome, Cognome, Organizzazione, UnitaOrganizzativa1,
				UnitaOrganizzativa2, UnitaOrganizzativa3, UnitaOrganizzativa4, UnitaOrganizzativa5, Localita,
				SerialeUtente, Titolo, Email, upn, Description, DateOfBirth, HashPDATA, OrgId);
	}

	/**
	 * Create a new Request for cirtification object (CSR) without organization
	 * identifier. See the overload with OrgId for the parameters.
	 *
	 * @return "KO-" in case of error ("KO-Errore generale: parametri non validi per
	 *         la creazione del CSR." in case of invalid user data), a valid Base64
	 *         String representing CSR.
	 */
	public static String createCSR(Card objCard, String PIN, String strTipoCSR, String KeyID, String Nome,
			String Cognome, String Organizzazione, String UnitaOrganizzativa1, String UnitaOrganizzativa2,
			String UnitaOrganizzativa3, String UnitaOrganizzativa4, String UnitaOrganizzativa5,
			String Localita, String SerialeUtente, String Titolo, String Email, String upn,
			String Description, String DateOfBirth, String HashPDATA) {
		return createCSR(objCard, PIN, strTipoCSR, KeyID, Nome, Cognome, Organizzazione, UnitaOrganizzativa1,
				UnitaOrganizzativa2, UnitaOrganizzativa3, UnitaOrganizzativa4, UnitaOrganizzativa5, Localita,
				SerialeUtente, Titolo, Email, upn, Description, DateOfBirth, HashPDATA, null);
	}

	/**
	 * Create a new Request for cirtification object (CSR) passing an empty PIN.
	 * See the overload with OrgId for the parameters.
	 *
	 * @return "KO-" in case of error ("KO-Errore generale: parametri non validi per
	 *         la creazione del CSR." in case of invalid user data), a valid Base64
	 *         String representing CSR.
	 */
	public static String createCSR(Card objCard, String strTipoCSR, String KeyID, String Nome, String Cognome,
			String Organizzazione, String UnitaOrganizzativa1, String UnitaOrganizzativa2,
			String UnitaOrganizzativa3, String UnitaOrganizzativa4, String UnitaOrganizzativa5,
			String Localita, String SerialeUtente, String Titolo, String Email, String upn,
			String Description, String DateOfBirth, String HashPDATA) {
		return createCSR(objCard, "", strTipoCSR, KeyID, Nome, Cognome, Organizzazione, UnitaOrganizzativa1,
				UnitaOrganizzativa2, UnitaOrganizzativa3, UnitaOrganizzativa4, UnitaOrganizzativa5, Localita,
				SerialeUtente, Titolo, Email, upn, Description, DateOfBirth, HashPDATA);
	}

	private static String _createCSR(Card objCard, String PIN, String strTipoCSR, String KeyID, String Nome,
			String Cognome, String Organizzazione, String UnitaOrganizzativa1, String UnitaOrganizzativa2,
			String UnitaOrganizzativa3, String UnitaOrganizzativa4, String UnitaOrganizzativa5,
			String Localita, String SerialeUtente, String Titolo, String Email, String upn,
			String Description, String DateOfBirth, String HashPDATA, String OrgId) {
		String strReturn = "";
		String strRet = "";

		logger.debug("createCSR dump:");
		logger.debug("    TipoCSR=" + strTipoCSR);
		logger.debug("    KeyID=" + KeyID);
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
		logger.debug("    HashPDATA=" + HashPDATA);
		logger.debug("    OrgId=" + OrgId);

		boolean bNoData = true;

		if (SerialeUtente != null && !SerialeUtente.isEmpty()) {
			SerialeUtente = SerialeUtente.replace("SERIALNUMBER=", "");

			SerialeUtente = removeIllegalChars(SerialeUtente);

			if (!SerialeUtente.isEmpty()) {
				bNoData = false;
			}
		}

		if (Cognome != null && !Cognome.isEmpty()) {
			Cognome = Cognome.replace("SURNAME=", "");

			Cognome = removeIllegalChars(Cognome);

			if (!Cognome.isEmpty()) {
				bNoData = false;
			}
		}

		if (Nome != null && !Nome.isEmpty()) {
			Nome = Nome.replace("GIVENNAME=", "");

			Nome = removeIllegalChars(Nome);

			if (!Nome.isEmpty()) {
				bNoData = false;
			}
		}

		if (Titolo != null && !Titolo.isEmpty()) {
			Titolo = Titolo.replace("T=", "");

			Titolo = removeIllegalChars(Titolo);

			if (!Titolo.isEmpty()) {
				bNoData = false;
			}
		}

		if (Localita != null && !Localita.isEmpty()) {
			Localita = Localita.replace("C=", "");

			Localita = removeIllegalChars(Localita);

			if (!Localita.isEmpty()) {
				bNoData = false;
			}
		}

		if (Organizzazione != null && !Organizzazione.isEmpty()) {
			Organizzazione = Organizzazione.replace("O=", "");

			Organizzazione = removeIllegalChars(Organizzazione);

			if (!Organizzazione.isEmpty()) {
				bNoData = false;
			}
		}

		if (OrgId != null && !OrgId.isEmpty()) {
			OrgId = OrgId.replace("O=", "");

			OrgId = removeIllegalChars(OrgId);

			if (!OrgId.isEmpty()) {
				bNoData = false;
			}
		}

		if (UnitaOrganizzativa5 != null && !UnitaOrganizzativa5.isEmpty()) {
			UnitaOrganizzativa5 = UnitaOrganizzativa5.replace("OU=", "");

			UnitaOrganizzativa5 = removeIllegalChars(UnitaOrganizzativa5);

			if (!UnitaOrganizzativa5.isEmpty()) {
				bNoData = false;
			}
		}

		if (UnitaOrganizzativa4 != null && !UnitaOrganizzativa4.isEmpty()) {
			UnitaOrganizzativa4 = UnitaOrganizzativa4.replace("OU=", "");

			UnitaOrganizzativa4 = removeIllegalChars(UnitaOrganizzativa4);

			if (!UnitaOrganizzativa4.isEmpty()) {
				bNoData = false;
			}
		}

		if (UnitaOrganizzativa3 != null && !UnitaOrganizzativa3.isEmpty()) {
			UnitaOrganizzativa3 = UnitaOrganizzativa3.replace("OU=", "");

			UnitaOrganizzativa3 = removeIllegalChars(UnitaOrganizzativa3);

			if (!UnitaOrganizzativa3.isEmpty()) {
				bNoData = false;
			}
		}

		if (UnitaOrganizzativa2 != null && !UnitaOrganizzativa2.isEmpty()) {
			UnitaOrganizzativa2 = UnitaOrganizzativa2.replace("OU=", "");

			UnitaOrganizzativa2 = removeIllegalChars(UnitaOrganizzativa2);

			if (!UnitaOrganizzativa2.isEmpty()) {
				bNoData = false;
			}
		}

		if (UnitaOrganizzativa1 != null && !UnitaOrganizzativa1.isEmpty()) {
			UnitaOrganizzativa1 = UnitaOrganizzativa1.replace("OU=", "");

			UnitaOrganizzativa1 = removeIllegalChars(UnitaOrganizzativa1);

			if (!UnitaOrganizzativa1.isEmpty()) {
				bNoData = false;
			}
		}

		if (Description != null && !Description.isEmpty()) {
			Description = Description.replace("2.5.4.13=", "");

			Description = removeIllegalChars(Description);

			if (!Description.isEmpty()) {
				bNoData = false;
			}
		}

		if (bNoData) {
			strReturn = "KO-Errore generale: parametri non validi per la creazione del CSR.";
			return strReturn;
		}

		if (Email == null) {
			Email = "";
		}

		try {
			if (objCard != null) {
				PKCS11Session Session = null;
				try {
					objCard = refreshedCardOrSame(objCard);

					Session = objCard.getSlot().openSession(PKCS11SessionInfo.RW_SESSION | PKCS11SessionInfo.SERIAL_SESSION, null, null);
				} catch (PKCS11Exception ex) {
					logger.debug(ex.getMessage() + " code: " + ex.getCode());

					strRet = "KO-Errore in fase di apertura sessione: " + ex.getMessage();
				}

				if (Session != null) {
					if (strRet.equals("")) {
						try {
							int[] intTemplate = new int[2];
							intTemplate[0] = PKCS11Object.CLASS;
							intTemplate[1] = PKCS11Object.ID;

							Object[] objTemplate = new Object[2];
							objTemplate[0] = PKCS11Object.PUBLIC_KEY;
							objTemplate[1] = KeyID;

							PKCS11Object objFound = null;
							try {
								Session.findObjectsInit(intTemplate, objTemplate);
								objFound = Session.findObject();
								Session.findObjectsFinal();
							} catch (PKCS11Exception ex) {
								logger.debug(ex.getMessage() + " code: " + ex.getCode());

								strRet = "KO-" + CardUtils.class.getName() + "-" + "Errore in fase di ricerca chiave pubblica: "
										+ ex.getMessage();
							}

							if (strRet.equals("")) {
								if (objFound != null) {
									PublicKey objPubKey = null;
									PrivateKey objPriKey = null;

									TokenSpi tk = null;

									try {
										try {
											BigInteger modulus = new ASN1Integer(objFound
													.getByteArrayAttributeValue(PKCS11Object.MODULUS)).getPositiveValue();
											BigInteger exponent = new ASN1Integer(objFound
													.getBigIntegerAttributeValue(PKCS11Object.PUBLIC_EXPONENT)).getPositiveValue();

											RSAPublicKeySpec rsaKeySpec = new RSAPublicKeySpec(modulus, exponent);
											KeyFactory keyFactory = KeyFactory.getInstance("RSA", "SunJSSE");
											objPubKey = keyFactory.generatePublic(rsaKeySpec);
										} catch (NoSuchAlgorithmException e1) {
											logger.error("Errore in fase di recupero chiave pubblica", e1);

											strRet = "KO-" + CardUtils.class.getName() + "-"
													+ "Errore in fase di recupero chiave pubblica: " + e1.getMessage();
										} catch (InvalidKeySpecException e2) {
											logger.error("Errore in fase di recupero chiave pubblica", e2);

											strRet = "KO-" + CardUtils.class.getName() + "-"
													+ "Errore in fase di recupero chiave pubblica: " + e2.getMessage();
										} catch (Exception e) {
											logger.error("Errore in fase di recupero chiave pubblica", e);

											strRet = "KO-" + CardUtils.class.getName() + "-"
													+ "Errore in fase di recupero chiave pubblica: " + e.getMessage();
										}

										try {
											tk = objCard.getToken();
											tk.openSession(false, PIN);

											String[] cert_alias = TokenHelper.listObjects(tk, null, (byte) 12);

											for (String alias : cert_alias) {
												if (KeyID.equals(
														new String(Hex.decode(TokenHelper.getObjectID(tk, alias))))) {
													objPriKey = TokenHelper.getPrivateKeyByAlias(tk, alias);
												}
											}
										} catch (Exception ex) {
											logger.error("Errore in fase di recupero chiave privata", ex);

											strRet = "KO-" + CardUtils.class.getName() + "-"
													+ "Errore in fase di recupero chiave privata: " + ex.getMessage();
										}
									} catch (Exception ex) {
										logger.error("Errore in fase di recupero chiave", ex);

										strRet = "KO-" + CardUtils.class.getName() + "-"
												+ "Errore in fase di recupero chiave: " + ex.getMessage();
									}

									try {
										GeneralNames subjectAltName = new GeneralNames(new GeneralName(GeneralName.rfc822Name,
												Email.toLowerCase().replace("\"", "")));

										Vector oids = new Vector();
										Vector values = new Vector();
										oids.add(X509Extension.subjectAlternativeName);
										values.add(new X509Extension(false, new DEROctetString(subjectAltName)));

										if (DateOfBirth != null && !DateOfBirth.equals("")) {
											if (DateOfBirth.matches(
													"^(0[1-9]|[12][0-9]|3[01])[- /.](0[1-9]|1[012])[- /.](19|20)\\d\\d$")) {
												oids.add(X509Extension.subjectDirectoryAttributes);

												ASN1EncodableVector objVec = new ASN1EncodableVector();

												DateOfBirth = new SimpleDateFormat("yyyyMMdd")
														.format(new SimpleDateFormat("dd/MM/yyyy").parse(DateOfBirth)) + "000000Z";

												objVec.add(new DERGeneralizedTime(DateOfBirth));

												Attribute objDOBAttr = new Attribute(
														new ASN1ObjectIdentifier("1.3.6.1.5.5.7.9.1"), new DERSet(objVec));

												Vector<Attribute> objVecL = new Vector<Attribute>();
												objVecL.add(objDOBAttr);

												SubjectDirectoryAttributes objSDA = new SubjectDirectoryAttributes(
														objVecL);

												values.add(new X509Extension(false, new DEROctetString(objSDA)));
											}
										}

										X509Extensions objExtensions = new X509Extensions(oids, values);
										Attribute objAttribute = new Attribute(
												PKCSObjectIdentifiers.pkcs_9_at_extensionRequest,
												new DERSet(objExtensions));

										X500Principal objPrincipal = null;
										String strDN = "";

										if (strTipoCSR.startsWith("FIRMA")) {
											if (SerialeUtente != null && !SerialeUtente.equals("")) {
												strDN += "SERIALNUMBER=" + SerialeUtente;
											}

											if (Localita != null && !Localita.equals("")) {
												strDN += ", C=" + Localita;
											}

											if (Nome != null && !Nome.equals("") && Cognome != null
													&& !Cognome.equals("")) {
												strDN += ", CN=" + Cognome + " " + Nome;
											}

											if (Nome != null && !Nome.equals("")) {
												strDN += ", GIVENNAME=" + Nome;
											}

											if (Cognome != null && !Cognome.equals("")) {
												strDN += ", SURNAME=" + Cognome;
											}

											if (Titolo != null && !Titolo.equals("")) {
												strDN += ", T=" + Titolo;
											}

											if (Organizzazione != null && !Organizzazione.equals("")) {
												strDN += ", O=" + Organizzazione;
											}

											if (OrgId != null && !OrgId.equals("")) {
												strDN += ", 2.5.4.97=" + OrgId;
											}

											if (UnitaOrganizzativa5 != null && !UnitaOrganizzativa5.equals("")) {
												strDN += ", OU=" + UnitaOrganizzativa5;
											}

											if (UnitaOrganizzativa4 != null && !UnitaOrganizzativa4.equals("")) {
												strDN += ", OU=" + UnitaOrganizzativa4;
											}

											if (UnitaOrganizzativa3 != null && !UnitaOrganizzativa3.equals("")) {
												strDN += ", OU=" + UnitaOrganizzativa3;
											}

											if (UnitaOrganizzativa2 != null && !UnitaOrganizzativa2.equals("")) {
												strDN += ", OU=" + UnitaOrganizzativa2;
											}

											if (UnitaOrganizzativa1 != null && !UnitaOrganizzativa1.equals("")) {
												strDN += ", OU=" + UnitaOrganizzativa1;
											}

											if (Description != null && !Description.equals("")) {
												strDN += ", 2.5.4.13=" + Description;
											}
										} else {
											if (SerialeUtente != null && !SerialeUtente.equals("")) {
												strDN += "SERIALNUMBER=" + SerialeUtente;
											}

											if (Localita != null && !Localita.equals("")) {
												strDN += ", C=" + Localita;
											}

											if (SerialeUtente != null && !SerialeUtente.equals("") && HashPDATA != null && !HashPDATA.equals("")) {
												strDN += ", CN=" + SerialeUtente + "/" + objCard.getSerial() + "." + HashPDATA;
											}

											if (Nome != null && !Nome.equals("")) {
												strDN += ", GIVENNAME=" + Nome;
											}

											if (Cognome != null && !Cognome.equals("")) {
												strDN += ", SURNAME=" + Cognome;
											}

											if (Titolo != null && !Titolo.equals("")) {
												strDN += ", T=" + Titolo;
											}

											if (Organizzazione != null && !Organizzazione.equals("")) {
												strDN += ", O=" + Organizzazione;
											}

											if (UnitaOrganizzativa1 != null && !UnitaOrganizzativa1.equals("")) {
												strDN += ", OU=" + UnitaOrganizzativa1;
											}
										}

										if (strDN.startsWith(", ")) {
											strDN = strDN.substring(2);
										}

										strDN = strDN.replace("\\\"", "").replace("\\+", "").replace("\"", "");

										objPrincipal = new X500Principal(formatPlus(strDN));

										try {
											PKCS10CertificationRequestBuilder requestBuilder = new JcaPKCS10CertificationRequestBuilder(objPrincipal, objPubKey);
											requestBuilder.addAttribute(objAttribute.getAttrType(), objAttribute.getAttributeValues());

											JcaContentSignerBuilder csBuilder = new JcaContentSignerBuilder("SHA1WithRSAEncryption");

											csBuilder = csBuilder.setProvider(SellatecSingleton.getSellatecProvider());

											PKCS10CertificationRequest P10Req = requestBuilder.build(csBuilder.build(objPriKey));

											byte[] objCSR = P10Req.getEncoded();

											if (objCSR != null) {
												Base64 objBase = new Base64();
												strRet = new String(Base64.encode(objCSR));
											}
										} catch (Exception ex) {
											logger.error("Errore in fase di costruzione del CSR", ex);

											strRet = "KO-" + CardUtils.class.getName() + "-"
													+ "Errore in fase di costruzione del CSR: " + ex.getMessage();
										} finally {
											if (tk != null) {
												tk.closeSession();
											}
										}
									} catch (Exception ex) {
										logger.error("Errore in fase di costruzione del CSR", ex);

										strRet = "KO-" + CardUtils.class.getName() + "-"
												+ "Errore in fase di costruzione del CSR: " + ex.getMessage();
									}
								} else {
									strRet = "KO-" + CardUtils.class.getName() + "-"
											+ "Nessuna chiave pubblica corrispondente al keyID passato trovata";
								}
							}
						} catch (Exception ex) {
							logger.error("Errore in fase di Login", ex);

							strRet = "KO-" + CardUtils.class.getName() + "-" + "Errore in fase di Login: " + ex.getMessage();
						} finally {
							if (Session != null) {
								try {
									try {
										Session.logout();
									} catch (PKCS11Exception ex) {
										logger.debug(ex.getMessage() + " code: " + ex.getCode());
									}
									Session.close();
								} catch (Exception e) {
								}
							}
						}
					}
				}
			}
		} catch (PKCS11Exception ex) {
			logger.debug(ex.getMessage() + " code: " + ex.getCode());

			strRet = "KO-" + CardUtils.class.getName() + "-" + ex.getMessage();
		} finally {
			strReturn = strRet;
		}

		return strReturn;
	}

	/**
	 * Create a new Request for cirtification object (CSR) for a CNS key.
	 *
	 * @param objCard          Card con identificazione chiave
	 * @param PIN              PIN dell'oggetto
	 * @param SerialNumber     "2.5.4.5"
	 * @param KeyID            String che rappresenta l'id univoco della chiave per
	 *                         cui richiedere il certificato
	 * @param Country          defining key Country of request
	 * @param CommonName       COMMON_NAME attribute of CSR
	 * @param GivenName        defining value of key GivenName of request
	 * @param Surname          defining value of key Surname of request
	 * @param Organization     defining value of key organization of request
	 * @param OrganizationUnit defining value of key organization unit of request
	 * @param DateOfBirth      data di nascita formattata dd/MM/yyyy
	 * @param Email            defining value of Email of request
	 * @param HashPDATA        defining value of HashPDATA of request
	 * @param Title            "2.5.4.12",TITOLO
	 * @param SmartLogOn       UPN added as smart card logon name, if not empty
	 * @return String "KO-..." containing the reason of error, or a Base64 String
	 *         containing the generated CSR.
	 */
	public static String createCSR_CNS(Card objCard, String PIN, String SerialNumber, String KeyID,
			String Country, String CommonName, String GivenName, String Surname, String Organization,
			String OrganizationUnit, String DateOfBirth, String Email, String HashPDATA,
			String Title, String SmartLogOn) {
		return _createCSR_CNS(objCard, PIN, SerialNumber, KeyID, Country, CommonName, GivenName, Surname,
				Organization, OrganizationUnit, DateOfBirth, Email, HashPDATA, Title, SmartLogOn);
	}

	/**
	 * Create a new Request for cirtification object (CSR) for a CNS key passing an
	 * empty PIN. See the overload with PIN for the parameters.
	 *
	 * @return String "KO-..." containing the reason of error, or a Base64 String
	 *         containing the generated CSR.
	 */
	public static String createCSR_CNS(Card objCard, String SerialNumber, String KeyID, String Country,
			String CommonName, String GivenName, String Surname, String Organization,
			String OrganizationUnit, String DateOfBirth, String Email, String HashPDATA,
			String Title, String SmartLogOn) {
		return _createCSR_CNS(objCard, "", SerialNumber, KeyID, Country, CommonName, GivenName, Surname,
				Organization, OrganizationUnit, DateOfBirth, Email, HashPDATA, Title, SmartLogOn);
	}

	private static String _createCSR_CNS(Card objCard, String PIN, String SerialNumber, String KeyID,
			String Country, String CommonName, String GivenName, String Surname, String Organization,
			String OrganizationUnit, String DateOfBirth, String Email, String HashPDATA,
			String Title, String SmartLogOn) {
		logger.debug("createCSR_CNS dump:");
		logger.debug("    SerialNumber=" + SerialNumber);
		logger.debug("    KeyID=" + KeyID);
		logger.debug("    Country=" + Country);
		logger.debug("    CommonName=" + CommonName);
		logger.debug("    GivenName=" + GivenName);
		logger.debug("    Surname=" + Surname);
		logger.debug("    Organization=" + Organization);
		logger.debug("    OrganizationUnit=" + OrganizationUnit);
		logger.debug("    DateOfBirth=" + DateOfBirth);
		logger.debug("    Email=" + Email);
		logger.debug("    HashPDATA=" + HashPDATA);
		logger.debug("    Title=" + Title);
		logger.debug("    SmartLogOn=" + SmartLogOn);

		if (objCard == null) {
			return "KO-oggetto card non valido";
		}

		boolean bNoData = true;

		if (SerialNumber != null && !SerialNumber.isEmpty()) {
			SerialNumber = SerialNumber.replace("SERIALNUMBER=", "");

			SerialNumber = removeIllegalChars(SerialNumber);

			if (!SerialNumber.isEmpty()) {
				bNoData = false;
			}
		}

		if (GivenName != null && !GivenName.isEmpty()) {
			GivenName = GivenName.replace("GIVENNAME=", "");

			GivenName = removeIllegalChars(GivenName);

			if (!GivenName.isEmpty()) {
				bNoData = false;
			}
		}

		if (Surname != null && !Surname.isEmpty()) {
			Surname = Surname.replace("SURNAME=", "");

			Surname = removeIllegalChars(Surname);

			if (!Surname.isEmpty()) {
				bNoData = false;
			}
		}

		if (Organization != null && !Organization.isEmpty()) {
			Organization = Organization.replace("O=", "");

			Organization = removeIllegalChars(Organization);

			if (!Organization.isEmpty()) {
				bNoData = false;
			}
		}

		if (OrganizationUnit != null && !OrganizationUnit.isEmpty()) {
			OrganizationUnit = OrganizationUnit.replace("OU=", "");

			OrganizationUnit = removeIllegalChars(OrganizationUnit);

			if (!OrganizationUnit.isEmpty()) {
				bNoData = false;
			}
		}

		if (Country != null && !Country.isEmpty()) {
			Country = Country.replace("C=", "");

			Country = removeIllegalChars(Country);

			if (!Country.isEmpty()) {
				bNoData = false;
			}
		}

		if (Title != null && !Title.isEmpty()) {
			Title = Title.replace("T=", "");

			Title = removeIllegalChars(Title);

			if (!Title.isEmpty()) {
				bNoData = false;
			}
		}

		if (bNoData) {
			return "KO-parametri non validi per la creazione del CSR: SerialNumber, "
					+ "GivenName, Surname, Organization, OrganizationUnit, Country, Title "
					+ "non possono essere tutti nulli";
		}

		if (Email == null) {
			Email = "";
		}

		String strRet = "";

		try {
			PKCS11Session Session = null;

			try {
				objCard = refreshedCardOrSame(objCard);
				Session = objCard.getSlot().openSession(PKCS11SessionInfo.RW_SESSION | PKCS11SessionInfo.SERIAL_SESSION, null, null);
			} catch (PKCS11Exception ex) {
				logger.debug(ex.getMessage() + " code: " + ex.getCode());
				strRet = "KO-Errore in fase di apertura sessione: " + ex.getMessage();
				return strRet;
			}

			if (Session != null) {
				try {
					int[] intTemplate = new int[2];
					intTemplate[0] = PKCS11Object.CLASS;
					intTemplate[1] = PKCS11Object.ID;

					Object[] objTemplate = new Object[2];
					objTemplate[0] = PKCS11Object.PUBLIC_KEY;
					objTemplate[1] = KeyID;

					PKCS11Object[] objFound = null;
					try {
						List<PKCS11Object> lstObj = new ArrayList<PKCS11Object>();

						Session.findObjectsInit(intTemplate, objTemplate);

						PKCS11Object obj = null;
						while ((obj = Session.findObject()) != null) {
							lstObj.add(obj);
						}

						objFound = lstObj.toArray(new PKCS11Object[lstObj.size()]);

						Session.findObjectsFinal();
					} catch (PKCS11Exception ex) {
						logger.debug(ex.getMessage() + " code: " + ex.getCode());

						strRet = "KO-" + ex.getMessage();
					}

					if (strRet.equals("")) {
						if (objFound != null) {
							int x = -1;
							for (int j = 0; j < objFound.length; j++) {
								String id = new String(objFound[j].getByteArrayAttributeValue(PKCS11Object.ID), "UTF-8");
								if (id.equals(KeyID)) {
									x = j;
								}
							}

							if (x >= 0) {
								PublicKey objPubKey = null;
								PrivateKey objPriKey = null;
								TokenSpi tk = null;

								try {
									try {
										BigInteger modulus = new ASN1Integer(objFound[0].getByteArrayAttributeValue(PKCS11Object.MODULUS)).getPositiveValue();
										BigInteger exponent = new ASN1Integer(objFound[0].getBigIntegerAttributeValue(PKCS11Object.PUBLIC_EXPONENT)).getPositiveValue();

										RSAPublicKeySpec rsaKeySpec = new RSAPublicKeySpec(modulus, exponent);
										KeyFactory keyFactory = KeyFactory.getInstance("RSA");
										objPubKey = keyFactory.generatePublic(rsaKeySpec);
									} catch (NoSuchAlgorithmException e1) {
										strRet = "KO-" + e1.getMessage();
									} catch (InvalidKeySpecException e2) {
										strRet = "KO-" + e2.getMessage();
									} catch (Exception e) {
										strRet = "KO-" + e.getMessage();
									}

									try {
										tk = objCard.getToken();
										tk.openSession(false, PIN);

										String[] cert_alias = TokenHelper.listObjects(tk, null, (byte) 12);

										for (String alias : cert_alias) {
											if (KeyID.equals(new String(Hex.decode(TokenHelper.getObjectID(tk, alias))))) {
												objPriKey = TokenHelper.getPrivateKeyByAlias(tk, alias);
												break;
											}
										}
									} catch (Exception ex) {
										logger.error("Errore in fase di recupero chiave privata: ", ex);

										strRet = "KO-" + CardUtils.class.getName() + "-" + "Errore in fase di recupero chiave privata: " + ex.getMessage();
									}
								} catch (Exception ex) {
									logger.error(ex.getMessage(), ex);

									strRet = "KO-" + ex.getMessage();
								}

								try {
									GeneralNames subjectAltName = null;

									if (SmartLogOn != null && !SmartLogOn.trim().equals("")) {
										DERSequence SmartLogOnNameSequence = new DERSequence(
												new ASN1Encodable[]{new ASN1ObjectIdentifier("1.3.6.1.4.1.311.20.2.3"),
													new DERTaggedObject(true, 0, new DERUTF8String(SmartLogOn))});

										GeneralName SmartLogOnName = new GeneralName(GeneralName.otherName, SmartLogOnNameSequence);
										GeneralName EmailName = new GeneralName(GeneralName.rfc822Name, Email.toLowerCase().replace("\"", ""));

										subjectAltName = new GeneralNames(new GeneralName[]{EmailName, SmartLogOnName});
									} else {
										subjectAltName = new GeneralNames(new GeneralName(GeneralName.rfc822Name,
												Email.toLowerCase().replace("\"", "")));
									}

									Vector oids = new Vector();
									Vector values = new Vector();
									oids.add(X509Extension.subjectAlternativeName);
									values.add(new X509Extension(false, new DEROctetString(subjectAltName)));

									if (DateOfBirth != null && !DateOfBirth.equals("")) {
										if (DateOfBirth.matches(
												"^(0[1-9]|[12][0-9]|3[01])[- /.](0[1-9]|1[012])[- /.](19|20)\\d\\d$")) {
											oids.add(X509Extension.subjectDirectoryAttributes);

											ASN1EncodableVector objVec = new ASN1EncodableVector();

											DateOfBirth = new SimpleDateFormat("yyyyMMdd")
													.format(new SimpleDateFormat("dd/MM/yyyy").parse(DateOfBirth)) + "000000Z";

											objVec.add(new DERGeneralizedTime(DateOfBirth));

											Attribute objDOBAttr = new Attribute(
													new ASN1ObjectIdentifier("1.3.6.1.5.5.7.9.1"), new DERSet(objVec));

											Vector<Attribute> objVecL = new Vector<Attribute>();
											objVecL.add(objDOBAttr);

											SubjectDirectoryAttributes objSDA = new SubjectDirectoryAttributes(objVecL);

											values.add(new X509Extension(false, new DEROctetString(objSDA)));
										}
									}

									X509Extensions objExtensions = new X509Extensions(oids, values);
									Attribute objAttribute = new Attribute(
											PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, new DERSet(objExtensions));

									X500Principal objPrincipal = null;
									String strDN = "";

									if (SerialNumber != null && !SerialNumber.equals("")) {
										strDN += "SERIALNUMBER=" + SerialNumber;
									}

									if (Country != null && !Country.equals("")) {
										strDN += ", C=" + Country;
									}

									if (SerialNumber != null && !SerialNumber.equals("") && HashPDATA != null && !HashPDATA.equals("")) {
										strDN += ", CN=" + SerialNumber + "/" + objCard.getSerial() + "." + HashPDATA;
									}

									if (GivenName != null && !GivenName.equals("")) {
										strDN += ", GIVENNAME=" + GivenName;
									}

									if (Surname != null && !Surname.equals("")) {
										strDN += ", SURNAME=" + Surname;
									}

									if (Title != null && !Title.equals("")) {
										strDN += ", T=" + Title;
									}

									if (Organization != null && !Organization.equals("")) {
										strDN += ", O=" + Organization;
									}

									if (OrganizationUnit != null && !OrganizationUnit.equals("")) {
										strDN += ", OU=" + OrganizationUnit;
									}

									if (strDN.startsWith(", ")) {
										strDN = strDN.substring(2);
									}

									strDN = strDN.replace("\\\"", "").replace("\\+", "").replace("\"", "");

									objPrincipal = new X500Principal(formatPlus(strDN));

									try {
										PKCS10CertificationRequestBuilder requestBuilder = new JcaPKCS10CertificationRequestBuilder(objPrincipal, objPubKey);
										requestBuilder.addAttribute(objAttribute.getAttrType(), objAttribute.getAttributeValues());

										JcaContentSignerBuilder csBuilder = new JcaContentSignerBuilder("SHA1WithRSAEncryption");

										csBuilder = csBuilder.setProvider(SellatecSingleton.getSellatecProvider());

										PKCS10CertificationRequest P10Req = requestBuilder.build(csBuilder.build(objPriKey));

										byte[] objCSR = P10Req.getEncoded();

										if (objCSR != null) {
											Base64 objBase = new Base64();
											strRet = new String(Base64.encode(objCSR));
										}
									} catch (Exception ex) {
										logger.error(ex.getMessage(), ex);

										strRet = "KO-" + ex.getMessage();
									} finally {
										if (tk != null) {
											tk.closeSession();
										}
									}
								} catch (Exception ex) {
									logger.error(ex.getMessage(), ex);

									strRet = "KO-" + ex.getMessage();
								}
							} else {
								strRet = "KO-Nessuna chiave pubblica corrispondente al keyID passato trovata";
							}
						} else {
							strRet = "KO-Nessuna chiave pubblica corrispondente al keyID passato trovata";
						}
					}
				} catch (Exception ex) {
					logger.error(ex.getMessage(), ex);

					strRet = "KO-" + ex.getMessage();
				} finally {
					if (Session != null) {
						try {
							try {
								Session.logout();
							} catch (PKCS11Exception ex) {
								logger.debug(ex.getMessage() + " code: " + ex.getCode());
							}
							Session.close();
						} catch (Exception e) {
						}
					}
				}
			} else {
				return "KO-Errore in fase di apertura sessione";
			}
		} catch (PKCS11Exception ex) {
			logger.error(ex.getMessage() + " code: " + ex.getCode());

			strRet = "KO-" + ex.getMessage();
		}

		return strRet;
	}

	/**
	 * Filter input string for illegal chars in DN like the following
	 * <ul>
	 * <li>",",
	 * <li>"+",
	 * <li>"&lt;",
	 * <li>"&gt;",
	 * <li>";",
	 * <li>"\"",
	 * <li>" " or "#" as first char
	 * <li>or "suffix" space chars, without escaped preceeding char
	 * </ul>
	 *
	 * @param inputString the DN attribute value to escape
	 * @return String that represent a cleaned DN String and conform to the standard
	 *         DN convention
	 */
	protected static String removeIllegalChars(String inputString) {
		if (inputString == null) {
			return "";
		}

		if (inputString.isEmpty()) {
			return "";
		}

		String outputString = "";

		if (inputString.startsWith("\\ ") || inputString.startsWith("\\#")) {
			outputString = inputString.substring(0, 2);
			inputString = inputString.substring(2);
		} else if (inputString.startsWith(" ") || inputString.startsWith("#")) {
			outputString = "\\" + inputString.substring(0, 1);
			inputString = inputString.substring(1);
		}

		while (inputString.length() > 0 && inputString.startsWith(" ")) {
			outputString += " ";
			inputString = inputString.substring(1);
		}

		boolean endWithSpace = false;
		if (inputString.endsWith(" ")) {
			endWithSpace = true;
		}

		char thisChar;
		boolean makeTrim = true;
		int countEscape = 0;
		for (int i = 0; i < inputString.length(); i++) {
			thisChar = inputString.charAt(i);
			if (thisChar == '\\') {
				countEscape++;
			} else if (thisChar == ','
					|| thisChar == '+'
					|| thisChar == '<'
					|| thisChar == '>'
					|| thisChar == ';'
					|| thisChar == '"') {
				if (i == 0 || (countEscape % 2 == 0)) {
					outputString += "\\";
				}

				countEscape = 0;
			} else if (endWithSpace && thisChar == ' ' && i >= inputString.trim().length()) {
				if (countEscape % 2 != 0) {
					makeTrim = false;
				} else {
					outputString = outputString.trim();
				}

				countEscape = 0;
			} else {
				if (countEscape % 2 != 0) {
					outputString += "\\";
				}

				countEscape = 0;
			}

			outputString += thisChar;
		}

		if ((countEscape % 2 != 0)) {
			outputString += "\\";
		}

		if (makeTrim) {
			outputString = outputString.trim();
		}

		return outputString;
	}

	private static String SHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		String strReturn = "";

		MessageDigest md;

		md = MessageDigest.getInstance("SHA-1", ProvUtils.bcProvider);
		byte[] sha1hash = new byte[40];
		md.update(text.getBytes("iso-8859-1"), 0, text.length());
		sha1hash = md.digest();

		strReturn = new String(Base64.encode(sha1hash));

		return strReturn;
	}

	private static byte[] SHA256(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		byte[] bobjReturn = null;

		MessageDigest md;

		md = MessageDigest.getInstance("SHA-256", ProvUtils.bcProvider);
		md.update(text.getBytes("iso-8859-1"), 0, text.length());
		byte[] sha256hash = md.digest();

		bobjReturn = sha256hash;

		return bobjReturn;
	}

	private static Card refreshedCardOrSame(Card card) {
		Card refreshed = refreshCard(card);
		return refreshed != null ? refreshed : card;
	}

	private static void LoginUser(PKCS11Session Session, String pin) throws PKCS11Exception {
		try {
			Session.logout();
		} catch (PKCS11Exception ex) {
			logger.debug(ex.getMessage() + " code: " + ex.getCode());
		}
		Session.login(false, pin);
	}

	/**
	 * Identify modules based on provided ATRs
	 *
	 * @param setup          configuration (override module, runtime type)
	 * @param lstATR         ATRs of the inserted cards
	 * @param verboseDetails enables detailed logging
	 * @return the matched card families, or null if none
	 */
	private static List<CardFamilyMatch> identifyModules(final CardUtilsConfig setup, final List<ATR> lstATR, final boolean verboseDetails) {
		logger.debug("identifyModules() start");

		if (logger.isDebugEnabled() && verboseDetails) {
			logger.debug("List of modules into DB");

			for (CardFamily currMod : cardService.getCardStore().getCardFamilies()) {
				logger.debug("  Module: " + currMod.getName());
			}
		}

		List<CardFamilyMatch> lstFamiliesMatchs = null;

		// if p11 override is defined, loading custom module and over-write
		// the slot match result
		if (setup.getP11Override() != null && !setup.getP11Override().isEmpty()) {
			if (verboseDetails) {
				logger.debug("Loading custom override module " + setup.getP11Override());
			}

			// If the old actived override module is not the current one closing it and
			// removing from module list.
			boolean alreadyOpen = false;
			if (lastCustomOverride != null) {
				if (!lastCustomOverride.getLib().get(0).getDrive().equals(setup.getP11Override())) {
					// different module selected, closing the old module
					try {
						lastCustomOverride.getPKCS11(false).libFinalizePublic();
					} catch (Throwable ex) {
						logger.error("Error closing custom module currently open (" + lastCustomOverride.getName() + "): " + ex.getMessage());
					}

					cardService.getCardStore().getCardFamilies().remove(lastCustomOverride);
				} else {
					alreadyOpen = true;
				}
			}

			if (!alreadyOpen) {
				lastCustomOverride = new CardFamily(FamilyName.CUSTOM.get(), "12345", "12345678", CNSStrategy.NONE,
						DSStrategy.NONE);

				lastCustomOverride.getLib().add(new CardLibrary.CustomCardLibrary(setup.getP11Override()));

				cardService.getCardStore().getCardFamilies().add(lastCustomOverride);
			}

			lstFamiliesMatchs = new ArrayList<CardFamilyMatch>();
			lstFamiliesMatchs.add(new CardFamilyMatch(lastCustomOverride, "CUSTOMOVERRIDE"));
		} else {
			if (verboseDetails) {
				logger.debug("Select modules by ATR");
			}

			// analysing modules to take the correct one for the current card
			try {
				for (ATR objAtr : lstATR) {
					if (lstFamiliesMatchs == null) {
						lstFamiliesMatchs = new ArrayList<CardFamilyMatch>();
					}

					CardFamilyMatch match = cardService.getFromAtr(objAtr);

					if (match != null) {
						lstFamiliesMatchs.add(match);
					}
				}
			} catch (Throwable ex) {
				logger.error(ex.getMessage(), ex);
			}

			if (lstFamiliesMatchs != null && verboseDetails) {
				logger.info(String.format("%d CardFamilies selected:", lstFamiliesMatchs.size()));

				for (int iMod = 0; iMod < lstFamiliesMatchs.size(); iMod++) {
					logger.info(String.format("Lector %s CardFamily %s", lstFamiliesMatchs.get(iMod).getTerminalName(),
							lstFamiliesMatchs.get(iMod).getFamily().getName()));
				}
			} else if (verboseDetails) {
				logger.info("No module is selected!");
			}
		}

		if (setup.getRuntimeType() == 0) {
			final String libLin64 = "libbit4xpki.so";

			final String libMac = "libbit4xpki.dylib";
			final String libWin = "bit4xpki";

			String strLibraryName = libWin;

			if (Platform.isLinux()) {
				strLibraryName = libLin64;
			} else if (Platform.isMac()) {
				strLibraryName = libMac;
			}

			CardFamily arubakeyCardFamily = new CardFamily("ArubaKeyModule", "12345", "12345678", CNSStrategy.LABEL,
					DSStrategy.LABEL);

			CardFamilyMatch akFamilyMatch = new CardFamilyMatch(arubakeyCardFamily, "AK");

			arubakeyCardFamily.getLib().add(new CardLibrary.CustomCardLibrary(strLibraryName));

			if (verboseDetails) {
				logger.info("Verifico presenza modulo ArubaKey precaricato");
			}

			int i = 0;
			for (CardFamily currMod : cardService.getCardStore().getCardFamilies()) {
				if (!currMod.getName().equals("ArubaKeyModule")) {
					i++;
					continue;
				}

				if (verboseDetails) {
					logger.info("Trovato - rimuovo");
				}
				cardService.getCardStore().getCardFamilies().remove(i);

				break;
			}

			if (lstFamiliesMatchs == null) {
				if (verboseDetails) {
					logger.info("Forzo caricamento modulo AK su lista moduli vuota");
				}

				cardService.getCardStore().getCardFamilies().add(arubakeyCardFamily);

				List<CardFamilyMatch> lst = new ArrayList<CardFamilyMatch>();
				lst.add(akFamilyMatch);

				lstFamiliesMatchs = lst;
			} else {
				if (verboseDetails) {
					logger.info("Forzo caricamento modulo AK su lista moduli preesistente");
				}

				cardService.getCardStore().getCardFamilies().add(arubakeyCardFamily);

				lstFamiliesMatchs.add(akFamilyMatch);
			}
		}

		logger.debug("identifyModules() end");

		return lstFamiliesMatchs;
	}

	private static boolean needDoubleInit(CardFamily objCardFamily) throws Exception {
		if (objCardFamily == null) {
			throw new Exception("no module defined");
		}

		if (objCardFamily.getName().equals("ATH")) {
			return false;
		}

		if (objCardFamily.getName().equals("INCNEW")) {
			return false;
		}

		return true;
	}

	private static ATR getATRByTerminalName(List<ATR> atrList, String terminalName) {
		terminalName = terminalName.trim();
		for (int iAtr = 0; iAtr < atrList.size(); iAtr++) {
			String atrTerminalName = atrList.get(iAtr).getTerminalName();
			logger.info("terminalName: " + terminalName);

			atrTerminalName = atrTerminalName.trim();
			logger.info("atrTerminalName: " + atrTerminalName);

			if (atrTerminalName.equalsIgnoreCase(terminalName)) {
				return atrList.get(iAtr);
			}
		}

		return null;
	}

	/**
	 * Returns a map that contains a list of the available cards, classified by
	 * {@link CardFamily} object.
	 *
	 * @param conf Informations needed to search for available cards.
	 * @return A map with {@link CardFamily} objects as keys and {@link List} of
	 *         {@link Card} objects found as value.
	 * @throws IOException This method throws many different types of exception
	 */
	@Deprecated
	public static Map<CardFamily, List<Card>> retrieveCardMap(ConfigParameter conf)
			throws IOException {
		CardUtilsConfig setup = new CardUtilsConfig();
		setup.setP11Override(conf.getP11Override());
		setup.setIgnoreATR(conf.getIgnoreAtr());
		setup.setRuntimeType(conf.getRuntimeType());

		return retrieveCardMap(setup);
	}

	/**
	 * Returns a map that contains a list of the available cards, classified by
	 * {@link CardFamily} object.
	 *
	 * @param setup Informations needed to search for available cards.
	 * @return A map with {@link CardFamily} objects as keys and {@link List} of
	 *         {@link Card} objects found as value.
	 * @throws IOException This method throws many different types of exception
	 */
	@Deprecated
	public static Map<CardFamily, List<Card>> retrieveCardMap(final CardUtilsConfig setup)
			throws IOException {
		logger.debug("retrieveCardMap() start");

		Map<CardFamily, List<Card>> mapModule_CardList = new HashMap<CardFamily, List<Card>>();

		try {
			// retrieve ATRs of the currently inserted cards
			List<ATR> lstATR = SCardUtils.retrieveATR();

			int cardsPresent = lstATR.size();

			List<CardFamilyMatch> lstCardFamilies = identifyModules(setup, lstATR, true);

			if (lstCardFamilies == null) {
				throw new IOException(NO_MODULE_LOADED);
			}

			for (CardFamilyMatch currentCardFamily : lstCardFamilies) {
				if (currentCardFamily == null) {
					continue;
				}

				NativePKCS11 nativePKCS11 = null;

				try {
					logger.debug("-- try to initialize the module " + currentCardFamily.getFamily().getName() + " --");
					nativePKCS11 = CardService.initModule(currentCardFamily.getFamily());
				} catch (Exception ex) {
					logger.debug("module is skipped because an exception was thrown");
					continue;
				}

				if (nativePKCS11 == null) {
					logger.debug("module is skipped because no native PKCS11 lib was selected");
					continue;
				}

				PKCS11Slot[] slots = null;
				try {
					slots = nativePKCS11.getSlotList(true);
				} catch (PKCS11Exception ex) {
					logger.error(ex.getMessage() + " code: " + ex.getCode());
				}

				if (slots == null) {
					logger.debug("module is skipped because no terminal slots are assigned to it");
					continue;
				}

				boolean atLeastOneCardCurrModule = false;

				for (PKCS11Slot c : slots) {
					if (c.getInfo().tokenPresent()) {
						atLeastOneCardCurrModule = true;
						cardsPresent++;
					}
				}

				if (!atLeastOneCardCurrModule) {
					logger.debug("module is skipped because no card is inserted into slots assigned to it");
					continue;
				}

				if (mapModule_CardList.get(currentCardFamily.getFamily()) == null) {
					mapModule_CardList.put(currentCardFamily.getFamily(), new ArrayList<Card>());
				}

				List<Card> lstCards = CardService.fromCardFamilyMatch(currentCardFamily,
						mapModule_CardList.get(currentCardFamily.getFamily()));

				if (lstCards != null && lstCards.size() > 0) {
					for (Card card : lstCards) {
						// adding the card to result to return if his serial is
						// not into BlackList
						if (!card.getSerial().equalsIgnoreCase(mstrBlackListSerial)) {
							mapModule_CardList.get(currentCardFamily.getFamily()).add(card);
						}
					}
				}
			}

			if (cardsPresent == 0) {
				throw new IOException(NO_CARD_DETECTED);
			}

			// mandatory verification on modules identified before
			if (mapModule_CardList.isEmpty()) {
				throw new IOException(NO_MODULE_LOADED);
			}

			int numberOfModulesWithDriver = mapModule_CardList.size();
			int numberOfLoadedCard = NativePKCS11.nativeInstancesCount();

			if (numberOfModulesWithDriver == 0) {
				throw new IOException(NO_DRIVER_INIT);
			}

			if (numberOfLoadedCard == 0) {
				throw new IOException(NO_CARD_LOADED);
			}
		} finally {
			logger.debug("retrieveCardMap() end");
		}

		return mapModule_CardList;
	}

	private static boolean isMapContainSerial(final String strSerial,
			final Map<CardFamily, List<Card>> mapModule_CardList) {
		for (List<Card> lstCard : mapModule_CardList.values()) {
			for (Card card : lstCard) {
				if (card.getSerial().equals(strSerial)) {
					return true;
				}
			}
		}

		return false;
	}

	private static void addCardForModuleToMap(final Card card, final CardFamily objCardFamily,
			final Map<CardFamily, List<Card>> mapModule_CardList) {
		// adding if not exist current module group
		List<Card> lstCard = mapModule_CardList.get(objCardFamily);
		if (lstCard == null) {
			lstCard = new ArrayList<Card>();

			mapModule_CardList.put(objCardFamily, lstCard);
		}

		lstCard.add(card);
	}
}
