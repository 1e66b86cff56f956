/*
 * Writes a multipart/form-data POST body onto an HttpURLConnection using chunked streaming. The
 * connection's output stream is opened lazily on first use. Section headers go through a
 * PrintWriter over that same stream, and each section's binary content is written by the caller to
 * the raw stream. Each switch between writer and raw stream is preceded by a flush, so bytes keep
 * their order.
 */
package it.sellatec.ellips.capi.http.arubautils.provider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.ProtocolException;

public class HttpURLConnectionMultipartWrapper extends MultipartWrapper {
  
  private HttpURLConnection conn = null;
  private String boundary = null;
  protected OutputStream output = null;
  private PrintWriter multipartWriter = null;
  
  /**
   * Opens the stream through the inherited initOverallMultipart when it does not exist yet.
   */
  private OutputStream getOutput() throws IOException{
    if(output == null){
      initOverallMultipart();
    }
    return output;
  }
  
  private PrintWriter getMultipartWriter() throws IOException{
    if(multipartWriter == null){
      // Autoflush acts only on println, printf and format, not append, so callers flush explicitly
      // after each header block.
      multipartWriter = new PrintWriter(new OutputStreamWriter(getOutput()), true); 
    }    
    return multipartWriter;
  }
  
  public HttpURLConnectionMultipartWrapper(HttpURLConnection conn) throws ProtocolException {
    this.conn = conn;
  }
  
  @Override
  protected void innerInitOverallMultipart() throws IOException {
    // The boundary is 16 dashes plus the current time in hex; a time of 255 ms would give "ff".
    boundary = "----------------" + Long.toHexString(System.currentTimeMillis());
    conn.setRequestMethod("POST");
    
    conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
    conn.setRequestProperty("Connection", "Keep-Alive");
    conn.setRequestProperty("Cache-Control", "no-cache");
    
    // Chunked mode with 2048-byte chunks, so the body length need not be known in advance.
    conn.setChunkedStreamingMode(1024 * 2);    
    
    conn.setDoOutput(true);
    conn.setDoInput(true);
    
    output = conn.getOutputStream();
  }
  
  @Override
  protected OutputStream innerAddMultipartBinarySection(String name, String filename) throws IOException {
    
    // Uses output directly, so the overall multipart must already be initialized. The flush sends
    // earlier content before this boundary.
    this.output.flush();    
    PrintWriter mw = getMultipartWriter();
    mw.append("--" + boundary).append("\r\n");
    mw.append("Content-Disposition: form-data; name=\"" + name + "\";");
    
    if (filename != null && !filename.isEmpty()) {
        mw.append(" filename=\"" + filename + "\"");
    }
    
    mw.append("\r\n");
    mw.append("Content-Type: application/octet-stream").append("\r\n");
    mw.append("Content-Transfer-Encoding: binary").append("\r\n");
    mw.append("\r\n").flush();
    return getOutput();
  }
  
  @Override
  protected void innerFinalizeMultipartSection() throws IOException {
    this.output.flush();    
    PrintWriter mw = getMultipartWriter();
    mw.append("\r\n").flush();
  }
  
  @Override
  public void innerFinalizeOverallMultipart() throws IOException {
    getOutput().flush();    
    PrintWriter mw = getMultipartWriter();
    // The closing boundary ends with "--". Closing the writer also closes the connection's output
    // stream.
    mw.append("--" + boundary + "--").append("\r\n").flush();
    mw.close();
  }
  
  @Override
  public int getResponseCode() throws IOException {
    return conn.getResponseCode();
  }
  
  @Override
  protected void innerFinalizeRequestExecution() throws IOException {
    this.output.flush();
    this.output.close();
  }
  
  @Override
  public InputStream innerGetResponseInputStream() throws IOException {
    return conn.getInputStream();
  }
  
}
