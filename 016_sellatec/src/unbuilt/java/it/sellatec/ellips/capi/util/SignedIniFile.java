package it.sellatec.ellips.capi.util;

import it.sellatec.ellips.capi.SellatecProvider;
import it.sellatec.ellips.capi.CapiException;
import it.sellatec.ellips.capi.Trace;
import it.sellatec.ellips.capi.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.UnrecoverableKeyException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.Arrays;

/**
 * Implements an IniFile integrity checker.<br>
 * Everytime it is stored it computes a HMAC like this:<br>
 * HMAC = hMac(text_of_data_section, key)<br>
 * and writes it in Base64.<br>
 * To load and verify a signedIniFile, the key is the same.
 * 
 * <p>The ini file comprehensive of header wil look like the following:<br>
 *<pre>
 *	#tokenid
 *	#hmac
 *	
 *	data
 *	...
 *</pre>
 *
 */
public class SignedIniFile extends IniFile{
	/**
	 * Token id written after '#' on the first header line, and checked against the file by
	 * loadHeader.
	 */
	private byte[] loadTkId = null;
	/**
	 * HMAC last read from or written to the file, compared by loadHeader before the file is
	 * overwritten.
	 */
	private byte[] loadhMac = null; 
	/**
	 * True only after a successful load; store checks the file's header only then.
	 */
	private boolean loadexist = false;


	/**
     * Creates a new SignedIniFile. This constructor is used when
	 * you still do not have a file. use void store( filename , key )
	 * to make it.
     */
    public SignedIniFile(String name){
        try{
            // A conversion failure is rethrown unchecked because the constructor declares no
            // exceptions.
            loadTkId = Util.getBytes(name);
        }catch (CapiException ce){
            if (debug){
                Trace.print(ce);
            }
            throw new RuntimeException(ce.getMessage());
        }
        loadexist = false;
    }

    /**
     * Creates a new SignedIniFile. You must know the key of
     * the file you want to load. Used to load a file.
     *
     * @throws IniFileException if the file has no HMAC
     */
    public SignedIniFile(String filename, byte[] key)
				throws IOException,
					UnrecoverableKeyException,
					IniFileException,
					CapiException {
        // loadexist is set only if load returns without throwing.
        load(filename, key);
        loadexist = true;
    }

    /**
     * Void constructor.
     */
    public SignedIniFile() {
    }

    /**
     * Loads an <em>IniFile</em> from file passed as parameter, passing
     * it through the superclass load-from-array method.
     *
     * @param filename filename	File from which the <em>IniFile</em> must be loaded.
	 * @param key the key for HMAC computation.
     */
    public void load(String filename, byte[] key) throws IOException, UnrecoverableKeyException, IniFileException, CapiException{
        if (debug) print("loading " + filename);
        byte[] raw = readFile(filename);

        if (debug) print("loaded " + raw.length + " bytes from " + filename);

		// pos[0] and pos[1] receive the offsets of the first two "\r\n" pairs, which end the
		// tokenid and hmac lines.
		int i=-1;
		int k=0;
		int[] pos = new int[]{-1,-1};
		while (k<raw.length){
			if (raw[k] == '\r' && k+1 < raw.length && raw[k+1] == '\n') {
				pos[i+1] = k;
				// this is the second EOL found
				if (++i == 1) break;
			}
			k++;
		}

		// Fewer than two "\r\n" pairs means the header is incomplete.
		if (pos[1] == -1) throw new IniFileException("No HMAC present", 3);

		// Example: "#ab\r\n#XYZ\r\n\r\ndata" gives pos = {3, 9}. That yields token id "ab" (length
		// 3 - 1), hmac "XYZ" (length 9 - 3 - 3, from index 6) and data from index 13.
		loadTkId = new byte[pos[0] - 0 - 1];  // -1: first char is '#'
		loadhMac = new byte[pos[1] - pos[0] - 3]; // -3: '\r\n' and '#' before the hmac

		byte[] data = new byte[raw.length - pos[1] - 4]; // -4: two '\r\n'
		System.arraycopy(raw, 0+1, loadTkId, 0, loadTkId.length); // +1: first char is '#'
		System.arraycopy(raw, pos[0]+3, loadhMac, 0, loadhMac.length); // startpos + '\r\n#'
		System.arraycopy(raw, pos[1]+4, data, 0, data.length); // +4: two '\r\n'


		// Only the bytes after the blank line are hashed, so the header is not covered. Either a
		// different key or changed data fails the comparison below.
		byte[] datahmac = computeHMACBase64(data, key);

        if (debug) print("loadhmac:" + new String(loadhMac,"ISO8859_1"));
        if (debug) print("datahmac:" + new String(datahmac,"ISO8859_1"));

		if (!Arrays.areEqual(loadhMac, datahmac)){
			throw new UnrecoverableKeyException("The password is wrong.");
		}
		// The whole file is parsed here. The two header lines start with '#' and the separator is
		// blank, so IniFile.load skips them.
		load(raw);
	}

	private byte[] readFile(String filename) throws IOException{
		File filedescr = new File(filename);
		// The buffer is sized to the file length, with the length cast to int.
		byte[] buf = new byte[(int) filedescr.length()];
		new FileInputStream(filedescr).close();
		FileInputStream in = new FileInputStream(filedescr);
		try {
			in.read(buf);
		} finally {
			in.close();
		}
		return buf;
	}

	/**
     * Stores the <em>SignedIniFile</em>, passing it to the superclass
     * method, and then storing the resulting <code>ByteArrayOutputStream</code>
     * to disk.
     *
     * @param filename filename	File where to store the <em>IniFile</em>.
	 * @param key the key for HMAC computation.
     */
	public void store(String filename, byte[] key)
			throws IOException,
				UnrecoverableKeyException,
				IniFileException,
				CapiException {
		if (loadexist){
			//before overwriting the key file, check that it hasn't been changed.
			try{
				// Throws if another token id or HMAC is now in the file, so a file changed since
				// loading is not overwritten. Other failures, such as the file being gone, become
				// code 0.
				loadHeader(filename, true);
			}catch (IniFileException e){
				if (debug){
					Trace.print(e);
				}
				throw e;
			}catch (Exception e){
				if (debug){
					Trace.print(e);
				}
				throw new IniFileException("token probably removed after opening session",
							0);
			}
		}//else is a new file..
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // The body is serialized first so the HMAC covers exactly the bytes written after the
        // header, which load hashes again.
        store(buf);
		byte[] data = buf.toByteArray();
		byte[] newhMac = computeHMACBase64(data, key);
        if (debug) print("storing new hmac " + new String(newhMac,"ISO8859_1"));
        // Any existing file is truncated here.
        FileOutputStream out = new FileOutputStream(filename);
		try {
		
		// write tkid
		try {
			out.write(Util.getBytes("#"));
		} catch (CapiException e) {
			if (debug) Trace.print(e);
			throw new IOException(e.getMessage());
		}
		out.write(loadTkId);
		out.write('\r');out.write('\n');

		// write hmac
		try {
			out.write(Util.getBytes("#"));
		} catch (CapiException e) {
			if (debug) Trace.print(e);
			throw new IOException(e.getMessage());
		}
		out.write(newhMac);
		out.write('\r');out.write('\n');

		// write data
		out.write('\r');out.write('\n');
		out.write(data);
		} finally {
			out.close();
		}
        if (debug) print("closed output file.");
		// Keeping the new HMAC lets the next store's header check match the file just written.
		loadhMac = newhMac;
        if (debug) print("storhmac:" + new String(loadhMac,"ISO8859_1"));
	}

	/**
	 * Loads just the header of the file. 
	 *
	 * @return the loaded tokenid.
	 * @throws IniFileException if checkIds is set and the token id or the hmac differ
	 */
	public byte[] loadHeader(String filename, boolean checkIds)
					throws IOException,
						UnrecoverableKeyException,
						IniFileException {
        if (debug) print("loadingHeader from " + filename);
        byte[] raw = readFile(filename);
        if (debug) print("loaded " + raw.length + " bytes from " + filename);

		int i=-1;
		int k=0;
		int[] pos = new int[]{-1,-1};
		while (k<raw.length){
			if (raw[k] == '\r' && k+1 < raw.length && raw[k+1] == '\n') {
				pos[i+1] = k;
				// this is the second EOL found
				if (++i == 1) break;
			}
			k++;
		}

		// Unlike load, a missing header is reported here as UnrecoverableKeyException.
		if (pos[1] == -1) throw new UnrecoverableKeyException("No HMAC present.");

		byte[] tmpTkid = new byte[pos[0] - 0 - 1];  // -1: first char is '#'
		byte[] currhMac = new byte[pos[1] - pos[0] - 3]; // -3: '\r\n' and '#' before the hmac
		if (debug) print("currtkid:" + new String(tmpTkid,"ISO8859_1"));
		System.arraycopy(raw, 0+1, tmpTkid, 0, tmpTkid.length); // +1: first char is '#'
		if (debug) print("currtkid:" + new String(tmpTkid,"ISO8859_1"));
		System.arraycopy(raw, pos[0]+3, currhMac, 0, currhMac.length); // +3: '\r\n#'
		if (debug) print("currhmac:" + new String(currhMac,"ISO8859_1"));
		if (loadhMac != null) {
			if (debug) print("loadhmac:" + new String(loadhMac,"ISO8859_1"));
		}

		// Without checkIds, the file's token id is returned without comparing it or the HMAC.
		if (!checkIds) return tmpTkid;

		if (!Arrays.areEqual(tmpTkid, loadTkId)){
			throw new IniFileException("Different token id. present", 1);
		}

		if (!Arrays.areEqual(currhMac, loadhMac)){
			throw new IniFileException("Different token password present", 2);
		}
		return loadTkId;
	}

    /**
     * Computes the Base64-encoded HMAC-SHA1 of the data with the given key.
     *
     * @param buf the data to be hashed.
	 * @return the hmac
     */
	private byte[] computeHMACBase64(byte[] buf, byte[] key)
				throws UnrecoverableKeyException {
	  try {
                SellatecProvider.addAsProvider(true);
		// The "BC" provider must be registered; otherwise NoSuchProviderException surfaces as
		// SecurityException.
		Mac mac = Mac.getInstance("HMac-SHA1","BC");
		mac.init(new SecretKeySpec(key, "HMac-SHA1"));
		byte[] digest = mac.doFinal(buf);
		return Util.base64Encode(digest);
	  }catch (NoSuchProviderException e){
               if (debug) Trace.print(e);
               throw new SecurityException("Provider not available: "+e.getMessage());
          }catch (NoSuchAlgorithmException e){
               if (debug) Trace.print(e);
               throw new SecurityException("Algorithm not specified: "+e.getMessage());
          }catch (InvalidKeyException e){
               if (debug) Trace.print(e);
               // A key the Mac rejects is reported as a wrong password.
               throw new UnrecoverableKeyException("The password is wrong.");
          }catch (CapiException ce){
               if (debug) Trace.print(ce);
               throw new SecurityException("CAPIException: "+ce.getMessage());
	  }
	}


       // very small test program
       public static void main(String args[]) throws Exception{
               // Registers BouncyCastle so "BC" resolves, then writes a new test.ini with token id
               // "testLabel" and an empty data section.
               Security.addProvider(new BouncyCastleProvider());
         new SignedIniFile("testLabel").store("test.ini", 
            Util.getBytes("passchv2"));
       }
  
}
