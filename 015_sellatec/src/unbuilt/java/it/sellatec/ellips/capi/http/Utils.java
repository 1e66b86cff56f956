/*
 * Static helpers that clean a filename by stripping out each character listed in invalidChars,
 * using removeAll.
 */
package it.sellatec.ellips.capi.http;

import java.util.StringTokenizer;

public abstract class Utils {
  private final static String invalidChars = "".toString();

  public static String getValidFilename(String filename) {
    for (int i = 0; i < invalidChars.length(); i++) {
      if (filename.indexOf(invalidChars.charAt(i)) != -1)
        filename = Utils.removeAll(filename, String.valueOf(invalidChars.charAt(i)));
    }

    return filename;
  }

  /**
   * Treats every character of instr as a delimiter and joins the tokens, so those characters are
   * dropped; for example removeAll("a:b:c", ":") gives "abc".
   */
  public static String removeAll(String str, String instr) {
    StringBuffer sb = new StringBuffer();

    for (StringTokenizer st = new StringTokenizer(str, instr, false); st.hasMoreElements();)
      sb.append(st.nextElement());

    return sb.toString();
  }
}
