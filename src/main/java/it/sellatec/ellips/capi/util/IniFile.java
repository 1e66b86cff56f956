package it.sellatec.ellips.capi.util;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.Trace;
import it.sellatec.ellips.capi.core.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * An IniFile object is a collection of multiple ini-like chunks of information, each one characterized by
 * an unique name. Each chunk is composed by a list of property name-value pairs.
 * This class provides methods to load this object from an array of bytes,
 * and to store it in a <code>ByteArrayOutputStream</code>.
 *  
 */
public class IniFile {
	
	/**
	 * debug mode flag. If true, debug messages are printed out
	 * through <code>Trace</code>.
	 */
	public static boolean debug = false;
	
	/**
	 * The hashtable containing information about this IniFile object.<br>
	 * It associates an unique object identifier (represented as a String)
	 * with another hashTable containing the properties of the object
	 * (represented as a list of name-value pairs).
	 */
	Hashtable table = new Hashtable();
	
	/**
     * Prints a log message.
     *
     * @param msg message to be logged.
     */
    void print(String msg) {
        Trace.print("[IniFile]" + msg);
    }
    
    /**
     * Set or unset debug mode.
     *
     * @param value <code>true</code> if debug mode must be set;
     * <code>false</code> otherwise.
     */
    public static void setDebug(boolean value) {
        debug = value;
    }
	
	/**
	 * Loads an <em>IniFile</em> from the array of bytes passed as parameter.
	 * 
	 * @param buffer	the array of bytes to be parsed
	 */
    public void load(byte[] buffer) throws IOException, UnsupportedEncodingException {
        // An empty buffer leaves the table untouched. In every case load merges into the existing
        // entries rather than replacing them.
        if (buffer.length == 0)
            return;
        
        // Properties of the current section. They are stored under the section name only when the
        // next header or the end of input is reached.
        Hashtable pros = new Hashtable();
        
        String tmp = null;
        String name = null;
        String section = null;
        int i = 0;
        boolean init = false;
        int j = 0;
        // Each pass takes one line, from i up to the next '\r' or '\n'. The loop ends once i has
        // moved past the last byte.
        while((j = readLine(buffer, i)) != -1) {
            // An empty slice that starts on '\n' is the second half of a "\r\n" pair, or a bare
            // newline. It is skipped without being treated as a blank line.
            if (j == i) {
            	if (buffer[i] == '\n') {
            		i = j + 1;
            		continue;
            	}
                tmp = "";
            } else {
                // ISO8859_1 maps each byte to one char, so the string length equals j - i.
                tmp = new String(buffer, i, j - i, "ISO8859_1");
            }
            if (debug) {
                print(tmp);
            }
            // a trailing backslash continues the line on the next one, unless the line ends with
            // two CRs: that is how store marks a value whose last char is a backslash
            if (tmp.endsWith("\\") && !(j + 1 < buffer.length && buffer[j] == '\r' && buffer[j + 1] == '\r')) {
                // The backslash is dropped and "\r\n" put in its place, so "a" plus backslash
                // followed by "b" yields "a\r\nb". Pending text stays in name until a line without
                // a trailing backslash completes it.
                tmp = tmp.substring(0, tmp.length() - 1);
                if (name == null) name = "";
                name = name + tmp + "\r\n";
                i = j + 1;
                continue;
            }
            if (name != null) {
                tmp = name + tmp;
                name = null;
            }
            // Step past the terminator; the '\n' of a "\r\n" pair is dropped on the next pass.
            i = j + 1;
            // Blank lines and lines starting with '#' or ';' are ignored. This is how the '#'
            // header lines written by SignedIniFile are passed over.
            if (tmp.length()==0 || tmp.startsWith("#") || tmp.startsWith(";")) {
                continue;
            }
            if (tmp.startsWith("[")) {
                // A repeated section name replaces the earlier section's table, so only the last
                // one survives.
                if (section != null) {
                    table.put(section, pros);
                }
                // Everything between the first and last char becomes the name, so "[abc]" gives
                // "abc". The closing bracket itself is not checked.
                section = tmp.substring(1, tmp.length() - 1);
                pros = new Hashtable();
                init = true;
            } else {
                // Property lines before the first header are dropped.
                if (!init)
                    continue;
                // Only the first '=' splits, so "k=a=b" stores "a=b" under "k". Keys and values
                // are not trimmed, lines without '=' are ignored, and a repeated key keeps the
                // last value.
                int o = tmp.indexOf("=");
                if (o != -1) {
                    String s1 = tmp.substring(0, o);
                    String s2 = null;
                    if (tmp.length()<=(o+1)) {
                    	s2="";
                    } else {
                    	s2 = tmp.substring(o + 1, tmp.length());
                    }
                    pros.put(s1, s2);
                }
            }
        }
        // The last section has no following header, so it is stored here.
        if (section != null)
            table.put(section, pros);
    }
    
    /**
     * Returns the index of the next '\r' or '\n' at or after i. Returns buf.length when the line
     * runs to the end, or -1 once i is at or past the end.
     */
    private int readLine(byte[] buf, int i) {
        for (int j = i; j < buf.length; j++) {
            if (buf[j] == '\r')
                return j;
            if (buf[j] == '\n')
                return j;
        }
        return (i >= buf.length) ? -1 : buf.length;
    }
    
    /**
     * Stores the <em>IniFile</em> on a <code>ByteArrayOutputStream</code>.
     * 
     * @param buffer the <code>ByteArrayOutputStream</code> where to store the <code>IniFile</code> 
     * @exception java.io.IOException if an I/O error occurs.
     */
    public void store(ByteArrayOutputStream buffer) throws IOException {
    	// Earlier contents of the stream are discarded.
    	buffer.reset();
        Enumeration ENU_NAME = null;
        Enumeration ENU_KEY = null;
        Enumeration ENU_VALUE = null;
        String nok = null;
        String nov = null;
        String NAME = null;
        String KEY = null;
        String VALUE = null;
        char chars[] = new char[2];
        chars[0] = '\r';
        chars[1] = '\n';
        String LINE = new String(chars);
        // Sections and keys come out in Hashtable order, not in the order they were loaded.
        ENU_NAME = getObjectList();
        while(ENU_NAME.hasMoreElements()) {
            NAME = (String) ENU_NAME.nextElement();
            nok = "[" + NAME + "]";
            printLine(buffer, nok);
            ENU_KEY = getPropertyKeyList(NAME);
            // Keys and values are walked as two parallel enumerations of the same Hashtable, which
            // yield entries in matching order only while the table is unchanged. Every value must
            // be a String.
            ENU_VALUE = getPropertyList(NAME);
            while(ENU_KEY.hasMoreElements()) {
                KEY = (String) ENU_KEY.nextElement();
                VALUE = (String) ENU_VALUE.nextElement();
                // Values holding "\r\n" are escaped, so that load rejoins them into one value.
                if (VALUE.indexOf(LINE) != -1) {
                    VALUE = convertML(VALUE);
                }
                // A closing backslash gets an extra CR after it, so that load ends the value there
                // instead of joining the next line to it.
                if (VALUE.endsWith("\\")) {
                    VALUE = VALUE + "\r";
                }
                nov = KEY + "=" + VALUE;
                printLine(buffer, nov);
            }
        }
        // Closing a ByteArrayOutputStream has no effect, so the caller can still read it
        // afterwards.
        buffer.close();
    }
    
    /**
     * Add a new object to the IniFile.
     * 
     * @param name	a string representing the name of the object to be added 
     * @param obj	the Hashtable containing the properties of the object to be added
     */
    public void setObject(String name, Hashtable obj) {
        // The Hashtable is kept by reference, so later changes to obj show up here. Its keys and
        // values must be Strings for store and getProperty.
        table.put(name, obj);
    }
    
    /**
     * Set the value of a property of the specified
     * object.
     * 
     * @param objName	the name of the object to be considered. 
     * @param propName	the name of the property
     * @param valueName	the value to be assigned
     */
    public void setProperty(String objName, String propName, String valueName) {
        Hashtable s1 = null;
        if (table.containsKey(objName)) {
            s1 = (Hashtable) table.get(objName);
            s1.put(propName, valueName);
            table.put(objName, s1);
        } else {
            // A missing object is created with this single property.
            s1 = new Hashtable();
            s1.put(propName, valueName);
            table.put(objName, s1);
        }
    }
    
    /**
     * Retrieve the names of the objects contained
     * in the IniFile.
     * @return	the enumeration of present object names.
     */
    public Enumeration getObjectList() {
        return table.keys();
    }
    
    /**
     * Retrieve the names of the objects contained
     * in the IniFile.
     * @return	an array of present object names.
     */
    public String[] getObjectList2() {
        if (table.size() <= 0) {
            return new String[0];
        }
        String ris[] = new String[table.size()];
        int i = 0;
        for (Enumeration e = table.keys(); e.hasMoreElements(); ris[i++] = (String) e.nextElement()) {
        }
        return ris;
    }

    /**
     * Retrieve the names of the objects contained
     * in the IniFile whose property has the given value.
     * @return	an array of matching object names.
     */
    public String[] getObjectList2(String property, String value) {
        if (table.size() <= 0) {
            return new String[0];
        }
        Vector v = new Vector();
        for (Enumeration e = table.keys(); e.hasMoreElements();) {
        	String thisObjName = (String) e.nextElement();
            String thisPropertyValue = getProperty(thisObjName, property);
            // Objects without the property never match, since value.equals(null) is false.
            if (value.equals(thisPropertyValue)) {
            	v.addElement(thisObjName);
            }
        }
        String ris[] = new String[v.size()];
        for (int x=0; x < v.size(); x++) {
        	ris[x] = (String)v.elementAt(x);
        }
        return ris;
    }
    
    /**
     * Retrieve the properties of an object as an Hashtable
     * 
     * @param objName	the name of the object to be examine
     * @return	the hashtable associated with the object or null if the object is not found 
     */
    public Hashtable getObject(String objName) {
        return (Hashtable) table.get(objName);
    }
    
    /**
     * Retrieves the property <strong>propName</strong> of 
     * the object <strong>objName</strong>
     * 
     * @param objName	the object name
     * @param propName	the target property inside the object
     * @return the value associated to the property, or <code>null</code> if 
     * the property is not found.
     */
    public String getProperty(String objName, String propName) {
        Hashtable obj = (Hashtable) table.get(objName);
        if (obj == null) {
            return null;
        }
        return (String) obj.get(propName);
    }
    
    /**
     * Retrieve the properties keys of the object <strong>objName</strong>
     * 
     * @param objName	the target object name
     * @return	the enumeration of keys if the object is found, <code>null</code> otherwise
     */
    public Enumeration getPropertyKeyList(String objName) {
        Hashtable ng = (Hashtable) table.get(objName);
        if (ng == null) {
            return null;
        } else {
            return ng.keys();
        }
    }
    
    /**
     * Retrieve the properties values of the object <strong>objName</strong>
     * 
     * @param objName	the target object name
     * @return	the enumeration of values if the object is found, <code>null</code> otherwise
     */
    public Enumeration getPropertyList(String objName) {
        Hashtable ng = (Hashtable) table.get(objName);
        if (ng == null) {
            return null;
        } else {
            return ng.elements();
        }
    }
    
    /**
     * Remove a property from an object contained in the IniFile
     * 
     * @param objName	the object containing the property to be removed
     * @param propName	the name of the property to be removed
     * @return	the previous value of the property, or <code>null</code> if the property was not found.
     */
    public String removeProperty(String objName, String propName) {
        Hashtable obj =(Hashtable) table.get(objName);
        if (obj == null)
            return null;
        String result=(String)obj.remove(propName);
        if (result==null) {
        	return null;//property not present
        }
        table.put(objName, obj);
        return result;
    }
    
    /**
     * Remove an object from the IniFile
     * 
     * @param objName	the name of the object to be removed
     * @return	<code>true</code> if the object was correctly removed, <code>false</code> if there was no object with such name.
     */
    public boolean removeObject(String objName) {
    	if (table.remove(objName)==null){
    		return false;//object not present.
    	}
        return true;
    }
    
    /**
     * Rename a target object.
     * 
     * @param oldName	the old name of the object
     * @param newName	the new name to be assigned
     * @return <code>true</code> if the object was correctly renamed, <code>false</code> if there was no object named <strong>oldName</strong>.
     */
    public boolean renameObject(String oldName, String newName) {
        Hashtable obj = (Hashtable) table.get(oldName);
        if (obj == null) return false;
        if (oldName.equals(newName)) return true;
        // An existing object named newName is replaced.
        table.put(newName, obj);
        return removeObject(oldName);
    }
    
    /**
     * Check if a specified object is contained in the IniFile.
     *
     * @param objName the name of the object to look for in the IniFile.
     * @return <code>true</code> if the object is present, <code>false</code> otherwise.
     */
    public boolean containsObject(String objName) {
        return table.containsKey(objName);
    }
    
    /**
     * Check if a specified property has a specified value in the given IniFile.
     *
     * @param propName name of the property to check for.
     * @param propValue value of the property to check for.
     * @return <code>true</code> if the property with the specified value is present;
     * If the property is present with another value, or if the property is not present
     * at all, the method returns <code>false</code>.
     */
    public boolean containsProperty(String propName, String propValue) {
    	if (table.size() <= 0) {
            return false;
        }
        // Every object is searched; the result is true if any of them holds the property with that
        // value.
        for (Enumeration e = table.elements(); e.hasMoreElements();) {
        	Hashtable thisObjectProperties = (Hashtable) e.nextElement();
            String thisPropertyValue = (String)thisObjectProperties.get(propName);
            if (thisPropertyValue != null && propValue.equals(thisPropertyValue)) {
            	return true;
            }
        }
    	return false;
    }
    
    // escapes each "\r\n" with a leading backslash so it is read back as a continuation
    private String convertML(String ML) {
        char sfd[] = ML.toCharArray();
        // Each char gains at most one backslash, so twice the length is always enough. For
        // example, "a" CR LF "b" becomes "a" backslash CR LF "b".
        char ris[] = new char[2 * sfd.length];
        int i = 0;
        for (int j = 0; j < sfd.length; j++) {
            if (sfd[j] == '\r' && j + 1 < sfd.length && sfd[j + 1] == '\n') {
                ris[i++] = '\\';
            }
            ris[i++] = sfd[j];
        }
        return new String(ris, 0, i);
    }
    
    /**
     * Every line ends with "\r\n", and a conversion failure is rethrown as IOException.
     */
    private void printLine(ByteArrayOutputStream buffer, String line) throws IOException {
    	byte[] temp = null;
    	try {
    		temp = Util.getBytes(line);
    	} catch (CapiException ce) {
    		if (debug) {
    			Trace.print(ce);
    		}
    		throw new IOException(ce.getMessage());
    	}
        buffer.write(temp, 0, temp.length);
        buffer.write('\r');
        buffer.write('\n');
    }
}
