/*
 * Runs one signing attempt as a background worker. doWork checks the chosen certificate, asks for
 * CNS confirmation or an OTP when needed, and enforces a minimum key length. It then adds either a
 * top-level signer or a countersigner to the envelope held by the sign dialog. Each UI step is
 * requested by passing a code to execute, which swingFunctions dispatches; the user's answers come
 * back through the shared abort, otp and errMsg fields. STOP_EXEC ends a run: stopWork resets the
 * dialog's progress bar, then either reports errMsg or advances the verify list.
 */
package it.sellatec.ellips.fp;

import it.sellatec.ellips.capi.certdb.CertDBItem;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.TokenSpi;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.http.HttpsClient;
import it.sellatec.ellips.capi.pkcs7.CounterSignedEnvelope;
import it.sellatec.ellips.capi.pkcs7.SignedEnvelope;
import it.sellatec.ellips.capi.provider.Token;
import it.sellatec.vol.utils.Constants;

import java.util.Date;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

/**
 * Checks and adds signers to the envelope
 */

public class SignChecker extends FPWorker {
	
	/**
	 * Supplies the signed envelope, the remote-sign flag and the progress bar, and is re-enabled
	 * when the work ends.
	 */
	SignDialog parentDialog;

	/**
	 * Supplies the certificate chain, the countersign flag and the selected tree path, and
	 * receives the new signer in its tree.
	 */
	SignVerifyList parent;

	/**
	 * Step codes passed to execute and dispatched in swingFunctions; each value must stay
	 * distinct.
	 */
	private final int PREPARE_EXEC = 1;
	private final int ADD_SIGNER = 2;
	private final int CONFIRM_USE_CNS = 3;
	private final int GET_OTP = 4;

	private final int STOP_EXEC = 5;

	/**
	 * Stays null on success; stopWork shows a message only when it is set.
	 */
	private String errMsg = null;

	private boolean isSignValid = false;

	@SuppressWarnings("unused")
	private String validity = new String();

	private String alias;

	private String cn;

	private String signingTime;

	private String signerCert;

	private String alg;

	/**
	 * Envelope taken from the dialog and later handed to addSignerToTree.
	 */
	private SignEnvelope se = null;

	private String[] signers = null;

	/**
	 * Envelope at the selected tree node; setSigTimeStamp configures it, so it must be set before
	 * that call.
	 */
	CounterSignedEnvelope csEnvelope = null;


	/**
	 * Set in swingFunctions when the user declines CNS or cancels the OTP; doWork reads it right
	 * after execute, so the answer must be in place by the time execute returns.
	 */
	private boolean abort = false;

	/**
	 * OTP typed by the user, used to log in before remote signing.
	 */
	private String otp = null;

	@Override
	protected void doWork() {
		trace("SignChecker");
		execute(PREPARE_EXEC);
		try {
			FPMainFrame.cps.getCertificate(alias);
			Certificate capiCer = new Certificate(FPMainFrame.cps.getCertificate(alias).getBytes());

			// Certificates marked for CNS authentication need explicit user consent before
			// signing.
			if (capiCer.isCNSAuthentication()) {
				execute(CONFIRM_USE_CNS);
				if (abort) {
					isSignValid = false;
					execute(STOP_EXEC);
					return;
				}
			}

			// A negative count stops the run as expired; 0 to 179 days only warns, e.g. 30 puts
			// "30" in place of #n and signing continues.
			int validityDays = capiCer.getRemainingValidityDays();
			if (validityDays < 0) {
				isSignValid = false;
				errMsg = FPMainFrame.dictionary.getString("SignerDetail.ExpiredCertificate.message");
				execute(STOP_EXEC);
				return;
			} else if (validityDays < 180) {
				String msg = FPMainFrame.dictionary.getString("SignerDetail.ExpiringCertificate.message").replace("#n",
						String.valueOf(validityDays));
				JOptionPane.showMessageDialog(parentDialog, msg,
						FPMainFrame.dictionary.getString("ShowCertDialog.TabPanel.Detail.label"),
						JOptionPane.INFORMATION_MESSAGE);
			}

			// Remote signing logs in with the OTP before any signer is added; a rejected OTP
			// surfaces as CapiException.PIN_WRONG.
			if (parentDialog.isRemoteSign()) {
				execute(GET_OTP);
				if (abort) {
					isSignValid = false;
					execute(STOP_EXEC);
					return;
				}
				FPMainFrame.cps.login(otp);
			}

			// The key length check applies to local keys only.
			if (!parentDialog.isRemoteSign()) {
				int kLen = FPMainFrame.cps.getKeyLength(alias);
				int minKeyLen = FPMainFrame.cfg.getIntElement(FPConfigFile.SIGN_MIN_KEY_LEN,
						FPConfigFile.DEF_SIGN_MIN_KEY_LEN);
				
				// A certificate whose notBefore falls strictly between the two constants needs
				// 2048 bits, replacing the configured minimum even when that minimum is larger.
				if(Constants.DPCM_AGID_189_2017_DEADLINE.before(capiCer.getInternalCert().getNotBefore())&&Constants.DPCM_AGID_121_2019.after(capiCer.getInternalCert().getNotBefore())) {
					minKeyLen = 2048;
				}
				// The message reaches the user through the generic Exception handler below.
				if (kLen < minKeyLen)
					throw new Exception(FPMainFrame.dictionary.getString("Signer.keylen.less.than") + " " + minKeyLen);
			}

			trace("[doWork] Adding signer..." + cn);
			se = parentDialog.getSignedEnvelope();

			//
			// Add certificate chain to envelope
			//
			if (FPMainFrame.cfg.getBinElement(FPConfigFile.INCLUDE_CHAIN, true)) {
				trace("[doWork] Trying to add certificate chain to envelope...");
				// A null chain adds nothing; each entry is added with getCert(false).
				CertDBItem caCerts[] = parent.getChain();
				if (caCerts != null) {
					trace("[doWork] Adding " + caCerts.length + " certificate to envelope...");
					for (int i = 0; i < caCerts.length; i++) {
						se.addCertificate(caCerts[i].getCert(false));
						trace("[doWork] Adding to envelope the certificate: " + new String(caCerts[i].getCert(false)));
					}
				} else
					trace("[doWork] No chain to add.");
			}

			if (parent.isCountersign) {
				trace("[doWork] is a counter-signature ...");

				// The path runs from the tree root to the selected node; element 0 is the root
				// file entry, and each later element is a SignEntry whose getEnvIdx gives the
				// signer index at that depth.
				Object path[] = parent.treePath.getPath();

				trace("[doWork] path length (excl root): " + (path.length - 1));

				CounterSignedEnvelope nextEnvelope = null;
				CounterSignedEnvelope prevEnvelope = null;
				csEnvelope = null;

				// One index per level below the root, e.g. root, signer 0, countersigner 2 gives a
				// path length of 3 and indexes {0, 2}.
				int signerIdxList[] = new int[path.length - 1];

				for (int i = 0; i < path.length - 1; ++i) {
					// path[] includes root (file name): skipped
					signerIdxList[i] = ((TreeSign.SignEntry) path[i + 1]).getEnvIdx();

					trace("[doWork] getting counterSignature for path level: " + i + " -> signerIndex: "
							+ signerIdxList[i]);

					// Level 0 is read from se and each deeper level from the envelope found one
					// step up; afterwards csEnvelope is the selected node and prevEnvelope its
					// parent level.
					if (i == 0)
						// get counterSignature for first entry
						nextEnvelope = se.getCounterSignature(signerIdxList[i]);
					else
						// get next CS from existing one
						nextEnvelope = csEnvelope.getCounterSignature(signerIdxList[i]);

					// save current envelope before set overwritten
					prevEnvelope = csEnvelope;

					csEnvelope = nextEnvelope;
				}

				trace("[doWork] adding counter-signer... ");

				// The timestamp is set up only after the descent, because setSigTimeStamp works on
				// csEnvelope.
				boolean timeStampSignature = FPMainFrame.cfg.getBinElement("prefs.p7Envelope.includeTimeStamp",
						false);

				if (timeStampSignature) {
					trace("[setData] setting Time Stamp params for countersignature...");
					setSigTimeStamp();
				}

				// Only SHA-1 triggers the warning; any other configured name leaves the
				// countersignature's digest algorithm untouched here.
				String tmphash = FPMainFrame.cfg.getElement(FPConfigFile.SIGN_HASH, "SHA-256");

				if (tmphash.compareToIgnoreCase("SHA-1") == 0) {
					// issue SHA-1 warning message ...
					int ret = SettingsSign.sha1Warning(parentDialog, FPConfigFile.SIGN_HASH, true);

					// 0 aborts with code 50041 through the CapiException handler; 1 keeps SHA-1;
					// any other answer switches to SHA-256.
					switch (ret) {
					case 0: // abort
						trace("0: abort");
						throw new CapiException("SHA1 Hash algorithm not allowed", 50041);
					case 1: // sha1
						trace("1: SHA1");
						csEnvelope.setDigestAlg(SignedEnvelope.SHA1);
						break;
					default: // sha256
						trace("2: SHA256");
						csEnvelope.setDigestAlg(SignedEnvelope.SHA256);
						break;
					}
				}

				TokenSpi tk = Token.getTokenSpi(alias);
				csEnvelope.addSigner(tk, alias);

				// retrieve signers properties
				signers = csEnvelope.listSigners();
				signerCert = csEnvelope.getSignerCertificate(signers.length - 1).getEncoded();
				alg = csEnvelope.getSignerDigestAlg(signers.length - 1);
				signingTime = getSigningTime(csEnvelope, signers.length - 1);

				// Writes the changed envelopes back from the deepest level up to se. With indexes
				// {a, b, c}: i=2 sets csEnvelope into level 1 at c; i=1 sets level 1 into level 0
				// at b; i=0 sets level 0 into se at a.
				for (int i = path.length - 2; i >= 0; --i) {
					trace("[doWork] synch countersignature for path level: " + i + " -> signerIndex: "
							+ signerIdxList[i]);

					if (i == 0) {
						// level 0: the counter-signature is set on the main envelope
						se.setCounterSignature(signerIdxList[0], csEnvelope);
						break;
					}

					// prevEnvelope should have been saved in previous loop
					// step
					prevEnvelope.setCounterSignature(signerIdxList[i], csEnvelope);

					// current -> previous
					csEnvelope = prevEnvelope;

					// For i above 1 the parent of the new current level is fetched again from se
					// by following indexes 0 to i-2.
					if (i != 1) {
						// 1: needed envelope is 'se'
						CounterSignedEnvelope tmpEnvelope;
						tmpEnvelope = se.getCounterSignature(signerIdxList[0]);

						prevEnvelope = tmpEnvelope;
						for (int j = 1; j <= i - 2; ++j) {
							trace("[doWork] getting previous level envelope: (level) j = " + j + " -> signerIndex: "
									+ signerIdxList[j]);
							prevEnvelope = tmpEnvelope.getCounterSignature(signerIdxList[j]);

							tmpEnvelope = prevEnvelope;
						}
					}

				}

			} else {
				trace("[doWork] is a signature ...");
				se.addSigner(alias, true);
				// The new signer is taken to be the last one listed.
				signers = se.listSigners();
				signerCert = se.getSignerCertificate(signers.length - 1);
				alg = se.getSignerDigestAlg(signers.length - 1);
				signingTime = getSigningTime(se, signers.length - 1);
			}// end of is signature

			@SuppressWarnings("unused")
			int error = 0;
			// Set before ADD_SIGNER; swingFunctions clears it if updating the tree fails.
			isSignValid = true;
			trace("updating signer list...");
			execute(ADD_SIGNER);
		} catch (CapiException e) {
			trace("[doWork] CapiException " + e.getErrorCode() + " adding signer: " + e.getMessage());
			e.printStackTrace();
			isSignValid = false;
			// In remote signing a wrong PIN means the OTP was rejected, so the OTP message is
			// shown.
			if (parentDialog.isRemoteSign() && e.getErrorCode() == CapiException.PIN_WRONG)
				errMsg = FPMainFrame.dictionary.getString("wrong.otp");
			else
				errMsg = ApiMessages.getMsg(e.getErrorCode(), e.getMessage());

			execute(STOP_EXEC);
			return;

		} catch (Exception e) {
			trace("[doWork] Exception while adding signer:" + e.getMessage());
			isSignValid = false;
			errMsg = e.getMessage();

			execute(STOP_EXEC);
			return;
		}

		catch (java.lang.NoSuchMethodError e) {
			trace("[doWork] Error while adding signer:" + e.getMessage());
			isSignValid = false;
			errMsg = FPMainFrame.dictionary.getString("SignerDetail.CAPIError.message");
			execute(STOP_EXEC);
			return;
		}

		// Reached only after the success path.
		execute(STOP_EXEC);

	}

	/**
	 * Prefers the date inside the signature timestamp token; if there is no token, or reading or
	 * parsing it fails, falls back to the signing time attribute. Both use the "cert.date"
	 * pattern, and the result is null when neither is available.
	 */
	private String getSigningTime(SignEnvelope sEnvel, int sidx) {
		byte ts[] = null;
		String ret = null;
		Date signDate;

		try {
			ts = sEnvel.getSignatureTimeStampToken(sidx);
		} catch (Exception e) {
			ts = null;
		}
		if (ts != null) {
			try {
				signDate = TreeSign.getSigningDateFromTStamp(ts);
				ret = Util.formatDate(signDate,
						FPMainFrame.cfg.getElement("cert.date", "dd/MM/yyyy 'h.' HH.mm.ss"));
				return ret;
			} catch (Exception e) {
			}
		}

		try {
			ret = sEnvel.getSigningTime(sidx,
					FPMainFrame.cfg.getElement("cert.date", "dd/MM/yyyy 'h.' HH.mm.ss"));
		} catch (it.sellatec.ellips.capi.core.CapiException e) {
			ret = null;
		}
		;
		return ret;
	}

	/**
	 * Same lookup as the SignEnvelope overload, applied to countersigned envelopes.
	 */
	private String getSigningTime(CounterSignedEnvelope sEnvel, int sidx) {
		byte ts[] = null;
		String ret = null;
		Date signDate;

		try {
			ts = sEnvel.getSignatureTimeStampToken(sidx);
		} catch (Exception e) {
			ts = null;
		}
		if (ts != null) {
			try {
				signDate = TreeSign.getSigningDateFromTStamp(ts);
				ret = Util.formatDate(signDate,
						FPMainFrame.cfg.getElement("cert.date", "dd/MM/yyyy 'h.' HH.mm.ss"));
				return ret;
			} catch (Exception e) {
			}
		}

		try {
			ret = sEnvel.getSigningTime(sidx,
					FPMainFrame.cfg.getElement("cert.date", "dd/MM/yyyy 'h.' HH.mm.ss"));
		} catch (it.sellatec.ellips.capi.core.CapiException e) {
			ret = null;
		}
		;
		return ret;
	}

	/**
	 * Builds an HTTPS client with proxy settings and basic auth from the timestamp configuration,
	 * then attaches host, hash, policy and a certificate request to csEnvelope. It throws 93001
	 * when the address is missing or blank and 93002 when no hash is configured.
	 */
	protected void setSigTimeStamp() throws CapiException {
		String usr = FPMainFrame.cfg.getElement(FPConfigFile.DTS_USER, null);
		// The password is stored base64-encoded in the configuration.
		String pwd = Util.newString(
				Util.base64Decode(Util.getBytes(FPMainFrame.cfg.getElement(FPConfigFile.DTS_PWD, null))));
		HttpsClient https = null;
		JDialog jd = new JDialog();
		https = new HttpsClient(FPMainFrame.cdb, new HttpsTrustManagerAdapter(jd));
		HttpsClient client = https;
		HttpsClient.setDebug(true);
		ShowDBCertWK.proxySettings(https);
		https.setBasicAuthParams(usr, pwd);
		String hostName = FPMainFrame.cfg.getElement(FPConfigFile.DTS_ADDRESS, null);

		if (hostName == null || hostName.trim().length() == 0)
			throw new CapiException(FPMainFrame.dictionary.getString("TimestampReqDialog.NoServerAddr.message"), 93001);
		hostName = hostName.trim();
		String alg = FPMainFrame.cfg.getElement(FPConfigFile.DTS_HASH_FUNC, null);
		if (alg == null)
			throw new CapiException(FPMainFrame.dictionary.getString("TimestampReqDialog.NoAlg.message"), 93002);
		// Same three-way warning as for the signature digest, but here answer 2 only changes the
		// hash used for the timestamp request.
		if (alg.compareToIgnoreCase("SHA-1") == 0) {
			// issue SHA-1 warning message ...
			int ret = SettingsSign.sha1Warning(parentDialog, FPConfigFile.DTS_HASH_FUNC, true);

			switch (ret) {
			case 0: // abort
				trace("0: abort");
				throw new CapiException("SHA1 Hash algorithm not allowed", 50041);
			case 1: // sha1
				trace("1: SHA1");
				break;
			default: // sha256
				alg = "SHA-256";
				break;
			}
		}
		String policy = FPMainFrame.cfg.getElement(FPConfigFile.DTS_POLICY, null);
		// An empty policy is treated as no policy.
		if (policy != null && policy.length() == 0)
			policy = null;
		boolean certReq = true;
		csEnvelope.setSignatureTimeStampParams(hostName, alg, policy, certReq, https);
	}

	/**
	 * Handles STOP_EXEC. The progress bar is stopped for non-PKCS7 command-line or drag-and-drop
	 * signing; otherwise it is paused and reset, and the operation label is cleared. On failure it
	 * shows errMsg, appended to the message area except for command-line signing; on success it
	 * moves the list to step 3.
	 */
	private void stopWork() {
		if (!parentDialog.isPKCS7 && (parentDialog.cmdP7SignFile || parentDialog.isDnD))
			parentDialog.stopProgressBar();
		else {
			if (parentDialog.timer.isRunning())
				parentDialog.pauseProgressBar();

			parentDialog.resetProgressBar();
			parentDialog.resetOperation();
		}
		parentDialog.setSignValid(isSignValid);

		if (!isSignValid) {
			if (errMsg != null) {
				JOptionPane.showMessageDialog(parentDialog, errMsg,
						FPMainFrame.dictionary.getString("SignerDetail.ErrorCK.label"), JOptionPane.WARNING_MESSAGE);
				if (!parentDialog.cmdP7SignFile)
					parentDialog.DSUmf.appendToMsgArea(errMsg);
			}
			parentDialog.setEnabled(true);
		} else
			parent.nextStep(3);
		parent.repaint();
		parentDialog.setEnabled(true);

	}

	@Override
	protected void swingFunctions() {
		// Dispatches the step code given to execute.
		switch (execType) {
		case PREPARE_EXEC:
			trace("[swingFunctions]Executing PREPARE_EXEC...");
			if (!parentDialog.timer.isRunning()) {
				parentDialog.playProgressBar();
			}
			parentDialog.setOperation(FPMainFrame.dictionary.getString("SignDialog.Operation.Signing"));
			trace("[swingFunctions]PREPARE_EXEC Done.");
			break;
		case ADD_SIGNER:
			trace("[swingFunctions]Executing ADD_SIGNER...");
			try {
				// A failure here marks the result invalid and triggers STOP_EXEC from inside the
				// dispatcher.
				parent.addSignerToTree(cn, signerCert, signingTime, true, alg, true, null, true, se);
			} catch (Exception e) {
				isSignValid = false;
				errMsg = e.getMessage();
				execute(STOP_EXEC);
				return;
			}
			trace("[swingFunctions]ADD_SIGNER Done.");
			break;
		case CONFIRM_USE_CNS:
			 {
				trace("[swingFunctions]Executing CONFIRM_USE_CNS...");
				parentDialog.pauseProgressBar();
				int ret = Utils.showOptionDialog(FPMainFrame.parentFrame,
						FPMainFrame.dictionary.getString("SignDialog.Confirm.useCNS"),
						FPMainFrame.dictionary.getString("CertificateRequestDialog.Overwrite.title"),
						JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, null);
				// Any answer but yes, closing the dialog included, sets abort; JOptionPane's
				// OK_OPTION and YES_OPTION share the same value. The early return leaves the
				// progress bar paused.
				if (ret != JOptionPane.OK_OPTION) {
					trace("[swingFunctions]CONFIRM_USE_CNS: not confirmed.");
					abort = true;
					errMsg = FPMainFrame.dictionary.getString("SaveEnv.interrupted.by.user");
					return;
				}
				parentDialog.playProgressBar();
				trace("[swingFunctions]CONFIRM_USE_CNS Done.");
			}
			break;
		case GET_OTP:
			 {
				JPasswordField pf = new JPasswordField();
				pf.addAncestorListener(new RequestFocusListener());
				int okCxl = JOptionPane.showConfirmDialog(null, pf,
						FPMainFrame.dictionary.getString("SignDialog.Insert.OTP"), JOptionPane.OK_CANCEL_OPTION,
						JOptionPane.PLAIN_MESSAGE);
				// OK stores the typed OTP; cancel or closing the dialog sets abort.
				if (okCxl == JOptionPane.OK_OPTION)
					otp = new String(pf.getPassword());
				else {
					trace("[swingFunctions]GET_OTP: canceled.");
					abort = true;
					errMsg = FPMainFrame.dictionary.getString("SaveEnv.interrupted.by.user");
					return;
				}
			}

			break;
		case STOP_EXEC:
			stopWork();
			break;
		}

	}

	/**
	 * alias selects the certificate and key in the store; cn is the name shown for the new signer
	 * in the tree.
	 */
	public SignChecker(SignDialog parentDialog, SignVerifyList parent, String alias, String cn) {
		this.parentDialog = parentDialog;
		this.parent = parent;
		this.alias = alias;
		this.cn = cn;
	}

	private void trace(String msg) {
		// Every trace line carries the class prefix.
		SaveOutput.println("[SignChecker]" + msg);
		return;
	}
}
