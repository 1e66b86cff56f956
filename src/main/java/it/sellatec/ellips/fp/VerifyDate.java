package it.sellatec.ellips.fp;

import java.util.Date;

/**
 * Support class; holds a Date with a timestamped flag
 * */
class VerifyDate {

  Date date=null;
  boolean isTS=false;

  /**
   * Timestamped dates
   * */
  VerifyDate(Date date, boolean ts) {
    // The date is kept as given and may be null. isTS tells callers whether it comes from a
    // timestamp.
    this.date=date;
    this.isTS=ts;
  }

  /**
   * Check the timestamped flag
   * */
  public boolean isTimeStamped(){
    return isTS;
  }

  /**
   * Get date
   * */
  public Date getDate() {
    return date;
  }
}
