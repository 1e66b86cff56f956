package it.sellatec.ellips.fp;

import com.linuxnet.jpcsc.Context;
import com.linuxnet.jpcsc.PCSC;
import com.linuxnet.jpcsc.State;

import it.ralvanex.ca.utils.ConfigParameter;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.ldap.LdapException;
import it.sellatec.ellips.capi.ldap.LdapFilter;
import it.sellatec.ellips.capi.provider.Token;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.JTextComponent.KeyBinding;

public abstract class Utils {

	// indici dell'array in caso di CN analizzabile
	public static final int CN_FIRSTNAME_INDEX = 0;
	public static final int CN_LASTNAME_INDEX = 1;
	public static final int CN_VAT_INDEX = 2;
	public static final int CN_CERTNUMBER_INDEX = 3;

	// indici dell'array in caso di description analizzabile
	public static final int DESCR_FULLFIRSTNAME_INDEX = 0;
	public static final int DESCR_FULLLASTNAME_INDEX = 1;
	public static final int DESCR_BIRTHDAY_INDEX = 2;
	public static final int DESCR_ROLE_INDEX = 3;
	public static final int DESCR_TOT_INDEX = 4;

	private static final byte[] MASK = "§æJ'^@_#".getBytes();

	// Used to redefine Copy&Paste keys for TextFields
	public static final KeyBinding[] defaultBindings = {
		new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK),
				DefaultEditorKit.copyAction),
		new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_MASK),
				"beep"),
		new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.CTRL_MASK),
				"beep") };
	public static final KeyBinding[] copyandpasteBindings = {
		new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK),
				DefaultEditorKit.copyAction),
		new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_MASK),
				DefaultEditorKit.pasteAction),
		new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.CTRL_MASK),
				DefaultEditorKit.cutAction) };

	// labels delimiting field of interest inside a DN or CN or description
	private static final String DESCR_LABEL = new String("Description=");

	protected static final String CN_LABEL = new String("CN=");

	private static final String LONG_FIRSTNAME_LABEL = new String("C=");

	private static final String LONG_LASTNAME_LABEL = new String("N=");

	private static final String BIRTHDAY_LABEL = new String("D=");

	private static final String ROLE_LABEL = new String("R=");

	protected static final String EMAIL_LABEL = new String("MAIL=");

	/**
	 * Verifica se stringa di contenuto certificato potrebbe essere un CN nel formato
	 * <cognome>/<nome>/...
	 * 
	 * @param cn String cn, contenuto certificato
	 * @return true se potrebbe essere un CN...
	 */
	public static boolean isParsableCN(String cn) {
		boolean res;
		StringTokenizer st = new StringTokenizer(cn, "/");
		if (st.countTokens() == 4) {
			res = true;
		} else {
			res = false;
		}
		return res;
	}

	/**
	 * Verifica se stringa di contenuto certificato potrebbe essere una description
	 * 
	 * @param description
	 * @return true se potrebbe essere una description
	 */
	public static boolean isParsableDescription(String description) {
		boolean res;
		StringTokenizer st = new StringTokenizer(description, "/");
		if (st.countTokens() < 1) {
			res = false;
		} else {
			res = true;
		}
		return res;
	}

	/**
	 * Split a Distinguished Name (DN) into parts. Parts are separated by ",".
	 * 
	 * @param DN DN encoded into a String
	 * @return array of DN parts: element 0 contains the other parts joined by
	 *         ", ", element 1 the CN= part, element 2 the description= part. The
	 *         array length depends on which parts are present.
	 */
	public static String[] parseDN(String DN) {
		String[] res = null;
		String dnTemp = null;
		String descrTemp = null;
		String dnOnTemp = null;

		StringTokenizer st = new StringTokenizer(DN, ",");
		while (st.hasMoreTokens()) {
			String s = st.nextToken().trim();
			if (s.toUpperCase().startsWith(CN_LABEL.toUpperCase())) {
				dnTemp = s;
			} else if (s.toUpperCase().startsWith(DESCR_LABEL.toUpperCase())) {
				descrTemp = s;
			} else {
				if (dnOnTemp == null)
					dnOnTemp = s;
				else
					dnOnTemp = dnOnTemp.concat(", " + s);
			}
		}
		if (descrTemp != null) {
			res = new String[3];
		} else if (dnTemp != null) {
			res = new String[2];
		} else {
			res = new String[1];
		}

		for (int i = 0; i < res.length; i++) {
			switch (i) {
				case 0:
					res[i] = dnOnTemp;
					break;
				case 1:
					res[i] = dnTemp;
					break;
				case 2:
					res[i] = descrTemp;
					break;

			}
		}
		return res;
	}

	/**
	 * Se il CN è leggibile e quindi contiene il cognome e il nome, li estrae dal
	 * CN tramite il parsing del CN. Restituisce (array con 4 elementi)
	 * <ul>
	 * <li>indice 0: nome
	 * <li>indice 1: cognome
	 * <li>indice 2: P.IVA, Codice fiscale, ID personale
	 * <li>indice 3: numero seriale
	 * </ul>
	 * null se il CN non è parsable
	 * 
	 * @param cn certificate issuer
	 * @return come sopra elencato
	 */
	public static String[] parseCN(String cn) {
		String toParse = cn.trim();

		if (!isParsableCN(toParse))
			return null;

		if (toParse.toUpperCase().startsWith(CN_LABEL.toUpperCase())) {
			toParse = toParse.substring(CN_LABEL.length());
		}
		StringTokenizer st = new StringTokenizer(toParse, "/");

		String[] result = new String[st.countTokens()];

		result[0] = st.nextToken();
		result[1] = st.nextToken();
		result[2] = st.nextToken();
		result[3] = st.nextToken();

		return result;
	}

	/**
	 * Trim spaces / to get substrings of the input the input string is suspected to
	 * be a CNS DescrCert
	 * 
	 * @param description input string
	 * @return Name, Surname, DoB and Role as Strings. null if the input string
	 *         contains no tokens
	 */
	public static String[] parseDescription(String description) {

		String toParse = description.trim();
		if (!isParsableDescription(toParse))
			return null;
		if (toParse.toUpperCase().startsWith(DESCR_LABEL.toUpperCase())) {
			toParse = toParse.substring(DESCR_LABEL.length());
		}
		StringTokenizer st = new StringTokenizer(toParse, "/");
		String[] result = new String[4];
		String token = null;
		try {
			while (st.hasMoreTokens()) {
				token = st.nextToken();
				trace("[parseDescription] " + token);
				if (token.toUpperCase().startsWith(LONG_FIRSTNAME_LABEL.toUpperCase())) {
					result[0] = token.substring(LONG_FIRSTNAME_LABEL.length()); // fullname
				} else if (token.toUpperCase().startsWith(LONG_LASTNAME_LABEL.toUpperCase())) {
					result[1] = token.substring(LONG_LASTNAME_LABEL.length()); // lastname
				} else if (token.toUpperCase().startsWith(BIRTHDAY_LABEL.toUpperCase())) {
					result[2] = token.substring(BIRTHDAY_LABEL.length()); // birthdate
				} else if (token.toUpperCase().startsWith(ROLE_LABEL.toUpperCase())) {
					result[3] = token.substring(ROLE_LABEL.length()); // role
				} else
					trace("ignoring description tag " + token);
			}
		} catch (ArrayIndexOutOfBoundsException aioobe) {
			return null;
		}
		return result;
	}

	/**
	 * Restituisce il nome di un certificato.
	 * 
	 * @param DN DN del certificato
	 * @return se il CN è leggibile restituisce NOME+" "+COGNOME; in alternativa il CN;
	 *         in alternativa OU; in alternativa O; in alternativa DN.
	 */
	public static String getName(String dn) {
		String name = null;

		name = Util.getRDN(dn, "CN");
		if (name != null) {
			if (isParsableCN(name)) {
				String[] tokens = parseCN(name);
				return tokens[CN_LASTNAME_INDEX] + " " + tokens[CN_FIRSTNAME_INDEX];
			} else {
				return name;
			}
		}

		name = Util.getRDN(dn, "OU");
		if (name != null) {
			return name;
		}

		name = Util.getRDN(dn, "O");
		if (name != null) {
			return name;
		} else {
			return dn;
		}
	}

	public static byte[] encrypt(String s) {
		return (xor(Util.base64Encode(s.getBytes())));
	}

	public static String decrypt(byte[] b) {
		String res = null;

		try {
			res = new String(Util.base64Decode(xor(b)));
		} catch (CapiException e) {
			e.printStackTrace();
		}
		return (res);
	}

	private static byte[] xor(byte[] b) {
		byte[] result = new byte[b.length];
		int j = 0;
		for (int i = 0; i < b.length; i++) {
			result[i] = (byte)(b[i] ^ MASK[j]);
			j++;
			if (j >= MASK.length)
				j = 0;
		}
		return result;
	}

	public static String byteArrayToString(byte[] barray) {
		return byteArrayToString(barray, 0, barray.length);
	}

	public static String byteArrayToString(byte[] barray, int startPos, int lenght) {
		if (barray.length < startPos + lenght)
			lenght = barray.length - startPos;
		StringBuffer result = new StringBuffer(2 * lenght);
		boolean isFirst = true;
		for (int i = 0; i < lenght; i++) {
			if (isFirst)
				isFirst = false;
			else
				result.append(':');
			result.append(byteToString(barray[startPos + i]));
		}
		return result.toString();
	}

	public static String byteToString(byte b) {
		StringBuffer sb = new StringBuffer(2);

		int bs = (b & 0xF0) >> 4;
		int ls = b & 0x0F;
		sb.append(new Character((char)(bs <= 9 ? '0' + bs : 'A' + bs - 10)));
		sb.append(new Character((char)((ls <= 9) ? ('0' + ls) : ('A' + ls - 10))));
		return (sb.toString());
	}

	// Not permitted chars in filename
	private static final String invalidChars = "\\/:*?\"<>|';,!%$&";

	public static boolean containsInvalidChars(String s) {
		for (int i = 0; i < invalidChars.length(); i++) {
			if (s.indexOf(invalidChars.charAt(i)) != -1)
				return true;
		}
		return false;
	}

	public static String getValidFilename(String s) {
		for (int i = 0; i < invalidChars.length(); i++)
			if (s.indexOf(invalidChars.charAt(i)) != -1)
				s = removeAll(s, String.valueOf(invalidChars.charAt(i)));

		return s;
	}

	public static String removeAll(String source, String toRemove) {
		StringBuffer sb = new StringBuffer();
		StringTokenizer st = new StringTokenizer(source, toRemove, false);
		while (st.hasMoreElements()) {
			sb.append(st.nextElement());
		}
		return sb.toString();
	}

	private static String getRenamedFile(String pattern, String filePath, String splitter) {
		String fileRenamed = null;
		Pattern p = Pattern.compile(pattern);
		Matcher m = p.matcher(filePath);
		if (m.matches()) {
			trace("[runPreview] filePath matches!");
			int ndx = filePath.lastIndexOf(splitter); // last index of splitter
			if (ndx != -1) {
				fileRenamed = filePath.substring(0, ndx);
				trace("[runPreview] filePath renamed to " + fileRenamed);
			}
		}
		return fileRenamed;
	}

	private static String getRenamedFileWithoutEndingSpace(String pattern, String filePath) {
		String fileRenamed = null;
		Pattern p = Pattern.compile(pattern);
		Matcher m = p.matcher(filePath);
		if (m.matches()) {
			trace("[runPreview] filePath matches!");
			int ndx = filePath.lastIndexOf(" "); // index of ' '
			if (ndx != -1) {
				fileRenamed = filePath.substring(0, ndx) + "." + filePath.substring(ndx + 1);
				trace("[runPreview] filePath renamed to " + fileRenamed);
			}
		}
		return fileRenamed;
	}

	public static String runPreview(String filePath) throws Exception {
		Process process = null;
		String myStart = null;
		String fileRenamed = null;

		trace("[runPreview] filePath: " + filePath);

		// temporary copy renamed by the browser: "filename[1]"
		trace("[runPreview] checking if matches MSIE temporary: ending with [n]");
		fileRenamed = getRenamedFile(".*\\[\\d\\]", filePath, "[");

		if (fileRenamed == null) {
			trace("[runPreview] checking if matches FireFox temporary: ending with (n)");
			fileRenamed = getRenamedFile(".*\\(\\d\\)", filePath, "(");
		}

		if (fileRenamed == null) {
			// temporary copy renamed by the browser: "filename-1"
			trace("[runPreview] checking if matches FireFox temporary: ending with -n");
			fileRenamed = getRenamedFile(".*\\-\\d", filePath, "-");
		}

		if (fileRenamed == null) {
			// temporary copy with the extension separated by a space: "filename ext"
			trace("[runPreview] checking if matches MSIE temporary: ending with  spacexxx");
			fileRenamed = getRenamedFileWithoutEndingSpace(".*\\s\\w\\w\\w", filePath);
		}

		if (fileRenamed != null) {
			copyFile(filePath, fileRenamed);
			filePath = fileRenamed;
			File f = new File(fileRenamed);
			f.deleteOnExit();
		}

		try {
			Runtime rt = Runtime.getRuntime();
			String OS = System.getProperty("os.name");
			if (OS.toLowerCase().startsWith("windows")) {
				// use the Windows shell built-in command 'start'
				myStart = "start \"Anteprima\" \"" + filePath + "\"";
				String[] cmd = { "cmd.exe", "/c", myStart };
				process = rt.exec(cmd);
			} else if (OS.toLowerCase().startsWith("mac os x")) {
				myStart = FPMainFrame.cfg.getElement("preview.shell", "open") + " \"" + filePath + "\"";
				String[] cmd = { "/usr/bin/open", filePath };
				process = rt.exec(cmd);
			} else if (OS.toLowerCase().startsWith("linux")) {
				myStart = FPMainFrame.cfg.getElement("preview.shell",
						"/usr/Sellatec/FP5/open/open /usr/Sellatec/FP5/open/open.conf") + " \"$1\"";
				// the file path is passed as a positional parameter, not inside the shell string
				String[] cmd = { "/bin/sh", "-c", myStart, "sh", filePath };
				process = rt.exec(cmd);
			} else {
				trace("unknown platform: " + OS);
				throw new IOException("Unsupported Platform: " + OS);
			}
			process.waitFor();
			trace("[runPreview] Exit status: " + process.exitValue());

			// Error User msg
			if (process.exitValue() == 1) {
				throw new IOException(FPMainFrame.dictionary.getString("VerifySignList.Error.NoViewer"));
			}

		} catch (IOException e) {
			throw e;
		} catch (InterruptedException e) {
			throw e;
		}
		return fileRenamed;
	}

	protected static void copyFile(String src, String fileRenamed) throws EnvelopeException {
		// Delete Destination File if exists
		delFile(fileRenamed);
		// Open streams
		byte[] buffer = new byte[1024];
		FileInputStream fis = null;
		FileOutputStream fos = null;
		try {
			fis = new FileInputStream(src);
			try {
				fos = new FileOutputStream(fileRenamed, false);
			} catch (FileNotFoundException ex) {
				if (SaveOutput.isLogginActive())
					ex.printStackTrace();
				throw new EnvelopeException("File not found", 4001);
			}

			int len = 0;
			while ((len = fis.read(buffer)) > 0) {
				try {
					fos.write(buffer, 0, len);
				} catch (Exception ex) {
					if (SaveOutput.isLogginActive())
						ex.printStackTrace();
					throw new EnvelopeException("Error writing file", 4001);
				}

			}

			fos.close();
			fis.close();
		} catch (EnvelopeException ee) {
			throw ee;
		} catch (Exception ex) {
			if (SaveOutput.isLogginActive())
				ex.printStackTrace();
			Util.closeQuietly(fos);
			delFile(fileRenamed);
			throw new EnvelopeException("Error copying file", 50024);
		} finally {
			Util.closeQuietly(fos);
			Util.closeQuietly(fis);
		}
	}


	private static void delFile(String fileToDelete) {
		if (fileToDelete == null)
			return;

		trace("deleting file " + fileToDelete);
		try {
			File file = new File(fileToDelete);
			if (file.exists()) {
				boolean deleted = file.delete();
				if (!deleted)
					file.deleteOnExit();
			} else
				trace("file doesn't exist");
		} catch (Exception ex) {
			if (SaveOutput.isLogginActive())
				ex.printStackTrace();
		}

	}

	public static int showConfirmDialog(Component parentComponent, Object message, String title, int optionType) {
		return showConfirmDialog(parentComponent, message, title, optionType, JOptionPane.QUESTION_MESSAGE);
	}

	public static int showConfirmDialog(Component parentComponent, Object message, String title, int optionType,
			int messageType) {
		Icon icon = null;
		Object[] options = null;
		Object initialValue = null;

		switch (optionType) {
			case JOptionPane.YES_NO_OPTION:
				trace("showConfirmDialog YES_NO " + optionType);
				options = new Object[2];
				options[0] = FPMainFrame.dictionary.getString("Utils.ConfirmDialog.YES.label");
				options[1] = FPMainFrame.dictionary.getString("Utils.ConfirmDialog.NO.label");
				initialValue = options[0];
				break;
			case JOptionPane.YES_NO_CANCEL_OPTION:
				trace("showConfirmDialog YES_NO_CANCEL " + optionType);
				options = new Object[3];
				options[0] = FPMainFrame.dictionary.getString("Utils.ConfirmDialog.YES.label");
				options[1] = FPMainFrame.dictionary.getString("Utils.ConfirmDialog.NO.label");
				options[2] = FPMainFrame.dictionary.getString("Utils.ConfirmDialog.CANCEL.label");
				initialValue = options[0];
				break;
			default:
				trace("showConfirmDialog ignored " + optionType);
		}
		return JOptionPane.showOptionDialog(parentComponent, message, title, optionType, messageType, icon, options,
				initialValue);
	}

	public static int showOptionDialog(Component parentComponent, Object message, String title, int optionType,
			int messageType, Icon icon, Object[] options, Object initialValue) {

		switch (optionType) {
			case JOptionPane.YES_NO_OPTION:
				trace("showOptionDialog YES_NO " + optionType);
				if (options == null) {
					options = new Object[2];
					options[0] = FPMainFrame.dictionary.getString("Utils.OptionDialog.YES.label");
					options[1] = FPMainFrame.dictionary.getString("Utils.OptionDialog.NO.label");
					initialValue = options[0];
				}
				break;
			case JOptionPane.YES_NO_CANCEL_OPTION:
				trace("showOptionDialog YES_NO_CANCEL " + optionType);
				if (options == null) {
					options = new Object[3];
					options[0] = FPMainFrame.dictionary.getString("Utils.OptionDialog.YES.label");
					options[1] = FPMainFrame.dictionary.getString("Utils.OptionDialog.NO.label");
					options[2] = FPMainFrame.dictionary.getString("Utils.OptionDialog.CANCEL.label");
					initialValue = options[0];
				}
				break;
			case JOptionPane.OK_CANCEL_OPTION:
				trace("showOptionDialog OK_CANCEL " + optionType);
				if (options == null) {
					options = new Object[2];
					options[0] = FPMainFrame.dictionary.getString("Utils.OptionDialog.OK.label");
					options[1] = FPMainFrame.dictionary.getString("Utils.OptionDialog.CANCEL.label");
					initialValue = options[0];
				}
				break;
			default:
				trace("showOptionDialog ignored " + optionType);
		}
		return JOptionPane.showOptionDialog(parentComponent, message, title, optionType, messageType, icon, options,
				initialValue);
	}

	public static String showInputDialog(Component parentComponent, Object message, String title, int messageType) {
		return (String)showInputDialog(parentComponent, message, title, messageType, null, null, null);
	}

	public static Object showInputDialog(Component parentComponent, Object message, String title, int messageType,
			Icon icon, Object[] selectionValues, Object initialValue) {
		trace("showInputDialog OK_CANCEL ");
		Object[] options = new Object[2];
		options[0] = FPMainFrame.dictionary.getString("Utils.InputDialog.OK.label");
		options[1] = FPMainFrame.dictionary.getString("Utils.InputDialog.CANCEL.label");
		Object initialOption = options[0];
		JOptionPane pane = new JOptionPane(message, messageType, JOptionPane.OK_CANCEL_OPTION, icon, options,
				initialOption);

		pane.setWantsInput(true);
		pane.setSelectionValues(selectionValues);
		pane.setInitialSelectionValue(initialValue);

		JDialog dialog = pane.createDialog(parentComponent, title);

		pane.selectInitialValue();
		dialog.show();

		Object selectedValue = pane.getValue();
		if (selectedValue != null && selectedValue.equals(options[1])) {
			return null;
		}

		Object inputValue = pane.getInputValue();

		if (inputValue == JOptionPane.UNINITIALIZED_VALUE)
			return null;

		return inputValue;
	}

	public static String getFPErrorMessage(int FPerror) {
		switch (FPerror) {
			case -7:
				return FPMainFrame.dictionary.getString("FPGeneralException.CERT_REVOKED.Message");
			case -10:
				return FPMainFrame.dictionary.getString("FPGeneralException.CERT_REV_NOW.Message");
			case -11:
				return FPMainFrame.dictionary.getString("FPGeneralException.CERT_REV_SIGNTIME.Message");
			case -12:
				return FPMainFrame.dictionary.getString("FPGeneralException.CERT_REV_EVERYTIME.Message");
			case -13:
				return FPMainFrame.dictionary.getString("FPGeneralException.CERT_INVALID_NOW.Message");
			case -14:
				return FPMainFrame.dictionary.getString("FPGeneralException.CERT_INVALID_SIGNTIME.Message");
			default:
				return (FPMainFrame.dictionary.getString("FPGeneralException.UNKNOWN_ERROR.Message") + " "
						+ Integer.toString(FPerror));
		}
	}

	/**
	 * Returns the number of days between origin Calendar and dest Calendar. Returns
	 * 0 if the origin Calendar is after the dest Calendar.
	 * 
	 * @param origin source calendar
	 * @param dest   target calendar
	 * @return number of days from origin to dest
	 */
	public static int getDaysBetween(Calendar origin, Calendar dest) {
		int delta = 0;

		if (origin.after(dest)) {
			return 0;
		}

		int startDate = origin.get(Calendar.DAY_OF_YEAR);
		int endDate = dest.get(Calendar.DAY_OF_YEAR);
		int endYear = dest.get(Calendar.YEAR);

		delta += endDate - startDate;

		if (origin.get(Calendar.YEAR) != endYear) {
			Calendar tempCal = (Calendar)origin.clone();
			do {
				delta += tempCal.getActualMaximum(Calendar.DAY_OF_YEAR);
				tempCal.add(Calendar.YEAR, 1);
			} while (tempCal.get(Calendar.YEAR) != endYear);
		}

		return delta;
	}

	/**
	 * Compares two version strings.
	 * 
	 * Use this instead of String.compareTo() for a non-lexicographical comparison
	 * that works for version strings. e.g. "1.10".compareTo("1.6").
	 * 
	 * @param v1 a string of alphanumeric characters separated by period characters,
	 *           '.'. Each part is right-aligned to a fixed width before comparing.
	 * 
	 * @param v2 version string to compare.
	 * 
	 * @return The value 0 if v1 is equal to v2, a value less than 0 if v1 is
	 *         less than v2 and a value more than 0 if v1 is greater than v2.
	 */
	public static int compare(final String v1, final String v2) {
		String s1 = normalisedVersion(v1);
		String s2 = normalisedVersion(v2);
		return s1.compareTo(s2);
	}

	/**
	 * splits a string of alphanumeric characters separated by period characters
	 * into a normalized formatted string where each part is padded to 4 characters.
	 * 
	 * @param value
	 * @return
	 */
	private static String normalisedVersion(final String value) {
		return normalisedVersion(value, ".", 4);
	}

	/**
	 * normalises a string of alphanumeric characters separated by a delimiter
	 * into a normalized formatted string. Each part is left-padded with spaces to
	 * a minimum length of minAlphabet characters.
	 * 
	 * @param version     a string of alphanumerical characters separated by
	 *                    delimiter.
	 * @param delimiter   literal delimiter, e.g. "."
	 * @param minAlphabet minimum length of alphanumerical characters of one
	 *                    version substring. e.g. 3 characters -> substring 68
	 *                    becomes " 68" to sort it with strings greater than 68
	 *                    which is "678".
	 * @return string list of normalized alphanumerical values.
	 */
	private static String normalisedVersion(String version, String delimiter, int minAlphabet) {
		String[] split = Pattern.compile(delimiter, Pattern.LITERAL).split(version);
		StringBuilder sb = new StringBuilder();
		Formatter formatter;

		for (int i = 0; i < split.length; i++) {
			formatter = new Formatter();
			sb.append(formatter.format("%" + minAlphabet + 's', split[i]));
		}

		return sb.toString();
	}

	private static String getATRfromReader() {
		String atrValue;

		trace("[getATRfromReader] EstablishContext() ...");

		Context myContext = new Context();
		myContext.EstablishContext(PCSC.SCOPE_USER, null, null);

		String[] readerlist = null;
		try {
			readerlist = myContext.ListReaders();
		} catch (Exception e) {
			trace("[getgetATRfromReaderReaders] Exception in getting list of available readers");
			return null;
		}

		if (readerlist == null || readerlist.length == 0) {
			trace("[getATRfromReader] No reader detected.");
			return null;
		}

		State state = myContext.WaitForCard(0);
		if (state == null || state.rgbAtr == null) {
			myContext.ReleaseContext();
			return null;
		}
		atrValue = Util.dumpHex(state.rgbAtr);
		trace("[getATRfromReader]atrValue: " + atrValue);
		myContext.ReleaseContext();
		return atrValue;
	}

	/**
	 * Imposta il focus su un componente
	 */
	protected static void setFocus(JComponent component) {
		if (System.getProperty("java.version").startsWith("1.4")) {
			component.requestFocusInWindow();
		} else {
			component.requestFocus();
		}
	}

	/**
	 * Imposta l'indice del carattere mnemonico visualizzato
	 */
	protected static void showMnemonic(AbstractButton button, int mnemonic) {
		if (System.getProperty("java.version").startsWith("1.4")) {
			button.setDisplayedMnemonicIndex(mnemonic);
		}
	}

	/**
	 * Minimum length of a certificate store password.
	 */
	public static final int MIN_PWD_LENGTH = 8;

	/**
	 * Checks the rules for a new certificate store password: at least MIN_PWD_LENGTH characters.
	 */
	public static boolean checkCredential(String pwd) {
		return pwd != null && pwd.length() >= MIN_PWD_LENGTH;
	}

	/**
	 * True when the file name ends with the time-stamp extensions (tsr, tsd as configured, or
	 * tst), ignoring case.
	 */
	public static boolean isTsdTstTsr(String fileName) {
		if (fileName == null)
			return false;
		String name = fileName.toLowerCase();
		return name.endsWith("." + FPMainFrame.cfg.getElement(FPConfigFile.TST_EXTENSION, FPConfigFile.DEF_TST_EXTENSION).toLowerCase())
				|| name.endsWith("." + FPMainFrame.cfg.getElement(FPConfigFile.TSD_EXTENSION, FPConfigFile.DEF_TSD_EXTENSION).toLowerCase())
				|| name.endsWith(".tst");
	}

	/**
	 * Shows a certificate in the certificate details dialog.
	 */
	public static void openFormCertificate(JFrame parent, Certificate cert) {
		ShowDBCertDialog prop = new ShowDBCertDialog(parent, true);
		ShowDBCertWK certWK = new ShowDBCertWK(prop, cert);
		certWK.start();
		prop.setVisible(true);
	}

	/**
	 * Shows the certificate of a token object in the certificate details dialog.
	 */
	public static void openFormCertificate(JFrame parent, TokenNode tokenNode) {
		ShowDBCertDialog prop = new ShowDBCertDialog(parent, true);
		ShowDBCertWK certWK = new ShowDBCertWK(prop, tokenNode);
		certWK.start();
		prop.setVisible(true);
	}

	/**
	 * Verifies each file in the verification dialog, a time-stamp file (.tsd/.tst/.tsr) in the
	 * time-stamp one; started from the command line (FPMainFrame.isCmdLine), closing the result
	 * ends the program. conf is the configuration the validator was set up with
	 * (FPMainFrame.updateArubaSignConf); a null title uses the main frame's one.
	 */
	public static void openFormVerify(JFrame parent, ConfigParameter conf, File[] files, String title) {
		if (title == null)
			title = FPMainFrame.dictionary.getString("MainFrame.VerifyDialog.Title");
		boolean exit = parent instanceof FPMainFrame && ((FPMainFrame) parent).isCmdLine();
		for (int i = 0; i < files.length; i++) {
			if (isTsdTstTsr(files[i].getPath())) {
				TimestampVerifyDialog tstDiag = new TimestampVerifyDialog(parent);
				tstDiag.setFilename(files[i].getPath());
				tstDiag.setAutoverify(true);
				new TimestampVerifyWK(tstDiag, new TstDetailsDialog(parent, exit), new TsdDetailsDialog(parent, exit)).start();
				tstDiag.setVisible(true);
				tstDiag.dispose();
				continue;
			}
			VerifyDialog verifyDialog = new VerifyDialog(parent, files[i].getPath(), title, true);
			verifyDialog.exitOnTermination = exit;
			verifyDialog.startAutoVerify();
		}
	}

	/**
	 * Fills the aliases of the token credentials (objects with a certificate) and their display
	 * names: the subject's common name when showSignerCredentialByCN is set, else the alias.
	 */
	public static void setSignerCredentials(Vector credentials, JComboBox combo, Token token) throws CapiException {
		if (!token.isLogged())
			return;
		setCredentials(credentials, combo, token, (byte) 4);
	}

	private static void setCredentials(Vector credentials, JComboBox combo, Token token, byte type) throws CapiException {
		String[] aliases = token.listObjects(null, type);
		boolean byCN = FPMainFrame.cfg.getBinElement(FPConfigFile.ShowSignerCredentialbyCN, false);
		for (int i = 0; i < aliases.length; i++) {
			if (token.getObjectType(aliases[i]) != type)
				continue;
			String label = aliases[i];
			if (byCN) {
				try {
					Certificate cert = new Certificate(token.getCertificate(aliases[i]).getBytes());
					label = getName(cert.getSubjectDN());
				} catch (Exception e) {
					trace("[setSignerCredentials] no CN for " + aliases[i] + ": " + e.getMessage());
				}
			}
			credentials.addElement(aliases[i]);
			combo.addItem(label);
		}
	}

	/**
	 * Same as setSignerCredentials for the remote signature token opened by remoteSignLogin: it
	 * lists certificates (type 2), each naming a key kept by the service.
	 */
	public static void setRemoteSignerCredentials(Vector credentials, JComboBox combo, Token token) throws CapiException {
		setCredentials(credentials, combo, token, (byte) 2);
	}

	/**
	 * Replaces the local device with the remote signature service (remote.sign.server1/2,
	 * remote.sign.domain) opened with the user's credentials.
	 */
	public static void remoteSignLogin(String user, String pwd) throws CapiException {
		String[] args = new String[6];
		args[0] = FPMainFrame.cfg.getElement(FPConfigFile.REMOTE_SIGN_SERVER_ADDRESS1);
		args[1] = FPMainFrame.cfg.getElement(FPConfigFile.REMOTE_SIGN_SERVER_ADDRESS2);
		args[2] = null;
		args[3] = user;
		args[4] = FPMainFrame.cfg.getElement(FPConfigFile.REMOTE_SIGN_SERVER_DOMAIN);
		args[5] = pwd;
		try {
			FPMainFrame.cps.destroy();
		} catch (CapiException e) {
			trace("[remoteSignLogin] no device to close: " + e.getMessage());
		}
		FPMainFrame.cps.init("RemoteSignatureToken", args);
		// the user and password gave the certificate list: it is read before the OTP login
		FPMainFrame.cps.openPublicSession();
	}

	/**
	 * Filter used with the Banca d'Italia profile to search a name: the text is matched against
	 * both the common name and the surname.
	 */
	public static LdapFilter buildBDIFilter(String field, int condition, String text) {
		LdapFilter filter = new LdapFilter(LdapFilter.OR);
		filter.addCondition(field, condition, text);
		filter.addCondition("sn", condition, text);
		return filter;
	}

	/**
	 * Opens the LDAP servers of ldap.db to search: the one named key, or all of them when all is
	 * set (a server that cannot be reached is then skipped). forCipher only changes the trace.
	 */
	public static List<FPLdapClient> getLDAPClients(boolean all, String key, boolean forCipher) throws LdapException {
		List<FPLdapClient> clients = new ArrayList<FPLdapClient>();
		String[] names = all ? FPMainFrame.ldapdb.getObjectList2Sorted() : new String[] { key };
		for (int i = 0; i < names.length; i++) {
			String url = FPMainFrame.ldapdb.getProperty(names[i], LdapIniFile.SERVER_URL);
			if (url == null)
				continue;
			String host = url;
			if (host.toLowerCase().startsWith("ldap://"))
				host = host.substring("ldap://".length());
			if (host.indexOf('/') >= 0)
				host = host.substring(0, host.indexOf('/'));
			String port = FPMainFrame.ldapdb.getProperty(names[i], LdapIniFile.SERVER_PORT);
			String path = FPMainFrame.ldapdb.getProperty(names[i], LdapIniFile.SERVER_PATH);
			trace("[getLDAPClients] " + (forCipher ? "cipher " : "") + "server " + names[i] + ": " + host);
			try {
				clients.add(new FPLdapClient(host,
						Integer.parseInt(port != null ? port.trim() : LdapIniFile.DEFAULT_PORT),
						path != null ? path : LdapIniFile.DEFAULT_PATH, 0, names[i]));
			} catch (LdapException e) {
				if (!all)
					throw e;
				trace("[getLDAPClients] server " + names[i] + " skipped: " + e.getMessage());
			}
		}
		return clients;
	}

	static private void trace(String message) {
		SaveOutput.println("[Utils]" + message);
	}

}// End of class utils
