/*
 * Builds a certificate database file, default_certdb.cdb, in the working directory from a
 * directory of properties files that list CA certificates. main loads each regular file into the
 * shared cfg through readCfgFile and reads numbered keys from it. It calls importCert once per
 * listed certificate, and importCert adds the item to the shared db, stores it and counts it in
 * count_item. At the end the count is compared with the database listing. Errors print and wait
 * for Enter through input, while fatal also exits.
 */
package it.sellatec.ellips.fp.tools;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.certdb.CertDB;
import it.sellatec.ellips.capi.certdb.CertDBException;
import it.sellatec.ellips.capi.certdb.CertDBItem;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;
import java.util.StringTokenizer;

public class makeCDBdefault {

	static Properties cfg = null;
	static CertDB  db = null;

	static int count_item = 0;

	private static byte[] readFile(String filename) {
		byte[] b = null;
		try {
			b = Util.readFile(filename);
		} catch (CapiException cex) {
			error("CAPI " + cex.getMessage() + "\nreading file " + filename);
		} catch (Exception ex) {
			error(ex.getMessage() + "\nreading file " + filename);
		}
		return b;
	}
	/**
	 * Integer.toHexString sign-extends negative bytes, so (byte)0xAB gives "ffffffab" and only the
	 * last two characters are kept; 0x05 gives "5", which is padded to "05".
	 */
	private static String toUHex(byte b) {
		String s = Integer.toHexString(b);
		int l = s.length();
		if (l < 2) {
			return "0"+s;
		} else if (l == 2) {
			return s;
		} else {
			return s.substring(l-2,l);
		}
	}
	private static String toUHexStr(byte[] b) {
		if (b == null || b.length <= 0) return null;
		String s = toUHex(b[0]);
		for (int i=1; i<b.length; i++) s += ":" + toUHex(b[i]);
		return s;
	}
	/**
	 * Each char is cast to byte, so only its low 8 bits appear in the output.
	 */
	private static String toUHexStr(String str) {
		if (str == null || str.length() <= 0) return null;
		String s = toUHex((byte) str.charAt(0));
		for (int i=1; i<str.length(); i++) s += ":" + toUHex((byte) str.charAt(i));
		return s;
	}

	private static void warn(String str) {
		System.out.println(str);
	}
	/**
	 * Returns after the pause so the caller carries on; a failure reading the console is ignored.
	 */
	private static void error(String msg) {
		warn(msg);
		try {input("press enter to continue");} catch (Exception e) {};
	}
	private static void fatal(String msg) {
		warn(msg);
		try {input("press enter for exiting");} catch (Exception e) {};
		// Exit status is 1 here since this is an error path.
		System.exit(1);
	}

	/**
	 * The reader is created once and reused, so input it has already buffered is not lost between
	 * prompts.
	 */
	private static BufferedReader glb_sys_in = null;
	private static String input(String prompt) throws Exception {
		warn(prompt);
		if (glb_sys_in == null) glb_sys_in = new BufferedReader(new InputStreamReader(System.in));
		return glb_sys_in.readLine();
	}

	/**
	 * A new Properties object replaces cfg on each call, so keys from an earlier file never carry
	 * over. If loading fails, cfg stays empty or partly filled and only the stack trace is
	 * printed.
	 */
	private static void readCfgFile(File cfgf) {
		try {
			cfg = new Properties();
			InputStream szf = new FileInputStream(cfgf);
			try {
				cfg.load(szf);
			} finally {
				szf.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	protected static String getCfg(String key) {
		return cfg.getProperty(key);
	}
	protected static String getStringCfg(String key) {
		String s = getCfg(key);
		if (s == null) return "";
		return s;
	}
	/**
	 * A missing key makes getCfg return null, the tokenizer constructor then throws, and null is
	 * returned; otherwise the value is split on whitespace.
	 */
	protected static String[] getStringArrayCfg(String key) {
		try {
			String s = getCfg(key);
			StringTokenizer st = new StringTokenizer(s);
			String v[] = new String[st.countTokens()];
			for (int i=0; st.hasMoreTokens(); i++) {
				v[i] = st.nextToken();
			}
			return v;
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Matches "true" in any letter case; a missing key throws inside the try and yields false.
	 */
	protected static boolean getBoolCfg(String key) {
		try {
			String o = getCfg(key);
			if (!o.toUpperCase().equals("TRUE")) return false;
			return true;
		} catch (Exception ex) {
			return false;
		}
	}
	/**
	 * A missing or non-numeric value yields 0, so any loop bounded by it runs zero times.
	 */
	protected static int getIntCfg(String key) {
		try {
			String o = getCfg(key);
			return Integer.parseInt(o);
		} catch (Exception ex) {
			return 0;
		}
	}
	/**
	 * For example, "CA.cert.1" reads the key "CA.cert.1.N".
	 */
	protected static int getIntCfgNum(String keyn) {
		return getIntCfg(keyn + ".N");
	}

	/**
	 * An existing CDP is kept unless forceLdap is set, and a mismatch with ldap is only reported.
	 * A missing CDP is set to ldap. count_item grows only after both add and store succeed.
	 */
	private static void importCert(String cert_file,
								   String ldap,
								   boolean forceLdap,
								   String http,
								   String nam_in) {
		warn("importing from "+cert_file);
		byte[] raw_cert = readFile(cert_file);
		if (raw_cert == null) return;
		CertDBItem item = null;
		try {
			item = db.canImport(raw_cert);
			if (nam_in != null) {
				warn("setting name  :\n" + nam_in);
				item.setName(nam_in);
			}
			String cdp = item.getCDP();
			if (cdp != null) {
				warn("current cdp is:\n" + cdp);
				if (!cdp.equals(ldap))
					error("different from:\n" + ldap);
				if (forceLdap) {
					warn("forcing config:\n" + ldap);
					item.setCDP(ldap);
				}
			} else {
				warn("setting cdp   :\n" + ldap);
				item.setCDP(ldap);
			}
			db.add(item);
			db.store();
			count_item++;
		} catch (CertDBException ex) {
			switch(ex.getErrorCode()) {
				// item already present in the DB
				case CapiException.CDB_CANNOT_ADD:
					error("already contained" + cert_file);
					return;
				default:
			error(ex.getMessage() + "\nimporting " + cert_file);
			}
		} catch (CapiException ex) {
			error("CAPI " + ex.getMessage() + "\nimporting " + cert_file);
		}
	}

	public static void main(String[] argv) throws Exception {

		if (argv.length < 2) fatal("Expected more arguments ");
		String cert_dir_name = argv[0];
		// Any value starting with "yes" in any letter case turns debug on.
		boolean debug = (argv[1].toLowerCase().startsWith("yes"))?true:false;
		if (debug) {
			// the library traces go to its CAPI logger, which this switches to DEBUG
			CertDB.setDebug(true);
		}
		File c_dir = new File (cert_dir_name);
		String path = c_dir.getPath();
		warn("Listing files in " + path);
		String[] f_lst = c_dir.list();
		// fatal exits, so the loop below never sees a null list.
		if (f_lst == null || f_lst.length == 0) fatal("Empty directory ");
		warn("Creating default_certdb.cdb");
		// the password the program opens the default store with when it creates a profile from
		// it (DBLogin.stp)
		db = new CertDB ("./default_certdb.cdb", "q7<Mhj)klp09;", true);
		count_item = 0;
		for (int file=0; file<f_lst.length; file++) {
			File f = new File(path, f_lst[file]);
			if (!f.isFile()) {
				warn("Skipping " + f_lst[file]);
				continue;
			}
			warn("Loading " + f_lst[file]);
			readCfgFile(f);
			// Key layout example: CA.N=2 gives two CAs, and CA.cert.1.N=3 with CA.cert.1.1 through
			// CA.cert.1.3 names three certificate files for the first CA.
			int caN = getIntCfgNum("CA");
			for (int na=1; na<=caN; na++) {
				warn("------------------------- CA." + na);
				String ldap = getStringCfg("CA.ldap." + na);
				String http = getStringCfg("CA.http." + na);
				int certN = getIntCfgNum("CA.cert." + na);
				for (int nc=1; nc<=certN; nc++) {
					warn("-------------------- CA.cert." + na + "." + nc);
					boolean f_ldap = getBoolCfg("CA.ldap.force." + na + "." + nc);
					String cert_file = getStringCfg("CA.cert." + na + "." + nc);
					String loc_ldap = getStringCfg("CA.ldap." + na + "." + nc);
					// An empty per-certificate LDAP value falls back to the CA-level one, and a
					// literal "no" then becomes an empty CDP.
					if (loc_ldap.equals("")) loc_ldap = ldap;
					if (loc_ldap.equals("no")) loc_ldap = "";
					String nam_in = getStringCfg("CA.name.force." + na + "." + nc);
					if (nam_in.equals("")) nam_in = null;
					importCert(cert_file, loc_ldap, f_ldap, http, nam_in);
				}
				// In debug mode this pauses after each CA so its output can be read.
				if (debug) error("END ---------------- CA." + na);
			}
		}
		db.store();
		CertDBItem list[] = db.list(7);
		// A mismatch means the listed item count differs from the number imported in this run.
		if (list.length != count_item) {
			error(count_item + " imported different from item(s) " + list.length);
		} else {
			warn(count_item + " imported. Listing CDB content");
		}
		for (int i=0; i<list.length; i++) {
			warn(list[i].toString());
		}
	}
}
