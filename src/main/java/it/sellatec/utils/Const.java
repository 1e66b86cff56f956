package it.sellatec.utils;

import java.util.TimeZone;

/**
 * <p>Title: Const</p>
 * <p>Description: holds constants for services.</p>
 */

public class Const {

  /**
   * Constants application name.
   */
  public final static String APP_NAME="FileProtector";
  /**
   * Day/month/year with 24-hour time to the second, followed by the time zone name.
   */
  public final static String DATE_FORMAT="dd/MM/yyyy HH:mm:ss zzz";
  /**
   * To set default time zone: UTC.
   */
  public final static TimeZone DEFAULT_TIMEZONE=TimeZone.getTimeZone("UTC");
  /**
   * To get system time zone.
   */
  public final static TimeZone SYSTEM_TIMEZONE=TimeZone.getDefault();

}
