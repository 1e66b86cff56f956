/*
 * Downloads an application's update manifest over HTTPS, decides whether an update is needed, then
 * downloads, verifies and installs the resources it lists, all on this thread. run drives a fixed
 * sequence (getManifest, parseManifest, checkVersionUpdate, getResources, installResources) and
 * reports the outcome to the UpdateListener, which also answers confirmations, proxy credential
 * requests and cancellation. The fields carry state between steps: the manifest bytes feed
 * parsing, currentApp and resources feed download and install, and one SHA1 digest is reset before
 * each file check. Files are staged in a per-application folder under the user's home, and files
 * left there make a later run at the same version resume the install.
 */
package it.sellatec.ellips.capi.update;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.core.Trace;
import it.sellatec.ellips.capi.http.HttpsClient;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.encoders.Hex;
import org.bouncycastle.util.io.Streams;
import org.slf4j.Logger;

/**
 * Construct, optionally call remapTargetFolder, then start the thread; the remap must be set
 * before start because installResource reads those two fields during the run.
 */
public class UpdateManagerThread extends Thread {

    private static final Logger logger = Trace.getLogger("General");
    private HttpsClient https = null;
    private String manifestUrl = null;
    /**
     * Holds the body returned by the manifest GET; null until getManifest succeeds, and
     * parseManifest refuses to run on null.
     */
    private byte manifestByteArray[] = null;
    private UpdateListener listener = null;
    private String applicationName = null;
    private String applicationCurrVer = null;
    private ParseEllipsManifest.App currentApp = null;
    private String tmpDirectoryPath = null;
    /**
     * One SHA1 instance shared by resAlreadyDown and getResource; each resets it before hashing a
     * file, so the two must not run at the same time.
     */
    MessageDigest msgDigest = null;
    /**
     * Filled by getResources and read again by installResources, so install depends on the
     * download step of the same run.
     */
    ParseEllipsManifest.Res resources[] = null;
    /**
     * Base for relative target folders and the folder probed by isAdmin; "." is the process
     * working directory, used when appFolder is null.
     */
    private String applicationFolder = ".";
    /**
     * Only when both this and remapTargetFolder are non-null does a resource target equal to this
     * value, ignoring case, get replaced.
     */
    private String currTargetFolder = null;
    private String remapTargetFolder = null;

    /**
     * Checks arguments in order and throws a plain Exception at the first failure: null or
     * malformed URL, a scheme other than https (compared ignoring case, so "HTTPS" passes), a null
     * or blank name, a null client or listener, and finally an application folder that cannot be
     * written. applicationCurrVer is not checked and goes to needUpdate as given.
     */
    public UpdateManagerThread(String manifestUrl, String applicationName,
            String applicationCurrVer, HttpsClient https,
            UpdateListener listener, String appFolder)
            throws Exception {
        if (manifestUrl == null) {
            throw new Exception("Missing URL");
        }
        URL Url = null;
        try {
            Url = new URL(manifestUrl);
        } catch (MalformedURLException mue) {
            throw new Exception("Invalid URL");
        }
        if (Url.getProtocol().compareToIgnoreCase("https") != 0) {
            throw new Exception("Manifest URL protocol not HTTPS");
        }
        if ((applicationName == null) || ("".equals(applicationName.trim()))) {
            throw new Exception("Missing application name");
        }
        if (https == null) {
            throw new Exception("Missing HttpsClient");
        }
        if (listener == null) {
            throw new Exception("Missing UpdateListener");
        }
        // A missing SHA1 algorithm surfaces here as CapiException 3011, before the write test on
        // the application folder.
        ProvUtils.initializeSecurityProvider();
        instanceDigest();
        if (appFolder != null) {
            applicationFolder = appFolder;
        }
        if (!isAdmin(applicationFolder)) {
            throw new Exception("Admin Priviledges are need to update applications");
        }
        this.manifestUrl = manifestUrl;
        this.applicationName = applicationName.trim();
        this.applicationCurrVer = applicationCurrVer;
        this.https = https;
        this.listener = listener;
        // Staging folder path; with user.home "/home/u" and name " Foo " the trimmed name gives
        // "/home/u/update_Foo".
        tmpDirectoryPath = System.getProperty("user.home")
                + System.getProperty("file.separator")
                + "update_" + this.applicationName;
    }

    /**
     * Passing null for either argument turns the remap off, since installResource requires both.
     */
    public void remapTargetFolder(String currTargetFolder, String remapTargetFolder) {
        this.currTargetFolder = currTargetFolder;
        this.remapTargetFolder = remapTargetFolder;
    }

    /**
     * Tests write access by creating a temporary file in folder and deleting it; true only if the
     * file exists, is writable and the delete succeeds. A missing folder or denied permission
     * throws IOException and yields false.
     */
    public static boolean isAdmin(String folder) {
        boolean ret_ = false;
        try {
            File tryToWrite = File.createTempFile("tryToWrite", null, new File(folder));
            logger.info("[isAdmin] prova: " + tryToWrite.getAbsolutePath());
            if (tryToWrite.exists() && tryToWrite.canWrite()) {
                ret_ = tryToWrite.delete();
            }
        } catch (IOException ioe) {
        }
        return ret_;
    }

    /**
     * Maps an unavailable algorithm to CapiException with code 3011.
     */
    private void instanceDigest() throws CapiException {
        try {
            msgDigest = MessageDigest.getInstance("SHA1");
        } catch (NoSuchAlgorithmException nsa) {
            throw new CapiException("SHA1 Digest Algorithm not available", 3011);
        }
    }

    /**
     * Loops until the GET succeeds; on the proxy-credentials error code it asks the listener for
     * credentials and retries with them, so the loop ends only on success, on a null answer from
     * the listener, or on any other CapiException.
     */
    private void getManifest() throws Exception {
        if (manifestUrl == null) {
            throw new Exception("Missing Manifest URL");
        }
        logger.info("[getManifest] Downloading Application Manifest from URL: " + manifestUrl);
        while (true) {
            try {
                // doGet gets a null second argument and its result is kept as the manifest bytes,
                // unlike getResource, which passes a file path and reads that file afterwards.
                manifestByteArray = https.doGet(manifestUrl, null);
                break;
            } catch (CapiException capie) {
                // 91006: invalid proxy credentials
                if (capie.getErrorCode() == 91006) {
                    logger.info("[getManifest] Exception: Invalid proxy credentials");
                    // A null array from the listener aborts the whole update; elements 0 and 1 are
                    // handed to setProxyCredentials in that order.
                    String creds[] = listener.askProxyCredentials();
                    if (creds == null) {
                        throw new Exception("Operation interrupted by the user");
                    }
                    https.setProxyCredentials(creds[0], creds[1], null);
                } else {
                    throw new Exception("HTTP Exception: <" +
                            capie.getMessage() +
                            "> downloading Manifest");
                }
            }
        }
        logger.info("[getManifest] Download done.");
    }

    /**
     * A parser failure is logged and rewrapped with its message; a manifest that parses but yields
     * no application for applicationName raises a separate error. currentApp is the only result.
     */
    private void parseManifest() throws Exception {
        if (manifestByteArray == null) {
            throw new Exception("Empty Manifest");
        }
        logger.info("[parseManifest] parsing Application manifest");
        try {
            ParseEllipsManifest parse = new ParseEllipsManifest(
                    new ByteArrayInputStream(manifestByteArray),
                    applicationName);
            logger.info("[parseManifest] done.");
            currentApp = parse.getApplication();
        } catch (Exception e) {
            logger.error(null, e);
            throw new Exception("Manifest parsing error: \n<" +
                    e.getMessage() + ">");
        }
        if (currentApp == null) {
            throw new Exception("Missing Requested Application in Manifest");
        }
        logger.info("[parseManifest] Found requested application: " +
                applicationName);
    }

    /**
     * Three-way decision on needUpdate: positive asks confirmUpdate and returns the user's answer;
     * negative sends noNeedUpdate and stops; zero resumes without asking only if the staging
     * folder is not empty. Example: same version and two files left from an interrupted run, so
     * true is returned and the download step reuses them.
     */
    private boolean checkVersionUpdate() {
        logger.info("current version: " + applicationCurrVer);
        logger.info("downloading version: " + currentApp.getVersion());
        int need;
        if ((need = currentApp.needUpdate(applicationCurrVer)) > 0) {
            logger.info("Update is need");
            return listener.confirmUpdate(
                    currentApp.getVersion(), currentApp.getDate());
        } else {
            if (need < 0) {
                logger.info("Update is NOT need");
                listener.noNeedUpdate(
                        currentApp.getVersion(), currentApp.getDate());
                return false;
            } else {
                logger.info("Same version: check temporary resources...");
                boolean prevInstallUncompl = isPrevInstallUncompleted();
                logger.info("Previous install has been " +
                        (prevInstallUncompl ? "unsuccessfully" : "successfully") +
                        " terminated");
                if (prevInstallUncompl) {
                    logger.info("Update is need in order to complete previous install.");
                    return true;
                } else {
                    logger.info("Update is NOT need");
                    listener.noNeedUpdate(
                            currentApp.getVersion(), currentApp.getDate());
                    return false;
                }
            }
        }
    }

    /**
     * A missing path, a plain file or an unreadable listing all count as a completed install. Any
     * child counts, so an error.txt written by copyOfResourcesNotTerminated alone makes this true.
     */
    private boolean isPrevInstallUncompleted() {
        File tmpDirectory = new File(tmpDirectoryPath);
        if (!tmpDirectory.exists()) {
            return false;
        }
        if (!tmpDirectory.isDirectory()) {
            return false;
        }
        if (tmpDirectory.listFiles() == null) {
            return false;
        }
        // leftover files mean the previous install did not complete
        return (tmpDirectory.listFiles().length != 0);
    }

    /**
     * Downloads into the staging folder under the resource's file name, then checks the exact byte
     * length and then the SHA1 against the manifest, throwing on either mismatch. The bad file
     * stays in place, and the next run's resAlreadyDown will see the mismatch and fetch it again.
     */
    private void getResource(ParseEllipsManifest.Res res) throws Exception {
        FileInputStream s = null;
        try {
            logger.info("[getResource] Downloading resource: " + res.getURL());
            String resFileName = tmpDirectoryPath + System.getProperty("file.separator") + res.getFileName();
            try {
                https.doGet(res.getURL(), resFileName);
            } catch (CapiException capie) {
                throw new Exception("HTTP Exception: <" +
                        capie.getMessage() +
                        "> downloading " + res.getURL());
            }
            logger.info("[getResource] Download resource done");
            File file = new File(resFileName);
            if (!file.exists()) {
                throw new Exception("Unavailable resource: " + res.getURL());
            }
            // Length is compared before hashing so a wrongly sized file fails without being read.
            if (file.length() != res.getSize()) {
                logger.info("[getResource] Resource real size: " + file.length());
                logger.info("[getResource] Resource specified size: " + res.getSize());
                throw new Exception(res.getFileName() + ": size mismatch");
            }
            logger.info("[getResource] Resource size matches");
            msgDigest.reset();
            s = new FileInputStream(file);
            byte buff[] = new byte[2048];
            int read;
            while ((read = s.read(buff, 0, 2048)) > 0) {
                msgDigest.update(buff, 0, read);
            }
            byte hash[] = msgDigest.digest();
            if (!Arrays.areEqual(hash, res.getSHA1Digest())) {
                String calcsha = new String(Hex.encode(hash));
                String specsha = new String(Hex.encode(res.getSHA1Digest()));
                logger.info("Resource calculated sha1: " + calcsha);
                logger.info("Resource specified sha1: " + specsha);
                throw new Exception(res.getFileName() + ": SHA1Digest mismatch");
            }
            logger.info("[getResource] SHA1Digest matches");
        } catch (Exception e) {
            logger.error(null, e);
            throw e;
        } finally {
            if (s != null) {
                try {
                    s.close();
                } catch (IOException ex) {
                }
            }
        }
    }

    /**
     * Same name, size and SHA1 checks as getResource, but returns false instead of throwing, so
     * staged files from an earlier run are reused and only missing or differing ones are
     * downloaded again. IOExceptions are logged and rethrown.
     */
    private boolean resAlreadyDown(ParseEllipsManifest.Res res) throws Exception {
        FileInputStream s = null;
        try {
            logger.info(
                    "[resAlreadyDown] is resource: " + res.getURL() + " already downloaded?");
            String resFileName = tmpDirectoryPath + System.getProperty("file.separator") + res.getFileName();
            File f = new File(resFileName);
            if (!f.exists()) {
                logger.info("[resAlreadyDown] resource not downloaded.");
                return false;
            }
            if (f.length() != res.getSize()) {
                logger.info(
                        "[resAlreadyDown] resource size mismatch. Download again.");
                return false;
            }
            msgDigest.reset();
            s = new FileInputStream(f);
            byte buff[] = new byte[2048];
            int read;
            while ((read = s.read(buff, 0, 2048)) > 0) {
                msgDigest.update(buff, 0, read);
            }
            byte hash[] = msgDigest.digest();
            if (!Arrays.areEqual(hash, res.getSHA1Digest())) {
                logger.info("[resAlreadyDown] resource SHA1Digest mismatch. Download again.");
                return false;
            }
            logger.info("[resAlreadyDown] resource already downloaded: same name, size and SHA1 digest");
            return true;
        } catch (IOException ioe) {
            logger.error(null, ioe);
            throw ioe;
        } finally {
            if (s != null) {
                s.close();
            }
        }
    }

    /**
     * Shows the optional before message, makes sure the staging folder exists (failing if a plain
     * file holds that path), then per resource checks cancellation, downloads when needed and
     * reports progress. Returning false on cancel makes run stop with no termination callback.
     */
    private boolean getResources() throws Exception {
        logger.info("[getResources] Downloading application resources...");
        if (currentApp.getBeforeMsg() != null) {
            listener.showBeforeMessage(currentApp.getBeforeMsg());
        }
        resources = currentApp.getResources();
        File tmpDirectory = new File(tmpDirectoryPath);
        if (tmpDirectory.exists()) {
            if (tmpDirectory.isFile()) {
                throw new Exception(
                        tmpDirectoryPath + " is a file...");
            }
        } else {
            tmpDirectory.mkdirs();
        }
        listener.startProgress(0, true); //download progress
        try {
            for (int i = 0; i < resources.length; i++) {
                // Cancellation is checked only between resources, so a download already started
                // runs to the end first.
                if (listener.isProgressCanceled()) {
                    return false;
                }
                if (!resAlreadyDown(resources[i])) {
                    getResource(resources[i]);
                }
                // The index of the item just finished is sent, not a count: with 3 resources the
                // calls are (0,3), (1,3), (2,3).
                listener.showProgress(i, resources.length);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            // In finally so the progress display is stopped after success, cancellation or an
            // exception alike.
            listener.stopProgress();
        }
        return true;
    }

    /**
     * Resolves the target folder (remapped, then made absolute against applicationFolder when
     * relative), creates it, then copies the staged file under its own name or unzips it there.
     * Copy or unzip errors are rethrown unless the resource is optional. If a replace file is
     * named, it is handled last, inside the same target folder.
     */
    private void installResource(ParseEllipsManifest.Res res) throws Exception {
        FileInputStream in = null;
        FileOutputStream out = null;
        try {
            logger.info("[installResource] Installing application resource: " + res.getFileName());
            String resSavedPath = tmpDirectoryPath + System.getProperty("file.separator") + res.getFileName();
            File file = new File(resSavedPath);
            if (!file.exists()) {
                throw new Exception("Unavailable resource: " + res.getURL());
            }
            String targetFolder = res.getTargetFolder();
            if (currTargetFolder != null && remapTargetFolder != null) {
                if (targetFolder.compareToIgnoreCase(currTargetFolder) == 0) {
                    targetFolder = remapTargetFolder;
                }
            }
            String absTargetFolder;
            File absTargetFolderFile;
            File targetFolderFile = new File(targetFolder);
            if (targetFolderFile.isAbsolute()) {
                absTargetFolder = targetFolder;
                absTargetFolderFile = targetFolderFile;
            } else {
                // Example: applicationFolder "/opt/app" or "/opt/app/" with target "lib" both give
                // "/opt/app/lib", because the separator is added only when missing.
                absTargetFolder = applicationFolder +
                        (!applicationFolder.endsWith(System.getProperty("file.separator")) ? System.getProperty("file.separator") : "") +
                        targetFolder;
                absTargetFolderFile = new File(absTargetFolder);
            }
            if (absTargetFolderFile.exists()) {
                if (absTargetFolderFile.isFile()) {
                    throw new Exception(absTargetFolderFile.getAbsolutePath() + " already exists but is not a directory");
                }
            } else {
                absTargetFolderFile.mkdirs();
            }
            // A trailing separator lets file names be appended directly in the copy and replace
            // steps below.
            if (!(absTargetFolder.endsWith(System.getProperty("file.separator")))) {
                absTargetFolder += System.getProperty("file.separator");
            }
            logger.info(
                    "[installResource] application resource target folder: " + absTargetFolder);
            try {
                if (!res.getUnzip()) {
                    logger.info("[installResource] Copying resource ...");
                    in = new FileInputStream(resSavedPath);
                    out = new FileOutputStream(absTargetFolder + res.getFileName());
                    Streams.pipeAll(in, out);
                    logger.info("[installResource] Copy done.");
                } else {
                    logger.info("[installResource] Unzipping resource ...");
                    doUnzip(resSavedPath, absTargetFolder);
                    logger.info("[installResource] Unzip done.");
                }
            } catch (Exception e) {
                logger.error(null, e);
                // An optional resource that fails to copy or unzip is logged and skipped, and its
                // replace step still runs.
                if (!res.getOptional()) {
                    throw e;
                } else {
                    logger.info(
                            "[installResource] Exception ignored because Resource is optional file: " +
                            res.getFileName());
                }
            }
            if (res.getReplaceFile() != null) {
                logger.info("[installResource] Replace requested file: " +
                        absTargetFolder + res.getReplaceFile());
                try {
                    File replaceFile = new File(absTargetFolder + res.getReplaceFile());
                    if (replaceFile.exists() && replaceFile.isFile()) {
                        // A non-empty replace file is truncated to zero bytes by opening it for
                        // writing; one that is already empty is deleted. So a 10 KB file becomes
                        // empty on one install and is removed on a later install that names it
                        // again.
                        if (replaceFile.length() != 0) {
                            FileOutputStream otmp = new FileOutputStream(absTargetFolder + res.getReplaceFile());
                            otmp.close();
                        } else {
                            replaceFile.delete();
                        }
                    }
                } catch (IOException ioe) {
                    logger.error(null, ioe);
                }
            }
        } catch (Exception e) {
            logger.error(null, e);
            throw e;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ex) {
                }
            }
        }
    }

    /**
     * Two passes over the archive: the first creates every directory entry, the second writes each
     * file entry. Every entry name goes through resolveZipEntry, so a name that resolves outside
     * the target aborts with an IOException, rewrapped with the archive path. An existing plain
     * file where a directory entry belongs also aborts. Files already written before an abort
     * remain.
     */
    private void doUnzip(String zipFilePath, String absTargetDirectory) throws Exception {
        if ((zipFilePath == null) || (absTargetDirectory == null)) {
            throw new Exception("Unzip Null args");
        }
        if (!(absTargetDirectory.endsWith(System.getProperty("file.separator")))) {
            absTargetDirectory += System.getProperty("file.separator");
        }

        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(zipFilePath);
            Enumeration entries = zipFile.entries();
            // First create the folders necessary to store
            // the streams in the zip file.  If we don't
            // create the folder structure before copying
            // the files, we might run into problems...
            ZipEntry entry = null;
            File dir = null;
            while (entries.hasMoreElements()) {
                entry = (ZipEntry) entries.nextElement();
                if (entry.isDirectory()) {
                    dir = resolveZipEntry(absTargetDirectory, entry.getName());
                    if (dir.exists()) {
                        if (dir.isFile()) {
                            throw new Exception(dir.getAbsolutePath() +
                                    " already exists but is not a directory");
                        }
                    } else {
                        dir.mkdirs();
                    }
                }
            }
            // Closing and reopening the archive gives a fresh entry enumeration for the second
            // pass.
            zipFile.close();
            zipFile = new ZipFile(zipFilePath);
            entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                entry = (ZipEntry) entries.nextElement();
                if (!entry.isDirectory()) {// Directory has been created
                    File outFile = resolveZipEntry(absTargetDirectory, entry.getName());
                    String entrydir = null;
                    // A file entry with a folder part gets its parent created here, covering
                    // archives that list no separate directory entries.
                    if ((entrydir = (new File(entry.getName())).getParent()) != null) {
                        outFile.getParentFile().mkdirs();
                    }
                    InputStream zin = zipFile.getInputStream(entry);
                    OutputStream zout = null;
                    try {
                        zout = new BufferedOutputStream(new FileOutputStream(outFile));
                        copyInputStream(zin, zout);
                    } finally {
                        zin.close();
                        if (zout != null) {
                            zout.close();
                        }
                    }
                }
            }
            zipFile.close();
        } catch (IOException ioe) {
            logger.error(null, ioe);
            throw new Exception("IOException " + ioe.getMessage() +
                    " unzipping " + zipFilePath);
        } finally {
            if (zipFile != null) {
                zipFile.close();
            }
        }
    }

    /**
     * Canonicalizes both the base directory and base plus entry name, which resolves ".." parts
     * and links, and accepts the result only if it lies under the base or is the base itself.
     * Example: base "/opt/app/lib/" and entry "../x.txt" give "/opt/app/x.txt", which lacks the
     * prefix, so it throws.
     */
    private static File resolveZipEntry(String absTargetDirectory, String entryName)
            throws IOException {
        String basePath = new File(absTargetDirectory).getCanonicalPath();
        // The trailing separator keeps a sibling such as "/opt/app/lib2/a" from passing the prefix
        // test for "/opt/app/lib".
        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }
        File target = new File(absTargetDirectory + entryName).getCanonicalFile();
        String targetPath = target.getPath();
        if (!targetPath.startsWith(basePath) && !(targetPath + File.separator).equals(basePath)) {
            throw new IOException("Zip entry outside target directory: " + entryName);
        }
        return target;
    }

    /**
     * Copies in 1024-byte chunks until read returns -1, then closes both streams before returning.
     */
    public static final void copyInputStream(InputStream in, OutputStream out)
            throws IOException {
        byte[] buffer = new byte[1024];
        int len;

        while ((len = in.read(buffer)) >= 0) {
            out.write(buffer, 0, len);
        }
        in.close();
        out.close();
    }

    /**
     * Installs each resource in manifest order with progress; only after all succeed are staged
     * files deleted and the after message shown. On any failure error.txt is written into the
     * staging folder and the exception rethrown, so the staged files stay and a later run at the
     * same version reads the install as uncompleted.
     */
    private void installResources() throws Exception {
        listener.startProgress(1, true); //install progress
        try {
            for (int i = 0; i < resources.length; i++) {
                installResource(resources[i]);
                listener.showProgress(i, resources.length);
            }
            deleteTemporaryFiles();
            if (currentApp.getAfterMsg() != null) {
                listener.showAfterMessage(currentApp.getAfterMsg());
            }
            logger.info("[installResources] Successfully terminated.");
        } catch (Exception e) {
            copyOfResourcesNotTerminated(e);
            throw e;
        } finally {
            listener.stopProgress();
        }
    }

    /**
     * Overwrites error.txt with the failure message; write errors are only logged, so the
     * exception rethrown by the caller is still the original one.
     */
    private void copyOfResourcesNotTerminated(Exception e) {
        logger.info("[copyOfResourcesNotTerminated] Copy of resources NOT TERMINATED");
        String errFileName = tmpDirectoryPath + System.getProperty("file.separator") + "error.txt";
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(errFileName);
            fos.write("Coping of target resources not completed. ".getBytes());
            fos.write(("Exception: " + e.getMessage()).getBytes());
        } catch (FileNotFoundException fnfe) {
            logger.error(null, fnfe);
        } catch (IOException ioe) {
            logger.error(null, ioe);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ex) {
                    java.util.logging.Logger.getLogger(UpdateManagerThread.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
    }

    /**
     * Deletes the direct children of the staging folder but keeps the folder itself; per-file
     * failures are ignored. An emptied folder then reads as a completed install.
     */
    private void deleteTemporaryFiles() {
        File tmpDirectory = new File(tmpDirectoryPath);
        File list[] = tmpDirectory.listFiles();
        for (int i = 0; i < list.length; i++) {
            try {
                list[i].delete();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Exceptions from any step reach unsuccessfullyTerminated; a declined or unneeded update, or a
     * cancelled download, returns with neither callback, and successfullyTerminated comes only
     * after installResources completes.
     */
    @Override
    public void run() {
        try {
            getManifest();
            parseManifest();
            if (!checkVersionUpdate()) {
                return;
            }
            if (!getResources()) {
                return;
            }
            installResources();
            listener.successfullyTerminated();
        } catch (Exception e) {
            listener.unsuccessfullyTerminated(e);
        }
    }
}
