/*
 * Resolves an XML Signature reference attribute to the contents of a local file and can advance a
 * Swing ProgressMonitor once for each reference it opens. engineCanResolve filters the reference
 * first: it rejects empty and same-document references and accepts only when the URI or base URI
 * starts with a stored prefix. engineResolve then joins the URI to the base through getNewURI,
 * drops the fragment, URL-decodes the result, strips FILE_URI_LENGTH leading characters and wraps
 * a stream on that path. The counter current is shared across calls, so progress shown for one
 * reference depends on how many earlier ones succeeded. All trace output goes through print.
 */
package it.sellatec.ellips.capi;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import javax.swing.ProgressMonitor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xml.security.signature.XMLSignatureInput;
import org.apache.xml.security.utils.resolver.ResourceResolverException;
import org.apache.xml.security.utils.resolver.ResourceResolverSpi;
import org.apache.xml.security.utils.resolver.implementations.ResolverLocalFilesystem;
import org.apache.xml.utils.URI;
import org.w3c.dom.Attr;

public class ResolverXMLDetachedFile extends ResourceResolverSpi{
    //J-
	/* Progress bar support: these fields are checked for null before being used */ 
	private ProgressMonitor progressMonitor = null;
	/**
	 * Only the first two entries are used, as the text before and after the ordinal in the
	 * progress note.
	 */
	private String noteParts[] = null;
	private int total;
	/**
	 * Number of references resolved so far by this instance; it starts at 0 and is used to show
	 * the next ordinal.
	 */
	private int current;

	/** Field log */
	static Log log =LogFactory.getLog(ResolverLocalFilesystem.class.getName());

	/** Field FILE_URI_LENGTH */
	public static int FILE_URI_LENGTH =decodeString(decodeChars("")).length(); 

	public ResolverXMLDetachedFile(){
	}

	/**
	 * Utility constructor to create an instance with all parameters required for a new progress bar
	 * @param progressMonitor
	 * @param noteParts
	 * @param total
	 */
	public ResolverXMLDetachedFile(ProgressMonitor progressMonitor, String[] noteParts, int total){
		
		this.progressMonitor = progressMonitor;
		this.noteParts = noteParts;
		this.total = total;
		this.current = 0;
		this.print(encodedStrings[0]);
	}

	/** @see org.apache.xml.security.utils.resolver.ResourceResolverSpi#engineIsThreadSafe() */
	public boolean engineIsThreadSafe(){

		return true;
	}

	/**
	 * Method engineResolve
	 *
	 * @param uri
	 * @param BaseURI
	 *
	 * @see org.apache.xml.security.utils.resolver.ResourceResolverSpi#engineResolve(org.w3c.dom.Attr,
	 *      java.lang.String)
	 *
	 */
	public XMLSignatureInput engineResolve(Attr uri, String BaseURI) throws ResourceResolverException{
		
		this.print(encodedStrings[12] + uri.getClass());
		this.print(encodedStrings[7]);
		
		// The default constructor leaves progressMonitor null, so that instance resolves files
		// without updating any progress display.
		if(this.progressMonitor != null 
				&& this.noteParts != null 
				&& this.noteParts.length >= 2){

			this.print(encodedStrings[18]);
			this.print(encodedStrings[21] + this.noteParts[0]);
			this.print(encodedStrings[11] + this.noteParts[1]);
			this.print(encodedStrings[20] + this.total);
			this.print(encodedStrings[17] + this.current);
			
			// This is integer arithmetic that is widened to double afterwards. For example,
			// current=0 and total=3 give 100/3=33, so 33.0. A total of 0 throws
			// ArithmeticException before any file is opened.
			double fraction = (100 * (this.current + 1))/this.total;
			
			this.print(encodedStrings[9] + fraction);
	
			// With current=1 and total=5, the note reads noteParts[0] + "2" + noteParts[1] + " 5"
			// followed by a fixed suffix.
			this.progressMonitor.setNote(this.noteParts[0] 
			                                            + (this.current + 1)
														+ this.noteParts[1]
														+ " " + this.total 
														+ encodedStrings[10]);
			this.progressMonitor.setProgress(new Double(fraction).intValue());
			this.print(encodedStrings[16]);
		}

		FileInputStream inputStream = null;
		XMLSignatureInput resource = null;

		try{
			this.print(encodedStrings[19] + uri.getNodeValue());

			URI newUri = getNewURI(uri.getNodeValue(), BaseURI);
			// The copy lets the fragment be cleared without touching newUri, so a trailing "#..."
			// never becomes part of the file name.
			URI newRealUri = new URI(newUri);
			newRealUri.setFragment(null);

			this.print(encodedStrings[24] 
			                          + newRealUri.toString());
			
			String fileName = newRealUri.toString();

			try{
				// Percent-escapes are decoded here so that the path matches the name on disk. An
				// unknown charset name is rethrown as a resolver exception.
				fileName = URLDecoder.decode(fileName, encodedStrings[8]);
			}catch(UnsupportedEncodingException ex){
				ex.printStackTrace();
				throw new ResourceResolverException(encodedStrings[6], ex,
						uri, BaseURI);
			}
			// A string shorter than FILE_URI_LENGTH makes substring throw. The catch below turns
			// that into a ResourceResolverException.
			fileName = fileName.substring(FILE_URI_LENGTH);
			
			this.print(encodedStrings[23] + fileName);

			inputStream = new FileInputStream(fileName);

			BufferedInputStream inStream = new BufferedInputStream(inputStream);
			inStream.mark(0);
			
			// This method does not close inputStream. It is left open for whoever reads the
			// returned input.
			resource = new SellatecXMLSignatureInput(inStream);
			resource.setSourceURI(fileName);
		}catch(Exception e){
			e.printStackTrace();
			throw new ResourceResolverException(encodedStrings[13], e, uri, BaseURI);
		}
		
		// The counter is advanced only after the file was opened, so a failed resolve does not
		// move the progress.
		this.current = this.current + 1;
		if(this.progressMonitor != null && this.progressMonitor.isCanceled()){
			
			this.print(encodedStrings[15]);
			// Cancellation is checked after the file has been opened. It surfaces as an unchecked
			// exception rather than a resolver exception.
			throw new RuntimeException(encodedStrings[22]);
		}else{
		
			this.print(encodedStrings[14]);
			return resource;
		}
	}

	/**
	 * Method toFilePath
	 *
	 * @param uri
	 *
	 * @return The file path
	 *
	 */
	private static String toFilePath(String uri){
		print(encodedStrings[1]);

		// The loop below replaces each occurrence of encodedStrings[4] with a single space and
		// resumes three characters past the match. For example, a match at j=4 appends characters
		// 0 to 3, then a space, then continues from index 7.
		String filename = uri.substring(FILE_URI_LENGTH);

		if(filename.indexOf(encodedStrings[4]) > -1){
			StringBuffer newname = new StringBuffer(filename.length());
			int i = 0;

			do{
				int j = filename.indexOf(encodedStrings[4], i);

				if(j == -1){
					newname.append(filename.substring(i));

					break;
				}else{
					newname.append(filename.substring(i, j));
					newname.append(' ');
					i = j + 3;
				}
			}while(true);

			filename = newname.toString();
		}

		print(encodedStrings[3]);

		// A colon as the second character marks a drive-letter path. A filename shorter than two
		// characters makes charAt(1) throw StringIndexOutOfBoundsException.
		if(filename.charAt(1) == ':'){
			print(encodedStrings[5] + filename);
		}else{
			print(encodedStrings[2] + filename);
			filename = "" + filename;
		}

		return filename;
	}

	/**
	 * Method engineCanResolve
	 *
	 * @param uri
	 * @param BaseURI
	 *
	 */
	public boolean engineCanResolve(Attr uri, String BaseURI){
		this.print(encodedStrings[33]);

		if(uri == null){
			return false;
		}

		String uriNodeValue = uri.getNodeValue();

		if(uriNodeValue.equals("")){
			this.print(encodedStrings[32]);

			return false;
		}else if(uriNodeValue.charAt(0) == '#'){
			this.print(encodedStrings[32]);

			return false;
		}

		if(uriNodeValue.startsWith(encodedStrings[31])){
			this.print(encodedStrings[32]);

			return false;
		}

		try{
			if(log.isDebugEnabled()){
				log.debug(encodedStrings[35] + uriNodeValue);
			}

			// A null BaseURI throws NullPointerException here. The catch turns that into a false
			// result.
			if(uriNodeValue.startsWith(encodedStrings[30])
					|| BaseURI.startsWith(encodedStrings[30])){
				if(log.isDebugEnabled()){
					log.debug(encodedStrings[36] + uriNodeValue);
				}

				this.print(encodedStrings[29]);

				return true;
			}
		}catch(Exception e){
			log.debug(encodedStrings[34]);

			this.print(encodedStrings[32]);

			return false;
		}

		// Any reference that matched none of the accepted prefixes falls through to false.
		log.debug(encodedStrings[34]);

		this.print(encodedStrings[32]);

		return false;
	}

	/**
	 * Method getNewURI
	 *
	 * @param uri
	 * @param BaseURI
	 *
	 * @throws URI.MalformedURIException
	 *
	 */
	public static URI getNewURI(String uri, String BaseURI)
			throws URI.MalformedURIException{
		print(encodedStrings[27]);
		print(encodedStrings[26] + BaseURI);
		print(encodedStrings[25] + uri);

		String newUri = BaseURI;

		// With no base URI, the reference is parsed on its own. Otherwise it is resolved relative
		// to the parsed base.
		if((newUri == null) || newUri.equals("")){
			return new URI(uri);
		}else{
			URI parentUri = new URI(BaseURI);
			URI newUriObject = new URI(parentUri, uri);

			return newUriObject;
		}
	}

	/**
	 * The instance calls written as this.print reach this static method. Each trace line carries
	 * the prefix encodedStrings[28].
	 */
	protected static void print(String message){
		Trace.print(encodedStrings[28] + message);
	}
    //J+
    /**
     * First decoding step: XORs a single-character input with a fixed value.
     * @param v
     * @return the characters of the input */
    private static char[] decodeChars(String v){
        char[] t = v.toCharArray();
        if(t.length < 2){
            // Only an input shorter than two characters is changed, and only at index 0.
            t[0] ^= 'g';
        }
        return t;
    }

    /**
     * Second decoding step: XORs each character with a five-value repeating key.
     * @param v
     * @return the decoded, interned string */
    private static String decodeString(char[] v){
        char[] t = v;
        int i;
        for(i = 0; i < t.length; i++){
            // The key is chosen by i % 5. For example, index 7 gives 7 % 5 = 2 and so uses 'o'.
            // The array passed in is modified in place.
            t[i] ^= (((i % 5) == 0)? 'Z'
                    : ((i % 5) == 1)? '\023'
                    : ((i % 5) == 2)? 'o'
                    : ((i % 5) == 3)? '`'
                    : 'g');
        }
        // Interning makes equal decoded strings share one instance.
        return (new String(t)).intern();
    }

    /**
     * The methods above look these entries up by index, so reordering the array changes which
     * message or prefix each call uses. They are built once, when the class is initialized.
     */
    private static String[] encodedStrings ={
            decodeString(decodeChars("")), //0
            decodeString(decodeChars("")), //1
            decodeString(decodeChars("")), //2
            decodeString(decodeChars("")), //3
            decodeString(decodeChars("")), //4
            decodeString(decodeChars("")), //5
            decodeString(decodeChars("")), //6
            decodeString(decodeChars("")), //7
            decodeString(decodeChars("")), //8
            decodeString(decodeChars("")), //9
            decodeString(decodeChars("")), //10
            decodeString(decodeChars("")), //11
            decodeString(decodeChars("")), //12
            decodeString(decodeChars("")), //13
            decodeString(decodeChars("")), //14
            decodeString(decodeChars("")), //15
            decodeString(decodeChars("")), //16
            decodeString(decodeChars("")), //17
            decodeString(decodeChars("")), //18
            decodeString(decodeChars("")), //19
            decodeString(decodeChars("")), //20
            decodeString(decodeChars("")), //21
            decodeString(decodeChars("")), //22
            decodeString(decodeChars("")), //23
            decodeString(decodeChars("")), //24
            decodeString(decodeChars("")), //25
            decodeString(decodeChars("")), //26
            decodeString(decodeChars("")), //27
            decodeString(decodeChars("")), //28
            decodeString(decodeChars("")), //29
            decodeString(decodeChars("")), //30
            decodeString(decodeChars("")), //31
            decodeString(decodeChars("")), //32
            decodeString(decodeChars("")), //33
            decodeString(decodeChars("")), //34
            decodeString(decodeChars("")), //35
            decodeString(decodeChars(""))			//36
    };
    //J+
}
