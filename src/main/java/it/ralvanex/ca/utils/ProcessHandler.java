/*
 * Static registry of launched processes that should be stopped together. closeAllProcess asks each
 * registered CapiProcess to close and collects the status codes in insertion order. The list is
 * never cleared, so a second call closes the same entries again.
 */
package it.ralvanex.ca.utils;

import com.sun.jna.platform.win32.WinNT;

import java.util.ArrayList;
import java.util.List;

public class ProcessHandler {
  public static List<CapiProcess> processList = new ArrayList<CapiProcess>();
  public static List<WinNT.HANDLE> handlers = new ArrayList<WinNT.HANDLE>();

  public static void addHandler(WinNT.HANDLE handler) {
    handlers.add(handler);
  }

  public static void addProcess(CapiProcess process) {
    processList.add(process);
  }

  public static List<Integer> closeAllProcess() {

    ArrayList<Integer> retValue = new ArrayList<Integer>();

    for (CapiProcess process : processList) {

      retValue.add(process.closeProcess());

    }

    return retValue;

  }
}
