/*
 * Reads an XML update manifest from a stream and turns it into App objects, each holding Res
 * entries that describe files to fetch. The constructor builds a DOM with DOCTYPE declarations
 * refused and hands it to parseApplications. That method checks the single root element, then
 * parses either every application element or only the first one whose name matches.
 * parseApplication reads each application's attributes and turns each element child into a Res
 * through parseResource, which rejects any resource missing a required attribute. Element names,
 * attribute names and messages are decoded by decodeString when the class loads, and callers then
 * read the result through getApplication(s) and App.needUpdate.
 */
package it.sellatec.ellips.capi.update;

import it.sellatec.ellips.capi.core.Trace;

import java.io.InputStream;
import java.net.URL;
import java.util.Formatter;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The ParseEllipsManifest class is in charge to parse the xml manifest file
 * to check if an actual version is exist and to get the
 * list of files to download
 */
public class ParseEllipsManifest {

    /**
     * Shared by logMessage, which logs at info level, and by the constructor's error paths, which
     * log exceptions with their stack traces.
     */
    private static final Logger logger = Trace.getLogger("General");

    /**
     * Element and attribute names, assigned in the static block below; every lookup against them
     * in the parse methods ignores case.
     */
    protected static final String xmlroot;
    protected static final String xmlver;
    protected static final String xmlapp;
    protected static final String xmlappname;
    protected static final String xmlappdate;
    protected static final String xmlappbefore;
    protected static final String xmlappafter;
    protected static final String xmlres;
    protected static final String xmlresname;
    protected static final String xmlressize;
    protected static final String xmlreszip;
    protected static final String xmlressha1;
    protected static final String xmlresfolder;
    protected static final String xmlresurl;
    protected static final String xmlreplaceFile;
    protected static final String xmloptional;

    /* Element and attribute names, decoded when the class is loaded */
    static {
        xmlreplaceFile = decodeString(stringToChars(""));
        xmlappname = decodeString(stringToChars(""));
        xmlressize = decodeString(stringToChars(""));
        xmlressha1 = decodeString(stringToChars(""));
        xmloptional = decodeString(stringToChars(""));
        xmlreszip = decodeString(stringToChars(""));
        xmlresurl = decodeString(stringToChars(""));
        xmlapp = decodeString(stringToChars(""));
        xmlappafter = decodeString(stringToChars(""));
        xmlappdate = decodeString(stringToChars(""));
        xmlres = decodeString(stringToChars(""));
        xmlresfolder = decodeString(stringToChars(""));
        xmlroot = decodeString(stringToChars(""));
        xmlresname = decodeString(stringToChars(""));
        xmlappbefore = decodeString(stringToChars(""));
        xmlver = decodeString(stringToChars(""));
    }

    /* Messages used for logging and exceptions */
    private static String[] strings = {
        /* 0 */ decodeString(stringToChars("")),
        /* 1 */ decodeString(stringToChars("")),
        /* 2 */ decodeString(stringToChars("")),
        /* 3 */ decodeString(stringToChars("")),
        /* 4 */ decodeString(stringToChars("")),
        /* 5 */ decodeString(stringToChars("")),
        /* 6 */ decodeString(stringToChars("")),
        /* 7 */ decodeString(stringToChars("")),
        /* 8 */ decodeString(stringToChars("")),
        /* 9 */ decodeString(stringToChars("")),
        /* 10 */ decodeString(stringToChars("")),
        /* 11 */ decodeString(stringToChars("")),
        /* 12 */ decodeString(stringToChars("")),
        /* 13 */ decodeString(stringToChars("")),
        /* 14 */ decodeString(stringToChars("")),
        /* 15 */ decodeString(stringToChars("")),
        /* 16 */ decodeString(stringToChars("")),
        /* 17 */ decodeString(stringToChars("")),
        /* 18 */ decodeString(stringToChars("")),
        /* 19 */ decodeString(stringToChars("")),
        /* 20 */ decodeString(stringToChars("")),
        /* 21 */ decodeString(stringToChars("")),
        /* 22 */ decodeString(stringToChars("")),
        /* 23 */ decodeString(stringToChars("")),
        /* 24 */ decodeString(stringToChars("")),
        /* 25 */ decodeString(stringToChars("")),
        /* 26 */ decodeString(stringToChars("")),
        /* 27 */ decodeString(stringToChars("")),
        /* 28 */ decodeString(stringToChars("")),
        /* 29 */ decodeString(stringToChars("")),
        /* 30 */ decodeString(stringToChars("")),
        /* 31 */ decodeString(stringToChars("")),
        /* 32 */ decodeString(stringToChars("")),
        /* 33 */ decodeString(stringToChars("")),
        /* 34 */ decodeString(stringToChars("")),
        /* 35 */ decodeString(stringToChars(""))
    };

    // Useful for manage node we don't care about (like text nodes).
    static final String nodeTypeNames[] = new String[] {
        decodeString(stringToChars("")), decodeString(stringToChars("")), 
        decodeString(stringToChars("")), decodeString(stringToChars("")),
        decodeString(stringToChars("")), decodeString(stringToChars("")),
        decodeString(stringToChars("")), decodeString(stringToChars("")),
        decodeString(stringToChars("")), decodeString(stringToChars("")),
        decodeString(stringToChars("")), decodeString(stringToChars("")),
        decodeString(stringToChars("")) };

    /**
     * App objects in document order, stored in a raw Vector; null until parseApplications runs and
     * replaced by a fresh Vector on each parse.
     */
    Vector applications;

    /**
     * Fills applications from the document: with a null name every element child of the root is
     * parsed, otherwise only the first child whose name attribute matches, ignoring case.
     */
    private void parseApplications(Node manifest, String name) 
	    throws Exception {
	int nodi, i;
	Node root;
	NodeList nl;
	App app;

	// The Document must have exactly one child node, so a comment or processing instruction beside
	// the root element also makes this check fail.
	if (!hasChildCountInRange(manifest, 1, 1)) {
	    throw new Exception(strings[33]);
	}

	root = manifest.getFirstChild();
	if (root.getNodeName().compareToIgnoreCase(xmlroot) != 0) {
	    throw new Exception(strings[31]);
	}

	if (!hasAttributeValue(root, xmlver, "")) {
	    throw new Exception(strings[34]);
	}

	nodi = root.getChildNodes().getLength();
	applications = new Vector();
	if (nodi == 0) {
	    throw new Exception(strings[32]);
	}
	nl = root.getChildNodes();
	i = 0;
	// With a null name, any element child that is not an application element makes
	// parseApplication throw strings[19], which aborts the whole parse.
	while (i < nodi) {
	    // text nodes (indentation) have no attributes, so neither branch takes them
	    if (name == null && nl.item(i).getNodeType() == Node.ELEMENT_NODE) {
		app = parseApplication(nl.item(i));
		applications.add(app);
		logMessage(strings[35]);
	    } else if (hasAttributeValue(nl.item(i), xmlappname, name)) {
		app = parseApplication(nl.item(i));
		applications.add(app);
		logMessage(strings[30]);
		// only the first matching application is taken
		return;
	    }
	    i++;
	}
    }

    /**
     * Both bounds are inclusive, so passing 1 and 1 requires exactly one child node of any type.
     */
    private boolean hasChildCountInRange(Node node, int min, int max) {
	NodeList childNodes = node.getChildNodes();
	int length = childNodes.getLength();

	return (((length >= min) && (length <= max))); 
    }

    /**
     * Builds one App from an application element: the name and version attributes are required,
     * while date, before and after messages are optional and stay null when missing.
     */
    private App parseApplication(Node node)
	    throws Exception {
	String name, version, date, beforeMsg, afterMsg;
	App app;
	NodeList nl;
	int i, nodi;
	Res resource;
	short nt;

	name = node.getNodeName();
	if (name.compareToIgnoreCase(xmlapp) != 0) {
	    throw new Exception(strings[19]);
	}

	name = getAttributeValue(node, xmlappname);
	if (name == null) {
	    throw new Exception(strings[27]);
	}

	app = new App(this);
	app.setName(name);
	version = getAttributeValue(node, xmlver);
	// The version is logged before the null check, so a missing attribute is logged as "null" just
	// before the exception is thrown.
	logMessage(strings[28] + version);
	if (version == null) {
	    throw new Exception(strings[21]);
	}
	app.setVersion(version);
	date = getAttributeValue(node, xmlappdate);
	logMessage(strings[23] + date);
	if (date != null) {
	    app.setDate(date);
	}
	beforeMsg = getAttributeValue(node, xmlappbefore);
	logMessage(strings[20] + beforeMsg);
	if (beforeMsg != null) {
	    app.setBeforeMsg(beforeMsg);
	}
	afterMsg = getAttributeValue(node, xmlappafter);
	logMessage(strings[29] + afterMsg);
	if (afterMsg != null) {
	    app.setAfterMsg(afterMsg);
	}

	nl = node.getChildNodes();
	nodi = nl.getLength();
	// Any child node counts, including whitespace text, so an application whose only children are
	// whitespace passes this check and ends up with zero resources.
	if (nodi == 0) {
	    throw new Exception(strings[26]);
	}

	i = 0;
	while (i < nodi) {
	    nt = nl.item(i).getNodeType();
	    if (nt == Node.ELEMENT_NODE) {
		resource = parseResource(nl.item(i));
		logMessage(strings[22]);
		app.addResource(resource);
	    } else {
		// DOM node type codes run from 1 to 12, so the 13-entry table covers every code used as an
		// index here.
		logMessage(strings[24] + nodeTypeNames[nt] + strings[25]);
	    }

	    i++;
	}

	return app;
    }

    /**
     * Validates one resource element and copies its attributes into a new Res; name, size, zip,
     * sha1, folder and url are required, while replaceFile and optional are not.
     */
    private Res parseResource(Node node) throws Exception {
	String str, name;
	Res rsc;
	long size;
	URL url;
	byte sha1[] = null;

	name = node.getNodeName();
	if (name.compareToIgnoreCase(xmlres) != 0) {
	    throw new Exception(strings[11] + name);
	}

	rsc = new Res(this);

	name = getAttributeValue(node, xmlresname);
	logMessage(strings[7] + name);
	if (name == null) {
	    throw new Exception(strings[18] + name + strings[12] +
		    xmlresname + strings[10]);
	}
	rsc.setFileName(name);

	str = getAttributeValue(node, xmlressize);
	logMessage(strings[15] + str);
	if (str == null) {
	    throw new Exception(strings[18] + name + strings[12] +
		    xmlressize + strings[10]);
	}
	try {
	    // A value that is not a decimal long, such as "12kb", throws NumberFormatException, which
	    // is reported as an invalid attribute value.
	    size = Long.parseLong(str);
	} catch (Exception ex) {
	    throw new Exception(strings[18] + name + strings[14] +
		    xmlressize + strings[13]);
	}
	rsc.setSize(size);

	str = getAttributeValue(node, xmlreszip);

	if (str == null) {
	    throw new Exception(strings[18] + name + strings[12] +
		    xmlreszip + strings[10]);
	}
	try {
	    // Boolean.parseBoolean gives true only for "true" in any case; every other value, for
	    // example "yes", sets unzip to false.
	    rsc.setUnzip(Boolean.parseBoolean(str));
	} catch (Exception ex) {
	    throw new Exception(strings[18] + name + strings[14] +
		    xmlreszip + strings[13]);
	}

	str = getAttributeValue(node, xmlressha1);
	if (str == null) {
	    throw new Exception(strings[18] + name + strings[12] +
		    xmlressha1 + strings[10]);
	}
	try {
	    // Hex.decode turns each pair of hex digits into one byte, so a 40-digit SHA-1 string
	    // becomes a 20-byte array.
	    sha1 = Hex.decode(str);
	} catch (Exception ex) {
	    throw new Exception(strings[18] + name + strings[14] +
		    xmlressha1 + strings[13]);
	}
	rsc.setSHA1Digest(sha1);

	str = getAttributeValue(node, xmlresfolder);
	if (str == null) {
	    throw new Exception(strings[18] + name + strings[12] +
		    xmlresfolder + strings[10]);
	}
	rsc.setTargetFolder(str);

	str = getAttributeValue(node, xmlresurl);
	if (str == null) {
	    throw new Exception(strings[18] + name + strings[12] +
		    xmlresurl + strings[10]);
	}
	try {
	    // The text must first parse as a java.net.URL, and its protocol must then equal
	    // strings[9], ignoring case.
	    url = new URL(str);
	} catch (Exception ex) {
	    throw new Exception(strings[18] + name + strings[14] +
		    xmlresurl + strings[13]);
	}
	if (url.getProtocol().compareToIgnoreCase(strings[9]) != 0) {
	    throw new Exception(strings[18] + str + strings[17] +
		    xmlresurl + strings[8]);
	}
	// The original text is stored rather than the URL object, so getURL returns exactly what the
	// manifest contains.
	rsc.setURL(str);

	// search optional attribute for resource to replace
	str = getAttributeValue(node, xmlreplaceFile);
	if (str != null) {
	    rsc.setReplaceFile(str);
	}

	// optional attribute
	str = getAttributeValue(node, xmloptional);
	if (str == null) {
	     return rsc;
	}
	// Only a value equal to strings[16], ignoring case, marks the resource as optional; any other
	// value leaves the default false.
	if (str.compareToIgnoreCase(strings[16]) == 0) {
	    rsc.setOptional(true);
	}

	return rsc;
    }

    /**
     * Scans the attributes in map order and returns the value of the first one whose name matches,
     * ignoring case; returns null for nodes without an attribute map, such as text nodes, and when
     * nothing matches.
     */
    private String getAttributeValue(Node node, String attrName)
	    throws Exception {
	NamedNodeMap nnm;
	int n;
	String name;

	nnm = node.getAttributes();
	if (nnm == null) {
	    return null;
	}
	n = nnm.getLength();

	if (n <= 0) {
	    return null;
	}

	int i = 0;
	while (i < nnm.getLength()) {
	    name = nnm.item(i).getNodeName();

	    if (name.compareToIgnoreCase(attrName) == 0) {
		return nnm.item(i).getNodeValue();
	    }
	    i++;
	}

	return null;
    }

    /**
     * Returns true only when an attribute with a matching name also has a value equal to
     * attrValue, with both comparisons ignoring case.
     */
    private boolean hasAttributeValue(Node node, String attrName,
	    String attrValue) {
	NamedNodeMap nnm;
	int n;
	String name;

	nnm = node.getAttributes();
	if (nnm == null) {
	    return false;
	}
	n = nnm.getLength();

	if (n <= 0) {
	    return false;
	}

	int i = 0;
	while (i < nnm.getLength()) {
	    name = nnm.item(i).getNodeName();
	    if (name.compareToIgnoreCase(attrName) == 0) {
	        name = nnm.item(i).getNodeValue();
	        if (name.compareToIgnoreCase(attrValue) == 0) {
	            return true;
	        }
	    }
	    i++;
	}

	return false;
    }

    /**
     * Constructor.
     * Parses the manifest read from the given stream.
     * @throws Exception stream missing / manifest malformato
     */
    public ParseEllipsManifest(InputStream is) throws Exception{
	this(is, null);
    }

    /**
     * With a non-null applicationName, only the first application with that name is kept;
     * otherwise every application in the manifest is kept.
     */
    public ParseEllipsManifest(InputStream is, String applicationName) 
	    throws Exception {
	DocumentBuilderFactory dbf;
	DocumentBuilder db;
	Document document = null;

	applications = null;
	if (is == null) {
	    throw new Exception(strings[5]);
	}

	try {
	    dbf = DocumentBuilderFactory.newInstance();
	    // no DOCTYPE, so no external entities are resolved
	    dbf.setFeature(
		    "http://apache.org/xml/features/disallow-doctype-decl", true);
	    db = dbf.newDocumentBuilder();
	    document = db.parse(is);
	    parseApplications(document, applicationName);
	    // An empty result is an error, and the message tells apart "no applications at all" from
	    // "named application not found".
	    if (applications.isEmpty()) {
		throw new Exception(applicationName == null ? 
		    strings[4] : strings[1]);
	    }
	} catch (SAXException ex) {
	    // the SAXException may wrap another exception
	    logMessage(strings[0] + ex.getMessage());
	    // When the SAXException wraps another exception, the wrapped one is thrown instead, so
	    // callers see the original exception type.
	    if (ex.getException() != null) {
		ex.getException().printStackTrace();
		throw ex.getException();
	    }
	    ex.printStackTrace();
	    throw ex;
	} catch (ParserConfigurationException ex) {
	    logMessage(strings[3] + ex.getMessage());
	    logger.error(null, ex);
	    throw ex;
	} catch (Exception ex) {
	    logMessage(strings[2] + ex.getMessage());
	    logger.error(null, ex);
	    throw ex;
	} finally {
	    // The stream is closed here whether parsing succeeds or fails, so callers must not reuse
	    // it; an IOException from close also propagates.
	    is.close();
	}
    }

    /**
     * Returns a new array in parse order; changing the array does not change the parser's list.
     */
    public App[] getApplications() {
	return (App[]) applications.toArray(
		new App[applications.size()]);
    }

    /**
     * Returns the first App whose name equals the argument, ignoring case, or null when no App
     * matches.
     */
    public App getApplication(String name) {
	for (int i = 0; i < applications.size(); i++) {
	    if (((App)applications.elementAt(i)).getName().
		    compareToIgnoreCase(name) == 0) {
		return (App)applications.elementAt(i);
	    }
	}
	return null;
    }

    /**
     * Returns the first parsed App, which is the only one when a name was passed to the
     * constructor.
     */
    public App getApplication() {
	return (applications.size() > 0 ? 
	    (App)applications.elementAt(0) : null);
    }

    /* -------------------- Alcune funzioni in comune -------------------- */

    private static void logMessage(String message) {
	logger.info(strings[6] + message);
    }

    /**
     * A one-character input has its character XORed with 0x74 here, before decodeString applies
     * its own key for position 0.
     */
    private static char[] stringToChars(String str) {
	char[] c = str.toCharArray();
	if (c.length < 2) {
	    // single characters are masked once more
	    c[0] ^= 0x74;
	}
	return c;
    }

    /* XOR-decodes the characters with a five-value repeating key */
    private static String decodeString(char[] coded) {
	// The key byte depends on position modulo 5; for example, index 7 uses 0x3f because 7 % 5 = 2.
	// Applying the same XOR twice gives back the input.
	for (int i = 0, n = coded.length; i < n; i++) {
	    switch(i % 5) {
	        case 0: coded[i] ^= 0x35; break;
	        case 1: coded[i] ^= 0x1d; break;
	        case 2: coded[i] ^= 0x3f; break;
	        case 3: coded[i] ^= 0x56; break;
	        default: coded[i] ^= 0x74; break;
	    }
	}
	// Interning makes equal decoded strings share one instance.
	return new String(coded).intern();
    }

/* Subclass representing the application */
public static class App {
    private String name;
    private String version;
    private String date;
    private String beforeMsg;
    private String afterMsg;
    private Vector resources;

    public App(ParseEllipsManifest outer) {
	this.manifest = outer;
	name = null;
	version = null;
	date = null;
	beforeMsg = null;
	afterMsg = null;
	resources = new Vector();
    }

    public void setName(String name) {
	this.name = name;
    }

    public void setVersion(String version) {
	this.version = version;
    }

    public void setDate(String date) {
	this.date = date;
    }

    public void setBeforeMsg(String beforeMsg) {
	this.beforeMsg = beforeMsg;
    }

    public void setAfterMsg(String afterMsg) {
	this.afterMsg = afterMsg;
    }

    public String getName() {return name;};
    public String getVersion() {return version;};
    public String getDate() {return date;};
    public String getBeforeMsg() {return beforeMsg;};
    public String getAfterMsg() {return afterMsg;};

    public void addResource(Res rs) {
	resources.add(rs);
    }

    public Res[] getResources() {
	Res[] rs =
		new Res[resources.size()];
	resources.copyInto(rs);
	return rs;
    }

    /**
     * Compares an installed version against the manifest's version after padding both: -1 means
     * the installed version is higher, 1 means the manifest's is higher and 0 means they are
     * equal. For example, installed "1.2" pads to "   1   2" and manifest "1.10" to "   1  10"; at
     * index 6 a space sorts before '1', so the result is 1.
     */
    public int needUpdate(String version) {
	int ris;

	ris = compareVersions(version, this.version);
	if (ris > 0) {
	    return -1;
	}

	ris = compareVersions(version, this.version);
	if (ris < 0) {
	    // the manifest offers a newer version
	  return 1;
	}
	return 0;
    }

    /**
     * Compare two version strings
     */
    private int compareVersions(String s1, String s2) {
	return toFixed(s1).compareTo(toFixed(s2));
    }

    /** Convert a version string in a right format for the compareVersion */
    private String toFixed(String string) {
	return toFixed(string, ".", 4);
    }

    /** Pad each part with leading spaces to a fixed width */
    private String toFixed(String string, String separator, int step) {
	// Pattern.LITERAL makes "." split on a literal dot instead of matching any character;
	// String.split also drops trailing empty parts, so "1.2." splits the same way as "1.2".
	Pattern compile = Pattern.compile(separator, Pattern.LITERAL);
	String[] split = compile.split(string);
	StringBuilder sb = new StringBuilder();
	for (int i = 0; i < split.length; i++) {
	    // "%4s" left-pads each part with spaces to four characters, so "7" becomes "   7" and
	    // parts of up to four characters line up for the string comparison.
	    sb.append(new Formatter().format("%" + step + "s", split[i]));
	}
	return sb.toString();
    }

    /**
     * Parser instance that created this App, set by the constructor.
     */
    final ParseEllipsManifest manifest;

}

/* Subclass representing the resources */
public static class Res {
    private String fileName;
    private long size;
    private boolean unzip;
    private byte sha1Digest[];
    private String targetFolder;
    private String url;
    private boolean optional;
    private String replaceFile;
    final ParseEllipsManifest manifest;

    public Res(ParseEllipsManifest outer) {
	this.manifest = outer;
	fileName = null;
	size = ((long)0);
	unzip = false;
	optional = false;
	sha1Digest = null;
	targetFolder = null;
	replaceFile = null;
	url = null;
    }

    public void setFileName(String fileName) {
	this.fileName = fileName;
    }

    public void setSize(long size) {
	this.size = size;
    }

    public void setUnzip(boolean unzip) {
	this.unzip = unzip;
    }

    public void setSHA1Digest(byte[] sha1Digest) {
	this.sha1Digest = sha1Digest;
    }

    public void setTargetFolder(String targetFolder) {
	this.targetFolder = targetFolder;
    }

    public void setReplaceFile(String name) {
	this.replaceFile = name;
    }

    public void setOptional(boolean optional) {
	this.optional = optional;
    }

    public void setURL(String url) {
	this.url = url;
    }

    public String getFileName() {return fileName;};
    public long getSize() {return size;};
    public boolean getUnzip() {return unzip;};
    public byte[] getSHA1Digest() {return sha1Digest;};
    public String getTargetFolder() {return targetFolder;};
    public String getURL() {return url;};
    public String getReplaceFile() {return replaceFile;};
    public boolean getOptional() {return optional;};
}
}
