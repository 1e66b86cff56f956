/*
 * Base class that builds a multipart request body one section at a time and then reads the
 * response. The public methods track four flags and pass the real I/O to the abstract inner hooks.
 * Steps run in order: init, add sections, close sections, close the body, execute, read the
 * response. Each step first runs any earlier step not yet done, so a caller may call
 * getResponseInputStream directly. A flag is set only after its hook returns, so a hook that
 * throws can be retried.
 */
package it.sellatec.ellips.capi.http.arubautils.provider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class MultipartWrapper {

  /**
   * Set only once innerInitOverallMultipart has returned, so a failed init is attempted again by
   * the next add.
   */
  private boolean isOverallInit = false;
  private boolean isOverallFinalized = false;
  private boolean isMultipartSectionOpen = false;
  private boolean isRequestExecuted = false;
  
  protected OutputStream currentSectionOutputStream = null;
  
  private InputStream responseInputStream = null;
  
  protected MultipartWrapper() {
    
  }
  
  public void initOverallMultipart() throws IOException {
    if(this.isOverallInit == true)
      return;
    
    innerInitOverallMultipart();
    this.isOverallInit = true;
  }
  
  /**
   * Adding a section first closes any open one, so only one section stream is live at a time. The
   * returned stream is valid until the next add or finalize call. The filename is passed to the
   * hook without any check.
   */
  public OutputStream addMultipartBinarySection(String name, String filename) throws IOException {
    if(this.isOverallFinalized)
      throw new IOException("Unable to add multipart section after the multipart body has been finalized!");
    
    if(name == null || name.isEmpty())
      throw new IllegalArgumentException("Name cannot be null nor empty!");
    
    if(!this.isOverallInit)
      initOverallMultipart();
    
    if(this.isMultipartSectionOpen)
      finalizeMultipartSection();
    
    OutputStream out = innerAddMultipartBinarySection(name, filename);
    this.currentSectionOutputStream = out;
    this.isMultipartSectionOpen = true;
    
    return out;
  }
  
  public void finalizeMultipartSection() throws IOException {
    if(!this.isMultipartSectionOpen)
      return;
    
    // Flushes the caller's section stream before the subclass writes its section ending, so
    // buffered section bytes come first.
    this.currentSectionOutputStream.flush();
    innerFinalizeMultipartSection();
    this.currentSectionOutputStream = null;
    this.isMultipartSectionOpen = false;
  }
  
  public void finalizeOverallMultipart() throws IOException {
    if(this.isOverallFinalized)
      return;
    
    if(this.isMultipartSectionOpen)
      finalizeMultipartSection();
    
    if(!this.isOverallFinalized)
      innerFinalizeOverallMultipart();
    
    this.isOverallFinalized = true;
  }
  
  /**
   * Execution requires a finished body, so an unfinalized body is closed here first.
   */
  public void finalizeRequestExecution() throws IOException {
    if(this.isRequestExecuted)
      return;
    
    if(!this.isOverallFinalized)
      finalizeOverallMultipart();
    
    innerFinalizeRequestExecution();
    isRequestExecuted = true;
  }
  
  /**
   * The hook's stream is cached after the first call, so later calls return the same object. If
   * the hook returns null, it is called again next time.
   */
  public InputStream getResponseInputStream() throws IOException {
    if(!this.isRequestExecuted)
      finalizeRequestExecution();
    
    if(this.responseInputStream == null) {
      this.responseInputStream = innerGetResponseInputStream();
    }
    
    return this.responseInputStream;
  }
  
  protected abstract void innerInitOverallMultipart() throws IOException;
  
  protected abstract OutputStream innerAddMultipartBinarySection(String name, String filename) throws IOException;
  
  protected abstract void innerFinalizeMultipartSection() throws IOException;
  
  protected abstract void innerFinalizeOverallMultipart() throws IOException;

  public abstract int getResponseCode() throws IOException;
  
  protected abstract void innerFinalizeRequestExecution() throws IOException;
  
  public abstract InputStream innerGetResponseInputStream() throws IOException;
}
