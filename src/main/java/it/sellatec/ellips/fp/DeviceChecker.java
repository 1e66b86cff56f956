/*
 * Before ciphering, finds on the token a user certificate that CiphDialogLDAP can use for
 * encryption, on a worker that reports to the dialog through execute and swingFunctions. doWork
 * runs PREPARE_EXEC, which starts the dialog's progress bar, then checkDevice, then STOP_EXEC.
 * checkDevice catches its own exceptions: it records failures in errMsg or hands the chosen
 * certificate to setEncryptionCertificate. stopWork reads errMsg and either shows a warning and
 * clears the certificate, or closes any public session it opened and calls doCipher.
 */
package it.sellatec.ellips.fp;

import it.sellatec.ellips.capi.certdb.CertDBItem;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.CertificateExpiredException;
import it.sellatec.ellips.capi.core.CertificateNotYetValidException;
import it.sellatec.ellips.capi.core.Util;

import javax.swing.JOptionPane;

public class DeviceChecker extends FPWorker {

	CiphDialogLDAP parentDialog;
	private final int PREPARE_EXEC = 1;
	private final int STOP_EXEC = 3;
	/**
	 * Stays null on success; any non-null value sends stopWork down the error branch.
	 */
	private String errMsg = null;
	/**
	 * True only after openPublicSession succeeds, so stopWork logs out only a session this checker
	 * opened.
	 */
	private boolean openedPublicSession = false;

	protected void doWork() {
		try {
			this.execute(PREPARE_EXEC);
			checkDevice();
			this.execute(STOP_EXEC);
		} catch (Exception e) {
			trace("[doWork] Exception:" + e.getMessage());
			errMsg = e.getMessage();
			execute(STOP_EXEC);
		}
	}

	protected void swingFunctions() {
		switch (this.execType) {
		case PREPARE_EXEC:

			trace("[swingFunctions]Executing PREPARE_EXEC...");
			// The bar is started only if its timer is not already running, so playProgressBar is
			// not called a second time.
			if (!parentDialog.timer.isRunning()) {
				parentDialog.playProgressBar();
			}
			parentDialog.setOperation(FPMainFrame.dictionary
					.getString("CiphDialog.Operation.Ciphering"));
			trace("[swingFunctions]PREPARE_EXEC Done.");
			break;
		case STOP_EXEC:
			trace("[swingFunctions]Executing STOP_EXEC...");
			stopWork();

			trace("[swingFunctions]STOP_EXEC Done.");
			break;
		default:
			break;
		}
	}

	public DeviceChecker(CiphDialogLDAP parentDialog) {
		this.parentDialog = parentDialog;
		trace("Started ...");
	}

	private void doOpenPublicSession() {
		trace("Opening public session on token ...");

		try {
			parentDialog.DSUmf.cps.openPublicSession();
			openedPublicSession = true;
		} catch (CapiException e) {
			// reported once, at the STOP_EXEC that doWork runs after checkDevice
			errMsg = ApiMessages.getMsg(e.getErrorCode(), e
					.getMessage());
			return;
		}
	}

	private void doClosePublicSession() {
		trace("Closing public session on token ...");
		try {

			// On failure the warning is shown here, errMsg is set and STOP_EXEC runs again, this
			// time taking stopWork's error branch.
			parentDialog.DSUmf.cps.logout();
		} catch (CapiException e) {
			JOptionPane.showMessageDialog(parentDialog, ApiMessages.getMsg(
					e.getErrorCode(), e.getMessage()),
					FPMainFrame.dictionary.getString("TokenLogin.login.error"),
					JOptionPane.WARNING_MESSAGE);
			errMsg = ApiMessages.getMsg(e.getErrorCode(), e
					.getMessage());
			execute(STOP_EXEC);
			return;
		}

	}

	private void checkDevice() {

		try {
			// A missing token is an error before any session or login work.
			if (!parentDialog.DSUmf.cps.isAvailable()) {
				errMsg = FPMainFrame.dictionary
						.getString("DeviceChecker.no.card.in");
				return;
			}
			if (SignDirDeviceChecker.isGemalto(parentDialog.DSUmf.cps)) {
				// Gemalto tokens: force a logout before checking the login state
				parentDialog.DSUmf.cps.logout();
			}
			String cc[] = null;
			// The type argument to listObjects depends on the login state: 18 through a newly
			// opened public session, 12 when already logged in.
			if (!parentDialog.DSUmf.cps.isLogged()) {
				trace("[checkDevice] Device not logged in ... opening public session ...");
				doOpenPublicSession();
				if (errMsg != null) {
					return;
				}
				trace("[checkDevice] getting encryption certificate ...");

				cc = parentDialog.DSUmf.cps.listObjects(null, (byte) 18);

			} else {
				trace("[checkDevice] Device already logged in.");
				trace("[checkDevice] getting encryption certificate ...");
				cc = parentDialog.DSUmf.cps.listObjects(null, (byte) 12);

			}
			if (cc == null || cc.length == 0) {
				trace("No certificate found on token.");
				errMsg = FPMainFrame.dictionary
						.getString("DeviceChecker.no.encryption.certificate");
				return;

			} else {
				trace("Found on token " + cc.length + " certificates");
				boolean foundValidUsercertificate = false;
				// Takes the first certificate that passes every test and returns at once, so later
				// aliases are never read. A certificate qualifies when getBasicConstraints is
				// false and bit 0x20 of its key usage is clear. The masked value can only be 0 or
				// 0x20, so the <= 0 test means equal to 0. It must also be within its validity
				// dates and have a CertDBItem usage of 4 or 8.
				for (int i = 0; i < cc.length; i++) {
					String alias = cc[i];
					trace(alias + " is a user and valid certificate ?");
					Certificate c;
					// A CapiException while reading the certificate is outside the inner try. It
					// ends the whole search through the outer handler, with its message as errMsg.
					c = new Certificate(Util
							.getBytes(parentDialog.DSUmf.cps
									.getCertificate(alias)));
					// An expired or not-yet-valid certificate, or a CapiException from these
					// checks, lands in an empty handler, and the loop moves on to the next alias.
					try {
						if (!c.getBasicConstraints()
								&& (c.getKeyUsageBits() & 0x20) <= 0) {
							// throws if the certificate is expired or not yet valid
							c.isValid();

							trace("[checkCertificate] Certificate: "
									+ c.getName() + " is a user valid certificate.");
							boolean isOK = false;
							CertDBItem cdbi = new CertDBItem(c.getName(), c
									.getInternalCert().getEncoded());
							int usage = cdbi.getUsage();
							switch (usage) {
							case 4:
								isOK = true;
								break;
							case 8:
								isOK = true;
								break;
							default:
								break;
							}
							if (isOK) {
								foundValidUsercertificate = true;
								trace("[checkCertificate] Certificate: "
										+ c.getName()
										+ " is good for Encryption.");
								parentDialog.setEncryptionCertificate(c);
								return;
							} else {
								trace("[checkCertificate] Certificate: "
										+ c.getName()
										+ " is not for Encryption.");

							}
						} else {
							trace(alias + " is a CA certificate");
						}

					}catch (CertificateExpiredException e)   {
					
					}catch (CertificateNotYetValidException e) 
					{}catch (CapiException e) {
					}
				}
				// Reached only when no alias qualified, since a success returns from inside the
				// loop.
				if (!foundValidUsercertificate) {
					trace("None of token certificate is good for encryption");
					errMsg = FPMainFrame.dictionary
							.getString("DeviceChecker.no.encryption.certificate");
					return;
				}

			}

		} catch (Exception e) {
			errMsg = e.getMessage();
			trace("[checkDevice]: Ecception " + e.getMessage());
			return;

		}
	}

	private void stopWork() {
		if (errMsg != null) {

			// On error the bar is paused, the operation text reset and any earlier certificate
			// cleared before the warning appears.
			if (parentDialog.timer.isRunning()) {
				parentDialog.pauseProgressBar();
			}
			parentDialog.resetOperation();
			parentDialog.setEncryptionCertificate(null);
			JOptionPane.showMessageDialog(parentDialog.DSUmf, errMsg,
					FPMainFrame.dictionary.getString("Settings.Error.title"),
					JOptionPane.WARNING_MESSAGE);
			return;
		}
		if (openedPublicSession) {
			trace("[checkDevice] closing the opened public session ...");
			doClosePublicSession();
		}
		parentDialog.doCipher();
		trace("STOP Done.");
	}

	private void trace(String msg) {
		SaveOutput.println("[DeviceChecker]" + msg);
	}
}
