/*
 * Parses and writes INI-style text. load splits a byte buffer into lines, joins
 * backslash-continued lines and groups key=value pairs under [section] headers. It turns each
 * section into an object of the given class, kept in table under that object's id. store writes
 * table back as CRLF-terminated lines, marking multiline values and trailing backslashes so that
 * load reads them back unchanged. The other methods read and edit table directly, and load adds to
 * whatever table already holds.
 */
package it.sellatec.ellips.capi.util.ini;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import org.slf4j.Logger;

public class IniFile {
	private static Logger logger = EllipsLoggerFactory
			.getLogger(Constants.CAPI_LOGGER_NAME);
	
	/**
	 * Sections by name; being a HashMap, store writes them in its iteration order, not in the
	 * order they were loaded.
	 */
	HashMap<String,IniSerializableObject> table = new HashMap<String, IniSerializableObject>();


	/**
	 * Each section is made by newInstance, so the class needs an accessible no-argument
	 * constructor. An empty buffer leaves table untouched, and a section whose id is already in
	 * table replaces the earlier one.
	 */
	public void load(byte[] buf,
				Class<? extends IniSerializableObject> IniSerializableClass)
				throws UnsupportedEncodingException, InstantiationException,
				IllegalAccessException {
		if (buf.length == 0)
			return;
    
		// Collects the current section's pairs; a later duplicate key overwrites the earlier
		// value.
		HashMap childTable = new HashMap();
    
		boolean subentry = false;
		String mainKey = null;
		String temp = null;
		String line = null;
		// readLine gives the index of the next CR or LF, and stepping past it leaves a CRLF's LF
		// as an empty span that is skipped: "a=1" CR LF gives the line "a=1", then the LF span.
		for (int next, first = 0; (next = readLine(buf, first)) != -1; first = next + 1) {
			if (next == first) {
				// skip blank lines
				if (buf[first] == (byte)'\n')
					continue;
				// An empty span at a CR, as in a blank CRLF line, becomes an empty line, which
				// still closes a pending continuation before being skipped.
				line = "";
			} else
				line = new String(buf, first, next - first, "ISO8859_1");
     
			// check multiline input; a line ending with two CRs is store's mark for a value whose
			// last char is a backslash
			if (line.endsWith("\\") && !(next + 1 < buf.length && buf[next] == '\r' && buf[next + 1] == '\r')) {
				// Drops the backslash and keeps the text with a CRLF, so "k=a" backslash followed
				// by the line "b" yields key k with value "a" CR LF "b".
				line = line.substring(0, line.length() - 1);
				if (temp == null)
					temp = "";
				temp += line + ((char) 13) + ((char) 10);
			} else {
				if (temp != null) {
					line = temp + line;
					temp = null;
				}
				if (line.length() == 0)
					continue;
				if (line.startsWith("#"))
					continue;
				if (line.startsWith(";"))
					continue;
				// A header closes the previous section, which is built only now that all its pairs
				// are read.
				if (line.startsWith("[")) // new object
				{
					if (mainKey != null) {
						IniSerializableObject section = (IniSerializableObject) IniSerializableClass
								.newInstance();
						// Passing table lets a section see the sections built before it.
						section.initAsStringHashMap(table, mainKey, childTable);
						if (mainKey != section.getID()) {
							mainKey = section.getID();
						}
						table.put(mainKey, section);
					}
					// The last char is cut whatever it is, so "[Main]" gives Main.
					mainKey = line.substring(1, line.length() - 1);
					childTable = new HashMap();
					subentry = true;
				} else if (subentry) {
					int index = line.indexOf("=");
					// Lines without '=' are dropped; the key ends at the first '=', so "a=b=c"
					// stores key a with value b=c.
					if (index != -1) {
						String key = line.substring(0, index);
						String value = null;
						if (line.length() > index + 1)
							value = line.substring(index + 1, line.length());
						else
							value = "";
						childTable.put(key, value);
					}
				}
			}
		}
     
		// The last section has no following header, so it is built here.
		if (mainKey != null) {
			IniSerializableObject section = (IniSerializableObject) IniSerializableClass
					.newInstance();
			section.initAsStringHashMap(table, mainKey, childTable);
			if (mainKey != section.getID()) {
				mainKey = section.getID();
			}
			table.put(mainKey, section);
		}
	}

	/**
	 * Clearing os first leaves only this file's lines in it.
	 */
	public void store(ByteArrayOutputStream os) throws IOException {
		os.reset();
		char[] c = new char[2];
		c[0] = 13;
		c[1] = 10;
		String newLine = new String(c);

		for (Map.Entry<String,IniSerializableObject> entry : table.entrySet()) {
			printLine(os, "[" + entry.getKey() + "]");
			HashMap<String,String> map = entry.getValue().getAsStringHashMap();
			for (Map.Entry<String, String> sectionEntry : map
					.entrySet()) {
				String value = sectionEntry.getValue();
				// convertML puts a backslash before each CRLF in the value, which load reads as a
				// continuation.
				if (value.indexOf(newLine) != -1)
					value = convertML(value);
				// a closing backslash gets an extra CR after it, so that load ends the value there
				if (value.endsWith("\\"))
					value = value + "\r";
				String line = sectionEntry.getKey() + "=" + value;
				printLine(os, line);
			}
		}

		// Closing a ByteArrayOutputStream has no effect, so callers can still read its bytes.
		os.close();
	}

	public void setObject(String object, IniSerializableObject values) {
		table.put(object,values);
	}

	@SuppressWarnings("unchecked")
	public void setProperty(String object, String key, String value) {
		// Adds to an existing section, or creates an IniStringHashMap section for a new name
		// whatever class load used.
		if (table.containsKey(object)) {
			IniSerializableObject childTable = table
					.get(object);
			childTable.put(key, value);
			table.put(object,childTable);
		} else {
			IniStringHashMap childTable = new IniStringHashMap();
			childTable.put(key, value);
			table.put(object, childTable);
		}
	}

	public String[] getObjectList2() {
		if (table.size() <= 0)
			return new String[0];

		String[] res = new String[table.size()];
		int i = 0;
		for (Map.Entry<String,IniSerializableObject> entry : table.entrySet()) {
			res[i++] = entry.getKey();
		}
		return res;
	}
	@SuppressWarnings("unchecked")
	public String[] getObjectList2(String property, String value) {
		if (table.size() <= 0)
			return new String[0];

		Vector tmp = new Vector();
		for (Map.Entry<String, IniSerializableObject> entry : table.entrySet()) {
			if (value.equals(getProperty(entry.getKey(), property))) {
				tmp.addElement(entry.getKey());
			}
		}
		String[] res = new String[tmp.size()];
		for (int i = 0; i < tmp.size(); i++) {
			res[i] = (String) tmp.elementAt(i);
		}
		return res;
	}

	public IniSerializableObject getObject(String object) {
		return table.get(object);
	}

	@SuppressWarnings("unchecked")
	public String getProperty(String object, String key) {
		IniSerializableObject childTable = table.get(object);
		if (childTable == null) {
			return null;
		}
		return childTable.getIniPropertyStringValue(key);		
	}

	public Enumeration getPropertyKeyList(String object) {
		Hashtable childTable = (Hashtable) table.get(object);
		if (childTable == null)
			return null;

		return childTable.keys();
	}

	public Enumeration getPropertyList(String object) {
		Hashtable childTable = (Hashtable) table.get(object);
		if (childTable == null)
			return null;

		return childTable.elements();
	}

	@SuppressWarnings("unchecked")
	public String removeProperty(String object, String key) {
		IniSerializableObject childTable =  table.get(object);
		if (childTable == null)
			return null;

		// Returns the removed value as text, or null when the section or key is missing.
		Object res = childTable.remove(key);
		if (res == null)
			return null;
		table.put(object,childTable);
		return res.toString();
	}

	public boolean removeObject(String object) {
		if (table.remove(object) == null)
			return false;
		return true;
	}

	/**
	 * Moves the same object under the new name, replacing any section already there.
	 */
	public boolean renameObject(String oldObject, String newObject) {
		IniSerializableObject childTable = table.get(oldObject);
		if (childTable == null)
			return false;

		removeObject(oldObject);
		table.put(newObject,childTable);
		return true;
	}

	public boolean containsObject(String object) {
		return table.containsKey(object);
	}

	/** if there's at least one match then returns true */
	@SuppressWarnings("unchecked")
	public boolean containsProperty(String property, String value) {
		if (table.size() <= 0)
			return false;

		for (Map.Entry<String, IniSerializableObject> entry : table.entrySet()) {
			String val = entry.getValue().getIniPropertyStringValue(property);
			if (val!=null && value.equals(val)) {
				return true;
			}
		}
		return false;
	}

	// marks each CRLF with a trailing backslash so the value is read back as a multiline entry
	private String convertML(String s) {
		// dst is twice the input, room for a backslash before every char; "a" CR LF "b" becomes
		// "a" backslash CR LF "b".
		char[] src = s.toCharArray();
		char[] dst = new char[2 * src.length];
		int j = 0;
		for (int i = 0; i < src.length; i++) {
			if (src[i] == '\r' && i + 1 < src.length && src[i + 1] == '\n') {
				dst[j] = '\\';
				j++;
				dst[j] = src[i];
			} else
				dst[j] = src[i];
			j++;
		}
		return new String(dst, 0, j);
	}

	/**
	 * Returns the index of the next CR or LF from start, data.length when the last line has no
	 * ending, or -1 once start is past the data.
	 */
	private int readLine(byte[] data, int start) {
		for (int i = start; i < data.length; i++)
			if (data[i] == (byte)'\r' || data[i] == (byte)'\n')
				return i;
		return start >= data.length ? -1 : data.length;
	}

	/**
	 * Ends every line with CRLF; a CapiException from Util.getBytes becomes an IOException.
	 */
	private void printLine(ByteArrayOutputStream os, String str)
			throws IOException {
		byte[] data = null;
		try {
			data = Util.getBytes(str);
		} catch (CapiException e) {
			logger.debug(e.getMessage(), e);
			throw new IOException(e.getMessage());
		}
		os.write(data, 0, data.length);
		os.write((byte) 13);
		os.write((byte) 10);
	}
}
