/*
 * Resolves external XML entities for a SAX parser from a local cache folder under the user's home
 * directory, and downloads an entity over HTTP when it is unknown or its stamp has expired. All
 * methods share two maps: one from entity key to cached info, and one from system id to entity
 * key. The constructor fills both maps from a bundled classpath properties file and from a copy of
 * that file on disk, and copies bundled schemas onto disk when they are missing there or newer.
 * Each resolve call maps a cached file URL back to its web URL, then returns the cached file if it
 * is fresh. Otherwise it downloads and records the file, and returns null on failure.
 */
package it.sellatec.ellips.capi.xades;

import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.ext.EntityResolver2;

public class ArubaEntityResolver implements EntityResolver2 {

    private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
    public static final String CRLF = "\r\n";
    /**
     * Classpath folder holding the bundled mapping file and schemas; bundled files sit below it at
     * the same relative path that getFilepathFromUrl gives for their system id.
     */
    public static final String XML_ENTITY_JAR_MAIN_PATH = "it/sellatec/ellips/capi/xml/dtd";
    public static final String XML_ENTITY_MAPPING_FILENAME = "XMLEntityMapping.properties";
    /**
     * Mapping properties are named prefix, key, suffix, so key k gives xml.entity.k.systemId and
     * xml.entity.k.timestamp.
     */
    public static final String XML_ENTITY_PREFIX = "xml.entity.";
    public static final String XML_ENTITY_SYSTEMID_SUFFIX = ".systemId";
    public static final String XML_ENTITY_TIMESTAMP_SUFFIX = ".timestamp";

    /**
     * Non-static so it can call the enclosing getFilepathFromUrl; instances therefore need a
     * resolver instance.
     */
    public class ArubaEntityResolverInfo {

        private String publicId;
        private String systemId;
        /**
         * Relative cache path derived from systemId; it has no setter and changes only through
         * setSystemId.
         */
        private String filename;
        /**
         * Day stamp in yyyyMMdd form as written by timestampFormat; it decides expiry and whether
         * a bundled copy is newer than the disk copy.
         */
        private String timestamp;

        public String getPublicId() {
            return publicId;
        }

        public void setPublicId(String publicId) {
            this.publicId = publicId;
        }

        public String getSystemId() {
            return systemId;
        }

        public void setSystemId(String systemId) {
            this.systemId = systemId;
            // Recomputed on every call so the cache path always follows the current system id.
            this.filename = getFilepathFromUrl(systemId);
        }

        public String getFilename() {
            return filename;
        }

        public String getTimestamp() {
            return timestamp;
        }

        public void setTimestamp(String timestamp) {
            this.timestamp = timestamp;
        }
    }

    // persistence config    
    public static final String PERSISTENCE_DIR = System.getProperty("user.home") + File.separator + ".arDigiSign";
    public static final String XML_RESOLVER_PERISTENCE_SUBDIR = "xmlResolver";

    
    
    /**
     * Whole days a cached download stays fresh, checked in isDownloadStillValid.
     */
    public static final long EXPIRATION_DAYS = 90;

    public static final int DOWNLOAD_BUFFER_SIZE = 4096;

    /**
     * Day-granularity format yyyyMMdd used to write and parse every timestamp; a parsed stamp
     * stands for midnight of that day in the default time zone.
     */
    private DateFormat timestampFormat;

    private Map<String, ArubaEntityResolverInfo> erMappings;        // maps the XML Schema to info about it: dtdKey -> Download Info
    private Map<String, String> erSecMappings;                      // maps the URL of the XML Schema to its key in erMappings: SystemId -> dtdKey

    /**
     * Turns a URL into a relative path under the cache folder: an http or https scheme becomes the
     * first folder and every slash becomes File.separator. For scheme http, host h and path
     * a/b.dtd the result is http, h, a and b.dtd joined by the separator; other URLs keep their
     * text and are only split at slashes, and null or empty gives an empty string.
     */
    private String getFilepathFromUrl(String url) {
        StringBuilder sb = new StringBuilder();
        if (url == null || url.isEmpty()) {
            return "";
        } else {
            String dirs = url;
            if (dirs.startsWith("http://")) {
                sb.append("http").append(File.separator);
                dirs = dirs.substring("http://".length());
            } else if (url.startsWith("https://")) {
                sb.append("https").append(File.separator);
                dirs = dirs.substring("https://".length());
            }
            int slashIndex;
            // Each pass moves the segment before the next slash into the result; the text after
            // the last slash is appended as the file name.
            while ((slashIndex = dirs.indexOf("/")) >= 0) {
                sb.append(dirs.substring(0, slashIndex)).append(File.separator);
                dirs = dirs.substring(slashIndex + 1);
            }
            sb.append(dirs);
        }
        return sb.toString();
    }

    /**
     * Reverse of getFilepathFromUrl: when the parser hands back a file URL for a cached file, its
     * path relative to the cache folder is rebuilt into the web URL it came from, so it matches
     * the keys of erSecMappings. Non-file ids are returned unchanged and null stays null.
     */
    private String getRealSystemId(String systemId) {
        if (systemId == null) {
            return null;
        }
        String prefixToTrim = null;
        // The longest prefix is tested first, since file:/ is also a prefix of the other two forms
        // and would leave extra slashes in the path.
        if (systemId.startsWith("file:///")) {
            prefixToTrim = "file:///";
        } else if (systemId.startsWith("file://")) {
            prefixToTrim = "file://";
        } else if (systemId.startsWith("file:/")) {
            prefixToTrim = "file:/";
        }

        if (prefixToTrim == null) {
            return systemId;
        }

        File file = new File(systemId.substring(prefixToTrim.length()));

        File root = new File(PERSISTENCE_DIR + File.separator + XML_RESOLVER_PERISTENCE_SUBDIR);

        String relativePath = Util.getRelativePath(root.getAbsolutePath(), file.getAbsolutePath(), File.pathSeparator);

        // A null relative path gives a null id, which matches no mapping.
        if (relativePath == null) {
            return null;
        }

        String relativePathString = relativePath;
        StringBuilder sb = new StringBuilder();
        // A first folder named http or https becomes the scheme prefix; each later separator
        // becomes a slash.
        if (relativePathString.startsWith("http" + File.separator)) {
            sb.append("http://");
            relativePathString = relativePathString.substring(("http" + File.separator).length());
        } else if (relativePathString.startsWith("https" + File.separator)) {
            sb.append("https://");
            relativePathString = relativePathString.substring(("https" + File.separator).length());
        }

        int slashIndex;
        while ((slashIndex = relativePathString.indexOf(File.separator)) >= 0) {
            sb.append(relativePathString.substring(0, slashIndex)).append("/");
            relativePathString = relativePathString.substring(slashIndex + 1);
        }
        sb.append(relativePathString);
        return sb.toString();
    }

    /**
     * Copies entries from a mapping file into the two maps. The key is the text between the prefix
     * and the last dot, so both properties of a pair give the same key, and the second one met is
     * skipped because the key is already present. Keys and system ids already in the maps win over
     * later ones.
     */
    private void loadMappings(Properties from, Map<String, ArubaEntityResolverInfo> toPri, Map<String, String> toSec) {
        Enumeration propNames = from.propertyNames();
        while (propNames.hasMoreElements()) {
            String propName = (String) propNames.nextElement();
            if (propName.startsWith(XML_ENTITY_PREFIX)) {
                int lastDotIndex = propName.lastIndexOf(".");
                if (lastDotIndex < 0) {
                    continue;
                }
                String dtdKey = propName.substring(XML_ENTITY_PREFIX.length(), lastDotIndex);
                if (toPri.containsKey(dtdKey)) {
                    continue;
                }

                ArubaEntityResolverInfo info = new ArubaEntityResolverInfo();

                // A missing or empty system id is stored as the text null, so the entry still
                // exists and is written back the same way.
                String sysId = from.getProperty(XML_ENTITY_PREFIX + dtdKey + XML_ENTITY_SYSTEMID_SUFFIX, "null");
                sysId = sysId != null && !sysId.isEmpty() ? sysId : "null";
                String timestamp = from.getProperty(XML_ENTITY_PREFIX + dtdKey + XML_ENTITY_TIMESTAMP_SUFFIX, null);
                // A missing timestamp is taken as today, so such an entry counts as fresh for the
                // next EXPIRATION_DAYS days.
                if (timestamp == null) {
                    timestamp = timestampFormat.format(new Date());
                }

                info.setSystemId(sysId);
                info.setTimestamp(timestamp);

                ArubaEntityResolverInfo existingInfo = toPri.get(dtdKey);
                if (existingInfo == null) {
                    toPri.put(dtdKey, info);
                }

                // If two keys share a system id, only the first one seen is reachable through that
                // id.
                String existingKey = toSec.get(sysId);
                if (existingKey == null) {
                    toSec.put(sysId, dtdKey);
                }
            }
        }
    }

    /**
     * True only when the stamp parses and fewer than EXPIRATION_DAYS whole days have passed since
     * its midnight; null, empty or unparsable stamps count as expired, which forces a download.
     */
    private boolean isDownloadStillValid(String datestamp) {
        if ((datestamp == null) || datestamp.isEmpty()) {
            return false;
        }
        try {
            Date date = timestampFormat.parse(datestamp);
            Date dateNow = new Date();
            long diff = dateNow.getTime() - date.getTime();
            // Integer division drops the partial day: 89 days and 23 hours gives 89 and is still
            // valid, while exactly 90 days gives 90 and expires.
            if ((diff / (24 * 60 * 60 * 1000)) >= EXPIRATION_DAYS) {
                return false;
            }
            return true;
        } catch (ParseException ex) {
            logger.error(ex.getMessage(), ex);
            return false;
        }
    }

    /**
     * Rewrites the whole mapping file from erMappings, two properties per key. erSecMappings is
     * not written because loadMappings rebuilds it from the stored system ids. Properties rejects
     * null values, so every entry needs a system id and a timestamp before this runs.
     */
    private void updateMappingsOnDisk() throws FileNotFoundException, IOException {
        Properties prop = new Properties();

        File outFile = new File(PERSISTENCE_DIR + File.separator + XML_RESOLVER_PERISTENCE_SUBDIR + File.separator + XML_ENTITY_MAPPING_FILENAME);

        FileOutputStream out = null;

        try {
            out = new FileOutputStream(outFile);
            for (Map.Entry<String, ArubaEntityResolverInfo> entry : erMappings.entrySet()) {
                prop.put(XML_ENTITY_PREFIX + entry.getKey() + XML_ENTITY_SYSTEMID_SUFFIX, entry.getValue().getSystemId());
                prop.put(XML_ENTITY_PREFIX + entry.getKey() + XML_ENTITY_TIMESTAMP_SUFFIX, entry.getValue().getTimestamp());
            }
            prop.store(out, "XML schema mappings");
        } finally {
            if (out != null) {
                out.close();
            }
        }

    }

    /**
     * Returns the cached file for an entity or downloads it. The id is first mapped back from a
     * cached file URL, and a known entry with a fresh stamp and an existing regular file is
     * returned directly. Otherwise the schema is fetched and the entry is stamped with today. The
     * entry is stored under the downloaded file name without its extension, and the mapping file
     * is rewritten before the local path is returned. A failed download gives null.
     */
    private InputSource downloadIfNeededAndGetXMLSchema(String publicId, String systemId) throws IOException {
        String realSystemId = getRealSystemId(systemId);
        ArubaEntityResolverInfo info = null;
        if (erSecMappings.containsKey(realSystemId)) {
            String primKey = erSecMappings.get(realSystemId);
            if (erMappings.containsKey(primKey)) {
                info = erMappings.get(primKey);
            }
        }

        // A new entry has no timestamp, so the freshness check below fails and it is always
        // downloaded.
        if (info == null) {
            // new unknown schema, let's download it
            info = new ArubaEntityResolverInfo();
            info.setPublicId(publicId);
            info.setSystemId(realSystemId);
        }

        File xmlPersDir = new File(PERSISTENCE_DIR + File.separator + XML_RESOLVER_PERISTENCE_SUBDIR);
        // The cache path comes from the entry's system id, nested by scheme, host and path
        // segments.
        File downloadedFile = new File(xmlPersDir.getAbsolutePath() + File.separator + info.getFilename());
        if (isDownloadStillValid(info.getTimestamp()) && downloadedFile.exists() && downloadedFile.isFile()) {
            // file exists and download has not expired, so we just return it
            return new InputSource(downloadedFile.getAbsolutePath());
        }

        // we need to download (again) the XML schema for the current entity
        String downloadedFilename = downloadXMLSchema(realSystemId);
        if (downloadedFilename != null) {
            // we have (re-)downloaded the file
            int extIndex = downloadedFilename.lastIndexOf(".");
            // The key is the file name up to its last dot, so b.dtd gives b, and a name with no
            // dot is used whole; an existing entry with the same key is replaced.
            String dtdKey = (extIndex >= 0) ? downloadedFilename.substring(0, extIndex) : downloadedFilename;
            info.setTimestamp(timestampFormat.format(new Date()));
            erMappings.put(dtdKey, info);
            erSecMappings.put(realSystemId, dtdKey);
            updateMappingsOnDisk();
            // The returned path is the flat file name in the cache folder, where downloadXMLSchema
            // wrote it.
            return new InputSource(new File(xmlPersDir, downloadedFilename).getAbsolutePath());
        } else {
            // the schema could not be downloaded
            return null;
        }
    }

    /**
     * Downloads fileUrl into the cache folder and returns the saved file name. It returns null
     * when the status is not 200 or on any URL or I/O error; errors are logged, not thrown.
     */
    private String downloadXMLSchema(String fileUrl) {
        String res = null;
        HttpURLConnection httpConn = null;
        FileOutputStream outputStream = null;
        InputStream inputStream = null;
        try {
            URL url = new URL(fileUrl);
            httpConn = (HttpURLConnection) url.openConnection();

            // For error statuses HttpURLConnection throws an IOException here, which is caught
            // below and gives null.
            inputStream = httpConn.getInputStream();
            int responseCode = httpConn.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                String fileName = "";
                String disposition = httpConn.getHeaderField("Content-Disposition");

                if (disposition != null) {
                    // extracts file name from header field
                    int index = disposition.indexOf("filename=");
                    // The name is the text after filename= up to an optional semicolon, trimmed
                    // and stripped of quotes; a match at index 0 is ignored and the name stays
                    // empty.
                    if (index > 0) {
                        fileName = disposition.substring(index + "filename=".length());
                        int endIndex = fileName.indexOf(';');
                        if (endIndex >= 0) {
                            fileName = fileName.substring(0, endIndex);
                        }
                        fileName = fileName.trim().replace("\"", "");
                    }
                } else {
                    // extracts file name from URL
                    fileName = fileUrl.substring(fileUrl.lastIndexOf("/") + 1, fileUrl.length());
                }
                // keep only the last path element so the file stays in the persistence folder
                fileName = new File(fileName).getName();

                String saveFilePath = PERSISTENCE_DIR + File.separator + XML_RESOLVER_PERISTENCE_SUBDIR + File.separator + fileName;

                // opens an output stream to save into file
                outputStream = new FileOutputStream(saveFilePath);

                int bytesRead = -1;
                byte[] buffer = new byte[DOWNLOAD_BUFFER_SIZE];
                // Copies in DOWNLOAD_BUFFER_SIZE chunks until end of stream, writing only the
                // bytes actually read.
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }

                // Closed before res is set so the file is complete when its name is returned.
                outputStream.close();
                inputStream.close();

                res = fileName;
            }
        } catch (MalformedURLException ex) {
            logger.error(ex.getMessage(), ex);
        } catch (IOException ex) {
            logger.error(ex.getMessage(), ex);
        } finally {
            if (httpConn != null) {
                httpConn.disconnect();
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ex) {
                    logger.error(ex.getMessage(), ex);
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException ex) {
                    logger.error(ex.getMessage(), ex);
                }
            }
        }
        return res;
    }

    /**
     * Sets up the shared maps and the cache folder. Bundled mappings are loaded into separate maps
     * and disk mappings into the live ones. A bundled entry's schema is copied from the classpath,
     * replacing the disk entry, when its key is absent on disk, its file is missing, or its stamp
     * is strictly later. The mapping file is rewritten if any such entry was found, and I/O errors
     * are logged while the constructor carries on.
     */
    public ArubaEntityResolver() {
        this.timestampFormat = new SimpleDateFormat("yyyyMMdd");
        this.erMappings = new HashMap();
        this.erSecMappings = new HashMap();

        // creating local folder for schema download persistence
        File persDir = new File(PERSISTENCE_DIR + File.separator + XML_RESOLVER_PERISTENCE_SUBDIR + File.separator);
        // Ensures the cache folder exists before any file in it is read or written.
        persDir.mkdirs();

        // loading XML schema mapping for the JAR version
        Map<String, ArubaEntityResolverInfo> jarMappings = new HashMap();
        Map<String, String> jarSecMappings = new HashMap();
        InputStream inJar = null;
        Properties jarProp = new Properties();
        try {
            inJar = ArubaEntityResolver.class.getClassLoader().getResourceAsStream(XML_ENTITY_JAR_MAIN_PATH + "/" + XML_ENTITY_MAPPING_FILENAME);
            jarProp.load(inJar);
        } catch (IOException ex) {
            logger.error(ex.getMessage(), ex);
        } finally {
            if (inJar != null) {
                try {
                    inJar.close();
                } catch (IOException ex) {
                    logger.error(ex.getMessage(), ex);
                }
            }
        }
        // Bundled entries go into local maps so they can be compared with the disk entries instead
        // of being merged straight in.
        loadMappings(jarProp, jarMappings, jarSecMappings);

        // loading XML schema mappings on disk
        InputStream inDisk = null;
        Properties diskProp = new Properties();
        File inDiskFile = new File(PERSISTENCE_DIR + File.separator + XML_RESOLVER_PERISTENCE_SUBDIR + File.separator + XML_ENTITY_MAPPING_FILENAME);
        if (inDiskFile.exists()) {
            try {
                inDisk = new FileInputStream(inDiskFile);
                diskProp.load(inDisk);
            } catch (IOException ex) {
                logger.error(ex.getMessage(), ex);
            } finally {
                if (inDisk != null) {
                    try {
                        inDisk.close();
                    } catch (IOException ex) {
                        logger.error(ex.getMessage(), ex);
                    }
                }
            }
        }
        // Disk entries fill the live maps first, so a disk entry is kept unless the bundled one
        // proves newer below.
        loadMappings(diskProp, erMappings, erSecMappings);

        // comparing JAR & DISK mappings. if a JAR mapping is newer, then we use it
        boolean mappingsNeedUpdate = false;
        for (Map.Entry<String, ArubaEntityResolverInfo> jarEntry : jarMappings.entrySet()) {
            boolean updateFromJar = false;
            File dest = new File(PERSISTENCE_DIR + File.separator + XML_RESOLVER_PERISTENCE_SUBDIR + File.separator + jarEntry.getValue().getFilename());
            // Equal stamps keep the disk copy, and an unparsable stamp also keeps it because
            // updateFromJar stays false.
            if (erMappings.containsKey(jarEntry.getKey()) && dest.exists() && dest.isFile()) {
                ArubaEntityResolverInfo diskEntryInfo = erMappings.get(jarEntry.getKey());
                try {
                    Date diskDate = timestampFormat.parse(diskEntryInfo.getTimestamp());
                    Date jarDate = timestampFormat.parse(jarEntry.getValue().getTimestamp());
                    if (jarDate.after(diskDate)) {
                        updateFromJar = true;
                    }
                } catch (ParseException ex) {
                    logger.error(ex.getMessage(), ex);
                }
            } else {
                updateFromJar = true;
            }

            if (updateFromJar) {
                mappingsNeedUpdate = true;
                // copy file from Jar to disk
                FileOutputStream destStream = null;

                InputStream copySchemaFrom = null;
                OutputStream outputStream = null;
                try {
                    // The classpath name mirrors the cache path, with File.separator turned back
                    // into slashes.
                    copySchemaFrom = ArubaEntityResolver.class.getClassLoader().getResourceAsStream(XML_ENTITY_JAR_MAIN_PATH + "/"
                            + jarEntry.getValue().getFilename().replace(File.separator, "/"));

                    dest.getParentFile().mkdirs();
                    // The old file is deleted and recreated so the copy fully replaces it.
                    if (dest.exists()) {
                        dest.delete();
                    }
                    dest.createNewFile();
                    try {
                        outputStream = new FileOutputStream(dest);
                        byte[] buffer = new byte[DOWNLOAD_BUFFER_SIZE];
                        int bytesRead;
                        while ((bytesRead = copySchemaFrom.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, bytesRead);
                        }
                        outputStream.flush();
                    } finally {
                        if (copySchemaFrom != null) {
                            copySchemaFrom.close();
                        }
                        if (outputStream != null) {
                            outputStream.close();
                        }
                    }

                    // A fresh info is built from the bundled one so the live map owns its own
                    // object; it replaces any disk entry for the key and its system id is pointed
                    // at that key.
                    ArubaEntityResolverInfo info = new ArubaEntityResolverInfo();
                    info.setPublicId(jarEntry.getValue().getPublicId());
                    info.setSystemId(jarEntry.getValue().getSystemId());
                    info.setTimestamp(jarEntry.getValue().getTimestamp());
                    erMappings.put(jarEntry.getKey(), info);
                    erSecMappings.put(jarEntry.getValue().getSystemId(), jarEntry.getKey());
                } catch (IOException ex) {
                    logger.error(ex.getMessage(), ex);
                } finally {
                    if (destStream != null) {
                        Util.closeQuietly(destStream);
                    }
                }

            }
        }
        // Written once after the loop, covering every copied entry.
        if (mappingsNeedUpdate) {
            try {
                updateMappingsOnDisk();
            } catch (IOException ex) {
                logger.error(ex.getMessage(), ex);
            }
        }
    }

    @Override
    public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
        // Delegates with no entity name or base URI; only publicId and systemId are used.
        return resolveEntity(null, publicId, null, systemId);
    }

    @Override
    public InputSource getExternalSubset(String name, String baseURI) throws SAXException, IOException {
        // No external subset is supplied, so the parser uses only what the document declares.
        return null;
    }

    @Override
    public InputSource resolveEntity(String name, String publicId, String baseURI, String systemId) throws SAXException, IOException {
        // IOExceptions are logged and swallowed; a null result lets the parser open the system id
        // itself, as SAX defines for a resolver that returns null.
        InputSource res = null;
        try {
            res = downloadIfNeededAndGetXMLSchema(publicId, systemId);
        } catch (IOException ex) {
            logger.error(ex.getMessage(), ex);
        }
        return res;
    }
}
