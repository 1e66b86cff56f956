/*
 * Holds key/value settings in a java.util.Properties table that is read from and written to the
 * file at fullPath. Lookups go through getElement, which trims each value and treats a value
 * starting with "@" as a reference to another key; the typed getters build on it. A child made
 * with the parent constructor falls back to the parent's entries for keys it lacks. loadConfigFile
 * must run before lookups can see the file's contents.
 */
package it.sellatec.vol.utils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Properties;

/**
 * This class is the VOL configuration file.
 * 
 */
public class ConfigFile {

	protected final static String FALSE = "false";
	protected final static String TRUE = "true";
	protected final static String DEF_DATE_FORMAT = "dd/MM/yyyy HH:mm:ss zzz";
	protected final static String EQ_SEP = "=";
	protected final static String LINK_INDICATOR = "@";

	/**
	 * This file's own entries; with the two-argument constructor, the parent's table supplies
	 * defaults to getProperty.
	 */
	protected Properties configdb = null;

	protected String fullPath = null;

	public ConfigFile(String fileName) {
		fullPath = fileName;
		configdb = new Properties();

	}

	public ConfigFile(ConfigFile parent, String fileName) {
		fullPath = fileName;
		configdb = new Properties(parent.configdb);
	}

	private void saveCF(String[] tags, String[] params) throws IOException {
		PrintWriter wCfgFile = null;
		try {
			wCfgFile = new PrintWriter(new FileOutputStream(fullPath));

			// Writes one tag=value line per entry of params, so tags must be at least as long as
			// params.
			for (int i = 0; i < params.length; i++)
				wCfgFile.println(tags[i] + EQ_SEP + params[i]);
		} finally {
			if (wCfgFile != null)
				wCfgFile.close();
		}

	}

	public void loadConfigFile() throws FileNotFoundException, IOException {
		InputStream input = null;
		try {
			input = new FileInputStream(fullPath);
			// Adds to the entries already present, and keys found in the file replace earlier
			// values.
			configdb.load(input);
		} finally {
			if (input != null)
				input.close();
		}
	}

	public String getElement(String elementTag) {
		return getElement(elementTag, null);
	}

	public String getElement(String elementTag, String defaultValue) {
		String prop = configdb.getProperty(elementTag, defaultValue);
		// check if it is a link
		if (prop != null) {
			prop = prop.trim();
			if (prop.startsWith(LINK_INDICATOR)) {
				prop = prop.substring(LINK_INDICATOR.length());
				// recursive call to get the linked value
				prop = getElement(prop, defaultValue);
			}
		}
		return prop;
	}

	public int getIntElement(String elementTag, int defaultValue) {
		try {
			// parseInt throws on a missing (null) or non-numeric value, so either case yields
			// defaultValue.
			return Integer.parseInt(getElement(elementTag));
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public boolean getBinElement(String elementTag, boolean defaultValue) {
		String res = getElement(elementTag);
		if (res == null)
			return defaultValue;
		res = res.toLowerCase();
		// Only "true" in any letter case gives true. Any other present value gives false, and
		// defaultValue applies only when the tag is absent.
		if (TRUE.equals(res))
			return true;
		else
			return false;
	}

	public String[] getElements(String elementTag, String defaultValue,
			int numElements) {
		String[] res = new String[numElements];
		for (int i = 0; i < numElements; i++) {
			// Keys are numbered from 1, so getElements("url", null, 3) reads url1, url2 and url3.
			int temp = i + 1;
			res[i] = getElement(elementTag + temp, defaultValue);
		}
		return res;
	}

	public void setElement(String elementTag, String elementValue) {
		// A null value deletes the tag from this table only. Keys and values are stored trimmed.
		if (elementValue == null)
			configdb.remove(elementTag.trim());
		else
			configdb.setProperty(elementTag.trim(), elementValue.trim());
	}

	public void setBinElement(String elementTag, boolean elementValue) {
		if (elementValue) {
			configdb.setProperty(elementTag.trim(), TRUE);
		} else {
			configdb.setProperty(elementTag.trim(), FALSE);
		}
	}

	public boolean saveConfigFile() {
		FileOutputStream configFile = null;
		try {
			// The false flag truncates the file. store writes only this table's own entries, not
			// the parent's. It returns false after printing the stack trace if the file can't be
			// opened or written.
			configFile = new FileOutputStream(fullPath, false);
			configdb.store(configFile, null);
			configFile.close();
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (configFile != null) {
				try {
					configFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return false;

	}

	/**
	 * saves a matrix with pairs of tag/value <br>
	 * the first dimension is the number of tags/values
	 * 
	 * @param tags_params
	 *            [numTags][0=tag,1=value]
	 * @throws IOException
	 */
	private void saveCF(String[][] tags_params) throws IOException {
		PrintWriter wCfgFile = null;
		try {
			wCfgFile = new PrintWriter(new FileOutputStream(fullPath));

			for (int i = 0; i < tags_params.length; i++) {
				// A row that lacks its tag or its value is written as a "#" comment line holding
				// the other part.
				if (tags_params[i][0] == null)
					wCfgFile.println("#" + tags_params[i][1]);
				else if (tags_params[i][1] == null)
					wCfgFile.println("#" + tags_params[i][0]);
				else
					wCfgFile.println(tags_params[i][0] + EQ_SEP
							+ tags_params[i][1]);
			}
		} finally {
			if (wCfgFile != null)
				wCfgFile.close();
		}
	}

	public String getFullPath() {
		return fullPath;
	}

	public void setFullPath(String fullPath) {
		this.fullPath = fullPath;
	}

}
