/*
 * Checks for updates to an updater program, an installer and the application folder, and starts
 * them, asking the user through Swing dialogs at each step. Both entry points follow the same
 * order: folder write checks, then a new updater version, which a DownloadWorker task downloads
 * and applies in place. Next comes a new installer or else a new application version, each handed
 * to a worker task that asks once more, launches an external updater process and calls
 * parent.exit(). The pending flags set before each worker decide which file map prepareDownloadMap
 * builds, and downloadFileFromURL fetches one file with retries. performUpdate only logs and shows
 * dialogs, while performUpdateAndGetResult also reports the path taken as an UpdateResult; other
 * operating systems only get a notice.
 */
package it.ralvanex.ca.update;

import com.sun.jna.Platform;
import com.sun.jna.platform.win32.Advapi32Util;

import it.sellatec.ellips.capi.http.arubautils.provider.DownloadProgressNotifier;
import it.ralvanex.ca.update.conf.UpdateConf;
import it.ralvanex.ca.update.logger.UpdateLogger;
import it.ralvanex.ca.update.worker.DownloadWorker;
import it.ralvanex.ca.utils.ApplicationUtils;
import it.ralvanex.ca.utils.ConfigParameter;
import it.ralvanex.ca.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;

import org.slf4j.Logger;

/**
 * Holds one update session: the folders and URLs fixed by the constructor plus flags that the
 * worker tasks, prepareDownloadMap and the two entry points read and write; nothing in this class
 * resets these flags between calls.
 */
public class Updater {
	
	private static final Logger log = UpdateLogger.get();
	
	private String appsUrl;
	private String updaterUrl;
	/**
	 * Folder of the application files; replaced by updater.customAppsFolder when that is set, and
	 * then always ending in a separator.
	 */
	private String appsPath;
	/**
	 * Folder holding updater.exe or updater.sh; file names are appended to it directly, so it must
	 * end in a separator, which both the default and the custom value do.
	 */
	private String updaterPath;	
	/**
	 * Where downloads land: appsPath/../update by default, with no trailing separator, a custom
	 * folder ending in update plus a separator, or the user's home once prepareDownloadMap
	 * prepares an installer without a custom folder.
	 */
	private String downloadPath;
	
	/**
	 * Only performUpdateAndGetResult returns these: DONE when any update was found and its worker
	 * started, ERROR when a folder is not writable and the notice was shown, SILENTERROR when that
	 * notice is suppressed or the updater task did not set updaterUpdated, CANCELED when the user
	 * answers no, NONE otherwise.
	 */
	public enum UpdateResult {
		UPD_DONE,
		UPD_ERROR,
		UPD_SILENTERROR,
		UPD_NONE,
		UPD_CANCELED,
	};
	
	private ConfigParameter conf;

	/**
	 * Owner of every dialog and the object whose exit() ends the application once an updater
	 * process is launched.
	 */
	private UpdateParent parent;
	/**
	 * Replaced by each step that starts a download. The tasks read this field when they run, not
	 * when they are built. prepareDownloadMap calls it on failure and downloadFileFromURL after
	 * its last failed attempt, so a worker must exist before either is used.
	 */
	private DownloadWorker worker;
	
	/**
	 * Set to true only by the updater task after prepareImage and applyUpdate both succeed. When
	 * true, the later steps skip or ignore the user's yes/no answer.
	 */
	private boolean updaterUpdated = false;
	/**
	 * Set when the user declines the updater, when folders are not writable, or when the updater
	 * task fails. performUpdate skips the software step while it is true, and nothing here clears
	 * it.
	 */
	private boolean updaterStepFailed = false;
	/**
	 * Passed unchanged to the launched updater as one of its arguments for application updates.
	 */
	private String prevBitVersion;

	/**
	 * Read by prepareDownloadMap to build the installer map; cleared there after one use.
	 */
	private boolean installerPending = false;
	/**
	 * Read by prepareDownloadMap to build the updater map; only consulted when installerPending is
	 * false.
	 */
	private boolean updaterPending = false;
	
	public Updater(String prevBitVersion,final UpdateParent parent,final String appsUrl,final String updaterUrl,final String appsPath,final ConfigParameter conf) {
		this.prevBitVersion = prevBitVersion;
		this.parent = parent;
		this.appsUrl = appsUrl;
		this.updaterUrl = updaterUrl;
		this.appsPath = appsPath;
		this.updaterPath = this.appsPath + File.separator + ".." + File.separator + "updater"+File.separator;
		this.downloadPath = this.appsPath + File.separator + ".." + File.separator + "update";
		this.conf = conf;

		
		// gestione path alternativi per le varie cartelle
		String cSPath;
		
		// Gestione cartella apps
		cSPath = System.getProperty("updater.customAppsFolder");
		// A value must be longer than three characters, so C:\ or / alone is ignored and the
		// default is kept; the same test guards each of the three properties.
		if (cSPath != null && !cSPath.isEmpty() && cSPath.length()>3) {
			if (!cSPath.endsWith(File.separator))
				cSPath+=File.separator;
			this.appsPath = cSPath;
		}
		// Gestione cartella updater
		cSPath = System.getProperty("updater.customUpdaterFolder");
		if (cSPath != null && !cSPath.isEmpty() && cSPath.length()>3) {
			if (!cSPath.endsWith(File.separator))
				cSPath+=File.separator;
			this.updaterPath = cSPath;
		}
		// Gestione cartella update
		cSPath = System.getProperty("updater.customDownloadFolder");
		if (cSPath != null && !cSPath.isEmpty() && cSPath.length()>3) {
			if (!cSPath.endsWith(File.separator))
				cSPath+=File.separator;
			if (!cSPath.endsWith("update"+File.separator))
				cSPath+="update"+File.separator;
			File f = new File(cSPath);
			// mkdir creates only the last folder, not missing parents, and its result is not
			// checked.
			if (!f.exists())
				f.mkdir();
			this.downloadPath = cSPath;
		}
	}

	/**
	 * Returns no status; the outcome shows only in logs, dialogs and the worker tasks. Missing
	 * parameters are only logged as warnings and never stop the run. Exceptions from the version
	 * checks or from reading disabled.info propagate to the caller.
	 */
	public void performUpdate() throws Exception {
		
		log.info("- - - - - - - - performUpdate");
		if (this.parent == null)
			log.warn("parent nullo!");
		if (this.prevBitVersion == null || this.prevBitVersion.isEmpty())
			log.warn("prevBitVersion nullo o vuoto!");
		if (this.appsUrl == null || this.appsUrl.isEmpty())
			log.warn("appsUrl nullo o vuoto!");
		if (this.updaterUrl == null || this.updaterUrl.isEmpty())
			log.warn("updaterUrl nullo o vuoto!");
		if (this.appsPath == null || this.appsPath.isEmpty())
			log.warn("appsPath nullo o vuoto!");
		if (this.conf == null)
			log.warn("conf nullo!");
		
		log.info("Stato Parametri:");
		log.info("prevBitVersion: "+this.prevBitVersion);
		log.info("appsUrl: "+this.appsUrl);
		log.info("updaterUrl: "+this.updaterUrl);
		log.info("appsPath: "+this.appsPath);
		log.info("updaterPath: "+this.updaterPath);
		log.info("downloadPath: "+this.downloadPath);		
		log.info("- - - - - - - - ");
		
		// Any step that rewrites files needs both the updater folder and the apps folder to be
		// writable; if either is not, the whole check fails.
		boolean w1 = FileUtils.isWritablePath(new File(this.updaterPath)),
				w2 = FileUtils.isWritablePath(new File(this.appsPath)),
				canwrite = w1 && w2;
		
		// Both stay false outside Windows, which closes the installer branch below on Linux and
		// Mac.
		boolean admin = false,inPath = false;
		if(Platform.isWindows()) {
			ArrayList<String> groups = getGroups();
			
			// SID del gruppo Administrators
			for (String g : groups)
				if(g.equals("S-1-5-32-544")) {
					admin = true;
					break;
				}
			
			String currentPath = ApplicationUtils.getAppPath();
			
			// Slashes are stripped from the app path and separators from the home path before
			// comparing. Example: home C:\Users\me becomes C:Usersme, and app path
			// /C:/Users/me/app/ becomes C:Usersmeapp, which starts with it, so inPath is true.
			currentPath = currentPath.replace("/", "");
			if(currentPath.startsWith(System.getProperty("user.home").replace(File.separator, ""))) {
				inPath = true;
			}
		}
		
		// Linux and Mac take the same steps as Windows, except that a new installer there only
		// brings the admin notice, since admin and inPath are false.
		if(Platform.isWindows() || Platform.isLinux() || Platform.isMac()) {
			
			// Prima si tenta l'aggiornamento dell'updater
			boolean update = UpdaterUtils.haveNewVersion(this.updaterPath, this.updaterUrl,this.conf,null);
			if (update) {
				// Without write access the user is not asked; the notice is shown and the step
				// counts as failed.
				if(canwrite) {
	            	log.info("Updater has new version and canwrite");	            	
	            	final int answ = JOptionPane.showConfirmDialog(this.parent,
	            			TrascodificaASUpdate.bundle.getString("updater.aggque"), TrascodificaASUpdate.bundle.getString("updater.agg"), JOptionPane.YES_NO_OPTION);
	                
	                // Declining the updater marks the step failed, so this call then skips the
	                // software check.
	                if(answ != JOptionPane.YES_OPTION) {
	                	updaterStepFailed = true;
	                	
	                } else {
	                	log.info("Update the updater");

	                	// Set before the worker is built, so prepareDownloadMap fetches the
	                	// updater's files for this step.
	                	this.updaterPending = true;
	                	this.installerPending = false;

	                	// The task reads updaterPath, downloadPath and worker from this instance
	                	// when it runs. It closes the worker on both success and failure, and on
	                	// failure it shows the error and sets the failure flag.
	                	this.worker = new DownloadWorker(null, new java.lang.Runnable() {
	                	    @Override
	                	    public final void run() {
	                	    	log.info("Update the updater");
	                	    	try {
	                	    		UpdaterUtils.prepareImage(updaterPath, downloadPath, updaterUrl,conf);
	                	    		UpdaterUtils.applyUpdate(updaterPath,downloadPath,null);
	                	    		updaterUpdated = true;
	                	    		worker.chiudi();
	                	    	} catch (Exception ex) {
	                	    		worker.chiudi();
	                				JOptionPane.showMessageDialog(parent,TrascodificaASUpdate.bundle.getString("updater.erragg")+"\n"+ex.getMessage());
	                				updaterUpdated = false;
	                				updaterStepFailed = true;
	                				log.error("Errore aggiornamento"+ex.getMessage());
	                			}
	                	    }
	                	},this);
	                	
						// The checks of updaterStepFailed and updaterUpdated below read what this
						// task writes, so they only reflect its result if the task has finished by
						// then.
						this.worker.apri(true);
						
	                }
					
	            } else {
	            	if(!w1)
	                	log.warn(">>> "+this.updaterPath+" is NOT writable");
	                if(!w2)
	                	log.warn(">>> "+this.appsPath+" is NOT writable");
	                
	                // With the property set to onlyadmin the notice is suppressed, but the step
	                // still counts as failed.
	                String alert = System.getProperty("it.ralvanex.arubasig.updateallert");
	                if (alert == null || !alert.equals("onlyadmin"))
	                	JOptionPane.showMessageDialog(this.parent,
							TrascodificaASUpdate.bundle.getString("updater.admin"), TrascodificaASUpdate.bundle.getString("updater.agg"),
							JOptionPane.INFORMATION_MESSAGE);
	                
	                updaterStepFailed = true;	                
	            }
			}

        	if (!updaterStepFailed) {
        		log.info("No errors after update the updater");
        		
        		// Si tenta l'aggiornamento del software
    			List<String> disabledList = null;
    			// Each line of disabled.info becomes one list entry, and a missing file leaves the
    			// list null. Only the application check below uses it, not the installer check.
    			File df = new File(this.appsPath+"/disabled.info");
    			if(df.exists()) {
    				disabledList = Files.readAllLines(df.toPath());
    			}
        		
        		boolean newVersion = UpdaterUtils.haveNewInstallerVersion(this.appsPath, this.appsUrl,this.conf);
	            
	            if (newVersion) {
	            	// The installer also needs admin rights or a program folder under the user's
	            	// home. When it is not allowed, the notice is shown and, because of the
	            	// else-if, no application check follows for this call.
	            	if(canwrite && (admin || inPath)) {
	            		
	            		log.info("Software has new version and canwrite");
	            		// The question below is asked even after the updater was updated, but then
	            		// the test that follows ignores its answer.
	            		if (!updaterUpdated)
	            			log.info("Updater not updated so ask permission to update the software");

	            		// Ask for updating
	                    final int answ = JOptionPane.showConfirmDialog(this.parent,
	            				TrascodificaASUpdate.bundle.getString("updater.aggque"), TrascodificaASUpdate.bundle.getString("updater.agg"), JOptionPane.YES_NO_OPTION);
	                    
	                    // If negative User opinion do nothing
	                    if (updaterUpdated || answ == JOptionPane.YES_OPTION) {
	                    	log.info("Make an update of the software");

	                    	// Makes prepareDownloadMap build the installer map and switch
	                    	// downloads to the home folder unless a custom download folder is set.
	                    	this.installerPending = true;
	                    	this.updaterPending = false;

	                    	this.worker = new DownloadWorker(null, new java.lang.Runnable() {
	                    	    @Override
	                    	    public final void run() {
	                    	    	log.info("Update from installer");
	                    	    	try {
	                    				// The worker is closed first, then the user must confirm
	                    				// again; any answer but yes returns with nothing launched
	                    				// and the application still running.
	                    				worker.chiudi();
	                    				final int reallyanswer = JOptionPane.showConfirmDialog(
	                    						parent, TrascodificaASUpdate.bundle.getString("updater.aggres"),
	                    						TrascodificaASUpdate.bundle.getString("updater.agg"), JOptionPane.YES_NO_OPTION);
	                    				if (reallyanswer != JOptionPane.YES_OPTION) {
	                    					return;
	                    				}

	                    				// This task has no launch for other systems, so there it
	                    				// only logs and returns.
	                    				if(!Platform.isWindows()) {
		                    				log.info("ERRORE: Il sistema operativo non è Windows");
		                    				return;
		                    			}

	                    				// updaterPath ends in a separator, so the name is appended
	                    				// as is. downloadPath is read at run time, so the
	                    				// installer is looked for in whatever folder
	                    				// prepareDownloadMap last set.
	                    				final File fp = new File(updaterPath + "updater.exe");
	                    				log.info("Updater: " + fp.getCanonicalPath() + "... (vedi dettagli log dell'app lanciata)");
	                    				log.info("Caller name: " + UpdateConf.getUpdateCallerName());
	                    				log.info("installer path: " + (new File(downloadPath)).getCanonicalPath() + UpdaterUtils.getInstallerName());
	                    				log.info("Log dir path: " + UpdateConf.getLogDirPath());
	                    				log.info("Log name prefix: " + UpdateConf.getLogNamePrefix());

	                    				// avvia l'installer
	                    				String command = fp.getCanonicalPath() + " --appname \"" + UpdateConf.getUpdateCallerName() + "\""
	                    						+ " --installer \"" + (new File(downloadPath)).getCanonicalPath() + File.separator
	                    						+ UpdaterUtils.getInstallerName() + "\"" 
	                    						+ " --logdir \"" + UpdateConf.getLogDirPath() + "\""
	                    						+ " --logname \"" + UpdateConf.getLogNamePrefix() + "\"";
	                    				log.info("Launch: " + command);

	                    				if (fp.exists()) {

	                    					// The arguments match the logged command without the
	                    					// executable: application name, installer file in the
	                    					// download folder, log folder and log name prefix,
	                    					// each quoted. The application exits only after the
	                    					// launch call returns normally.
	                    					ApplicationUtils.launch(fp.getCanonicalPath(), " --appname \"" + UpdateConf.getUpdateCallerName() + "\""
	                    							+ " --installer \"" + (new File(downloadPath)).getCanonicalPath() + File.separator
	                    							+ UpdaterUtils.getInstallerName() + "\"" 
	                    							+ " --logdir \"" + UpdateConf.getLogDirPath() + "\""
	                    							+ " --logname \"" + UpdateConf.getLogNamePrefix() + "\"");

	                    					// Spegni l'applicazione
	                    					parent.exit();
	                    				} else {
		                    				// When updater.exe is missing nothing is launched and
		                    				// the application keeps running, with only this log
		                    				// line recording it.
		                    				log.info("ERRORE: " + fp.getCanonicalPath() + " non trovata!");
		                    			}
	                    	    	} catch (Exception ex) {
	                    	    		// chiudi may run a second time here, since the try already
	                    	    		// called it at its start.
	                    	    		worker.chiudi();
	                    				JOptionPane.showMessageDialog(parent,TrascodificaASUpdate.bundle.getString("updater.erragg")+"\n"+ex.getMessage());
	                    				log.error("Errore aggiornamento"+ex.getMessage());
	                    			}
	                    	    }
	                    	},this);
	                    	
							this.worker.apri(true);
	                    }
	                    
	            	} else {
	            		String alert = System.getProperty("it.ralvanex.arubasig.updateallert");
	                    if (alert == null || !alert.equals("onlyadmin"))
	                    	JOptionPane.showMessageDialog(this.parent,
								TrascodificaASUpdate.bundle.getString("updater.admin"), TrascodificaASUpdate.bundle.getString("updater.agg"),
								JOptionPane.INFORMATION_MESSAGE);
	            	}
	            } else if (UpdaterUtils.haveNewVersion(this.appsPath, this.appsUrl, this.conf, disabledList)) {
	            	// Unlike the installer branch, an application update needs only write access,
	            	// not admin rights or a home-folder install.
	            	if (canwrite) {
	            		log.info("Software has new version and canwrite");
	            		// As in the installer branch, the question is still asked after an updater
	            		// update, but its answer is then ignored.
	            		if (!updaterUpdated)
	            			log.info("Updater not updated so ask permission to update the software");

	            		// Ask for updating
	            		final int answ = JOptionPane.showConfirmDialog(this.parent,
	            				TrascodificaASUpdate.bundle.getString("updater.aggque"), TrascodificaASUpdate.bundle.getString("updater.agg"), JOptionPane.YES_NO_OPTION);

	            		// If negative User opinion do nothing
	            		if (updaterUpdated || answ == JOptionPane.YES_OPTION) {
	            			log.info("Make an update of the software");

	            			// With both flags false, prepareDownloadMap builds the application map
	            			// from appsPath and appsUrl.
	            			this.installerPending = false;
	            			this.updaterPending = false;

	            			this.worker = new DownloadWorker(null, new java.lang.Runnable() {
	            				@Override
	            				public final void run() {
	            					log.info("Update the software");
	            					try {
	            						worker.chiudi();
	            						final int reallyanswer = JOptionPane.showConfirmDialog(
	            								parent, TrascodificaASUpdate.bundle.getString("updater.aggres"),
	            								TrascodificaASUpdate.bundle.getString("updater.agg"), JOptionPane.YES_NO_OPTION);
	            						if (reallyanswer != JOptionPane.YES_OPTION) {
	            							return;
	            						}

	            						// Windows runs updater.exe and every other system runs
	            						// updater.sh, both taken from the updater folder.
	            						final File fp;
	            						if(Platform.isWindows())
	            							fp = new File(updaterPath+"updater.exe");
	            						else	
	            							fp = new File(updaterPath+"updater.sh");

	            						log.info("Updater: " + fp.getCanonicalPath() + "... (vedi dettagli log dell'app lanciata)");
	            						// Calcolo path canonico di Apps
	            						log.info("Canonical path to Apps folder: \"" + (new File(appsPath)).getCanonicalPath() + "\"");
	            						// Nome dell'applicazione chiamante passato al processo aggiornatore
	            						log.info("Caller name: " + UpdateConf.getUpdateCallerName());
	            						// Vecchia bitversion del chiamante passata al processo aggiornatore
	            						log.info("bitversion: "+prevBitVersion);
	            						log.info("Log dir path: " + UpdateConf.getLogDirPath());
	            						log.info("Log name prefix: " + UpdateConf.getLogNamePrefix());
	            						log.info("Canonical path to download folder: " + (new File(downloadPath)).getCanonicalPath());
	            						// With the updater program missing, the task returns
	            						// without calling parent.exit(), so the application stays
	            						// up.
	            						if(!fp.exists()) {
	            							log.info("ERRORE: " + fp.getCanonicalPath() + " non trovata!");
	            							return;
	            						}

	            						// lancia l'updater
	            						if(Platform.isWindows()) {
	            							// Windows gets one argument string in a fixed order:
	            							// quoted apps folder, caller name, previous
	            							// bitversion, quoted log folder, log name prefix and
	            							// quoted download folder. The launched updater reads
	            							// them by position.
	            							String command = "\"" + (new File(appsPath)).getCanonicalPath() + "\" " + UpdateConf.getUpdateCallerName() + " " + prevBitVersion + " \""
	            									+ UpdateConf.getLogDirPath() + "\" " + UpdateConf.getLogNamePrefix() + " \"" + (new File(downloadPath)).getCanonicalPath() + "\" ";
	            							ApplicationUtils.launch(fp.getCanonicalPath(), command);
	            						} else {
	            							// Other systems run sh with the same six values as
	            							// separate array items, so spaces in paths need no
	            							// quoting. exec returns without waiting for the
	            							// script, and parent.exit() follows right away.
	            							String[] arrayCom = new String[] {"sh",fp.getCanonicalPath(),(new File(appsPath)).getCanonicalPath() , UpdateConf.getUpdateCallerName(),prevBitVersion,UpdateConf.getLogDirPath(),UpdateConf.getLogNamePrefix(),(new File(downloadPath)).getCanonicalPath()};
	            							Runtime.getRuntime().exec(arrayCom);
	            						}
	            						// Termina il processo chiamante
	            						parent.exit();
	            					} catch (Exception ex) {
	            						worker.chiudi();
	            						JOptionPane.showMessageDialog(parent,TrascodificaASUpdate.bundle.getString("updater.erragg")+"\n"+ex.getMessage());
	            						log.error("Errore aggiornamento"+ex.getMessage());
	            					}
	            				}
	            			},this);

	            			this.worker.apri(true);
	            		}
	            	} else {
	            		String alert = System.getProperty("it.ralvanex.arubasig.updateallert");
	            		if (alert == null || !alert.equals("onlyadmin"))
	            			JOptionPane.showMessageDialog(this.parent,
	            					TrascodificaASUpdate.bundle.getString("updater.admin"), TrascodificaASUpdate.bundle.getString("updater.agg"),
	            					JOptionPane.INFORMATION_MESSAGE);
	            	}
	            }
            }
        } else { // altri sistemi operativi
		
			// On any other system the user only gets a notice when a new application version
			// exists; nothing is downloaded or launched.
			List<String> disabledList = null;
			File df = new File(this.appsPath+"/disabled.info");
			if(df.exists()) {
				disabledList = Files.readAllLines(df.toPath());
			}
			
			boolean update = UpdaterUtils.haveNewVersion(this.appsPath, this.appsUrl,this.conf,disabledList);
			if (update) {
				JOptionPane.showMessageDialog(this.parent, TrascodificaASUpdate.bundle.getString("updater.upd"));
			}
		}
	}
	
    /**
     * Calls Advapi32 through JNA, so it works only on Windows, which is the only place it is
     * called. It returns the SID string of each group of the current user in the order the API
     * gives them.
     */
    public static ArrayList<String> getGroups(){
		ArrayList<String> userGroups = new ArrayList<>();

		
		for(Advapi32Util.Account g : Advapi32Util.getCurrentUserGroups()) {
			userGroups.add(g.sidString);
		}
	    
	    return userGroups;
	}	
	
	/**
	 * Unlike performUpdate, it checks writability once up front and does not require admin rights
	 * or a home-folder install for the installer. It returns early on a refusal or when the
	 * updater step did not succeed, so the later steps never run in those cases. Exceptions from
	 * the checks or file reads propagate.
	 */
	public UpdateResult performUpdateAndGetResult() throws Exception {
		
		log.info("- - - - - - - - performUpdateAndGetResult");
		log.info("Stato Parametri:");
		if (this.parent == null)
			log.warn("parent nullo!");
		if (this.prevBitVersion == null || this.prevBitVersion.isEmpty())
			log.warn("prevBitVersion nullo o vuoto!");
		else
			log.info("prevBitVersion: "+this.prevBitVersion);
		if (this.appsUrl == null || this.appsUrl.isEmpty())
			log.warn("appsUrl nullo o vuoto!");
		else
			log.info("appsUrl: "+this.appsUrl);
		if (this.updaterUrl == null || this.updaterUrl.isEmpty())
			log.warn("updaterUrl nullo o vuoto!");
		else
			log.info("updaterUrl: "+this.updaterUrl);
		if (this.appsPath == null || this.appsPath.isEmpty())
			log.warn("appsPath nullo o vuoto!");
		else
			log.info("appsPath: "+this.appsPath);
		if (this.conf == null)
			log.warn("conf nullo!");
		log.info("updaterPath: "+this.updaterPath);
		log.info("downloadPath: "+this.downloadPath);		
		log.info("- - - - - - - - ");
		
		boolean w1 = FileUtils.isWritablePath(new File(this.updaterPath)),
				w2 = FileUtils.isWritablePath(new File(this.appsPath)),
				canwrite = w1 && w2;
		// One writability failure ends the method before any version check.
		if (! canwrite) {
        	if (!w1)
            	log.warn(">>> "+this.updaterPath+" is NOT writable");
            if (!w2)
            	log.warn(">>> "+this.appsPath+" is NOT writable");
            String alert = System.getProperty("it.ralvanex.arubasig.updateallert");
            // onlyadmin suppresses the notice and turns the result into SILENTERROR instead of
            // ERROR.
            if (alert != null && alert.equals("onlyadmin"))
            	return UpdateResult.UPD_SILENTERROR;
    		else {
    			JOptionPane.showMessageDialog(this.parent,
    					TrascodificaASUpdate.bundle.getString("updater.admin"), TrascodificaASUpdate.bundle.getString("updater.agg"),
    					JOptionPane.INFORMATION_MESSAGE);
    			return UpdateResult.UPD_ERROR;
    		}
		}

		// Each flag records which check found a new version, and together they decide between DONE
		// and NONE at the end.
		boolean hasUpdaterUpdatedVersion = false, hasSoftwareUpdatedVersion = false, hasInstallerUpdatedVersion = false;
		
		if(Platform.isWindows() || Platform.isLinux() || Platform.isMac()) {
			
			// Prima si tenta l'aggiornamento dell'updater
			boolean update = UpdaterUtils.haveNewVersion(this.updaterPath, this.updaterUrl,this.conf,null);
			if (update) {
				// Set before asking, but a refusal returns CANCELED right away, so this flag only
				// leads to DONE once the updater task has been started.
				hasUpdaterUpdatedVersion = true;
				final int answ = JOptionPane.showConfirmDialog(this.parent,
            			TrascodificaASUpdate.bundle.getString("updater.aggque"), TrascodificaASUpdate.bundle.getString("updater.agg"), JOptionPane.YES_NO_OPTION);
                if (answ != JOptionPane.YES_OPTION)
                	return UpdateResult.UPD_CANCELED;
                else {
                	this.updaterPending = true;
                	this.installerPending = false;
                	// Same task body as in performUpdate: it sets updaterUpdated only after
                	// prepareImage and applyUpdate both succeed.
                	this.worker = new DownloadWorker(null, new java.lang.Runnable() {
                	    @Override
                	    public final void run() {
                	    	log.info("Update the updater");
                	    	try {
                	    		UpdaterUtils.prepareImage(updaterPath, downloadPath, updaterUrl,conf);
                	    		UpdaterUtils.applyUpdate(updaterPath,downloadPath,null);
                	    		updaterUpdated = true;
                	    		worker.chiudi();
                	    	} catch (Exception ex) {
                	    		worker.chiudi();
                				JOptionPane.showMessageDialog(parent,TrascodificaASUpdate.bundle.getString("updater.erragg")+"\n"+ex.getMessage());
                				updaterUpdated = false;
                				updaterStepFailed = true;
                				log.error("Errore aggiornamento"+ex.getMessage());
                			}
                	    }
                	},this);
					this.worker.apri(true);
					// If updaterUpdated is still false here, because the task failed or has not
					// finished, the method returns SILENTERROR and neither the installer nor the
					// application is checked.
					if (! updaterUpdated)
						return UpdateResult.UPD_SILENTERROR;
                }
			}
        	
        	// Si tenta l'aggiornamento del software
    		
    		hasInstallerUpdatedVersion = UpdaterUtils.haveNewInstallerVersion(this.appsPath, this.appsUrl,this.conf);
    		// As in performUpdate, the application check further down is skipped once an
    		// installer update has started. Each branch builds its own worker in turn.
    		if (hasInstallerUpdatedVersion) {

        		// After a successful updater update the installer starts without asking; otherwise
        		// a refusal returns CANCELED.
        		if (!updaterUpdated) {
            		final int answ = JOptionPane.showConfirmDialog(this.parent,
            				TrascodificaASUpdate.bundle.getString("updater.aggque"), TrascodificaASUpdate.bundle.getString("updater.agg"), JOptionPane.YES_NO_OPTION);
                    if(answ != JOptionPane.YES_OPTION)
                    	return UpdateResult.UPD_CANCELED;
            	}
            	
            	// installerPending tells prepareDownloadMap to fetch the installer, into the home
            	// folder unless a custom download folder is set.
            	this.installerPending = true;
            	this.updaterPending = false;
            	this.worker = new DownloadWorker(null, new java.lang.Runnable() {
            	    @Override
            	    public final void run() {
            	    	log.info("Update from installer");
            	    	try {
            				worker.chiudi();
            				final int reallyanswer = JOptionPane.showConfirmDialog(
            						parent, TrascodificaASUpdate.bundle.getString("updater.aggres"),
            						TrascodificaASUpdate.bundle.getString("updater.agg"), JOptionPane.YES_NO_OPTION);
            				if (reallyanswer != JOptionPane.YES_OPTION) {
            					return;
            				}

            				// This task has no non-Windows launch, so on Linux or Mac a found
            				// installer only reaches this log line, yet the method still returns
            				// DONE.
            				if(!Platform.isWindows()) {
                				log.info("ERRORE: Il sistema operativo non è Windows");
                				return;
                			}

            				// updaterPath ends in a separator, and downloadPath is read when the
            				// task runs, after any change prepareDownloadMap made.
            				final File fp = new File(updaterPath + "updater.exe");
            				log.info("Updater: " + fp.getCanonicalPath() + "... (vedi dettagli log dell'app lanciata)");
            				log.info("Caller name: " + UpdateConf.getUpdateCallerName());
            				log.info("installer path: " + (new File(downloadPath)).getCanonicalPath() + UpdaterUtils.getInstallerName());
            				log.info("Log dir path: " + UpdateConf.getLogDirPath());
            				log.info("Log name prefix: " + UpdateConf.getLogNamePrefix());

            				// avvia l'installer
            				String command = fp.getCanonicalPath() + " --appname \"" + UpdateConf.getUpdateCallerName() + "\""
            						+ " --installer \"" + (new File(downloadPath)).getCanonicalPath() + File.separator
            						+ UpdaterUtils.getInstallerName() + "\"" 
            						+ " --logdir \"" + UpdateConf.getLogDirPath() + "\""
            						+ " --logname \"" + UpdateConf.getLogNamePrefix() + "\"";
            				log.info("Launch: " + command);

            				// Without updater.exe nothing is launched and the application keeps
            				// running, with only a log line left.
            				if (fp.exists()) {

            					ApplicationUtils.launch(fp.getCanonicalPath(), " --appname \"" + UpdateConf.getUpdateCallerName() + "\""
            							+ " --installer \"" + (new File(downloadPath)).getCanonicalPath() + File.separator
            							+ UpdaterUtils.getInstallerName() + "\"" 
            							+ " --logdir \"" + UpdateConf.getLogDirPath() + "\""
            							+ " --logname \"" + UpdateConf.getLogNamePrefix() + "\"");

            					// Spegni l'applicazione
            					parent.exit();
            				} else {
                				log.info("ERRORE: " + fp.getCanonicalPath() + " non trovata!");
                			}
            	    	} catch (Exception ex) {
            	    		// chiudi may run twice, once at the start of the try and again here.
            	    		worker.chiudi();
            				JOptionPane.showMessageDialog(parent,TrascodificaASUpdate.bundle.getString("updater.erragg")+"\n"+ex.getMessage());
            				log.error("Errore aggiornamento"+ex.getMessage());
            			}
            	    }
            	},this);
            	
				this.worker.apri(true);
    		}
    		
        	
        	// The disabled list is read on every path through this branch, but it matters only
        	// when no installer update was found.
        	List<String> disabledList = null;
			File df = new File(this.appsPath+"/disabled.info");
			if(df.exists()) {
				disabledList = Files.readAllLines(df.toPath());
			}
    		
    		// Si tenta l'aggiornamento del software
    		hasSoftwareUpdatedVersion = !hasInstallerUpdatedVersion && UpdaterUtils.haveNewVersion(this.appsPath, this.appsUrl,this.conf,disabledList);
    		if (hasSoftwareUpdatedVersion) {
    			// As with the installer, a successful updater update skips the question, and a
    			// refusal returns CANCELED.
    			if (! updaterUpdated) {
    				final int answ = JOptionPane.showConfirmDialog(this.parent,
                			TrascodificaASUpdate.bundle.getString("updater.aggque"), TrascodificaASUpdate.bundle.getString("updater.agg"), JOptionPane.YES_NO_OPTION);
    				if (answ != JOptionPane.YES_OPTION)
    					return UpdateResult.UPD_CANCELED;
    			}
    				
    			// Both flags false make prepareDownloadMap build the application map from appsPath
    			// and appsUrl.
    			this.installerPending = false;
    			this.updaterPending = false;
    			this.worker = new DownloadWorker(null, new java.lang.Runnable() {
            	    @Override
            	    public final void run() {
            	    	log.info("Update the software");
            	    	try {
            				worker.chiudi();
            				final int reallyanswer = JOptionPane.showConfirmDialog(
            						parent, TrascodificaASUpdate.bundle.getString("updater.aggres"),
            						TrascodificaASUpdate.bundle.getString("updater.agg"), JOptionPane.YES_NO_OPTION);
            				if (reallyanswer != JOptionPane.YES_OPTION) {
            					return;
            				}
            				
            				final File fp;
            				// Windows uses updater.exe; every other system uses updater.sh, run
            				// through sh below.
            				if(Platform.isWindows())
            					fp = new File(updaterPath+"updater.exe");
            				else	
            					fp = new File(updaterPath+"updater.sh");
            				
            				log.info("Updater: " + fp.getCanonicalPath() + "... (vedi dettagli log dell'app lanciata)");
            				// Calcolo path canonico di Apps
            				log.info("Canonical path to Apps folder: \"" + (new File(appsPath)).getCanonicalPath() + "\"");
            				// Nome dell'applicazione chiamante passato al processo aggiornatore
            				log.info("Caller name: " + UpdateConf.getUpdateCallerName());
            				// Vecchia bitversion del chiamante passata al processo aggiornatore
        					log.info("bitversion: "+prevBitVersion);
            				log.info("Log dir path: " + UpdateConf.getLogDirPath());
            				log.info("Log name prefix: " + UpdateConf.getLogNamePrefix());
            				log.info("Canonical path to download folder: " + (new File(downloadPath)).getCanonicalPath());
            				// A missing updater program ends the task with nothing launched and
            				// without calling parent.exit().
            				if(!fp.exists()) {
                				log.info("ERRORE: " + fp.getCanonicalPath() + " non trovata!");
                				return;
                			}
            				
            				// lancia l'updater
            				if(Platform.isWindows()) {
	        					// The positional order must match what the launched updater
	        					// expects: apps folder, caller name, previous bitversion, log
	        					// folder, log name prefix, download folder.
	        					String command = "\"" + (new File(appsPath)).getCanonicalPath() + "\" " + UpdateConf.getUpdateCallerName() + " " + prevBitVersion + " \""
	        							+ UpdateConf.getLogDirPath() + "\" " + UpdateConf.getLogNamePrefix() + " \"" + (new File(downloadPath)).getCanonicalPath() + "\" ";
	        					ApplicationUtils.launch(fp.getCanonicalPath(), command);
            				} else {
            					// Separate array items need no quoting. exec does not wait for the
            					// script before parent.exit() runs.
            					String[] arrayCom = new String[] {"sh",fp.getCanonicalPath(),(new File(appsPath)).getCanonicalPath() , UpdateConf.getUpdateCallerName(),prevBitVersion,UpdateConf.getLogDirPath(),UpdateConf.getLogNamePrefix(),(new File(downloadPath)).getCanonicalPath()};
            					Runtime.getRuntime().exec(arrayCom);
            				}
        					// Termina il processo chiamante
        					parent.exit();
            	    	} catch (Exception ex) {
            	    		worker.chiudi();
            				JOptionPane.showMessageDialog(parent,TrascodificaASUpdate.bundle.getString("updater.erragg")+"\n"+ex.getMessage());
            				log.error("Errore aggiornamento"+ex.getMessage());
            			}
            	    }
            	},this);
            	
				this.worker.apri(true);
        	}
        		
        } else { // altri sistemi operativi
			// Other systems only get a notice here, so the method returns DONE only from the
			// supported branch and NONE from this one.
			List<String> disabledList = null;
			File df = new File(this.appsPath+"/disabled.info");
			if(df.exists()) {
				disabledList = Files.readAllLines(df.toPath());
			}
			
			if (UpdaterUtils.haveNewVersion(this.appsPath, this.appsUrl,this.conf,disabledList)) {
				JOptionPane.showMessageDialog(this.parent, TrascodificaASUpdate.bundle.getString("updater.upd"));
			}
		}
		
		// The installer result is counted as well.
		// UPD_DONE means an update was found and its worker started; it does not report the
		// worker's outcome.
		if (hasUpdaterUpdatedVersion || hasInstallerUpdatedVersion || hasSoftwareUpdatedVersion)
			return UpdateResult.UPD_DONE;
		else
			return UpdateResult.UPD_NONE;		
	}
	
	
	/**
	 * Chooses the map from the pending flags, with installerPending checked first, then
	 * updaterPending, then the application files. Returns null when preparing fails.
	 */
	public Map<String,UpdaterUtils.DownloadFile> prepareDownloadMap() {
		Map<String,UpdaterUtils.DownloadFile> map = null;
		try {
			if (this.installerPending) {
				String cSPath;
				// senza cartella personalizzata si scarica nella home dell'utente
				if ((cSPath = System.getProperty("updater.customDownloadFolder")) == null || cSPath.isEmpty() || cSPath.length()<=3)
					this.downloadPath = System.getProperty("user.home");
				// The folder test mirrors the constructor's, so with no custom folder downloadPath
				// becomes the home folder. It stays there for this instance, and
				// downloadFileFromURL then refuses to empty it.
				map = UpdaterUtils.prepareInstallerMap(this.appsPath,downloadPath,this.appsUrl,this.conf);
				// Cleared so that a later call falls through to the application map, since
				// updaterPending is already false alongside it.
				this.installerPending = false;
				
			} else if (this.updaterPending) {
				// The updater map downloads into the same downloadPath that the updater task then
				// passes to prepareImage and applyUpdate.
				map = UpdaterUtils.prepareDownloadMap(this.updaterPath,this.downloadPath,this.updaterUrl,this.conf);
				
			} else
				map = UpdaterUtils.prepareDownloadMap(this.appsPath, this.downloadPath, this.appsUrl,this.conf);
		} catch (Exception ex) {
			// On any exception the map stays null; the worker is closed and the error shown before
			// that null is returned, so callers must handle null.
			log.error("Errore aggiornamento metodo prepareDownloadMap()"+ex.getMessage());
			this.worker.chiudi();
			JOptionPane.showMessageDialog(this.parent,TrascodificaASUpdate.bundle.getString("updater.erragg")+"\n"+ex.getMessage());
		}

		return map;
	}
	
	/**
	 * Makes up to three attempts; only IOException is retried. Returns false only when the user
	 * refuses a further try after the last failure, and the download folder, unless it is the
	 * home folder, is emptied first.
	 */
	public boolean downloadFileFromURL(UpdaterUtils.DownloadFile resource,DownloadProgressNotifier cb) {
		// Counts attempts within one round; the user can extend the loop after the last one.
		int MAX_FAIL = 3;
		boolean res = true;
		for (int i=0; i<MAX_FAIL; ++i) {
		    try {
		    	// A success ends the loop at once with true, whatever attempts failed before.
		    	UpdaterUtils.downloadFileFromURL2(resource, this.conf,cb);
		    	res = true;
		    	break;
		    } catch (IOException ex) {
		    	log.error("Errore aggiornamento metodo downloadFileFromURL2: "+ex.getMessage());
		    	// Only the failure at index 2, the third attempt, asks the user; earlier failures
		    	// are just logged and retried.
		    	if (i == MAX_FAIL - 1) {
		    		this.worker.progressToBack();
		    		String msg = String.format(TrascodificaASUpdate.bundle.getString("updater.downloadErrorRetry"), resource.getStrUrl());
		    		String title = TrascodificaASUpdate.bundle.getString("updater.warning");
		    		int choice = JOptionPane.showConfirmDialog(parent, msg, title, JOptionPane.YES_NO_OPTION,JOptionPane.QUESTION_MESSAGE);

		    		// On yes, i is set to 1 and the loop's ++i makes it 2, the last index, so
		    		// exactly one more attempt runs. If that fails too, the same question comes
		    		// back, so the user can keep retrying one attempt at a time.
		    		if (JOptionPane.YES_OPTION == choice) {
		    			// un solo ulteriore tentativo
		    			i=1;
		    			this.worker.progressToFront();
		    			log.info("Nuovo tentativo richiesto dall'utente");
		    			continue;
		    		}
		        	log.info("Eliminazione della cartella "+this.downloadPath);
		    		// The folder is not emptied when it is the home folder, as after
		    		// prepareDownloadMap for an installer. File.equals compares the path text, so
		    		// a home folder written another way would not match.
		    		if (! new File(this.downloadPath).equals(new File(System.getProperty("user.home")))
		    				&& ! FileUtils.emptyDir(new File(this.downloadPath), false))
		            	log.error("Errore nell'eliminazione della cartella update di download!");
		    		// After a refusal i is already 2, so the loop ends and false is returned.
		    		res = false;
		    	}
		    }
		}
		// Retried failures leave res untouched, so it is false only after a refusal.
		return res;
	}
}
