/*
 * Wraps one external program so it can be started, optionally waited for, and later terminated,
 * branching on the operating system. On Windows it creates the process through Kernel32 and stores
 * the native handle. On Linux and macOS it uses Runtime.exec and stores the Process. The
 * constructors fill both a single parameter string, used as the Windows command line, and an
 * argument list, used for exec. closeProcess acts on the handle or Process that an earlier start
 * call stored.
 */
package it.ralvanex.ca.utils;

import com.sun.jna.Platform;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;

import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;

public class CapiProcess {
  
  private Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
  
  private String executablePath = "";
  private String parameters = "";
  /**
   * The arguments split apart for exec. The parameters field holds the same values as one string.
   */
  private List<String> arguments = new ArrayList<String>();
  private WinNT.HANDLE processHandle;
  private  Process process;

  /**
   * The joined string ends with a space. For example, [a, b c] gives "a b c " for Windows, while
   * arguments keeps the two original elements.
   */
  public CapiProcess(String executablePath, List<String> parameters) {
    
    this.executablePath = executablePath.trim();
    
    for(String p : parameters){
      this.parameters+= p + " ";
    }
    this.arguments.addAll(parameters);
    
    if (Platform.isWindows()) {
      logger.info("Windows process " + this.executablePath + " " + this.parameters);
    }
    else if (Platform.isLinux()) {
      logger.info("Unix process " + this.executablePath + " " + this.parameters);
    }
    else if (Platform.isMac()) {
      logger.info("OSX process " + this.executablePath + " " + this.parameters);
    }
  }

  /**
   * Trims the input and splits it on runs of whitespace, so "-x  file" gives [-x, file]. An empty
   * string gives no arguments.
   */
  public CapiProcess(String executablePath, String parameters) {
    this.executablePath = executablePath.trim();
    this.parameters = parameters.trim();
    if (!this.parameters.isEmpty()) {
      this.arguments.addAll(Arrays.asList(this.parameters.split("\\s+")));
    }

    if (Platform.isWindows()) {
      logger.info("Windows process " + this.executablePath + " " + this.parameters);
    }
    else if (Platform.isLinux()) {
      logger.info("Unix process " + this.executablePath + " " + this.parameters);
    }
    else if (Platform.isMac()) {
      logger.info("OSX process " + this.executablePath + " " + this.parameters);
    }
  }

  /**
   * Returns false on platforms other than Windows, Linux and macOS, and when the start itself
   * fails.
   */
  public boolean start() {
    if (Platform.isWindows()) {
      return startWindowsProcess();
    } else if (Platform.isLinux()) {
      return startUnixProcess();
    } else if (Platform.isMac()) {
      return startOSXProcess();
    } else {
      return false;
    }
  }

  private boolean startWindowsProcess() {
    WinBase.PROCESS_INFORMATION info = new WinBase.PROCESS_INFORMATION();

    // The working directory is the part of executablePath before its last backslash, so
    // C:\App\run.exe runs in C:\App. A path with no backslash makes substring throw.
    boolean success = Kernel32.INSTANCE.CreateProcess(
        executablePath, 
        " " + parameters, 
        null, 
        null, 
        false, 
        new WinDef.DWORD(0), 
        null,
        executablePath.substring(0, executablePath.lastIndexOf("\\")), 
        new WinBase.STARTUPINFO(), 
        info);

    // Stored so that closeWindowsProcess can terminate this process later.
    processHandle = info.hProcess;
    
    return success;
  }

  private boolean startUnixProcess() {
    try{
      // exec with an array passes each element as one argument and does not split on spaces, so an
      // element containing a space stays whole.
      process = Runtime.getRuntime().exec(command());  
      return true;
    }catch (IOException ex) {
      logger.error(ex.getMessage(),ex);
      return false;
    }
  }
  
  private boolean startOSXProcess() {
    try{
      process = Runtime.getRuntime().exec(command());  
      return true;
    }catch (IOException ex) {
      logger.error(ex.getMessage(), ex);
      return false;
    }    
  }  
  
  /**
   * The executable and each parameter as one element each, so that a space inside them is kept
   * (a parameters string has no other boundaries than its whitespace).
   */
  private String[] command() {
    List<String> command = new ArrayList<String>();
    command.add(executablePath);
    command.addAll(arguments);
    return command.toArray(new String[0]);
  }

  /**
   * On Linux and macOS it returns the exit code, or -1 if exec fails and -2 if interrupted. It
   * returns -3 on other platforms. On Windows it returns the wait result, not the program's exit
   * code.
   */
  public int startAndWait() {
    if (Platform.isWindows()) {
      return startAndWaitWindowsProcess();
    } else if (Platform.isLinux()) {
      return startAndWaitUnixProcess();
    } else if (Platform.isMac()) {
      return startAndWaitOSXProcess();
    } else {
      return -3;
    }
  }
  
  private int startAndWaitWindowsProcess() {
    WinBase.PROCESS_INFORMATION info = new WinBase.PROCESS_INFORMATION();

    Kernel32.INSTANCE.CreateProcess(
        executablePath, 
        " " + parameters, 
        null, 
        null, 
        false, 
        new WinDef.DWORD(0), 
        null,
        executablePath.substring(0, executablePath.lastIndexOf("\\")), 
        new WinBase.STARTUPINFO(), 
        info);
    
    // Blocks with no timeout until the process ends. The handle stays local and is not stored in
    // processHandle.
    return Kernel32.INSTANCE.WaitForSingleObject(info.hProcess, WinBase.INFINITE);
  }
  
  private int startAndWaitUnixProcess() {
    try{
      process = Runtime.getRuntime().exec(command());  
      return process.waitFor();
    }catch (IOException ex) {
      logger.error(ex.getMessage(),ex);
      return -1;
    } catch (InterruptedException e) {
      logger.error(e.getMessage(), e);
    }    
    return -2;
  }
  
  private int startAndWaitOSXProcess() {
    try{
      process = Runtime.getRuntime().exec(command());  
      return process.waitFor();
    }catch (IOException ex) {
      logger.error(ex.getMessage(), ex);
      return -1;
    } catch (InterruptedException e) {
      logger.error(e.getMessage(), e);
    }
    return -2;
  }

  public WinNT.HANDLE getProcessHandle() {
    return processHandle;
  }

  /**
   * Returns -1 on platforms other than the three handled.
   */
  public int closeProcess() {

    if (Platform.isWindows()) {
      return closeWindowsProcess();
    }
    
    else if (Platform.isLinux()) {
      return closeUnixProcess();
    }

    else if (Platform.isMac()) {
      return closeOSXProcess();
    }

    return -1;

  }

  private int closeWindowsProcess() {

    int error = 0;

    // The terminated process is given exit code 0. The method then returns the thread's last
    // Windows error code, where 0 means none was reported.
    Kernel32.INSTANCE.TerminateProcess(this.processHandle, 0);

    if ((error = Kernel32.INSTANCE.GetLastError()) != 0) {
      logger.error("Error " + error);
    }

    return error;

  }

  private int closeUnixProcess() {
    // If the process has not yet ended after destroy, exitValue throws and the method returns -1;
    // otherwise it returns the exit code.
    process.destroy();
    try{
      return process.exitValue();
    }catch(IllegalThreadStateException ex){
      logger.error(ex.getMessage(), ex);
    }
    return -1;
  }
  
  private int closeOSXProcess() {
    process.destroy();
    try {
      return process.exitValue();
    }catch (IllegalThreadStateException ex) {
      logger.error(ex.getMessage(), ex);
    }
    return -1;
  } 

}
