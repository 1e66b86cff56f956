/*
 * Starts the desktop application from the command line. main parses the arguments into an optional
 * configuration file, one of the options commands and, for the multi-sign commands, output folder,
 * copy folder, delete and button flags, then builds a FileProtector. The eight-argument
 * constructor sets up logging, the smart-card library on Linux, the configuration file, look and
 * feel, fonts, the output log and the language bundle, checks the environment, then starts a
 * LoginThread and builds the FPMainFrame. The init semaphore orders that startup: initFP blocks
 * until the constructor releases it after assigning frame. showFP then centres the frame and
 * either runs the chosen command or shows the window with its start-up checks.
 */
package it.sellatec.ellips.fp;

import com.sun.jna.Platform;

import it.sellatec.ellips.capi.update.UpdateManagerThread;
import it.ralvanex.ca.pkcs11.PKCS11Utils;
import it.ralvanex.ca.utils.ApplicationUtils;
import it.ralvanex.ca.utils.CompilationOption;
import it.ralvanex.ca.utils.logging.ArubaSignLogger;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.concurrent.Semaphore;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

public class FileProtector
{
  /**
   * Main window; stays null until the end of the constructor's startup block, so every error path
   * tests it before calling closePS, and initFP and showFP return early when it is missing.
   */
  FPMainFrame frame;
  /**
   * Path that came with the command option; showFP passes it to the chosen frame command as the
   * file or directory to work on.
   */
  private String inpFileName = null;
  /**
   * Configuration file path: the constructor argument, or fp_init.cfg in the users' home folder
   * when that argument is null.
   */
  private String cfgFileName;
  /**
   * targetDir, copyDir, deleteOriginal and disableButton are set only for the four multi-sign
   * options and are passed unchanged to signMulti in showFP.
   */
  String targetDir = null;
  String copyDir = null;
  boolean deleteOriginal = false;
  boolean disableButton = false;

  /**
   * These version strings are compared as plain strings with java.version in checkEnv, character
   * by character, not as numbers.
   */
  protected static final String JAVA_8_VER = "1.8";
  protected static final String JAVA_MIN_VER = "1.5";
  private static final String API_MIN_VER = "3.2.1";

  /**
   * One flag per entry of options; since option is matched against distinct entries, the
   * constructor sets at most one of them to true.
   */
  private boolean cmdVerifyFile = false;
  private boolean cmdP7SignFile = false;
  private boolean cmdP7RemoteSignFile = false;
  private boolean cmdPDFSignFile = false;
  private boolean cmdTSRVerifyFile = false;
  private boolean cmdSignDir = false;
  private boolean cmdSignMulti = false;
  private boolean cmdRemoteSignMulti = false;
  private boolean pdfcmdSignMulti = false;
  private boolean xmlcmdSignMulti = false;
  private boolean cmdVerifyDir = false;
  private boolean cmdCiphFile = false;
  private boolean cmdDeciphDir = false;

  /**
   * Both are created with zero permits near the end of the constructor; init is released only once
   * frame has been assigned.
   */
  private Semaphore login;
  private Semaphore init;

  /**
   * Appends one line, day/month/year hours:minutes:seconds:milliseconds followed by step, to a
   * fixed log file. The writer is opened in append mode on each call, so earlier lines are kept,
   * and it is closed in finally even when the write fails. I/O errors are only logged, never
   * thrown.
   */
  public static void evalTimeLog(String step)
  {
    BufferedWriter logWriter = null;
    try
    {
      DateFormat dateFormat = new SimpleDateFormat("dd/MM/yy HH:mm:ss:SSS");
      Date today = Calendar.getInstance().getTime();
      String logDate = dateFormat.format(today);
      logWriter = new BufferedWriter(new FileWriter("c:\\canc\\timeLog.txt", true));
      logWriter.append(logDate + " " + step + "\n");
    }
    catch (IOException ex)
    {
      ArubaSignLogger.get().info(ex.getMessage(), ex);
    }
    finally
    {
      try
      {
        if (logWriter != null)
          logWriter.close();
      }
      catch (IOException ex)
      {
        ArubaSignLogger.get().info(ex.getMessage(), ex);
      }
    }
  }

  /**
   * Walks the component tree depth first and calls updateUI on every JComponent below c, and on c
   * itself only when includeParent is true. Children that are not JComponents are skipped,
   * together with everything beneath them.
   */
  public static void refreshUI(JComponent c, boolean includeParent)
  {
      if(includeParent){
          c.updateUI();
      }
      for(int i=0;i<c.getComponentCount();i++){
          Component child=c.getComponent(i);
          if(child instanceof JComponent){
              refreshUI((JComponent)child, true);
          }
      }
  }

  /**
   * Interactive start with no command: a null cfgFileName makes the constructor create or reuse
   * fp_init.cfg in the users' home folder.
   */
  public FileProtector()
  {
    this(null, false, null, null);
  }

  /**
   * Uses the given configuration file and starts without a command.
   */
  public FileProtector(String cfgFileName)
  {
    this(cfgFileName, false, null, null);
  }

  /**
   * The index of each entry is the case number in the constructor's switch, so adding or
   * reordering entries must keep both in step. Entries are upper case because callers upper-case
   * the argument before comparing.
   */
  public static final String[] options =
  {
    "-V", "-P7SIGN", "-P7REMOTESIGN", "-PDFSIGN", "-VTS", "-SIGNDIR",
    "-VDIR", "-SIGNMULTI", "-REMOTESIGNMULTI", "-CIPH", "-DECIPHDIR", "-PDFSIGNMULTI","-XMLSIGNMULTI"
  };

  /**
   * Order matters here: logging is set up first, the configuration must be loaded before look and
   * feel, fonts and language are read from it, and the login thread starts before the frame is
   * built. An exception or Error while loading the configuration or building the frame shows a
   * dialog and exits with status 1; a failed checkEnv exits with status 2.
   */
  public FileProtector(String cfgFileName, boolean kman, String inpFileName, String option, String outDir,
      boolean deleteOrig, boolean disableButtons, String copyDir)
  {
    // Sets the smartcardio library property before the PKCS#11 library is loaded below.
    if (Platform.isLinux())
      findLibpcsclite();

    ArubaSignLogger.setDefLogAppName("FileProtector");
    ArubaSignLogger.setDefLogFileName("fp.log");
    // The log folder is FPMainFrame.user_home when it is set and non-empty, otherwise the relative
    // folder fp.users.
    if (FPMainFrame.user_home != null && !FPMainFrame.user_home.isEmpty())
      ArubaSignLogger.setDefLogFolder(FPMainFrame.user_home);
    else
      ArubaSignLogger.setDefLogFolder("fp.users");
    ArubaSignLogger.setDefLogDelete(false);
    ArubaSignLogger.setDefUseLogSubFolder(false);
    ArubaSignLogger.initLogger("fp.users", "fp.log", "FileProtector", false, false);

    try
    {
      PKCS11Utils.getPKCS11(null);
    } catch (Exception e)
    {
      // errors loading the PKCS11 library are ignored here
    }

    String printCommand = null;
    // With no file given, createFpInitCfg sets this.cfgFileName, creating the users' home folder
    // and a default fp_init.cfg if needed; it ends the process itself on failure.
    if (cfgFileName == null) createFpInitCfg();
    else this.cfgFileName = cfgFileName;

    // The option is matched case-insensitively: "-pdfsign" upper-cases to "-PDFSIGN", index 3, and
    // sets cmdPDFSignFile. An option that matches nothing leaves every command flag false and
    // printCommand null, so showFP opens the normal window.
    if (inpFileName != null && option != null)
    {
      this.inpFileName = inpFileName;
      for (int i = 0; i < options.length; i++)
      {
        if (option.toUpperCase().equals(options[i]))
        {
          switch (i)
          {
            case 0:
              cmdVerifyFile = true;
              printCommand = "FP command: VERIFY";
              break;
            case 1:
              cmdP7SignFile = true;
              printCommand = "FP command: P7SIGN";
              break;
            case 2:
              cmdP7RemoteSignFile = true;
              printCommand = "FP command: P7REMOTESIGN";
              break;
            case 3:
              cmdPDFSignFile = true;
              printCommand = "FP command: PDFSIGN";
              break;
            case 4:
              cmdTSRVerifyFile = true;
              printCommand = "FP command: TIMESTAMP-VERIFY";
              break;
            case 5:
              cmdSignDir = true;
              printCommand = "FP command: DIRECTORY-SIGN";
              break;
            case 6:
              cmdVerifyDir = true;
              printCommand = "FP command: DIRECTORY-VERIFY";
              break;
            // Only the multi-sign cases copy the output folder, delete flag, button flag and copy
            // folder; the single-file commands leave those fields at their defaults.
            case 7:
              cmdSignMulti = true;
              targetDir = outDir;
              deleteOriginal = deleteOrig;
              disableButton = disableButtons;
              this.copyDir = copyDir;
              printCommand = "FP command: MULTI-SIGN P7";
              break;
            case 8:
              cmdRemoteSignMulti = true;
              targetDir = outDir;
              deleteOriginal = deleteOrig;
              disableButton = disableButtons;
              this.copyDir = copyDir;
              printCommand = "FP command: REMOTE MULTI-SIGN P7";
              break;
            case 9:
              cmdCiphFile = true;
              printCommand = "FP command: CIPH";
              break;
            case 10:
              cmdDeciphDir = true;
              printCommand = "FP command: DECIPHDIR";
              break;
            case 11:
              pdfcmdSignMulti = true;
              targetDir = outDir;
              deleteOriginal = deleteOrig;
              disableButton = disableButtons;
              this.copyDir = copyDir;
              printCommand = "FP command: MULTI-SIGN PDF";
              break;
            case 12:
              xmlcmdSignMulti = true;
              targetDir = outDir;
              deleteOriginal = deleteOrig;
              disableButton = disableButtons;
              this.copyDir = copyDir;
              printCommand = "FP command: MULTI-SIGN XML";
              break;
            default:
              printCommand = "FP command unknown";
              break;
          }
        }
      }
    }

    Toolkit.getDefaultToolkit().getScreenSize();

    // A load failure shows the dictionary's configuration error dialog and exits with status 1;
    // the outer catches deal with failures while constructing FPConfigFile itself.
    FPConfigFile fpcfg = null;
    try
    {
      fpcfg = new FPConfigFile(this.cfgFileName);
      try
      {
        fpcfg.loadConfigFile();
      } catch (Exception e)
      {
        JOptionPane.showMessageDialog(frame,
            FPMainFrame.dictionary.getString("MainFrame.Message.ErrorCfgFile") + "\n" + e.getMessage(),
            FPMainFrame.dictionary.getString("MainFrame.Title.ErrorCfgFile"), JOptionPane.ERROR_MESSAGE);
        System.exit(1);
      }
    } catch (Exception e)
    {
      JOptionPane.showMessageDialog(new JFrame(),
        e.getMessage(),
        "Critical Error", JOptionPane.ERROR_MESSAGE);
      e.printStackTrace();
      if (frame != null) frame.closePS();
      System.exit(1);
    } catch (Error e)
    {
      JOptionPane.showMessageDialog(new JFrame(),
        e.getMessage(),
        "Critical Error", JOptionPane.ERROR_MESSAGE);
      e.printStackTrace();
      if (frame != null) frame.closePS();
      System.exit(1);
    }
    // Published as the shared static configuration that the rest of startup and the frame read.
    FPMainFrame.cfg = fpcfg;

    // look and feel and font
    try
    {
      GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
      // A class configured under prefs.gui.laf.class wins. Otherwise the os.name prefix picks the
      // system look and feel on Windows, Metal on Linux and Aqua on macOS. Any exception in this
      // block is printed, startup continues, and the font defaults that follow are skipped as
      // well.
      String laf = FPMainFrame.cfg.getElement("prefs.gui.laf" + ".class");
      if (laf == null)
      {
        String os = System.getProperty("os.name");
        if (os.toLowerCase().startsWith("win"))
          laf = UIManager.getSystemLookAndFeelClassName();
        else if (os.toLowerCase().startsWith("linux"))
          laf = "javax.swing.plaf.metal.MetalLookAndFeel";
        else if (os.toLowerCase().startsWith("mac os x"))
          laf = "apple.laf.AquaLookAndFeel";
      }
      UIManager.setLookAndFeel(laf);
      // A font already set elsewhere is kept; otherwise it is built from prefs.gui.font.name and
      // prefs.gui.font.size, with Tahoma as the default name.
      if (FPMainFrame.currentFont == null)
      {
        if (FPMainFrame.cfg != null)
        {
          String element = FPMainFrame.cfg.getElement("prefs.gui.font.name", "Tahoma");
          FPMainFrame.currentFont = new Font(element, Font.PLAIN,
              FPMainFrame.cfg.getIntElement("prefs.gui.font.size", FPConfigFile.DEF_FONT_SIZE));
        }
        else FPMainFrame.currentFont = new Font("Tahoma", Font.PLAIN, 12);
      }
      // Only labels, text fields, text areas and buttons receive the font, through the UIManager
      // defaults.
      UIManager.put("Label.font", FPMainFrame.currentFont);
      UIManager.put("TextField.font", FPMainFrame.currentFont);
      UIManager.put("TextArea.font", FPMainFrame.currentFont);
      UIManager.put("Button.font", FPMainFrame.currentFont);
    } catch (Exception e)
    {
      e.printStackTrace();
    }

    try
    {
      FPMainFrame.cfg = fpcfg;
      String usersDir = DBLogin.getUsersHomeDir(false);
      try
      {
        // The output log path defaults to fp.log in the folder returned by
        // DBLogin.getUsersHomeDir. Failing to open it only prints a warning dialog, and startup
        // continues.
        SaveOutput.start(fpcfg.getElement("log.general.file", usersDir + "fp.log"));
        SaveOutput.setTrace(true);
      } catch (Exception e)
      {
        System.err.println(e.getMessage());
        JOptionPane.showMessageDialog(null,
            FPMainFrame.dictionary.getString("MainFrame.Message.ErrorLogFile") + " "
                + fpcfg.getElement("log.general.file", usersDir + "fp.log"),
            FPMainFrame.dictionary.getString("MainFrame.Title.ErrorLogFile"), JOptionPane.WARNING_MESSAGE);
      }
      SaveOutput.println("\n-----------\nSTART FILEPROTECTOR\n-----------\n");

      // A failed environment check ends the process with status 2, before the language bundle is
      // chosen and before the login thread is started.
      if (!checkEnv()) System.exit(2);

      SaveOutput.println("Starting FP with JVM version " + System.getProperty("java.version"));

      try
      {
        // On macOS, outside test builds, the SSL trust store is set to a cacerts file one level
        // above the application folder, or to cacerts in the working directory when the
        // application path is blank. Any exception here exits with status 2.
        if (Platform.isMac() && !CompilationOption.test)
        {
          String cacerts = "";
          if (ApplicationUtils.getAppPath().trim().equals(""))
            cacerts = "cacerts";
          else
            cacerts = ApplicationUtils.getAppPath("FileProtector") + File.separator + ".." + File.separator
                + "cacerts";
          System.setProperty("javax.net.ssl.trustStore", cacerts);
        }
      } catch (Exception ex)
      {
        System.exit(2);
      }

      // The language code is matched by prefix after upper-casing, so "en_GB" selects English.
      // Anything not starting with EN or DE, including the default IT, uses the Italian bundle.
      String guiLan = fpcfg.getElement("prefs.gui.language", "IT");
      ApiMessages.setLan(guiLan);
      if (guiLan.toUpperCase().startsWith("EN"))
        FPMainFrame.dictionary = ResourceBundle.getBundle("it.sellatec.ellips.fp.Dictionary-EN");
      else if (guiLan.toUpperCase().startsWith("DE"))
        FPMainFrame.dictionary = ResourceBundle.getBundle("it.sellatec.ellips.fp.Dictionary-DE");
      else
        FPMainFrame.dictionary = ResourceBundle.getBundle("it.sellatec.ellips.fp.Dictionary-IT");

      // The command details are written to the output log only when a command was requested on the
      // command line.
      if (inpFileName != null && option != null)
      {
        SaveOutput.println("system file encoding is " + System.getProperty("file.encoding"));
        SaveOutput.println(printCommand);
        SaveOutput.println("FP input file: " + this.inpFileName);
        SaveOutput.println("deleteOriginal: " + deleteOriginal);
      }

      // Both semaphores start with zero permits. The login thread is started before the main frame
      // is built, and init is released only after frame has been assigned; initFP waits for it.
      login = new Semaphore(0);
      init = new Semaphore(0);
      // The login thread receives this instance and the kman flag, and is started while the frame
      // is still null.
      LoginThread loginThread = new LoginThread(this, kman);
      loginThread.start();
      frame = new FPMainFrame();
      init.release();
    } catch (Exception e)
    {
      // frame may still be null here when building it threw, hence the null check before closePS.
      JOptionPane.showMessageDialog(new JFrame(),
        e.getMessage(),
        "Critical Error", JOptionPane.ERROR_MESSAGE);
      e.printStackTrace();
      if (frame != null) frame.closePS();
      System.exit(1);
    } catch (Error e)
    {
      JOptionPane.showMessageDialog(new JFrame(),
        e.getMessage(),
        "Critical Error", JOptionPane.ERROR_MESSAGE);
      e.printStackTrace();
      if (frame != null) frame.closePS();
      System.exit(1);
    }
  }

  /**
   * Four-argument form: no output or copy folder, originals kept and buttons enabled.
   */
  public FileProtector(String cfgFileName, boolean kman, String inpFileName, String option)
  {
    this(cfgFileName, kman, inpFileName, option, null, false, false, null);
  }

  /**
   * INIT_OK means success, INIT_ERR1 that an exception or Error was caught, INIT_ERR2 that
   * frame.init returned false, and INIT_NOFRAME that no frame was ever assigned.
   */
  public enum initResult
  {
    INIT_OK,
    INIT_ERR1,
    INIT_ERR2,
    INIT_NOFRAME
  };

  /**
   * Runs frame.init(true) once the constructor has released init. Every failure shows a dialog and
   * calls closePS when a frame exists, and the outcome is returned as an initResult instead of
   * ending the process.
   */
  public initResult initFP()
  {
    try
    {
      // The login thread starts before the constructor builds the frame: wait until init is
      // released after frame is assigned, and hand the permit back for later callers.
      init.acquireUninterruptibly();
      init.release();
      // Guards against a frame that was never assigned.
      if (frame == null) return initResult.INIT_NOFRAME;
      if (!frame.init(true))
      {
        frame.closePS();
        JOptionPane.showMessageDialog(new JFrame(), "Unable to initialize the application",
            "Critical Error", JOptionPane.ERROR_MESSAGE);
        return initResult.INIT_ERR2;
      }
    } catch (Exception e)
    {
      JOptionPane.showMessageDialog(new JFrame(),
        e.getMessage(),
        "Critical Error", JOptionPane.ERROR_MESSAGE);
      e.printStackTrace();
      if (frame != null) frame.closePS();
      return initResult.INIT_ERR1;
    } catch (Error e)
    {
      JOptionPane.showMessageDialog(new JFrame(),
        e.getMessage(),
        "Critical Error", JOptionPane.ERROR_MESSAGE);
      e.printStackTrace();
      if (frame != null) frame.closePS();
      return initResult.INIT_ERR1;
    }
    return initResult.INIT_OK;
  }

  /**
   * Resolves the users' home folder from the alternateUserHome system property or
   * FPConfigFile.DEF_USERS_HOME and creates it when absent. It then points cfgFileName at
   * fp_init.cfg inside that folder and writes the default copy only when that file does not exist
   * yet, so an existing file is never overwritten. A path that exists as a plain file, or any
   * exception, ends the process with status 1.
   */
  private void createFpInitCfg()
  {
    String usersDir = null;
    try
    {
      // variabile di sistema alternateUserHome: se presente sostituisce la home utenti di default
      String altPath = System.getProperty("alternateUserHome", null);
      if (altPath != null) usersDir = altPath;
      else usersDir = FPConfigFile.DEF_USERS_HOME;
      File defaultUserHomeDirectory = new File(usersDir);
      if (defaultUserHomeDirectory.exists())
      {
        if (defaultUserHomeDirectory.isFile())
        {
          JOptionPane.showMessageDialog(new JFrame(),
              FPConfigFile.DEF_USERS_HOME + " already exists but is not a directory",
              "Critical error", JOptionPane.ERROR_MESSAGE);
          System.exit(1);
        }
      } else defaultUserHomeDirectory.mkdirs();
    } catch (Exception e)
    {
      e.printStackTrace();
      JOptionPane.showMessageDialog(new JFrame(),
          "Exception " + e.getMessage() + " setting users' home directory: " +
              FPConfigFile.DEF_USERS_HOME,
          "Critical error", JOptionPane.ERROR_MESSAGE);
      System.exit(1);
    }
    // A folder X without a trailing separator gets one, so the name becomes X, separator,
    // fp_init.cfg rather than X fused directly with fp_init.cfg.
    if (!usersDir.endsWith(FPMainFrame.FILE_SEP)) usersDir += FPMainFrame.FILE_SEP;
    cfgFileName = usersDir + "fp_init.cfg";
    try
    {
      if (!new File(cfgFileName).exists()) saveDefaultInitCfg();
    } catch (Exception e)
    {
      e.printStackTrace();
      JOptionPane.showMessageDialog(new JFrame(),
          "Cannot write default FP General Configuration file: " + e.getMessage(),
          "Errore critico", JOptionPane.ERROR_MESSAGE);
      System.exit(1);
    }
  }

  /**
   * These messages use the Italian bundle whatever the configured language, because the configured
   * bundle is loaded only after checkEnv returns.
   */
  private boolean checkEnv()
  {
    SaveOutput.println("Checking JVM version...");
    // check java version
    ResourceBundle dictionary = ResourceBundle.getBundle("it.sellatec.ellips.fp.Dictionary-IT");
    String javaVer = System.getProperty("java.version");
    // Lexical comparison: "1.4.2" sorts before "1.5", so it fails and the constructor exits with
    // status 2, while "1.8.0_201" passes.
    if (javaVer.compareTo(JAVA_MIN_VER) < 0)
    {
      SaveOutput.println("Java version " + javaVer + " unsupported");
      JOptionPane.showMessageDialog(new JFrame(),
          dictionary.getString("MainFrame.Message.ErrorJavaVerPref") + javaVer
              + dictionary.getString("MainFrame.Message.ErrorJavaVerSuff") + " "
              + JAVA_MIN_VER,
          dictionary.getString("MainFrame.Title.ErrorEnv"), JOptionPane.ERROR_MESSAGE);
      return false;
    }
    else SaveOutput.println("Java version is " + javaVer);

    // Load sunjce_provider.jar file importing it in java classpath
    String sunJce = System.getProperty("java.home") + "/lib/ext/sunjce_provider.jar";
    try
    {
      // ClassPathHacker adds the jar at runtime; a missing jar is only logged, and the check goes
      // on.
      ClassPathHacker.addFile(sunJce);
    } catch (IOException e1)
    {
      ArubaSignLogger.get().info("File " + sunJce + " " + dictionary.getString("MainFrame.Unfound"), e1);
      e1.printStackTrace();
    }

    // Load sunec.jar file importing it in java classpath

    if (javaVer.compareTo(JAVA_8_VER) >= 0){
	    // Reached only when the version string sorts at or after "1.8"; a missing sunec.jar is
	    // logged in the same way as sunjce_provider.jar above.
	    sunJce = System.getProperty("java.home") + "/lib/ext/sunec.jar";
	    try
	    {
	      ClassPathHacker.addFile(sunJce);
	    	SaveOutput.println("sunec.jar found and loaded.");
	    } catch (IOException e1)
	    {
	      ArubaSignLogger.get().info("File " + sunJce + " " + dictionary.getString("MainFrame.Unfound"), e1);
	      e1.printStackTrace();
	    }
    }

    // The launcher file is looked up in the working directory, and its update result becomes
    // checkEnv's result, so a refused update stops startup.
    File file = new File("." +File.separator+ "FileProtector.lap");
    return updateFileProtectorLAP(file);
  }

  /**
   * Runs only on Windows. It reads the file line by line, replaces an ext-dirs line that lacks the
   * lib entry with the fixed value, and turns any class-path line without jaccess.jar into a lone
   * "#". It rewrites the whole file only if some line changed. It returns false only when a change
   * is needed and isAdmin returns false or throws; a missing file, no change and I/O errors all
   * return true.
   */
  private boolean updateFileProtectorLAP(File lapFile)
  {
    if (!Platform.isWindows())
      return true;
    SaveOutput.println("updateFileProtectorLAP ...");

    if (lapFile == null)
    {
      SaveOutput.println("FileProtectorLAP not found");
      return true;
    }

    if(!lapFile.exists())
    {
      SaveOutput.println("FileProtectorLAP not found");
      return true;
    }

    try
    {
      boolean changedline = false;
      String line = "";
      String text = "";
      BufferedReader reader = new BufferedReader(new FileReader(lapFile));
      try
      {
      // For example "-Djava.ext.dirs=${SELF_HOME}" becomes
      // "-Djava.ext.dirs=${SELF_HOME};${SELF_HOME}\lib", while a line that already contains that
      // value is kept as it is.
      while((line = reader.readLine()) != null)
      {
        if(line.startsWith("-Djava.ext.dirs=${SELF_HOME}") &&
            line.indexOf("-Djava.ext.dirs=${SELF_HOME};${SELF_HOME}\\lib")== -1)
        {
          line = "-Djava.ext.dirs=${SELF_HOME};${SELF_HOME}\\lib";
          changedline = true;
          SaveOutput.println("FileProtectorLAP needs update ...");
        }

        if (line.startsWith("-Djava.class.path=") &&
            line.indexOf("jaccess.jar") == -1)
        {
          line = "#";
          changedline = true;
          SaveOutput.println("FileProtectorLAP needs update ...");
        }
        // Every line, changed or not, is collected with a CRLF ending, so the rewrite keeps all
        // the other lines in their original order.
        text += line+"\r\n";
      }
      } finally
      {
        // The reader is closed before the same file is reopened for writing further down.
        reader.close();
      }
      if (changedline) {
        SaveOutput.println("updating FileProtectorLAP ...");

        try{
          // Rights are checked on the working directory, where the launcher file lives; both a
          // false result and any exception lead to the error dialog.
          if (!UpdateManagerThread.isAdmin("."))
          {
            throw new Exception("Admin Priviledges are need to update applications");
          }
        }catch(Exception e)
        {
          JOptionPane.showMessageDialog(new JFrame()
              ,"Admin Priviledges are need to update FileProtectorLAP", "Error",
              JOptionPane.ERROR_MESSAGE);
          return false;
        }
        // Writes to the fixed relative path, which is the same file checkEnv passed in as lapFile.
        FileWriter writer = new FileWriter("." +File.separator+ "FileProtector.lap");
        try
        {
          writer.write(text);
        } finally
        {
          writer.close();
        }

        return true;
      } else
      {
        SaveOutput.println("FileProtectorLAP do not need update ...");
        return true;
      }
    } catch (IOException ioe)
    {
      ioe.printStackTrace();
      return true;
    }
  }

  /**
   * The default init config is taken from the first available source: the file named by the -DEBUG
   * command line, then the resource next to this class, then the copy under the application's
   * ../lib/it/sellatec/ellips/fp folder. If that last file is missing, FileNotFoundException
   * reaches the caller.
   */
  private void saveDefaultInitCfg() throws Exception
  {
    // resource name for default FP init cfg file
    String defaultFpInit = "default_fp_init.cfg";
    InputStream input = null;
    // get input stream of default_fp_init.cfg: file given on the command line,
    // otherwise resource from application jar
    if (!FPMainFrame.CMDLINE_DefaultInitFpCfg.isEmpty())
        input = new FileInputStream(FPMainFrame.CMDLINE_DefaultInitFpCfg);
    else
    input = getClass().getResourceAsStream(defaultFpInit);

    // input is null only when the classpath resource is missing; a missing command-line file
    // throws FileNotFoundException instead of falling back.
    if (input == null)
    {
      // load resource as static resource inside lib/it/sellatec/ellips/fp
      String path = ApplicationUtils.getAppPath("FileProtector") + File.separator +
          ".." + File.separator + "lib" + File.separator + "it" + File.separator +
          "sellatec" + File.separator + "ellips" + File.separator + "fp" + File.separator +
          defaultFpInit;
      input = new FileInputStream(path);
    }

    // get output stream of user's home directory
    FileOutputStream fout = new FileOutputStream(cfgFileName);
    // Copies in 4096-byte chunks until read reports end of stream. Any exception propagates to
    // createFpInitCfg, which shows a dialog and exits with status 1.
    byte[] buf = new byte[4096];
    int len = 0;
    // copy input stream into output stream to user's home directory
    while ((len = input.read(buf)) > 0) fout.write(buf, 0, len);
    input.close();
    fout.close();
  }

  /**
   * Does nothing when there is no frame. The size is clamped to the screen only for the position
   * calculation, because getSize returns a copy. Screen 1920x1080 with frame 800x600 gives
   * location (560, 240); a frame 2000 wide is treated as 1920, giving x = 0.
   */
  public void showFP(boolean kMan)
  {
    if (frame == null) return;
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    frame.pack();
    Dimension frameSize = frame.getSize();
    if (frameSize.height > screenSize.height) frameSize.height = screenSize.height;
    if (frameSize.width > screenSize.width) frameSize.width = screenSize.width;
    frame.setLocation((screenSize.width - frameSize.width) / 2,
        (screenSize.height - frameSize.height) / 2);

    // Key manager mode takes precedence over any command. The test order here differs from the
    // options order, but at most one command flag can be set, so the order does not change which
    // command runs.
    if (kMan) frame.keyManager(true);
    else if (cmdVerifyFile) frame.cmdFileVerify(inpFileName);
    else if (cmdP7SignFile) frame.cmdP7SignFile(inpFileName);
    else if (cmdP7RemoteSignFile) frame.cmdP7RemoteSignFile(inpFileName);
    else if (cmdPDFSignFile) frame.cmdPDFSignFile(inpFileName);
    else if (cmdTSRVerifyFile) frame.cmdTSRVerifyFile(inpFileName);
    else if (cmdCiphFile) frame.cmdCiphFile(inpFileName);
    else if (cmdDeciphDir) frame.cmdDecryptDirectory(inpFileName);
    else if (cmdSignDir) frame.cmdP7SignDir(inpFileName);
    else if (cmdVerifyDir) frame.cmdVerifyDir(inpFileName);

    // signMulti type: 1 = P7, 2 = PDF, 3 = XML
    else if (cmdSignMulti)
      frame.signMulti(1, inpFileName, targetDir, deleteOriginal, disableButton, copyDir, false);
    else if (cmdRemoteSignMulti)
      frame.signMulti(1, inpFileName, targetDir, deleteOriginal, disableButton, copyDir, true);
    else if (pdfcmdSignMulti)
      frame.signMulti(2, inpFileName, targetDir, deleteOriginal, disableButton, copyDir, false);
    else if (xmlcmdSignMulti)
        frame.signMulti(3, inpFileName, targetDir, deleteOriginal, disableButton, copyDir, false);
    else
    {
      // With no command, the window is shown, followed by the optional how-to dialog, the
      // certificate database check, the application update check (enabled by default) and, for one
      // build profile only, the LDAP updates.
      frame.setVisible(true);
      SaveOutput.println("howto.active: " + FPMainFrame.cfg.getBinElement(FPConfigFile.HOWTO_ACTIVE, false));
      if (FPMainFrame.cfg.getBinElement(FPConfigFile.HOWTO_ACTIVE, false)) frame.howToDialog(this);
      frame.checkUpdateCDB();
      boolean autoUpd = FPMainFrame.cfg.getBinElement(FPConfigFile.AUTO_UPDATE_ENABLED, true);
      if (autoUpd) frame.checkUpdateFP(false);

      // Aggiornamento LDAP DB e LDAP proxy, solo se il build profile è quello della Banca
      if(FPMainFrame.buildProfile == FPMainFrame.BuildProfile.PROFILE_BANCAITALIA)
      {
          FPMainFrame.updateLdapDB();
          FPMainFrame.updateLdapProxyNoHost();
      }
    }
  }

  /**
   * Sets the smartcardio library to the first libpcsclite found (Linux only)
   */
  private static void findLibpcsclite()
  {
      // Paths are tried in a fixed order and the first existing one wins; when none exists, the
      // property is left unset and only a message is printed.
      if (new File("/usr/lib/x86_64-linux-gnu/libpcsclite.so.1").exists())
      {
          System.setProperty("sun.security.smartcardio.library", "/usr/lib/x86_64-linux-gnu/libpcsclite.so.1");
          System.out.println("Load /usr/lib/x86_64-linux-gnu/libpcsclite.so.1");
      } else if (new File("/usr/lib/libpcsclite.so.1").exists())
      {
          System.setProperty("sun.security.smartcardio.library", "/usr/lib/libpcsclite.so.1");
          System.out.println("Load /usr/lib/libpcsclite.so.1");
      } else if (new File("/lib/libpcsclite.so.1").exists())
      {
          System.setProperty("sun.security.smartcardio.library", "/lib/libpcsclite.so.1");
          System.out.println("Load /lib/libpcsclite.so.1");
      } else if (new File("/lib/x86_64-linux-gnu/libpcsclite.so.1").exists())
      {
          System.setProperty("sun.security.smartcardio.library", "/lib/x86_64-linux-gnu/libpcsclite.so.1");
          System.out.println("Load /lib/x86_64-linux-gnu/libpcsclite.so.1");
      } else if (new File("/lib/i386-linux-gnu/libpcsclite.so.1").exists())
      {
          // System.getProperties().put has the same effect as setProperty for this string value.
          System.getProperties().put("sun.security.smartcardio.library", "/lib/i386-linux-gnu/libpcsclite.so.1");
          System.out.println("Load /lib/i386-linux-gnu/libpcsclite.so.1");
      } else System.out.println("libpcsclite.so.1 not found");
  }

  /**
   * Dispatches by argument count. None opens the default window. One argument is -KMAN or a config
   * file. Two arguments are a command and its file, or a config file and -KMAN. Three are a
   * multi-sign command with -I and a folder, or a config file, a command and a file. Four or more
   * are a multi-sign command with flags. Anything unmatched prints usage and exits with status 0.
   */
  public static void main(String[] args)
  {
      System.out.println(System.getProperty("file.encoding"));

      System.out.println("args.length: " + args.length);

      // More than ten arguments print usage and exit with status 0.
      if (args.length < 0 || args.length > 10)
      {
        printUsage();
        System.exit(0);
      }

      if (args.length == 0)
      {
        new FileProtector();
        return;
      }

      // -DEBUG requires exactly three arguments: an index into BuildProfile.values() and a base
      // folder. The init and main configuration files are read from the profile's subfolder of
      // that base, and the certificate database and cacerts from the base itself. A non-numeric or
      // out-of-range index throws. Any other count prints a message and falls through to the
      // normal dispatch below.
      if(args[0].toUpperCase().compareTo("-DEBUG") == 0)
      {
          FPMainFrame.CMDLINE_StartedByIDE = true;
          if(args.length == 3)
          {
              FPMainFrame.CMDLINE_Profile = FPMainFrame.BuildProfile.values()[Integer.parseInt(args[1])];
              // determina il nome di cartella in cui cercare cfg interni in base al profilo specificato dal launcher
              String profileCfgFolderName = "";
              // A profile with no folder mapping leaves the name empty, so the configuration files
              // are looked up directly under the base folder.
              if(FPMainFrame.CMDLINE_Profile == FPMainFrame.BuildProfile.PROFILE_STANDARD)
                  profileCfgFolderName = "0_standard";
              else if(FPMainFrame.CMDLINE_Profile == FPMainFrame.BuildProfile.PROFILE_MPS)
                  profileCfgFolderName = "1_MPS";
              else if(FPMainFrame.CMDLINE_Profile == FPMainFrame.BuildProfile.PROFILE_INFOCAMERE)
                  profileCfgFolderName = "2_infocamere";
              else if(FPMainFrame.CMDLINE_Profile == FPMainFrame.BuildProfile.PROFILE_ENI)
                  profileCfgFolderName = "3_ENI";
              else if(FPMainFrame.CMDLINE_Profile == FPMainFrame.BuildProfile.PROFILE_CARIGE)
                  profileCfgFolderName = "4_carige";
              else if(FPMainFrame.CMDLINE_Profile == FPMainFrame.BuildProfile.PROFILE_BOLZANO)
                  profileCfgFolderName = "5_bolzano";
              else if(FPMainFrame.CMDLINE_Profile == FPMainFrame.BuildProfile.PROFILE_BANCOPOPOLARE)
                  profileCfgFolderName = "6_banco_popolare";
              else if(FPMainFrame.CMDLINE_Profile == FPMainFrame.BuildProfile.PROFILE_BANCAITALIA)
                  profileCfgFolderName = "7_bdi";
              else if(FPMainFrame.CMDLINE_Profile == FPMainFrame.BuildProfile.PROFILE_PROGETTOCNS)
                  profileCfgFolderName = "8_progettocns";

              // Imposta nome dei .cfg di init, main certs database attualmente in uso
              FPMainFrame.CMDLINE_DefaultInitFpCfg = args[2] + File.separator + profileCfgFolderName + File.separator + "default_fp_init.cfg";
              FPMainFrame.CMDLINE_DefaultFpCfg  = args[2] + File.separator + profileCfgFolderName + File.separator + "default_fp.cfg";
              FPMainFrame.CMDLINE_DefaultCdb  = args[2] + File.separator + "default_certdb.cdb";
              System.setProperty("javax.net.ssl.trustStore",  args[2] + File.separator + "cacerts");
              System.out.println("Debug parameters override done");
              new FileProtector();
              return;
          }
          else System.out.println("Inconsistent debug parameters");
      }

      // A single argument is either -KMAN, which starts the key manager with the default
      // configuration, or the name of a configuration file.
      if(args.length == 1)
      {
        if (args[0].toUpperCase().compareTo("-KMAN") == 0)
          new FileProtector(null, true, null, null);
        else new FileProtector(args[0]);
        return;
      }
      if(args.length == 2)
      {
          System.out.println("args 0: " + args[0]);
          System.out.println("args 1: " + args[1]);
          if (args[1].toUpperCase().compareTo("-KMAN") == 0)
          {
              new FileProtector(args[0], true, null, null);
              return;
          }

          // A blank file name, or a first argument that is not an option, falls through to the
          // usage message.
          if (args[1] != null && !args[1].trim().equals(""))
            for (int i = 0; i < options.length; i++)
              if (args[0].toUpperCase().equals(options[i]))
              {
                  PrintStream out = null;
                  try
                  {
                    out = new PrintStream(System.out, true, "UTF-8");
                    } catch (UnsupportedEncodingException e1)
                    {
                    e1.printStackTrace();
                    }

                  String fn = args[1];
                  try
                  {
                    // The decoded name is only printed on the UTF-8 stream; the constructor
                    // receives args[1] as given.
                    byte[] utf8Bytes = args[1].getBytes("UTF8");
                    args[1].getBytes();
                    fn = new String(utf8Bytes, "UTF8");
                    out.println("filename  = " + fn);
                    out.println();
                    } catch (UnsupportedEncodingException e)
                    {
                    e.printStackTrace();
                    }

                  new FileProtector(null, false, args[1], args[0].toUpperCase());
                  return;
              }
      }
      if(args.length == 3)
      {
      	// A multi-sign command with three arguments must have -I in second place, and no further
      	// flags are read; any other form of three arguments is taken as config file, command and
      	// file.
      	if((args[0].toUpperCase().compareTo("-SIGNMULTI") == 0)
                || (args[0].toUpperCase().compareTo("-REMOTESIGNMULTI") == 0)
                || (args[0].toUpperCase().compareTo("-PDFSIGNMULTI") == 0)
                || (args[0].toUpperCase().compareTo("-XMLSIGNMULTI") == 0))
      		{
      		if(args[1].toUpperCase().compareTo("-I") == 0)
      		{
          		new FileProtector(null, false, args[2], args[0].toUpperCase());
          		return;
      		}
      	} else if (args[2] != null && !args[2].trim().equals(""))
         for (int i = 0; i < options.length; i++)
           if (args[1].toUpperCase().equals(options[i]))
	          {
	              new FileProtector(args[0], false, args[2], args[1].toUpperCase());
	              return;
	          }
      }
      // Flags after the input folder may come in any order. -O and -A take a non-blank folder, -D
      // takes S or N (S deletes the originals), and -T stands alone. For example "-SIGNMULTI -I in
      // -O out -D S -T" gives outDir "out", deleteOrig true and disableButtons true. An unknown or
      // malformed flag prints usage and exits with status 1.
      if(args.length >= 4)
      {
          System.out.println("args 0: " + args[0].toUpperCase());
          System.out.println("args 1: " + args[1].toUpperCase());
          System.out.println("args 2: " + args[2].toUpperCase());
          System.out.println("args 3: " + args[3].toUpperCase());
          if ((args[0].toUpperCase().compareTo("-SIGNMULTI") != 0)
              && (args[0].toUpperCase().compareTo("-REMOTESIGNMULTI") != 0)
              && (args[0].toUpperCase().compareTo("-PDFSIGNMULTI") != 0)
              && (args[0].toUpperCase().compareTo("-XMLSIGNMULTI") != 0))
          {
              printUsage();
              System.exit(1);
          }
          if (args[1].toUpperCase().compareTo("-I") != 0)
          {
              printUsage();
              System.exit(1);
          }
          String inDir = null;
          if (args[2] != null && !args[2].trim().equals("")) {
              inDir = args[2];
          } else
          {
              printUsage();
              System.exit(1);
          }
          String outDir = null;
	        String copyDir = null;
          boolean deleteOrig = false;
          boolean disableButtons = false;
          // i advances by two for flags that carry a value and by one for -T; a value flag in last
          // position fails the length test instead of reading past the end of the array.
          for (int i = 3; i < args.length;)
          {
              if (args[i].toUpperCase().compareTo("-O") == 0)
              {
                  if (args.length < i + 2 || args[i + 1] == null
                          || args[i + 1].trim().equals("")) {
                      printUsage();
                      System.exit(1);
                  } else
                  {
                      outDir = args[i + 1];
                      i = i + 2;
                  }
              } else if (args[i].toUpperCase().compareTo("-D") == 0)
              {
                  if (args.length < i + 2 || args[i + 1] == null || (args[i + 1].toUpperCase().compareTo("S") != 0
                          && args[i + 1].toUpperCase().compareTo("N") != 0)) {
                      printUsage();
                      System.exit(1);
                  } else
                  {
                      deleteOrig = (args[i + 1].toUpperCase().compareTo("S") == 0);
                      i = i + 2;
                  }
	            } else if (args[i].toUpperCase().compareTo("-T") == 0)
	            {
	            	disableButtons = true;
	            	i++;
	          	}
                else if (args[i].toUpperCase().compareTo("-A") == 0)
		            {
		                if (args.length < i + 2 || args[i + 1] == null || args[i + 1].trim().equals(""))
		                {
		                  printUsage();
		                  System.exit(1);
				            } else
				            {
				              copyDir = args[i + 1];
				              i = i + 2;
				            }
	            } else
	            {
	                printUsage();
	                System.exit(1);
	            }
          }

          // No configuration file is passed, so the constructor uses the default init
          // configuration.
          new FileProtector(null, false, inDir, args[0].toUpperCase(), outDir,
                  deleteOrig, disableButtons, copyDir);
          return;
      }

      printUsage();
      System.exit(0);
  }

  /**
   * Option names are printed in lower case without the dash; parsing upper-cases the argument and
   * expects the dash, as in -p7sign.
   */
  private static void printUsage()
  {
    System.out.println("Usage: it.sellatec.ellips.fp.FileProtector [<cfgFileName>] [-<options>]");
    System.out.println("");
    System.out.println("Available options:");
    System.out.println("  kman :   run the KeyManager utility of FileProtector");
    System.out.println("  v filename :   run the verification task for the specified file");
    System.out.println("  vts filename :   run the verification task for the specified " +
        "timeStampToken or RFC5544 timeStampedData ");
    System.out.println("  p7sign filename :   run the PKCS#7 signature task for the specified file");
    System.out.println("  p7remotesign filename :   run the remote PKCS#7 signature task for the specified file");
    System.out.println("  pdfsign filename :   run the PDF signature task for the specified pdf-file");
    System.out.println("  signdir dirname :   run the directory signature task for the " +
        "specified directory");
    System.out.println("  vdir dirname :   run the directory verify task for the specified directory");
    System.out.println("  [pdf][xml]signmulti -i <inDir> [-o <outDir>] [-d S/N] [-t] [-a <copyDir]");
    System.out.println("  remotesignmulti -i <inDir> [-o <outDir>] [-d S/N] [-t] [-a <copyDir]");
    System.out.println("  ciph filename :   run the encryption task for the specified file");
    System.out.println("  ciph dirname :   run the encryption task for the specified directory");
    System.out.println("  deciphdir dirname :   run the decryption task for the specified directory");
  }
}
