/*
 * Updates one named application from a manifest fetched over HTTPS. It downloads the resources the
 * manifest lists into a per-user temporary folder and checks each one by size and SHA-1 digest. It
 * then copies or unzips them into the application folder. run drives a fixed sequence of
 * getManifest, parseManifest, checkVersionUpdate, getResources and installResources, and each
 * stage relies on fields the previous one filled (manifestByteArray, currentApp, resources). The
 * temporary folder also serves as a marker: if it still holds files when the manifest version
 * equals the current one, the last install is treated as unfinished and repeated. A thrown
 * exception reaches the listener's unsuccessfullyTerminated, while a refusal or a cancel returns
 * quietly.
 */
package it.sellatec.ellips.capi.update;

import it.sellatec.ellips.capi.CapiException;
import it.sellatec.ellips.capi.Token;
import it.sellatec.ellips.capi.Trace;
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
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.encoders.Hex;
import org.bouncycastle.util.io.Streams;

/**
 * Each started instance performs a single update pass; the private methods share state through the
 * fields, so they only work in the order run calls them.
 */
public class UpdateManagerThread extends Thread {
	
	private HttpsClient https = null;
	private String manifestUrl = null;
	private byte[] manifestByteArray = null;
	private UpdateListener listener = null;
	
	private String applicationName = null;
	private String applicationCurrVer = null;
	
	private ParseEllipsManifest.App currentApp = null;
	private String tmpDirectoryPath = null;
	
	/**
	 * One SHA-1 instance is reused for every resource check, so each user resets it first;
	 * otherwise bytes left over from an earlier file would change the next digest.
	 */
	MessageDigest msgDigest = null;
	
	/**
	 * Filled by getResources and read again by installResources, so both phases walk the resources
	 * in the same manifest order.
	 */
	ParseEllipsManifest.Res[] resources = null;
	
	/**
	 * The default "." makes relative target folders resolve against the working directory unless
	 * the constructor receives a folder.
	 */
	private String applicationFolder = ".";
	/**
	 * Used together with remapTargetFolder, and only when both were set through
	 * remapTargetFolder(...).
	 */
	private String currTargetFolder = null;
	private String remapTargetFolder = null;
	
	
	/**
	 * Validates in a fixed order (URL present, parseable, https scheme, name, client, listener),
	 * then registers the security provider, creates the digest and probes write access; a null
	 * applicationCurrVer is accepted and passed to needUpdate later.
	 */
	public UpdateManagerThread(
			String manifestUrl, 
			String applicationName, 
			String applicationCurrVer, 
			HttpsClient https, 
			UpdateListener listener,
			String applicationFolder)  throws Exception
	{
		if(manifestUrl == null)
			throw new Exception ("Missing URL");
		
		URL url = null;
		try {
			url = new URL(manifestUrl);
		}
		catch (Exception e) {
			throw new Exception ("Invalid URL");
		}
		
		if(url.getProtocol().compareToIgnoreCase("https")!=0 )
			throw new Exception ("Manifest URL protocol not HTTPS");
		
		this.manifestUrl = manifestUrl;
		
		if(applicationName == null || applicationName.trim() == "")
			throw new Exception ("Missing application name");
		
		this.applicationName = applicationName.trim();
		
		this.applicationCurrVer = applicationCurrVer;
		
		if(https == null)
			throw new Exception ("Missing HttpsClient");
		
		this.https = https;
		
		if(listener == null)
			throw new Exception ("Missing UpdateListener");
		
		this.listener = listener;
		
		Token.initializeSecurityProvider();
		
		this.instanceDigest();
		
		if (applicationFolder != null)
			this.applicationFolder = applicationFolder;
		
		// Without write access to the application folder no update is attempted at all.
		if(!isAdmin(this.applicationFolder))
			throw new Exception ("Admin Priviledges are need to update applications");
		
		// The path depends only on user.home and the trimmed name, for example /home/u plus "App"
		// gives /home/u/update_App, so runs for the same name share this folder.
		this.tmpDirectoryPath = System.getProperty("user.home")
				+ System.getProperty("file.separator")
				+ "update_" + this.applicationName;
	}
	
	public void remapTargetFolder (
			String currTargetFolder, String remapTargetFolder)
	{
		this.currTargetFolder = currTargetFolder;
		this.remapTargetFolder = remapTargetFolder;
	}
	
	/**
	 * Probes write access by creating a temporary "tryToWrite" file in the folder and deleting it
	 * again; true only when the file exists and is writable, and any exception (missing folder, no
	 * permission) yields false.
	 */
	public static boolean isAdmin(String appFoder) throws Exception {
		
		boolean bReturn = false;
		
		try {
			File fwrite = File.createTempFile("tryToWrite", null, new File(appFoder));
		    
			print("[isAdmin] prova: "+fwrite.getAbsolutePath());
			
		    if (fwrite.exists() && fwrite.canWrite()) {
		        bReturn = true;
		        fwrite.delete();
		    }
		    
		    return bReturn;
		} 
		catch (Exception e) {
		    return false;
		}
	}

	
	/**
	 * An unavailable SHA-1 is reported as a CapiException, so construction fails before any
	 * download.
	 */
	private void instanceDigest () throws CapiException
	{
		try {
			this.msgDigest =  MessageDigest.getInstance("SHA1");
		} 
		catch (NoSuchAlgorithmException e) {
			throw new CapiException("SHA1 Digest Algorithm not available", 3011);
		}
	}
	
	private void getManifest () throws Exception
	{
		if(this.manifestUrl == null)
			throw new Exception ("Missing Manifest URL");
		
		print("[getManifest] Downloading Application Manifest from URL: "+this.manifestUrl);
		
		// Retries until the download succeeds; only the proxy-credential error loops back, and it
		// keeps looping for as long as the listener keeps supplying credentials.
		while(true) {
			try {
				this.manifestByteArray = this.https.doGet(this.manifestUrl, null);
				print("[getManifest] Download done.");
				break;
			}
			catch (CapiException e) {
				// 91006: invalid proxy credentials
				if(e.getErrorCode() == 91006) {
					print("[getManifest] Exception: Invalid proxy credentials");
					
					// A null answer ends the update; otherwise the first two array elements are
					// passed as the proxy credentials.
					String[] creds = this.listener.askProxyCredentials();
					if(creds == null)
						throw new Exception ("Operation interrupted by the user");
					else 
						this.https.setProxyCredentials(creds[0], creds[1], null);
				}
				else
					throw new Exception ("HTTP Exception: <"+e.getMessage()+"> downloading Manifest");
			}
		}
		
	}
	
	private void parseManifest () throws Exception
	{
		ParseEllipsManifest pem = null;
		
		if(this.manifestByteArray == null)
			throw new Exception ("Empty Manifest");
		
		print("[parseManifest] parsing Application manifest");
		
		try {
			// The parser is given the application name, and currentApp holds the entry it returns
			// for that name.
			pem =  new ParseEllipsManifest(new ByteArrayInputStream(this.manifestByteArray), this.applicationName);
			
			print("[parseManifest] done.");
			
			this.currentApp = pem.getApplication();
		} catch (Exception e) {
			Trace.print(e);
			throw new Exception ("Manifest parsing error: \n<"+e.getMessage()+">");
		}

		if(this.currentApp == null)
			throw new Exception ("Missing Requested Application in Manifest");

		print("[parseManifest] Found requested application: "+this.applicationName);
	}
	
	private boolean checkVersionUpdate ()
	{
		print("current version: "+this.applicationCurrVer);
		print("downloading version: "+this.currentApp.getVersion());
		
		// The sign of the result decides: positive asks the listener to confirm, negative reports
		// no update, and zero checks whether the temporary folder is left over.
		int ret = this.currentApp.needUpdate(this.applicationCurrVer);
		
		if(ret > 0) {
			print("Update is need");
			
			if(listener.confirmUpdate(this.currentApp.getVersion(), this.currentApp.getDate()) == true)
				return true;
			else
				return false;
		}
		else if(ret < 0 ) {
			print("Update is NOT need");
			listener.noNeedUpdate(this.currentApp.getVersion(), this.currentApp.getDate());
			return false;
		}
		else {
			// Manifest.version == CurrentApp.version
			// Check if previous update didn't succeed
			
			print("Same version: check temporary resources...");
			
			boolean bPrevInstallUncompleted = isPrevInstallUncompleted();
			
			print("Previous install has been "+(bPrevInstallUncompleted?"unsuccessfully":"successfully")+" terminated");
			
			// Here the install is repeated without asking the listener, because the leftover files
			// show that the previous run stopped partway.
			if(bPrevInstallUncompleted == true) {
				print("Update is need in order to complete previous install.");
				return true;
			}
			else {
				print("Update is NOT need");
				listener.noNeedUpdate(this.currentApp.getVersion(), this.currentApp.getDate());
				return false;
			}
		}
	}
	
	/**
	 * True only for an existing directory whose listing is non-null and has at least one entry; a
	 * missing path, a plain file or an empty folder all count as completed.
	 */
	private boolean isPrevInstallUncompleted()
	{
		File f = new File(this.tmpDirectoryPath);
		
		if(f.exists() == false)
			return false;
		else if(f.isDirectory() == false) 
			return false;
		else if((f.listFiles() == null))
			return false;
		else if(f.listFiles().length == 0)
			return false;
		else 
			return true;
	}
	
	/**
	 * Downloads into the temporary folder under the resource's file name, then requires the file
	 * to exist, match the exact byte length and match the SHA-1 digest; any failure is traced and
	 * rethrown, and the file stays for resAlreadyDown to judge next time.
	 */
	private void getResource (ParseEllipsManifest.Res res) throws Exception
	{
		FileInputStream fIn = null;
		
		try {
			print("[getResource] Downloading resource: "+res.getURL());
			
			String pathname = this.tmpDirectoryPath + System.getProperty("file.separator") + res.getFileName();
			
			try {
				this.https.doGet(res.getURL(), pathname);
			}
			catch (CapiException e) {
				throw new Exception ("HTTP Exception: <"+e.getMessage()+"> downloading "+res.getURL());
			}
			
			print("[getResource] Download resource done");
			
			File f = new File(pathname);
			
			if(f.exists() == false) 
				throw new Exception ("Unavailable resource: "+res.getURL());
			
			// Length is checked before hashing, so a truncated download fails without reading the
			// whole file.
			if(f.length() != res.getSize()) {
				print("[getResource] Resource real size: "+f.length());
				print("[getResource] Resource specified size: "+res.getSize());
				throw new Exception(res.getFileName()+": size mismatch");
			}
			
			print("[getResource] Resource size matches");
			
			this.msgDigest.reset();
			
			fIn = new FileInputStream(f);
			
			byte[] buf = new byte[2048];
			int bytes_read = 0;
			// Reads 2048-byte chunks into the digest until read returns no bytes; hex encoding
			// below is used only for the log.
			while ((bytes_read = fIn.read(buf, 0, 2048)) > 0)  
				this.msgDigest.update(buf, 0, bytes_read);
		
			byte[] digest = this.msgDigest.digest();
			
			if(!Arrays.areEqual(digest, res.getSHA1Digest())) {
				String calculated_digest = new String(Hex.encode(digest));
				String specified_digest = new String(Hex.encode(res.getSHA1Digest()));
				
				print("Resource calculated sha1: "+calculated_digest);
				print("Resource specified sha1: "+specified_digest);
				
				throw new Exception(res.getFileName()+": SHA1Digest mismatch");
			}
			
			print("[getResource] SHA1Digest matches");
			
		} catch (Exception e) {
			Trace.print(e);
			throw e;
		} finally {
			try {
				fIn.close();
			}
			catch(Exception e) {}
		}
	}
	
	/**
	 * Applies the same existence, size and digest checks as getResource without downloading, and
	 * returns false instead of throwing; after an interrupted run with 3 of 5 files verified, only
	 * the other 2 are fetched.
	 */
	private boolean resAlreadyDown(ParseEllipsManifest.Res res) throws Exception
	{
		FileInputStream fIn = null;
		
		try {
			print("[resAlreadyDown] is resource: "+res.getURL()+" already downloaded?");
			
			String pathname = this.tmpDirectoryPath + System.getProperty("file.separator") + res.getFileName();
			
			File f = new File(pathname);
			
			if(f.exists() == false) {
				print("[resAlreadyDown] resource not downloaded.");
				return false;
			}
			
			if(f.length() != res.getSize()) {
				print("[resAlreadyDown] resource size mismatch. Download again.");
				return false;
			}
			
			this.msgDigest.reset();
			
			fIn = new FileInputStream(f);
			
			byte[] buf = new byte[2048];
			int bytes_read = 0;
			while ((bytes_read = fIn.read(buf, 0, 2048)) > 0)  
				this.msgDigest.update(buf, 0, bytes_read);
		
			if(Arrays.areEqual(this.msgDigest.digest(), res.getSHA1Digest()) == false) {
				print("[resAlreadyDown] resource SHA1Digest mismatch. Download again.");
				return false;
			}
			
			print("[resAlreadyDown] resource already downloaded: same name, size and SHA1 digest");
			
			return true;
		} 
		catch (Exception e) {
			Trace.print(e);
			throw e;
		} finally {
			try {
				fIn.close();
			}
			catch(Exception e) {}
		}
	}
	
	/**
	 * Returns false only when the listener cancels; the files already downloaded stay in the
	 * temporary folder, so a later run with the same version resumes from them.
	 */
	private boolean getResources () throws Exception
	{
		print("[getResources] Downloading application resources...");
	
		if(this.currentApp.getBeforeMsg() != null) 
			this.listener.showBeforeMessage(this.currentApp.getBeforeMsg());
		
		this.resources = this.currentApp.getResources();
		
		File f = new File(this.tmpDirectoryPath);
		
		// A plain file at the temporary path stops the update, because resources could not be
		// stored under it.
		if(f.exists()) {
			if(f.isFile()) 
				throw new Exception(this.tmpDirectoryPath+" is a file...");
		}
		else
			f.mkdirs();
		
		// progress phase 0: resource download
		this.listener.startProgress(0, true);

		try {
			// Cancellation is polled before each resource, and progress reports the zero-based
			// index, so the last call is length-1 of length.
			for(int i = 0; i<this.resources.length; i++) {
				if(this.listener.isProgressCanceled() == true)
					return false;
				
				if(this.resAlreadyDown(this.resources[i]) == false)
					this.getResource(this.resources[i]);
				
				this.listener.showProgress(i, this.resources.length);
			}
		} 
		catch (Exception e) {
			throw e;
		}
		finally {
			// Runs on success, cancel and exception alike, so the listener's progress display
			// always ends.
			this.listener.stopProgress();
		}
		
		return true;
	}
	
	/**
	 * Resolves the target folder, copies the file or unzips it there, then applies the optional
	 * replace-file rule; for optional resources a copy or unzip error is traced and skipped.
	 */
	private void installResource (ParseEllipsManifest.Res res) throws Exception
	{
		FileInputStream fIn = null;
		FileOutputStream fOut = null;
		
		try {
			print("[installResource] Installing application resource: "+res.getFileName());
			
			String source = this.tmpDirectoryPath + System.getProperty("file.separator") + res.getFileName();
		
			File f = new File(source);
			
			if(f.exists() == false) 
				throw new Exception ("Unavailable resource: "+res.getURL());
			
			//	Resource target folder remapping
			String target = res.getTargetFolder();
			
			// Example: currTargetFolder "lib", remap "lib2" and a resource target "LIB" give
			// "lib2", which with applicationFolder "/opt/app" becomes "/opt/app/lib2".
			if(this.currTargetFolder != null && 
					this.remapTargetFolder != null &&
					target.compareToIgnoreCase(this.currTargetFolder) == 0)
				target = this.remapTargetFolder;
			
			File dir = new File(target);
			
			// Only relative targets are joined to applicationFolder, adding a separator only when
			// the folder lacks one; absolute targets are used as given.
			if(!dir.isAbsolute()) {
				target = this.applicationFolder +  
						(!this.applicationFolder.endsWith(System.getProperty("file.separator"))?System.getProperty("file.separator"):"") +
						target;
				
				dir = new File(target);
			}
				
			if(dir.exists()) {
			
				if(dir.isFile())
					throw new Exception(dir.getAbsolutePath()+" already exists but is not a directory");	
				
			}
			else 
				dir.mkdirs();
						
			// Ensures target ends with a separator so the file name can be appended directly.
			if(!target.endsWith(System.getProperty("file.separator")))
				target += System.getProperty("file.separator");
			
			print("[installResource] application resource target folder: "+target);
			
			try {
				if(res.getUnzip() == false) {
					print("[installResource] Copying resource ...");
					
					fIn = new FileInputStream(source);
					fOut = new FileOutputStream(target + res.getFileName());
					
					Streams.pipeAll(fIn, fOut);
					
					print("[installResource] Copy done.");
				}
				else {
					print("[installResource] Unzipping resource ...");
					
					doUnzip(source, target);
	
					print("[installResource] Unzip done.");
				}
			}
			catch (Exception e) {
				Trace.print(e);
				if(res.getOptional() == false) 
					throw e;
		
				print("[installResource] Exception ignored because Resource is optional file: "+res.getFileName());
			}
			
			// Runs even when an optional resource failed to install; errors here are only traced
			// and never fail the install.
			if(res.getReplaceFile() != null) {
				print("[installResource] Replace requested file: " + target + res.getReplaceFile());
				try {
					// non-empty file is truncated, empty file is deleted
					dir = new File(target + res.getReplaceFile());
					if(dir.exists() && dir.isFile())
						if(dir.length() != 0)
							new FileOutputStream(target + res.getReplaceFile()).close();
						else
							dir.delete();
				} catch (Exception e) {
					Trace.print(e);
				}
			}
		} catch (Exception e) {
			Trace.print(e);
			throw e;
		} finally {
			try {
				fIn.close();
			}
			catch(Exception e) {}
			
			try {
				fOut.close();
			}
			catch(Exception e) {}
		}
	}
	
	
	/**
	 * Works in two passes: the first creates the archive's directory entries and the second writes
	 * its file entries; every target path goes through entryFile first.
	 */
	private void doUnzip(String sourcePathname, String targetDir) 
	throws Exception 
	{
		if(sourcePathname == null || targetDir == null)
			throw new Exception("Unzip Null args");

		if(targetDir.endsWith(System.getProperty("file.separator"))==false) 
			targetDir = targetDir + System.getProperty("file.separator");

		Enumeration entries;
		ZipFile zipFile = null;

		try {

			// zip file istantiated
			zipFile = new ZipFile(sourcePathname);

			// list of entries (files and directories) explored
			entries = zipFile.entries();

			while(entries.hasMoreElements()) {
				ZipEntry entry = (ZipEntry)entries.nextElement();
				if(entry.isDirectory()) {
					File f = entryFile(targetDir, entry.getName());
					
					if (f.exists()) {
						if(f.isFile())
							throw new Exception(f.getAbsolutePath()+" already exists but is not a directory");	
					}
					else
						f.mkdirs();
				}
			}
			// The archive is closed and opened again so the second enumeration starts from the
			// first entry.
			zipFile.close();

			// zip file opened again to extract the files
			zipFile = new ZipFile(sourcePathname);

			// list of entries (files and directories) explored
			entries = zipFile.entries();

			// Process each entry
			while(entries.hasMoreElements()) {
				// grab a zip file entry
				ZipEntry entry = (ZipEntry)entries.nextElement();
				if(entry.isDirectory()) 
					continue;
				File entryTarget = entryFile(targetDir, entry.getName());
				// The parent comes from the entry name, so "a/b/c.txt" creates "a/b" under
				// targetDir before the file is written.
				String parentPathname = new java.io.File(entry.getName()).getParent();
				if(parentPathname!=null) 
					new File(targetDir + parentPathname).mkdirs();
				// copyInputStream closes both the entry stream and the file stream itself.
				copyInputStream(zipFile.getInputStream(entry), new BufferedOutputStream(new FileOutputStream(entryTarget)));
			}

			// Closing file
			zipFile.close();

		} catch (IOException ioe) {
			Trace.print(ioe);
			throw new Exception("IOException " + ioe.getMessage() + " unzipping " + sourcePathname);
		} finally {
			if(zipFile != null) {
				try {
					zipFile.close();
				}
				catch(IOException e) {}
			}
		}
	}
	
	/**
	 * Canonicalizes both paths and accepts only the base itself or paths under base plus
	 * separator; with base /opt/app/lib, "../x" resolves to /opt/app/x and is rejected, and the
	 * separator keeps /opt/app/lib2 from matching.
	 */
	private static File entryFile(String targetDir, String entryName) throws Exception
	{
		String basePath = new File(targetDir).getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		File f = new File(targetDir + entryName);
		String entryPath = f.getCanonicalPath();
		if(!entryPath.equals(basePath) && !entryPath.startsWith(prefix))
			throw new Exception("Zip entry " + entryName + " is outside of " + targetDir);
		return f;
	}
	
	/**
	 * Copies 1024-byte chunks until read returns -1; the nested finally closes the output even if
	 * closing the input throws.
	 */
	public static final void copyInputStream(InputStream in, OutputStream out)
	throws IOException {
		byte[] buffer = new byte[1024];
		int len;
		try {
			while((len = in.read(buffer)) >= 0) {
				out.write(buffer, 0, len);
			}
		} finally {
			try {
				in.close();
			} finally {
				out.close();
			}
		}
	}
	
	/**
	 * Installs in manifest order under progress phase 1; on success it empties the temporary
	 * folder, which clears the unfinished-install marker, before showing the after message.
	 */
	private void installResources () throws Exception
	{
		// progress phase 1: resource installation
		this.listener.startProgress(1, true);
		
		try {
			for(int i = 0; i<this.resources.length; i++) {
				this.installResource(this.resources[i]);
				this.listener.showProgress(i, this.resources.length);
			}
			
			this.deleteTemporaryFiles();
			
			if(this.currentApp.getAfterMsg() != null) 
				this.listener.showAfterMessage(this.currentApp.getAfterMsg());
			
			print("[installResources] Successfully terminated.");
		} catch (Exception e) {
			// Writes error.txt into the temporary folder before rethrowing, so the folder stays
			// non-empty and the next same-version run installs again.
			this.copyOfResourcesNotTerminated(e);
			throw e;
		}
		finally {
			this.listener.stopProgress();
		}
	}
	
	/**
	 * Errors while writing the note are only traced, so the caller still rethrows the original
	 * install exception.
	 */
	private void copyOfResourcesNotTerminated (Exception ex) 
	{
		print("[copyOfResourcesNotTerminated] Copy of resources NOT TERMINATED");
		
		String path = this.tmpDirectoryPath + System.getProperty("file.separator") + "error.txt";
		FileOutputStream fOut = null;
		
		try {
			fOut = new FileOutputStream(path);
			fOut.write("Coping of target resources not completed. ".getBytes());
			fOut.write(("Exception: "+ex.getMessage()).getBytes());
		} catch (FileNotFoundException e) {
			Trace.print(e);
		} catch (IOException e) {
			Trace.print(e);
		} finally {
			if(fOut != null) {
				try {
					fOut.close();
				}
				catch(IOException e) {
					Trace.print(e);
				}
			}
		}
	}
	
	
	/**
	 * Deletes each direct entry of the temporary folder but keeps the folder itself;
	 * isPrevInstallUncompleted treats an empty folder as a completed install.
	 */
	private void deleteTemporaryFiles () 
	{
		File f = new File(this.tmpDirectoryPath);
		File[] allFiles = f.listFiles(); 
		
		for(int i = 0; i< allFiles.length; i++) {
			try {
				allFiles[i].delete();
			}
			catch(Exception e ){}
		}
	}
	
	@Override
	public void run ()
	{
		try {
			this.getManifest();
			
			this.parseManifest();
			
			// False covers both a refused update and no update needed; in the latter case the
			// listener already received noNeedUpdate.
			if(this.checkVersionUpdate() == false)
				return;
			
			// A cancelled download returns without calling either completion method on the
			// listener.
			if(this.getResources() == false)
				return;
			
			this.installResources();
			
			this.listener.successfullyTerminated();
		} catch (Exception e) {
			this.listener.unsuccessfullyTerminated(e);
		}
	}

	/**
	 * Prefixes every trace line with the class tag so its messages can be told apart in the shared
	 * trace.
	 */
	private static void print (String s)
	{
		Trace.print("[UpdateManagerThread] "+s);
	}
}
