/*
 * Fetches a resource by GET or sends a stream by POST through Apache Commons HttpClient and
 * returns the whole response body as bytes, optionally also writing it to a file. Callers set up
 * an instance with the setters first (proxy host and port, NT proxy credentials, a bypass host
 * list, preemptive basic credentials, socket timeout, Accept headers and an expected content
 * type), and every later doGet or doPost reads those fields. Each request builds a fresh
 * HttpClient, routes through the proxy unless the target host is in the bypass list, maps SSL,
 * connect, IO and HTTP status failures to CapiException codes, and releases the connection before
 * it returns. A static helper reads the platform's proxy settings, and a static flag switches
 * trace output on.
 */
package it.sellatec.ellips.capi.http;

import com.btr.proxy.search.ProxySearch;
import com.btr.proxy.util.PlatformUtil;

import it.sellatec.ellips.capi.CapiException;
import it.sellatec.ellips.capi.Trace;
import it.sellatec.ellips.capi.Util;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLKeyException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthPolicy;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;

public class HTTP {

  /**
   * When false, both requests connect directly and ignore every other proxy field.
   */
  private boolean hasProxy = false;

  /**
   * Only takes effect when a non-empty proxy user is set; then the proxy auth scheme list is cut
   * down to Basic.
   */
  private boolean onlyBasicAuthentProxy = false;

  private String proxyhost = null;
  /**
   * Default proxy port, used when the constructor runs and kept until setProxyParams replaces it.
   */
  private int proxyport = 8080;
  private String proxyrealm = null;
  private String proxyuser = null;
  private String proxypwd = null;
  /**
   * Three spaces rather than null when no domain is given, since it is passed straight into
   * NTCredentials.
   */
  private String proxyuserdomain = null;
  /**
   * Hosts matched case-insensitively and exactly against the URL host by isProxyHost; never null
   * after construction.
   */
  private String[] proxynohosts = null;

  /**
   * A non-empty user turns on preemptive basic authentication scoped to the target host and port.
   */
  private String user = null;
  private String pwd = null;

  private String getContentCheck = null;
  private String postAccept = null;
  private String getAccept = null;
  /**
   * Socket timeout in milliseconds for both GET and POST; 0 leaves the HttpClient default.
   */
  private int postTimeout = 0;

  /**
   * Static, so it is shared by every instance and changed through setDebug.
   */
  public static boolean httpdebug = false;

  /**
   * Every instance starts with the proxy off, port 8080, an empty proxy user and an empty bypass
   * list.
   */
  public HTTP() {
    this.setProxyParams(false, null, 8080, null, null, null, null, null);
  }

  /**
   * Replaces all proxy settings at once; nonProxyHosts is a semicolon-separated list, a null user
   * becomes "" and a null domain becomes three spaces.
   */
  public void setProxyParams(boolean hasProxy,
                             String proxyhost,
                             int proxyport,
                             String proxyrealm,
                             String proxyuser,
                             String proxypwd,
                             String proxyuserdomain,
                             String nonProxyHosts
                             ) {
    this.hasProxy = hasProxy;
    this.proxyhost = proxyhost;
    this.proxyport = proxyport;
    this.proxyrealm = proxyrealm;
    this.proxypwd = proxypwd;

    if (proxyuserdomain == null)
      this.proxyuserdomain = "   ";
    else
      this.proxyuserdomain = proxyuserdomain;

    if (proxyuser == null)
      this.proxyuser = "";
    else
      this.proxyuser = proxyuser;

    this.proxynohosts = toHostArray(nonProxyHosts);

    // For HTTPS subclasses the socket factory is told to skip its own DNS lookup whenever a proxy
    // host is configured, since the proxy then resolves the target host.
    if ((this instanceof HttpsClient) ||
        (this instanceof HttpOCSPClient)
    ) {
      if (hasProxy == true && proxyhost != null) {
        if (httpdebug) print("Https and Proxy ... DNS lookup to be skipped");
        ((HttpsClient) this).actSSLProtocolSocketFactory.skipDNSLookUp(true);
      }
      else
        ((HttpsClient) this).actSSLProtocolSocketFactory.skipDNSLookUp(false);
    }
  }

  /**
   * Changes only the proxy credentials and keeps host, port and bypass list, with the same null
   * defaults as setProxyParams.
   */
  public void setProxyCredentials(String proxyuser, String proxypwd,
                                  String proxyuserdomain) {

    if (httpdebug) print("setProxyCredentials user: " + proxyuser);

    if (proxyuser == null)
      this.proxyuser = "";
    else
      this.proxyuser = proxyuser;

    this.proxypwd = proxypwd;

    if (proxyuserdomain == null)
      this.proxyuserdomain = "   ";
    else
      this.proxyuserdomain = proxyuserdomain;
  }

  public void setProxyAuthenticationOnlyBasic(boolean onlyBasicAuthentProxy) {
    this.onlyBasicAuthentProxy = onlyBasicAuthentProxy;
  }

  public void setBasicAuthParams(String user, String pwd) {
    this.user = user;
    this.pwd = pwd;
  }

  public void setPostTimeOut(int postTimeout) {
    this.postTimeout = postTimeout;
  }

  /**
   * Expected suffix of a GET response's content type; null turns the check off.
   */
  public void setGetContentCheck(String getContentCheck) {
    this.getContentCheck = getContentCheck;
  }

  public void setPostAccept(String postAccept) {
    this.postAccept = postAccept;
  }

  public void setGetAccept(String getAccept) {
    this.getAccept = getAccept;
  }

  /**
   * Same as the three-argument form with URI escaping on.
   */
  public byte[] doGet(String url,
                      String saveTo) throws CapiException {

    return doGet(url, saveTo, true);
  }

  public byte[] doGet(String url, String saveTo, boolean escapeURI) throws CapiException {

    if (url == null)
      throw new CapiException("Null URL", 1001);

    if (!url.toUpperCase().startsWith("HTTP")) {
      throw new CapiException("Invalid URL", 1002);
    }

    String escapedURI = null;

    // Parsing also validates the URL; with escapeURI the escaped form of the parsed URI is sent,
    // otherwise the string exactly as given.
    try {
      URI uri = new URI(url);
      if (escapeURI)
        escapedURI = uri.getEscapedURI();
      else
        escapedURI = url;
    }

    catch (Exception e) {
      throw new CapiException("Invalid URL", 1002);
    }

    if (httpdebug) print("doGet from URL: " + url);

    HttpClient client = new HttpClient();

    // The proxy is used only if enabled and the URL host is not in the bypass list; isProxyHost
    // returns true when the host cannot be read.
    if (hasProxy == true && isProxyHost(url)) {
      if (httpdebug) print("Passing through proxy: " + this.proxyhost + ":" + this.proxyport);
      if (this.proxyuser != null && this.proxyuser.length() > 0) {
        if (httpdebug) print("proxyuser defined ... (" + this.proxyuser + ")");
        if (this.onlyBasicAuthentProxy) {
          if (httpdebug) print("onlyBasicAuthentProxy is TRUE ...");
          List authPrefs = new ArrayList(1);
          authPrefs.add(AuthPolicy.BASIC);
          client.getParams().setParameter(AuthPolicy.AUTH_SCHEME_PRIORITY, authPrefs);
        }
      }
      client.getHostConfiguration().setProxy(this.proxyhost, this.proxyport);

      String localhostname = null;
      try {
        localhostname = InetAddress.getLocalHost().getHostName();
        if (httpdebug) print("Local host name: " + localhostname);
      }
      catch (Exception e) {
        throw new CapiException("Error getting Local Host name", 91000);
      }

      // Proxy credentials are scoped to any host and any port, with the local host name as
      // workstation; the lookup above fails with code 91000.
      client.getState().setProxyCredentials(
          new AuthScope(null, -1),
          new NTCredentials(this.proxyuser, this.proxypwd, localhostname, this.proxyuserdomain));
    }

    if ((user != null) && (user.length() > 0)) {
      if (httpdebug) print("Basic authentication requested for user " + user);
      String host = getHostString(url);
      int port = getHostPort(url);

      // Credentials go with the first request instead of waiting for a 401 challenge; getHostPort
      // fills in 443 or 80 when the URL has no port.
      client.getParams().setAuthenticationPreemptive(true);
      client.getState().setCredentials(new AuthScope(host, port),
                                       new UsernamePasswordCredentials(user, pwd));

      if (httpdebug) print("Basic authentication activated.");
    }

    if (this.postTimeout != 0)
      client.getParams().setParameter("http.socket.timeout", new Integer(this.postTimeout));

    HttpMethod method = new GetMethod(escapedURI);

    method.setDoAuthentication(true);
    // Redirects are followed on GET, unlike doPost, which turns them off.
    method.setFollowRedirects(true);

    if (this.getAccept != null)
      method.setRequestHeader("Accept", this.getAccept);

    int rc = -1;
    int i = 0;
    String contentType = "";

    // The loop ends on the first status other than -1: 200 leaves through the loop condition and
    // other codes break, and every exception is rethrown as a CapiException, so an exception never
    // leads to another attempt.
    while (rc == -1 && i < 3) {
      try {
        if (httpdebug) print("doGet attempt:" + i);
        rc = client.executeMethod(method);
        if (httpdebug) print("status code:" + rc);
        if (rc == HttpStatus.SC_OK) {
          // Holds the full header line as the library formats it, name included; a 200 without a
          // content-type header throws here and the last catch reports it as 91007.
          contentType = method.getResponseHeader("content-type").toExternalForm();
          if (httpdebug) print("Content-type: " + contentType);
        }
        else
          break;
      }
      /* javax.net */
      catch (SSLPeerUnverifiedException se1) {
        throw new CapiException("Server not authenticated", 92001);
      }
      catch (SSLProtocolException se2) {
        throw new CapiException("HTTPS SSL Protocol error", 92002);
      }
      catch (SSLHandshakeException se3) {
        throw new CapiException("HTTPS Handshake error", 92000);
      }
      catch (SSLKeyException se4) {
        throw new CapiException("HTTPS Key error", 92003);
      }
      catch (HttpException httpe) {
        throw new CapiException("HTTP GET error", 91007);
      }
      catch (ConnectException ce) {
        if (hasProxy == true && isProxyHost(url))
          throw new CapiException("FailedConnect during HTTP GET through proxy", 91002);

        throw new CapiException("FailedConnect during HTTP GET", 91002);
      }
      catch (IOException ioe) {
        throw new CapiException("FailedIO during HTTP GET " + ioe.getMessage(), 91003);
      }
      catch (Exception e) {
        Trace.print(e);
        throw new CapiException("HTTP GET error", 91007);
      }
      i++;
    }

    // Failures are checked in this order: three attempts, no status (-1), 404, 403, 407, then any
    // other code, so a 500 becomes "HTTP GET error: 500" with 91007.
    if (rc != HttpStatus.SC_OK) {
      method.releaseConnection();
      if (i == 3) {
        if (hasProxy == true && isProxyHost(url))
          throw new CapiException("Unaspected proxy error during HTTP GET", 91008);
        throw new CapiException("File not found", 91004);
      }
      if (rc == -1)
        throw new CapiException("Failed Recover during HTTP GET", 91001);
      if (rc == HttpStatus.SC_NOT_FOUND)
        throw new CapiException("File not found", 91004);
      if (rc == HttpStatus.SC_FORBIDDEN)
        throw new CapiException("HTTP Forbidden error", 91005);
      if (rc == HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED)
        throw new CapiException("HTTP Invalid or required proxy credentials",
                                91006);
      throw new CapiException("HTTP GET error: " + rc, 91007);
    }

    if (this.getContentCheck != null) {
      // Only the trimmed tail of the header is compared, so a check of "text/xml" matches a header
      // ending in that type but not one with a charset after it.
      if (!contentType.trim().endsWith(this.getContentCheck.trim())) {
        if (httpdebug) print("Content-type: " + contentType + " different from " + this.getContentCheck);
        method.releaseConnection();
        throw new CapiException("HTTP ContentTypeMismatch", 91007);
      }
    }

    if (httpdebug) print("Getting response body...");

    byte[] ret;

    try {
      // The body is read into memory before the connection is released, so the returned array
      // stays valid afterwards.
      ret = method.getResponseBody();
    }
    catch (IOException ioe) {
      method.releaseConnection();
      throw new CapiException("FailedIO during HTTP GET", 91003);
    }

    method.releaseConnection();
    if (httpdebug) print("Terminated doGet from URL: " + url);

    // The file is written only after the connection is released; a null saveTo skips it.
    if (saveTo != null) {
      if (httpdebug) print("saving to:" + saveTo);
      Util.saveToFile(ret, saveTo);
    }

    return ret;
  }

  /**
   * Sends the stream as the request body and returns the 200 response body; unlike doGet the URL
   * is not escaped and redirects are not followed.
   */
  public byte[] doPost(String url, String contentType,
                       InputStream postFileStream,
                       String saveTo
                       ) throws CapiException {

    if (!url.toUpperCase().startsWith("HTTP")) {
      throw new CapiException("Invalid URL", 1002);
    }

    HttpMethod method = null;

    try {

      method = new PostMethod(url);

      // The stream becomes the request entity, except when available() reports Integer.MAX_VALUE,
      // when the body is sent chunked.
      if (postFileStream.available() < Integer.MAX_VALUE)
        ( (PostMethod) method).setRequestEntity(new InputStreamRequestEntity(postFileStream));
      else
        ( (PostMethod) method).setContentChunked(true);

      // Without a content type the body is labelled as ISO-8859-1 XML.
      if (contentType == null)
        method.setRequestHeader("Content-type", "text/xml; charset=ISO-8859-1");
      else
        method.setRequestHeader("Content-type", contentType);

      if (this.postAccept != null)
        method.setRequestHeader("Accept", this.postAccept);

      method.setFollowRedirects(false);
      method.setDoAuthentication(true);

      if (httpdebug) print("doPOST to URL Http:" + url);

      HttpClient client = new HttpClient();

      // Same proxy setup as doGet, with the host-name lookup done before the proxy is set.
      if (hasProxy == true && isProxyHost(url)) {
        if (httpdebug) print("Passing through proxy: " + this.proxyhost + ":" + this.proxyport);
        if (this.proxyuser != null && this.proxyuser.length() > 0) {
          if (httpdebug) print("proxyuser defined ...");
          if (this.onlyBasicAuthentProxy) {
            if (httpdebug) print("onlyBasicAuthentProxy is TRUE ...");
            List authPrefs = new ArrayList(1);
            authPrefs.add(AuthPolicy.BASIC);
            client.getParams().setParameter(AuthPolicy.AUTH_SCHEME_PRIORITY, authPrefs);
          }
        }

        String localhostname = null;
        try {
          localhostname = InetAddress.getLocalHost().getHostName();
          if (httpdebug) print("Local host name: " + localhostname);
        }
        catch (Exception e) {
          throw new CapiException("Error getting Local Host name", 91000);
        }

        client.getHostConfiguration().setProxy(this.proxyhost, this.proxyport);
        client.getState().setProxyCredentials(
            new AuthScope(null, -1),
            new NTCredentials(this.proxyuser, this.proxypwd, localhostname, this.proxyuserdomain));
      }

      // basic authentication
      if ((user != null) && (user.length() > 0)) {
        if (httpdebug) print("Basic authentication requested for user " + user);
        String host = getHostString(url);
        int port = getHostPort(url);
        client.getParams().setAuthenticationPreemptive(true);
        client.getState().setCredentials(new AuthScope(host, port),
                                         new UsernamePasswordCredentials(user, pwd));
        if (httpdebug) print("Basic authentication activated.");
      }

      if (this.postTimeout != 0) {
        client.getParams()
            .setParameter("http.socket.timeout", new Integer(this.postTimeout));
      }

      int statusCode = client.executeMethod(method);

      if (httpdebug) print("Response status code: " + statusCode);

      byte[] ret = null;

      // The status line is read before release so it can go into the message; only 407 gets its
      // own code (91006) and every other non-200 becomes 91007.
      if (statusCode != HttpStatus.SC_OK) {
        String statusLine = method.getStatusLine().toString();
        method.releaseConnection();
        if (statusCode == HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED)
          throw new CapiException("HTTP Invalid or required proxy credentials",
                                  91006);
        if (httpdebug) print("Unexpected failure: " + statusLine);
        throw new CapiException("HTTP Post failure: " + statusLine,
                                91007);
      }
      ret = method.getResponseBody();

      method.releaseConnection();
      if (httpdebug) print("Terminated doPost to URL Http:" + url);

      if (saveTo != null) {
        if (httpdebug) print("saving to:" + saveTo);
        Util.saveToFile(ret, saveTo);
      }

      // let's close anyway
      try {
        postFileStream.close();
      }
      catch (Exception e) {
        if (httpdebug) print("Failed closing postFileStream");
      }

      return ret;
    }
    catch (HttpException httpe) {
      if (httpdebug) Trace.print(httpe);
      throw new CapiException("HTTP POST error", 91007);
    }
    catch (ConnectException ce) {
      if (hasProxy == true && isProxyHost(url))
        throw new CapiException("FailedConnect during HTTP POST through proxy", 91002);
      throw new CapiException("FailedConnect during HTTP POST", 91002);
    }
    catch (javax.net.ssl.SSLPeerUnverifiedException se1) {
      throw new CapiException("Server not authenticated", 92001);
    }
    catch (javax.net.ssl.SSLProtocolException se2) {
      throw new CapiException("HTTPS SSL Protocol error", 92002);
    }
    catch (javax.net.ssl.SSLHandshakeException se3) {
      throw new CapiException("HTTPS Handshake error", 92000);
    }
    catch (javax.net.ssl.SSLKeyException se4) {
      throw new CapiException("HTTPS Key error", 92003);
    }
    catch (IOException ioe) {
      throw new CapiException("FailedIO during HTTP POST " + ioe.getMessage(), 91003);
    }
    catch (NullPointerException ne) {
      throw new CapiException("HttpsClient socket not trusted", 91007);
    }
    catch (IllegalArgumentException ae) {
      throw new CapiException("HTTP Post: invalid address", 91007);
    }
    catch (CapiException ce) {
      throw ce;
    }
    catch (Exception e) {
      throw new CapiException(e.getMessage(), 91007);
    }
  }

  /**
   * Asks the platform's proxy configuration for a proxy of the given type and returns it as
   * "host:port", e.g. "proxyhost:8080"; returns null when none matches or on any exception.
   */
  public static String getSystemProxy(Proxy.Type proxyType) {

    if (httpdebug) print("[getSystemProxy] begin ... ");

    try {
      ProxySearch proxySearch = new ProxySearch();

      //Setup strategies depending on the platform.
      if (PlatformUtil.getCurrentPlattform() == PlatformUtil.Platform.WIN) {
        proxySearch.addStrategy(ProxySearch.Strategy.IE);
        proxySearch.addStrategy(ProxySearch.Strategy.FIREFOX);
        proxySearch.addStrategy(ProxySearch.Strategy.JAVA);
        proxySearch.addStrategy(ProxySearch.Strategy.OS_DEFAULT);
      }
      else if (PlatformUtil.getCurrentPlattform() == PlatformUtil.Platform.LINUX) {
        proxySearch.addStrategy(ProxySearch.Strategy.GNOME);
        proxySearch.addStrategy(ProxySearch.Strategy.KDE);
        proxySearch.addStrategy(ProxySearch.Strategy.FIREFOX);
        proxySearch.addStrategy(ProxySearch.Strategy.OS_DEFAULT);
      }
      else { // other platforms
        proxySearch.addStrategy(ProxySearch.Strategy.OS_DEFAULT);
      }

      // A fixed sample web URL is used as the destination, so any destination-dependent proxy
      // rules are evaluated for that URL and not for the caller's target.
      URL dummyURL = new URL("http://www.yahoo.com/");

      ProxySelector proxySelector = proxySearch.getProxySelector();
      List<Proxy> proxyList = proxySelector.select(dummyURL.toURI());

      if (proxyList != null) {
        // DIRECT entries and proxies of other types are skipped; the first proxy of the requested
        // type with an address is returned.
        for (Proxy proxy : proxyList) {
          if (httpdebug)
            print("[getSystemProxy] proxy type : " + proxy.type());

          if (proxy.type().equals(Proxy.Type.DIRECT)) {
            if (httpdebug)
              print("[getSystemProxy] DIRECT Proxy");
          }
          else if (proxy.type().equals(proxyType)) {
            InetSocketAddress addr = (InetSocketAddress) proxy.address();

            if (addr == null) {
              if (httpdebug)
                print("[getSystemProxy] No Proxy");
            }
            else {
              if (httpdebug)
                print("[getSystemProxy] proxy hostname : " + addr.getHostName());
              if (httpdebug)
                print("[getSystemProxy] proxy port : " + addr.getPort());
              return addr.getHostName() + ":" + addr.getPort();
            }
          }
          else {
            if (httpdebug)
              print("[getSystemProxy] No Proxy " + proxyType.toString());
          }
        }
      }
      else {
        if (httpdebug)
          print("[getSystemProxy] No Proxy");
      }

    }
    catch (Exception e) {
      Trace.print(e);
    }
    return null;
  }

  /**
   * Splits on ";" and trims each token; StringTokenizer drops empty tokens, so "a;;b " gives
   * ["a","b"], and null or a parse failure gives an empty array.
   */
  private String[] toHostArray(String nohosts) {

    if (nohosts == null)
      return new String[0];

    try {
      StringTokenizer st = new StringTokenizer(nohosts, ";");
      String[] ns = new String[st.countTokens()];
      int i = 0;
      while (st.hasMoreTokens()) {
        ns[i] = st.nextToken().trim();
        i++;
      }
      return ns;
    }
    catch (Exception e) {
      Trace.print(e);
      return new String[0];
    }
  }

  /**
   * Returns null when the URL cannot be parsed; doGet and doPost then scope basic credentials with
   * that null host.
   */
  private String getHostString(String URLin) {
    String host = null;
    try {
      URI uri = new URI(URLin);
      host = uri.getHost();
    }
    catch (Exception e) {
      Trace.print(e);
      return null;
    }

    if (httpdebug) print("URL host: " + host);
    return host;
  }

  private int getHostPort(String URLin) {
    int port;

    try {
      URI uri = new URI(URLin);
      port = uri.getPort();
      if (port == -1) {
        if (URLin.toUpperCase().startsWith("HTTPS"))
          port = 443;
        else
          port = 80;
      }
    }
    catch (Exception e) {
      Trace.print(e);
      return -1;
    }

    if (httpdebug) print("host port: " + port);
    return port;
  }

  private boolean isProxyHost(String URLin) {
    boolean ret = true;

    try {
      if (httpdebug) print("isProxyHost URL: " + URLin);
      URI uri = new URI(URLin);
      String host = uri.getHost();
      if (httpdebug) print("URL host:" + host);
      for (int i = 0; i < this.proxynohosts.length; i++) {
        if (host.equalsIgnoreCase(this.proxynohosts[i])) {
          if (httpdebug) print("nonProxyHost:" + host);
          ret = false;
          break;
        }
      }
    }
    catch (Exception e) {
      Trace.print(e);
    }
    return ret;
  }

  /**
   * Turning debug on also enables tracing in four other classes; turning it off clears only this
   * class's flag and leaves theirs unchanged.
   */
  public static void setDebug(boolean b) {
    httpdebug = b;
    if (httpdebug) {
      SellatecSSLProtocolSocketFactory.setTrace(true);
      SellatecTrustManager.setTrace(true);
      HttpsTrustManagerAdapter.httpdebug = true;
      ShowCert.httpdebug = true;
    }
  }

  /**
   * Prefixes every trace line so HTTP output can be told apart in the shared Trace log.
   */
  private static void print(String s) {
    Trace.print("[HTTP] " + s);
  }

}
