/*
 * Keeps an INI-style file in memory as named sections, each a table of string keys to string
 * values, and writes it back. The constructor loads the file if it exists. load joins lines that
 * end in a backslash into one value with CRLF breaks, and store re-escapes those breaks so a later
 * load rebuilds the same values. Between the two, callers read and change sections through the
 * accessors. Comments, blank lines and section order are not kept across a load and store.
 */
package it.sellatec.ellips.fp;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class LdapIniFile {

    private String fileName = null;
    private static void trace(String msg) {
    	SaveOutput.println("[LdapIniFile]" + msg);
    }
    
    /**
     * Maps each section name to its own Hashtable of key to value strings; every accessor below
     * reads or writes through this map.
     */
    Hashtable table = new Hashtable();
    
    /**
     * Key names under which a server section keeps its settings; the manager dialog reads the url,
     * path, port and group entries.
     */
    public static final String SERVER_URL = "url";
    public static final String SERVER_PATH = "path";
    public static final String SERVER_PORT = "port";
    public static final String DEFAULT_PATH = "c=IT";
    public static final String DEFAULT_PORT = "389";
    public static final String SERVER_GROUP = "group";
    public static final String SERVER_AUTH = "auth";

    /**
     * A missing file is not an error: the table stays empty and the name is kept so store() can
     * create the file later.
     */
    public LdapIniFile(String fileName) throws IOException {
        super();

        this.fileName = fileName;

        File f = new File(this.fileName);
        if (f.exists()) {
            load(this.fileName);
        }
    }

    private void load(String fileName) throws IOException {
        load(new FileInputStream(fileName));
    }

    /**
     * Lines before the first section header are dropped, because subentry only turns true at a
     * header.
     */
    private void load(InputStream is) throws IOException {
        BufferedReader buf = new BufferedReader(new InputStreamReader(is));

        Hashtable childTable = new Hashtable();
        boolean subentry = false;
        String mainKey = null, temp = null, line = null;
        int index;

        while ((line = buf.readLine()) != null) {
            // A trailing backslash marks a continuation: it is removed, a CRLF is appended and the
            // text waits for the next line. For example, "desc=a\" followed by "b" yields the
            // value a, CR, LF, b.
            if (line.endsWith("\\")) {
                line = line.substring(0, line.length() - 1);
                if (temp == null)
                    temp = "";
                temp += line + '\r' + '\n';
                continue;
            }
            if (temp != null) {
                line = temp + line;
                temp = null;
            }
            // Empty lines and lines starting with # or ; are skipped here, so store never writes
            // them back.
            if (line.length() == 0 || line.startsWith("#")
                    || line.startsWith(";"))
                continue;

            // A header saves the previous section before starting a new one. The name is taken by
            // dropping the first and last characters, so "[srv1]" gives "srv1". A repeated header
            // replaces the earlier section of that name.
            if (line.startsWith("[")) {
                if (mainKey != null) {
                    table.put(mainKey, childTable);
                }
                mainKey = line.substring(1, line.length() - 1);
                childTable = new Hashtable();
                subentry = true;
                continue;
            }

            // The key is everything before the first "=" and the value everything after, with no
            // trimming. A line without "=" is ignored, and a repeated key keeps its last value.
            if (subentry == true) {
                index = line.indexOf("=");
                if (index == -1)
                    continue;

                String key = line.substring(0, index);
                String value = null;

                if (line.length() <= index + 1)
                    value = "";
                else
                    value = line.substring(index + 1, line.length());
                childTable.put(key, value);
            }
        }

        // The last section has no following header to save it, so it is stored here.
        if (mainKey != null) {
            table.put(mainKey, childTable);
        }

        buf.close();
    }

    /**
     * Serialises into a fresh buffer first, then writes it to the file named in the constructor,
     * replacing that file's contents.
     */
    public void store() throws IOException {
        FileOutputStream fos = new FileOutputStream(fileName);
        fos.write(store(new ByteArrayOutputStream()));
        fos.close();
    }

    /**
     * Resets the buffer so it can be reused, then writes each section as a header followed by
     * key=value lines.
     */
    public byte[] store(ByteArrayOutputStream os) throws IOException {
        os.reset();
        final char chars[] = {'\r', '\n'};
        String newLine = new String(chars);

        for (Enumeration objList = getObjectList(); objList.hasMoreElements();) {
            String object = (String) objList.nextElement();
            printLine(os, "[" + object + "]");

            // Keys and values come from the same Hashtable, whose keys() and elements() walk its
            // entries in the same order, so the two enumerations stay paired.
            Enumeration names = getPropertyKeyList(object);
            Enumeration values = getPropertyList(object);
            while (names.hasMoreElements()) {
                String value = (String) values.nextElement();
                // Values containing CRLF are escaped so that load joins them back into one value.
                if (value.indexOf(newLine) != -1)
                    value = convertML(value);

                String line = (String) names.nextElement() + "=" + value;
                printLine(os, line);
            }
        }
        return os.toByteArray();
    }
    
    public void setObject(String object, Hashtable values) {
    	table.put(object, values);
    }

    /**
     * Creates the section when it does not exist yet, so a single call can add both the section
     * and the key.
     */
    public void setProperty(String object, String key, String value) {
        if (table.containsKey(object)) {
            Hashtable childTable = (Hashtable) table.get(object);
            childTable.put(key, value);
            table.put(object, childTable);
        } else {
            Hashtable childTable = new Hashtable();
            childTable.put(key, value);
            table.put(object, childTable);
        }
    }

    public Enumeration getObjectList() {
        return table.keys();
    }
    
    
    /**
     * Returns section names in the Hashtable's iteration order, which need not match the file
     * order.
     */
    public String[] getObjectList2() {
    	if (table.size() <= 0) {
    		return new String[0];
    	}    	
    	String[] res = new String[table.size()];
    	int i = 0;
    	for (Enumeration e = table.keys() ; e.hasMoreElements() ;) {
    		res[i++] = (String)e.nextElement();
    	}
    	return res;
    }
    
    
    /**
     * Works like getObjectList2 but sorts by String natural order, so "b", "A", "a" becomes "A",
     * "a", "b".
     */
    public String[] getObjectList2Sorted() {
    	if (table.size() <= 0) {
    		return new String[0];
    	}    	
    	String[] res = new String[table.size()];
    	int i = 0;
    	for (Enumeration e = table.keys() ; e.hasMoreElements() ;) {
    		res[i++] = (String)e.nextElement();
    	}
    	
		// sort the list of items
		if (res.length > 1) {
			java.util.Arrays.sort(res);
		}
		return res;
    }
    
    /**
     * Collects sections whose property equals value. Sections lacking the property never match,
     * and value must not be null because equals is called on it.
     */
    public String[] getObjectList2(String property, String value) {
    	if (table.size() <= 0) {
    		return new String[0];
    	}    	
    	Vector tmp = new Vector();
    	for (Enumeration e = table.keys() ; e.hasMoreElements() ;) {
    		String obj = (String)e.nextElement();
    		if (value.equals(getProperty(obj, property))) {
    			tmp.addElement(obj);
    		}
    	}
    	
    	String[] res = new String[tmp.size()];
    	for (int i = 0 ; i < tmp.size() ; i++) {
    		res[i] = (String)tmp.elementAt(i);
    	}
    	return res;
    }

    public Hashtable getObject(String object) {
        return (Hashtable) table.get(object);
    }

    public String getProperty(String object, String key) {
        Hashtable childTable = (Hashtable) table.get(object);
        if (childTable == null)
            return null;
        return (String) childTable.get(key);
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

    /**
     * Returns the removed value, or null if the section or the key did not exist.
     */
    public String removeProperty(String object, String key) {
        Hashtable childTable = (Hashtable) table.get(object);
        if (childTable == null)
            return null;
        String res = (String) childTable.remove(key);
        if (res == null)
            return null;
        table.put(object, childTable);
        return res;
    }

    public boolean removeObject(String object) {
        if (table.remove(object) == null)
            return false;
        return true;
    }

    /**
     * Renaming to the same name succeeds with no change. Otherwise the section is put under the
     * new name, overwriting any section already there, and then removed from the old name, so the
     * result is true.
     */
    public boolean renameObject(String oldObject, String newObject) {
        Hashtable childTable = (Hashtable) table.get(oldObject);
        if (childTable == null)
            return false;
        if (oldObject.equals(newObject))
            return true;
        table.put(newObject, childTable);
        return removeObject(oldObject);
    }

    public boolean containsObject(String object) {
        return table.containsKey(object);
    }
    
    /**
     * True when any section holds this property with exactly this value.
     */
    public boolean containsProperty(String property, String value) {
    	if (table.size() <= 0)
    		return false;
    	
    	for (Enumeration e = table.elements() ; e.hasMoreElements() ;) {
    		String val = (String)((Hashtable)e.nextElement()).get(property);
			if ((val != null) && value.equals(val)) {
    			return true;
    		}
    	}
    	return false;
    }

    /**
     * Puts a backslash before each CR of a CRLF pair. A value of a, CR, LF, b is therefore written
     * as "a\" on one line and "b" on the next, which load joins back. The destination is twice the
     * source length, enough even if every character were escaped.
     */
    private String convertML(String s) {
        char src[] = s.toCharArray();
        char dst[] = new char[2 * src.length];
        int j = 0;
        for (int i = 0; i < src.length; i++) {
            if (src[i] == '\r' && src[i + 1] == '\n') {
                dst[j] = '\\';
                dst[++j] = src[i];
            } else
                dst[j] = src[i];
            j++;
        }
        return new String(dst, 0, j);
    }

    private int readLine(byte[] data, int start) {
        int i = start;
        for (i = start; i < data.length; i++) {
            if (data[i] == '\r' || data[i] == '\n')
                return i;
        }
        if (start >= data.length)
            return -1;

        return data.length;
    }

    /**
     * Encodes the text with Util.getBytes, wrapping its CapiException in an IOException, and ends
     * every line with CRLF.
     */
    private void printLine(ByteArrayOutputStream os, String str) throws IOException {

        byte[] data = null;
        try {
            data = Util.getBytes(str);
        } catch (CapiException e) {
            throw new IOException(e.getMessage());
        }

        os.write(data, 0, data.length);
        os.write('\r');
        os.write('\n');
    }
}
