package it.sellatec.ellips.capi.update;

import java.util.Formatter;
import java.util.Vector;
import java.util.regex.Pattern;

/* Subclass representing the application */
public class ParseEllipsManifest$App {
    private String name;
    private String version;
    private String date;
    private String beforeMsg;
    private String afterMsg;
    private Vector resources;

    public ParseEllipsManifest$App(ParseEllipsManifest outer) {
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

    public void addResource(ParseEllipsManifest$Res rs) {
	resources.add(rs);
    }

    public ParseEllipsManifest$Res[] getResources() {
	ParseEllipsManifest$Res[] rs =
		new ParseEllipsManifest$Res[resources.size()];
	resources.copyInto(rs);
	return rs;
    }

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
	Pattern compile = Pattern.compile(separator, Pattern.LITERAL);
	String[] split = compile.split(string);
	StringBuilder sb = new StringBuilder();
	for (int i = 0; i < split.length; i++) {
	    sb.append(new Formatter().format("%" + step + "s", split[i]));
	}
	return sb.toString();
    }

    final ParseEllipsManifest manifest;

}
