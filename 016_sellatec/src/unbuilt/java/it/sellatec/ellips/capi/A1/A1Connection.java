/*
 * Sends requests to an A1 service by HTTP POST and parses its line-based, XML-like replies. A
 * connection either wraps a supplied HTTP helper or opens an HttpURLConnection in open(), which
 * must run before sendRequest, or sendRequest throws. Requests are written as CRLF-ended lines,
 * with the payload optionally deflated and then Base64-encoded; replies are read line by line,
 * attributes are found by plain text search, and DATA or ENVELOP payloads are Base64-decoded and
 * optionally inflated. Proxy properties and the proxy authenticator are JVM-wide, so they reach
 * every connection in the process.
 */
package it.sellatec.ellips.capi.A1;

import it.sellatec.ellips.capi.A1.util.B64DecoderOutputStream;
import it.sellatec.ellips.capi.A1.util.B64EncoderOutputStream;
import it.sellatec.ellips.capi.CapiException;
import it.sellatec.ellips.capi.Trace;
import it.sellatec.ellips.capi.http.HTTP;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterOutputStream;

public class A1Connection
{
	/**
	 * Sentinel for connectionTimeout: with this value open() leaves the HttpURLConnection connect
	 * timeout at its default.
	 */
	public final static int CONNECTION_TIMEOUT_DEFAULT=-1;
	
	public static final int MAXHEADLINESIZE=2048;
	public static final int MAXLINESIZE=4096;
	
	private HttpURLConnection con=null;
	private String user;

	private HTTP http=null;

	private URL url;

	private String urlString;

	/**
	 * Milliseconds passed to setConnectTimeout, unless it equals CONNECTION_TIMEOUT_DEFAULT.
	 */
	private int connectionTimeout;
	
	
	private String proxyHost;
	private String proxyPort;
	
	
	/**
	 * Static and true by default, so tracing is on for every instance until setDebug(false) is
	 * called.
	 */
	private static boolean debug=true;
	
	
	
	/**
	 * Hands back the same fixed user name and password for every authentication request the JVM
	 * makes, once installed as the default authenticator.
	 */
	class StaticAuthenticator extends Authenticator
	{
	
	
	    private PasswordAuthentication pa;
	
	
	    public StaticAuthenticator(final String userName, final String password)
	    {
	
	        pa = new PasswordAuthentication(userName, password.toCharArray());
	
	    }
	
	
	    protected PasswordAuthentication getPasswordAuthentication()
	    {
	
	        return pa;
	
	    }
	
	}
	
	
	public A1Connection(final String url, final String user, final int connectionTimeout)
	{
		this.user=user;
		// The URL is kept as given. open() lowercases only the scheme, so "HTTP" is accepted too.
		this.urlString= url;
		this.connectionTimeout=connectionTimeout;
	}
	
	/**
	 * With an HTTP helper, open() does nothing and sendRequest posts through the helper; the user,
	 * timeout and proxy fields stay unset.
	 */
	public A1Connection(HTTP http,final String url)
	{
		this.urlString= url;
		this.http=http;
	}

	public void useProxy(String proxyHost,String proxyPort)
	{
		this.proxyHost=proxyHost;
		this.proxyPort=proxyPort;
	}
	
	/**
	 * Authenticator.setDefault replaces the authenticator for the whole JVM, not only this
	 * connection.
	 */
	public void useProxy(String proxyHost,String proxyPort,String userName,String pwd)
	{
		useProxy(proxyHost, proxyPort);
		Authenticator.setDefault (new StaticAuthenticator (userName, pwd));
	}
	
	public String getUser()
	{
		return user;
	}
	
	public URL getUrl()
	{
		return this.url;
	}
	/**
	 * True as soon as either transport is present.
	 */
	public boolean isOpened()
	{
		return (this.con !=null || this.http!=null);
	}
	public void open() throws CapiException
	{
		// The helper path needs no socket set up here.
		if(this.http!=null) return;
		
		try
		{					
			// The scheme is the text before the first ':'; with no ':' posDiv is -1, substring
			// throws, and the catch below turns that into CapiException 91003.
			int posDiv = urlString.indexOf( ':' );
			String type= urlString.substring( 0, posDiv ).toLowerCase();
			
			if(!type.equals("http") && !type.equalsIgnoreCase("https"))
			{
				throw new CapiException("Invalid protocol in A1 url: "+urlString,91003);
			}
			// Sets e.g. "https.proxyHost", a system property, so later connections of that scheme
			// in the JVM also use this proxy.
			if(proxyHost!=null && proxyPort!=null)
			{
				System.setProperty(type + ".proxyHost", proxyHost);
				System.setProperty(type + ".proxyPort", proxyPort);
			}
			url = new URL(urlString);
			con = (HttpURLConnection)url.openConnection();
			/* imposta per la connessione una richiesta POST */
			con.setUseCaches( false );
			con.setDoOutput( true );
			con.setDoInput( true );
			con.setAllowUserInteraction( true );
			
			// The whole user string is Base64-encoded as the Basic credential; nothing is appended
			// to it here.
			String b64 = toBase64( user.getBytes() );
			con.setRequestProperty( "Authorization", "Basic " + b64 );
			if(proxyHost!=null && proxyPort!=null)
				con.setRequestProperty( "Proxy-Connection", "Keep-Alive" );
			
			con.setRequestProperty("Connection","Keep-Alive");
			
			con.setRequestMethod( "POST" );
			// -1 keeps the platform default; e.g. 5000 gives a five-second connect timeout.
			if(connectionTimeout!=CONNECTION_TIMEOUT_DEFAULT)
			{
				con.setConnectTimeout(connectionTimeout);
			}
			
			con.connect();
		} catch (Throwable e) {
			throw new CapiException("Error opening the connection to the A1: "+e.getMessage(),91003);
		}	
	}

	/**
	 * Copies the input byte by byte through the encoder into a memory buffer and decodes the
	 * buffer with the platform charset.
	 */
	private String toBase64(byte[] input) throws IOException
	{
		InputStream is= new ByteArrayInputStream(input);
		ByteArrayOutputStream os= new ByteArrayOutputStream();
		B64EncoderOutputStream out= new B64EncoderOutputStream(os);
		int c;
		while((c=is.read())>=0)
		{
			out.write(c);
		}
		// Called once all input is written, before the buffer is read.
		out.padOut();
		
		return new String(os.toByteArray());
	}

	public void close()
	{
		if(this.con!=null)this.con.disconnect();	
	}
	/**
	 * Prefers the HTTP helper when present; otherwise it needs the connection from open(), and
	 * with neither it throws 10013.
	 */
	public A1Response sendRequest(final A1Request req) throws CapiException
	{
		if(this.http!=null)
		{
			byte[] response=null;
			try
			{
				response=http.doPost(urlString,null,new ByteArrayInputStream(this.getByteArrayFromRequest(req)),null);
			} catch (IOException e) {
				throw new CapiException("Error writing the request into the A1",91003);
			}
			
			try
			{
				return this.getA1Resonse(new ByteArrayInputStream(response));
			} catch (IOException e) {
				throw new CapiException("Error reading the response from the A1",91003);
			}
			
		}
		
		if(this.con!=null)
		{
			
			try
			{	
				OutputStream os = con.getOutputStream();
	
				// Scrivo i dati da firmare nella stream di output in formato attesoi
				os.write(this.getByteArrayFromRequest(req));
		
				// Faccio il flush per inviare i dati
				os.flush();
		
				// Only the listed statuses throw; 200 and any other code fall through to reading
				// the body. 407 alone gets code 91008.
				switch(con.getResponseCode())
				{
				case HttpURLConnection.HTTP_UNAUTHORIZED:
						throw new CapiException("Error writing the request into the A1: HTTP_UNAUTHORIZED reply (401)",91003);
					
				case HttpURLConnection.HTTP_FORBIDDEN:
						throw new CapiException("Error writing the request into the A1: HTTP_FORBIDDEN reply (403)",91003);
					
				case HttpURLConnection.HTTP_NOT_FOUND:
						throw new CapiException("Error writing the request into the A1: HTTP_NOT_FOUND reply (404)",91003);
					
				case HttpURLConnection.HTTP_BAD_METHOD:
						throw new CapiException("Error writing the request into the A1: HTTP_BAD_METHOD reply (405)",91003);
					
				case HttpURLConnection.HTTP_PROXY_AUTH:
						throw new CapiException("Error writing the request into the A1: HTTP_PROXY_AUTH reply (407)",91008);
					
				case HttpURLConnection.HTTP_INTERNAL_ERROR:
						throw new CapiException("Error writing the request into the A1: HTTP_INTERNAL_ERROR reply (500)",91003);				
					
				case HttpURLConnection.HTTP_UNAVAILABLE:
						throw new CapiException("Error writing the request into the A1: HTTP_UNAVAILABLE reply (503)",91003);					
				}
		
			} catch (IOException e) {
				throw new CapiException("Error writing the request into the A1",91003);
			}
		
			log("");
			
		
			try
			{
				return this.getA1Resonse();
			} catch (IOException e) {
				throw new CapiException("Error reading the response from the A1",91003);
			}
		}
		// Reached only when neither transport exists, i.e. open() was not called on a URL-based
		// instance or it failed.
		throw new CapiException("Before sending request, you have to login!",10013);
		
	}

	/**
	 * With null data only the REQUEST open and close lines are sent; otherwise the return-type,
	 * DOCUMENT and DATA lines plus the encoded payload are added.
	 */
	private byte[] getByteArrayFromRequest(A1Request req) throws IOException
	{
		 ByteArrayOutputStream os= new ByteArrayOutputStream();
		 
		 String s= "<REQUEST action=\""+req.getAction()+"\" id=\""+req.getId()+"\" circuit=\""+req.getCircuit()+"\">";
		 writeLine(os,s);
		
		 if(req.getData()!=null)
		 {
			 s= "<"+req.getReturnType()+" encoding=\""+req.getReturnEncoding()+"\" compression=\""+req.getReturnCompression()+"\" />"; 		
			 writeLine(os,s);
	    
			 String hash="";
			 // Hash requests add datais="HASHTOENCRYPT" to the DOCUMENT line.
			 if(req.isHash())
				 hash=" datais=\"HASHTOENCRYPT\"";
			 
			 s= "<DOCUMENT type=\""+A1Request.COMPRESSION_CLEAR+"\""+hash+" >";
			 writeLine(os,s);
		   
			 s= "<DATA name=\""+req.getDataName()+"\" encoding=\""+req.getDataEncoding()+"\" compression=\""+req.getDataCompression()+"\" >";
			 writeLine(os,s);
		    
		      
			 // Base64 is applied only when the data encoding equals ENCODING_BASE64; deflating
			 // follows isDataCompressed.
			 byte[] b64Data=getEncodedData(req.getData(),A1Request.ENCODING_BASE64.equals(req.getDataEncoding()),req.isDataCompressed());
			 writeLine(os,b64Data);
		    
			 s= "</DATA>";
			 writeLine(os,s);
		    
			 s= "</DOCUMENT>";
			 writeLine(os,s);
		   
			 if(req.getCredential()!=null)
			 {
					s="<CREDENTIAL>"+req.getCredential() +"</CREDENTIAL>";
					// la credenziale non viene scritta nel log
					writeLine(os,s.getBytes());
					log("<CREDENTIAL>***</CREDENTIAL>");
			 }
	    }
	     
	    s= "</REQUEST>";
	    writeLine(os,s);
	      
	    os.flush();
		os.close();
		
				
		return os.toByteArray();
	}


	
	
	/**
	 * Builds a standalone certificate-info request; the User value goes into the CREDENTIAL
	 * element, which is written without being logged.
	 */
	public static byte[] get_Request_RETURN_CERTIF(final String User, final String id) throws IOException
	{
		ByteArrayOutputStream os= new ByteArrayOutputStream();
		 
		String s= "<REQUEST action=\""+A1Request.ACTION_GET_CERT_INFO+"\" id=\""+id+"\" circuit=\""+A1Request.CIRCUIT_CNIPA+"\">";
		 writeLine(os,s);

		 s="<RETURN_CERTIF file=\"YES\" chain=\"NO\" encoding=\""+A1Request.ENCODING_BASE64+"\" >";
		 writeLine(os,s);

		 s= "</RETURN_CERTIF>";
		 writeLine(os,s);

		 s="<CREDENTIAL>"+User+"</CREDENTIAL>";
		 // la credenziale non viene scritta nel log
		 writeLine(os,s.getBytes());
		 log("<CREDENTIAL>***</CREDENTIAL>");
		 
		 s= "</REQUEST>";
		 writeLine(os,s);
		 
		   os.flush();
		   os.close();
		   
		   return os.toByteArray();
	}



	
	/**
	 * Reads up to '\n', dropping '\t' and '\r', so "ab\r\n" gives "ab". An empty line gives "",
	 * and null comes only at end of stream with nothing read.
	 */
	private static String readLine(InputStream in) throws IOException
	{
		int c=0;
		ByteArrayOutputStream o= new ByteArrayOutputStream();
		
		while((c=in.read())>-1 && c!='\n')
		{
			if( c!='\t' && c!='\r')o.write(c);
		}
		o.close();
		
		if(c<0 && o.size()==0)return null;
		
		return o.toString();
	}
	
	private static void writeLine(OutputStream o,String s) throws IOException
	{
		writeLine(o,s.getBytes());
		log(s);
		
	}
	/**
	 * Appends CRLF; unlike the String overload it logs nothing.
	 */
	private static void writeLine(final OutputStream o, final byte[] b) throws IOException
	{
		o.write(b);
		o.write('\r');
		o.write('\n');
	}
	
	/**
	 * The Deflater wraps the Base64 encoder, so data is compressed first and the compressed bytes
	 * are then encoded. With both flags false the input array is returned as it is.
	 */
	private byte[] getEncodedData(byte[] data, final boolean isBase64,final boolean isCompressed) throws IOException
	{
		
		
		if(isBase64 || isCompressed)
		{
			 ByteArrayOutputStream b64= new ByteArrayOutputStream();
			 
			 OutputStream o=b64; 
			 if(isBase64)o= new B64EncoderOutputStream(o);					 
			 if(isCompressed)o= new DeflaterOutputStream(o);
			 o.write(data);
			 o.flush();
			 o.close();
			 
			 log(new String(b64.toByteArray()));
			 
			 data=b64.toByteArray();
		}
		return data;
	}
	
	private static void log(final String s)
	{
		if(debug)Trace.print(s);
	}
	/**
	 * Parses the body of the open HttpURLConnection once the request has been written and the
	 * status checked.
	 */
	private A1Response getA1Resonse() throws IOException, CapiException
	{
		 InputStream is = con.getInputStream();
		 
		A1Response a1Response= this.getA1Resonse(is);
		
		con.getInputStream().close();
		return a1Response;
	}
	/**
	 * Each line is matched against the tags in the order below, so a line holding several tags is
	 * handled only by the first match. Later matching lines overwrite earlier values.
	 */
	public static A1Response getA1Resonse(InputStream is) throws IOException, CapiException
	{
		 A1Response a1Response= new A1Response();
		 
		 String s;
		 while((s=readLine(is))!=null)
		 {
			 log(s);
			 if(s.indexOf("<RESPONSE ")>-1)
			 {
				 a1Response.setId(getAttributeValue(s,"id")); 			 
				 a1Response.setResultCode(getAttributeValue(s,"res"));
				 a1Response.setResultMessage(getAttributeValue(s,"resmessage"));
			 }
			 else if(s.indexOf("<TSTAMP ")>-1)
			 {
				 a1Response.setDocumentType(getAttributeValue(s,"type"));
				 a1Response.setDocumentDatais(getAttributeValue(s,"datais"));
			 }
			 else if(s.indexOf("<DOCUMENT ")>-1)
			 {
				 a1Response.setDocumentType(getAttributeValue(s,"type"));
				 a1Response.setDocumentDatais(getAttributeValue(s,"datais"));
			 }
			 else if(s.indexOf("<DATA ")>-1)
			 {
				 a1Response.setDataCompression(getAttributeValue(s,"compression"));
				 a1Response.setDataEncoding(getAttributeValue(s,"encoding"));
				 a1Response.setDataName(getAttributeValue(s,"name"));
				 a1Response.setDataSize(getAttributeValue(s,"size"));
				 
				 // setDataCompression must come first, since isDataCompressed decides whether the
				 // payload is inflated.
				 a1Response.setData(getData(is,a1Response.isDataCompressed()));
			 }
			 else if(s.indexOf("<ENVELOP ")>-1)
			 {
				 a1Response.setDataCompression(getAttributeValue(s,"compression"));
				 a1Response.setDataEncoding(getAttributeValue(s,"encoding"));
				 a1Response.setDataName(getAttributeValue(s,"name"));
				 a1Response.setDataSize(getAttributeValue(s,"size"));
				 
				 a1Response.setData(getData(is,a1Response.isDataCompressed()));
			 }
			 else if(s.toLowerCase().indexOf("<html")>-1)
			 {
				 throw new CapiException("Expected <RESPONSE> found <HTML>: probably caused by wrong A1 url.",91003);
			 }
		 }
		 
		 log("\n");
		return a1Response;


	}
	/**
	 * Consumes payload characters up to and including the next '<', so the following readLine sees
	 * the rest of the closing tag, e.g. "/DATA>", which matches no branch.
	 */
	private static byte[] getData(InputStream is, boolean isCompressed)throws IOException
	{
		ByteArrayOutputStream os= new ByteArrayOutputStream();
		
		
		   
		 B64DecoderOutputStream out = new B64DecoderOutputStream(os);
		 OutputStream o=out;
		 InflaterOutputStream inf=null;
		 
		 // When compressed, characters are Base64-decoded into the inflater, which writes the
		 // plain bytes into os.
		 if (isCompressed)
		 {	 
		   inf = new InflaterOutputStream(os);
		   o = new B64DecoderOutputStream(inf);
		 }
		 int c;
		 
		 while((c=is.read())>-1)
		 {
			 System.out.print((char)c);
			 if(c=='<')
			 {
				 break;
			 }
			 else if(c!='\t' && c!='\r' && c!='\n')// salta \t \n \r
				 o.write(c);
		 }
		 o.close();
		 if(inf!=null)inf.close();
		 
		 return os.toByteArray();
	}

	/**
	 * Finds the first occurrence of attr followed by =" anywhere in the line; for `<RESPONSE
	 * id="7" res="0">` and "id" it returns "7". Missing attributes, and a missing closing quote
	 * (substring throws), both give "".
	 */
	private static String getAttributeValue(String s,final String attr)
	{
		try
		{
			String k = attr+"=\"";
			int p10=s.indexOf(k);
			if (p10==-1) 
			{
				return "";
			}
			int i =p10+k.length();
			int j = s.indexOf('"',i);
			
			return s.substring(i,j);
		}catch(Exception e){
			return "";
		}
	}

	/**
	 * Static, so it switches tracing for every instance and for the static builders.
	 */
	public static void setDebug(boolean debug)
	{
		A1Connection.debug = debug;
	}
	

}
