package it.sellatec.vol.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Properties;

public class ConfigFile {
    protected static final String FALSE = "false";
    protected static final String TRUE = "true";
    protected static final String DEF_DATE_FORMAT = "dd/MM/yyyy HH:mm:ss zzz";
    protected static final String EQ_SEP = "=";
    protected static final String LINK_INDICATOR = "@";

    public static enum TAG {
        isTimeZoneUTC,
        timeZone
    }

    protected Properties configdb = null;
    protected String fullPath = null;

    /**
     * Constructor that loads all properties from a plain text file. The path of
     * this file may be relative to the working directory of this process or
     * absolute.
     *
     * @param fileName
     *                     name of the configuration file to be opened (a .txt file in an
     *                     editable form)
     */
    public ConfigFile(String fileName) {
        if (fileName != null) {
            // The path is made absolute against the working directory now, so later directory
            // changes do not move the file. A null name leaves fullPath null until setFullPath
            // supplies one.
            fullPath = new File(fileName).getAbsolutePath();
        }
        configdb = new Properties();
    }

    //questo costruttore crea un oggetto ConfigFile che ha per defaults quelli di parent
    public ConfigFile(ConfigFile parent, String fileName) {
        if (fileName != null) {
            fullPath = new File(fileName).getAbsolutePath();
        }
        // The parent's table serves as defaults: absent tags fall back to the parent. Writes,
        // removals and saveConfigFile touch only this object's own entries.
        configdb = new Properties(parent.configdb);

    }

    private void saveCF(String[] tags, String[] params) throws IOException {
        PrintWriter wCfgFile = null;
        try {
            // This overwrites the file. tags must have at least as many entries as params.
            wCfgFile = new PrintWriter(new FileOutputStream(fullPath));

            for (int i = 0; i < params.length; i++) {
                wCfgFile.println(tags[i] + "=" + params[i]);
            }
        } finally {
            if (wCfgFile != null)
                wCfgFile.close();
        }
    }

    /**
     * Loads all the properties contained in the the configuration file
     *
     * @throws FileNotFoundException
     * @throws IOException
     */
    public void loadConfigFile() throws FileNotFoundException, IOException {
        InputStream input = null;
        try {
            input = new FileInputStream(fullPath);
            configdb.load(input);
        } finally {
            if (input != null)
                input.close();
        }
    }

    public String getElement(String elementTag) {
        return getElement(elementTag, null);
    }

    /**
     * Gets the element identified by elementTag from the configuration database.
     * A value starting with the link indicator is resolved as the tag of another element.
     *
     * @param elementTag the element's tag
     * @param defaultValue the value returned if the tag is not found
     * @return the element having the specified tag. If such a tag was not found,
     * this method returns <b>defaultValue</b>
     */
    public String getElement(String elementTag, String defaultValue) {
        // Lookups fall back to defaultValue only when the tag is absent. The result is trimmed. A
        // value starting with "@" names another tag, and that tag is looked up with the same
        // default. For example, a=@b and b=" x " gives "x". Links must not form a cycle, because
        // resolution recurses until it reaches a non-link value.
        String prop = configdb.getProperty(elementTag, defaultValue);
        if (prop != null) {
            prop = prop.trim();
            if (prop.startsWith(LINK_INDICATOR)) {
                prop = prop.substring(LINK_INDICATOR.length());
                prop = getElement(prop, defaultValue);
            }
        }
        return prop;
    }

    public int getIntElement(String elementTag, int defaultValue) {
        try {
            // getElement trims the value, so " 42 " parses as 42. A missing tag or a non-numeric
            // value returns defaultValue.
            return Integer.parseInt(getElement(elementTag));
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Gets a binary element, assuming its value is true or false
     *
     * @param defaultValue: the value which will be used by default, if this element is not present
     * @return value of the tag, or value of the default if the tag was not present
     */
    public boolean getBinElement(String elementTag, boolean defaultValue) {
        String res = getElement(elementTag);
        if (res == null)
            return defaultValue;
        // Only "true", in any letter case, yields true. Any other present value, such as "yes" or
        // "1", yields false rather than the default.
        res = res.toLowerCase();

        if (TRUE.equals(res))
            return true;
        else
            return false;
    }

    /**
     * Gets a set of elements having the same prefix. In order to obtain the
     * elements, a tag is created merging the string <b>elementTag</b> with a number
     * beginning from <b>1</b>, like the example below:
     * <p>
     * CONFIGURATION.1=element1
     * <p>
     * CONFIGURATION.2=element2
     * <p>
     * CONFIGURATION.3=element3
     * <p>
     * in order to get the three elements, the method <i>getElements(String,
     * String, 3)</i> must be called with the <i>elementTag</i> argument equal to
     * <b>CONFIGURATION.</b>.
     * <p>
     * If an element is not specified in the configuration file, its value will
     * be <b>defaultValue</b>
     *
     * @param  numElements the number of elements to get with this prefix
     * @return an array containing the specified elements
     */
    public String[] getElements(String elementTag, String defaultValue, int numElements) {
        // A zero count gives an empty array, and a negative count throws. Suffixes start at 1,
        // e.g. "CONFIGURATION." gives "CONFIGURATION.1".
        String[] res = new String[numElements];
        for (int i = 0; i < numElements; i++) {
            int temp = i + 1;
            res[i] = getElement(elementTag + temp, defaultValue);
        }
        return res;
    }

    /**
     * Sets the value for the specified tag; a null value removes the tag
     *
     * @param  elementTag the name of the tag
     * @param  elementValue the value to set for the tag (just the value, not the
     *         tag)
     */
    public void setElement(String elementTag, String elementValue) {
        // Both tag and value are trimmed before being stored or removed.
        if (elementValue == null)
            configdb.remove(elementTag.trim());
        else
            configdb.setProperty(elementTag.trim(), elementValue.trim());
    }

    //setta un campo rappresentato internamente dal valore false/true
    public void setBinElement(String elementTag, boolean elementValue) {
        if (elementValue)
            configdb.setProperty(elementTag.trim(), TRUE);
        else
            configdb.setProperty(elementTag.trim(), FALSE);
    }

    public boolean saveConfigFile() {
        // Passing false truncates the file. Failures are reported by returning false, not by
        // throwing.
        try (FileOutputStream configFile = new FileOutputStream(fullPath, false)) {
            configdb.store(configFile, null);
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * @param tags_params il primo indice del vettore seleziona la linea mentre il
     *                    secondo separa il tag dal parametro in senso orizzontale;
     *                    se un tag o un parametro e' null, viene aggiunto solo il
     *                    parametro o solo il tag, come commento.
     * @throws IOException
     */
    private void saveCF(String[][] tags_params) throws IOException {
        PrintWriter wCfgFile = null;
        try {
            wCfgFile = new PrintWriter(new FileOutputStream(fullPath));
            for (int i = 0; i < tags_params.length; i++) {
                // Each row needs at least two entries. A row whose tag and value are both null
                // writes "#null".
                if (tags_params[i][0] == null)
                    wCfgFile.println("#" + tags_params[i][1]);
                else if (tags_params[i][1] == null)
                    wCfgFile.println("#" + tags_params[i][0]);
                else
                    wCfgFile.println(tags_params[i][0] + "=" + tags_params[i][1]);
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
        // A null argument is ignored and the previous path is kept.
        if (fullPath != null) {
            this.fullPath = new File(fullPath).getAbsolutePath();
        }
    }

    public Properties getConfigDB() {
        // This is the live table, so changes made through it affect this object.
        return configdb;
    }

}
