/*
 * Command-line and interactive tool that reads a time-stamp response from a file or stdin, prints
 * selected parts of it, and can check the TSA signature, the issuing CA certificate and a data
 * file against the token. exec parses the arguments with parseCmdLine into flag fields. action
 * then opens the input, output and error streams and hands every flag to parseTimeStampToken,
 * which decodes the response and runs each requested step in a fixed order. In interactive mode
 * runCLI repeats parse-then-action for each typed line, and the flag fields carry over between
 * commands because nothing resets them. The process exit status is the integer code these methods
 * return.
 */
package it.sellatec.dts.draft15_rfc.tools;

import it.sellatec.dts.draft15_rfc.crypto.api.TSException;
import it.sellatec.dts.draft15_rfc.crypto.api.TSResp;
import it.sellatec.dts.draft15_rfc.crypto.api.TSTInfo;
import it.sellatec.dts.draft15_rfc.crypto.api.TSTSignedData;
import it.sellatec.dts.draft15_rfc.crypto.api.TSToken;
import it.sellatec.dts.draft15_rfc.crypto.api.ApiCrypto;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.math.BigInteger;
import java.util.StringTokenizer;

/**
 * Analizes Time Stamp Tokens.<br>
 *
 *	 Usage: tstana [options]<br>
 *<br>
 *	 Options:<br>
 *<br>
 *	   -in <file>       input file in DER/PEM format - default: stdin<br>
 *	   -out <file>      output file - default: stdout<br>
 *	   -err <file>      error file - default: stderr<br>
 *<br>
 *	   -a[sn1dump]      print a full ASN.1 dump to output<br>
 *	   -b[64enc]		print the TSResp ASN.1 structure in Base64-encoded format<br>
 *	   -c[erts]         print all certificates in text and PEM format<br>
 *	   -d[ebug]         print verbose error information (for debugging purposes)<br>
 *	   -k <file>		verify if the <file> is the right CA certificate<br>
 *	   -m[atch] <file>	check that file data matches hash in the TimeStampToken<br>
 *	   -p[kcs7]         print PKCS#7 envelope information<br>
 *	   -s[igner]        print PKCS#7 SignerInfo data in text format<br>
 *	   -t[stinfo]       print TSTInfo data in textual form<br>
 *	   -v[erify]        verify signature of TSA on the TSTInfo data<br>
 *	   -w				print the TSToken ASN.1 structure in Base64-encoded format<br>
 *<br>
 *<br>
 * @doc classes
 */

public class tstana {
	/**
	 * Used only by printBase64 to Base64-encode certificates and the response.
	 */
	private ApiCrypto crypto = new ApiCrypto();
	/**
	 * The boolean flags below are only ever set to true, by parseCmdLine, so in interactive mode
	 * an option stays in effect for every later command.
	 */
	private boolean interactive = false;
	private boolean asn1dump = false;
	private boolean wtstasn1 = false;
	private boolean verify = false;
	private boolean cacert = false;
	private boolean debug = false;
	private boolean pkcs7 = false;
	private boolean signer = false;
	private boolean certs = false;
	private boolean tstinfo = false;
	private boolean b64enc = false;
	private boolean match = false;
	/**
	 * Hold the file name that follows -m and -k; giving the same option again overwrites the
	 * earlier name.
	 */
	private String  matchfile = null;
	private String  cacertfile = null;
	private String  infile = null;
	private String  outfile = null;
	private String  errfile = null;
	private String  certfile = null;
	/**
	 * Assigned by action on each run; errp is also read by printBase64 for its debug trace.
	 */
	private InputStream inp ;
	private InputStream cap ;
	private InputStream mip ;
	private PrintStream  outp;
	private PrintStream  errp;
		
	/**
	 * The process exits with the code exec returns, for example 5 when the TSA signature check
	 * fails.
	 */
	public static void main(String[] args) {
		tstana app = new tstana();
		System.exit(app.exec(args));
	}

	/*********************************************************************************
	 * Interactive Shell
	 */
	private void runCLI(){
		System.out.println("\nDTS 3.1.0" +
			" Time Stamp Token Analizer\n\n" +
			"Copyright (c) 2004 Example Software Ltd. All Rights Reserved.\n");
		BufferedReader inrd = new BufferedReader(new InputStreamReader(System.in));
		// Loops until end of input or a q/quit command, prompting once per line.
		while(true){
			try{
				System.out.print("tstana> ");
				String line = inrd.readLine();
				// End of input
				if (line == null)
					break;
				// The whole line is lowercased, file name arguments included, before it is split
				// on spaces.
				line = line.trim().toLowerCase();
				StringTokenizer st = new StringTokenizer(line, " ", false);
				if (st.countTokens()==0){
					continue;
				}
				String cmd = st.nextToken();
				if (cmd.equals("h") || cmd.equals("help")){
					// Usage
					showUsage();
					System.out.println(	"Interactive mode command: \n"+
						"   q[uit]   quit\n"+
						"   h[elp]   print this message\n");
					continue;
				}
				// Exit
				if (cmd.equals("q") || cmd.equals("quit"))
					break;
				// Execute
				String[] args = new String[st.countTokens()+1];
				// The first token goes back into args[0] so that parseCmdLine sees the same shape
				// as a real argv, e.g. "-t -in a.der" gives {"-t","-in","a.der"}.
				args[0] = cmd;
				for (int i=1;i<args.length;i++)
					args[i] = st.nextToken();
				// On a parse error, parseCmdLine has already printed the message and action is
				// skipped; action's return code is discarded in this mode.
				if(parseCmdLine(args))
					action();
			} catch (Exception e) {
			} 
		}
		// Ends the process with 0 whatever the commands returned, so control never goes back to
		// exec.
		System.exit(0);
	}

	/*********************************************************************************
	 * Program exec method
	 * @param args Arguments from command line
	 * @doc methods
	 */
	public int exec(String[] args) {
		// -help is recognised only as the first argument; in any other position parseCmdLine
		// rejects it as an unexpected option.
		if ((args.length > 0) && (args[0].equals("-help"))){
			showUsage();
			return 0;
		}
		if (!parseCmdLine(args)) {
			System.err.println("tstana: use -help for usage syntax");
			return 1;
		}
		// runCLI finishes with System.exit, so the action call below runs only in non-interactive
		// mode; options given alongside -ia stay set for the interactive commands.
		if (interactive)
			runCLI();
		return action();
	}

	/*********************************************************************************
	 * Program action method
	 */
	int action() {
		// open streams
		try {
			// A null file name falls back to the matching standard stream.
			if (infile == null)
				inp = System.in;
			else
				inp = new FileInputStream(infile);
			if (outfile == null)
				outp = System.out;
			else
				outp = new PrintStream(new FileOutputStream(outfile),true);
			if (errfile == null)
				errp = System.err;
			else
				errp = new PrintStream(new FileOutputStream(errfile),true);
		} catch (IOException e) {
			if (debug) { e.printStackTrace(errp); }
			System.err.println("tstana: "+e);
			// Code 2 means an input, output or error file could not be opened.
			return 2;
		}
		// execute
		try {
			// Return codes: 0 success, 2 I/O error, 3 TSException, 5 bad TSA signature, 6 file
			// mismatch, 7 wrong CA certificate, 99 any other exception.
			return parseTimeStampToken(inp, outp, errp, asn1dump, pkcs7, b64enc,
				signer, certs, tstinfo, debug, verify, cacert, cacertfile, match, matchfile, wtstasn1);
		} catch (Exception e) {
			if (debug) { e.printStackTrace(errp); }
			errp.println("tstana: "+e);
			return 99;
		} finally {
			// Only streams opened from named files are closed, which keeps System.in, out and err
			// usable for later interactive commands.
			if (infile != null) {
				try { inp.close(); } catch (Exception e) {}
			}
			if (outfile != null) {
				try { outp.close(); } catch (Exception e) {}
			}
			if (errfile != null) {
				try { errp.close(); } catch (Exception e) {}
			}
		}
	}

	/*********************************************************************************
	 * Print usage
	 * @doc methods
	 */
	void showUsage() {
		// Usage text goes to standard error, not to the -out stream.
		System.err.println("\nDTS 3.1.0" +
			" Time Stamp Token Analizer\n\n" +
			"Copyright (c) 2000 Example Software Ltd. All Rights Reserved.\n\n" +
			"Usage: tstana [options]\n\n" +
			"Options:\n\n" +
			"  -in < file>       input file in DER/PEM format - default: stdin\n" +
			"  -out < file>      output file - default: stdout\n" +
			"  -err < file>      error file - default: stderr\n" +
			"  -a[sn1dump]      print a full ASN.1 dump to output\n" +
			"  -b[64enc]        print the TSResp ASN.1 structure in Base64-encoded format\n" +
			"  -w               print the TSToken ASN.1 structure in Base64-encoded format\n" +
			"  -c[erts]         print all certificates in text and PEM format\n" +
			"  -d[ebug]         print more information (for debugging purposes)\n" +
			"  -m[atch] < file>  check that file data matches hash in the TSToken\n" +
			"  -p[kcs7]         print PKCS#7 envelope information\n" +
			"  -s[igner]        print PKCS#7 SignerInfo data in text format\n" +
			"  -t[stinfo]       print TSTInfo data in textual form\n" +
			"  -v[erify]        verify signature of TSA on the TSTInfo data\n" +
			"  -k < file>        verify TimeStampToken certificate issuer\n");
	}

	/*********************************************************************************
	 * Parse command line options
	 * @param args Arguments from command line
	 * @doc methods
	 */
	boolean parseCmdLine(String[] args) {
		// i walks the arguments; options that take a value advance it a second time. For "-in
		// a.der -t", "-in" consumes "a.der" and the loop then reads "-t".
		int i = 0;
		try {
			while (i < args.length) {
				String opt = args[i++];
				if (opt.equals("-ia")) { // interactive mode
					interactive = true;
					continue;
				}
				if (opt.equals("-b64enc") || opt.equals("-b")) {
					b64enc = true;
					continue;
				}
				if (opt.equals("-w") || opt.equals("-switchb64totst")) {
					wtstasn1 = true;
					continue;
				}
				if (opt.equals("-verify") || opt.equals("-v")) {
					verify = true;
					continue;
				}
				if (opt.equals("-k")) { // Certificate CA file
					// When the option is the last argument there is no value to take, so parsing
					// fails.
					if (i < args.length) {
						cacert = true;
						cacertfile = args[i++];
						continue;
					}
					System.err.println("tstana: -k requires a filename");
					return false;
				}
				if (opt.equals("-a") || opt.equals("-asn1dump")) {
					asn1dump = true;
					continue;
				}
				if (opt.equals("-d") || opt.equals("-debug")) {
					debug = true;
					continue;
				}
				if (opt.equals("-pkcs7") || opt.equals("-p")) {
					pkcs7 = true;
					continue;
				}
				if (opt.equals("-certs") || opt.equals("-c")) {
					certs = true;
					continue;
				}
				if (opt.equals("-tstinfo") || opt.equals("-t")) {
					tstinfo = true;
					continue;
				}
				if (opt.equals("-signer") || opt.equals("-s")) {
					signer = true;
					continue;
				}
				if (opt.equals("-m") || opt.equals("-match")) { // Match file
					if (i < args.length) {
						match = true;
						matchfile = args[i++];
						continue;
					}
					System.err.println("tstana: -match requires a filename");
					return false;
				}
				if (opt.equals("-in")) { // input file
					if (i < args.length) {
						infile = args[i++];
						continue;
					}
					System.err.println("tstana: -in requires a filename");
					return false;
				}
				if (opt.equals("-err")) { // error file
					if (i < args.length) {
						errfile = args[i++];
						continue;
					}
					System.err.println("tstana: -err requires a filename");
					return false;
				}
				if (opt.equals("-out")) { // output file
					if (i < args.length) {
						outfile = args[i++];
						continue;
					}
					System.err.println("tstana: -out requires a filename");
					return false;
				}
				// An unknown option stops parsing and returns false; flags set by earlier options
				// stay set.
				System.err.println("tstana: unexpected option: " + opt);
				return false;
			}
		} catch (Exception e) {
			System.err.println("tstana: "+e);
			return false;
		}
		return true;
	}

	/*********************************************************************************
	 * Parse the time stamp token
	 * @return exit code from actions
	 * @doc methods
	 */
	private int parseTimeStampToken(InputStream tstis, PrintStream outp, PrintStream errp, 
			boolean asn1dump, boolean pkcs7, boolean b64enc,
			boolean signer, boolean certs, boolean tstinfo, boolean debug, 
			boolean verify, boolean cacert, String cacertfile, 
			boolean match, String matchfile, boolean wtstasn1) {
		// Stays 0 unless a requested check fails or an exception is caught.
		int ret = 0;
		try {
			// get TS Response
			TSResp.setDebug(debug);
			TSToken tstok = null;
			// Any exception thrown while decoding is mapped by the catch blocks below to 2, 3 or
			// 99, depending on its type.
			TSResp tsp = new TSResp(tstis, true);
			BigInteger status = tsp.getPKIStatusInfo().getStatus();
			// PKIStatus 0 and 1 are granted and grantedWithMods in the time-stamp protocol. Any
			// other status prints the status info and returns 0 without analysing a token.
			if (!(status.equals(new BigInteger("0")) || status.equals(new BigInteger("1")))) {
				outp.print(tsp.getPKIStatusInfo().toString());
				outp.println("");
				return ret;
			}
			// asn1dump
			if (asn1dump) {
				outp.println("--- ASN.1 dump ---");
				outp.print(tsp.getDumpString());
				outp.println("------------------");
			}
			// PKCS#7 envelope
			tstok = tsp.getTSToken();
			// The token comes from the response after the optional dump, and every later step
			// reads its SignedData.
			if (pkcs7)
				showPKCS7Info(tstok, outp);
			// encoding TSP in Base64 format
			if (b64enc) {
				// With -w the two-argument toByteArray variant is used whether or not -b is given;
				// -b alone uses the one-argument form. Both outputs are labelled PKCS7.
				if(wtstasn1)
					printBase64(tsp.toByteArray(false, true), outp, "PKCS7");
				else
					printBase64(tsp.toByteArray(false), outp, "PKCS7");
			} else if (wtstasn1)					
				printBase64(tsp.toByteArray(false, true), outp, "PKCS7");
			
			// get TSTSingedData
			TSTSignedData sd = tstok.getSignedData();
			// SignerInfo
			if (signer) {
				outp.println("--- SignerInfo ---");
				outp.println((sd.getSignerInfo()==null) ? "(none)" : sd.getSignerInfo().toString());
				outp.println("------------------");
			}
			// Certificates
			if (certs) {
				outp.println("--- Certificates ---");
				// A null array and an empty array both print "(none)".
				if ((sd.getCerts()==null) || (sd.getCerts().length==0))
					outp.println("(none)");
				else {
					// Each certificate is printed as text, then its DER encoding is printed as a
					// BEGIN/END CERTIFICATE block.
					for (int i = 0; i < sd.getCerts().length; i++) {
						outp.println(sd.getCerts()[i]);
						printBase64(sd.getCerts()[i].getEncoded(), outp, "CERTIFICATE");
					}
				}
				outp.println("--------------------");
			}
			
			// get TSTInfo
			TSTInfo tstinfo2 = new TSTInfo(sd.getTSTInfo());
			// TSTInfo
			if (tstinfo)
				showTSTInfo(tstinfo2, outp);
			
			// verify TSA signature of TSTInfo
			if (verify) {
				// Codes 5, 7 and 6 are set in the order verify, CA check, file match, and each
				// check assigns ret.
				if (sd.verify()){
					ret = 0;
					outp.println("TSA signature is OK");
				}else{
					ret = 5;
					outp.println("TSA signature is KO");
				}
			}
			// verify TSA is right CA certificate
			if(cacert){
				// Passes the file name straight to verifyCertIssuer, which does the reading and
				// comparison.
				if(sd.verifyCertIssuer(cacertfile)) {
					outp.println("The "+cacertfile+" is the right CA certificate");
					ret = 0;
				}else{
					outp.println("The "+cacertfile+" is not the right CA certificate");
					ret = 7;
				}
			}
			// match TSTInfo with file
			if (match){
				// Uses the TSTInfo built above; that object is created even without -t because
				// this step needs it.
				if(tstinfo2.verify(matchfile)){
					outp.println("The "+matchfile+" is the right file");
					ret = 0;
				}else{
					outp.println("Mismatch between file '"+matchfile+"' and time stamp token.");
					ret = 6;
				}
			}
		} catch (IOException e) {
			// Each handler prints the stack trace only with -d, so normal output holds just one
			// line.
			if (debug) { e.printStackTrace(errp); }
			errp.println("tstana: "+e);
			ret = 2;
		} catch (TSException e) {
			// TSException is reported by its message alone, not by its toString.
			if (debug) { e.printStackTrace(errp); }
			errp.println("tstana: "+e.getMessage());
			ret = 3;
		} catch (Exception e) {
			// Catch-all for any other failure, giving code 99.
			if (debug) { e.printStackTrace(errp); }
			errp.println("tstana: "+e);
			ret = 99;
		}
		return ret;
	}
	
	/**
	 * Summarises the PKCS#7 envelope of the token and its SignedData fields.
	 */
	private void showPKCS7Info(TSToken s, PrintStream outp) {
		outp.println("--- PKCS#7 information ---");
		outp.println("contentType: " + s.getContentType());
		TSTSignedData sd = s.getSignedData();
		outp.println("signedData version: " + sd.getVersion());
		outp.println("signedData digestAlgorithms: " + sd.getDigestAlgorithms());
		outp.println("signedData econtentType: " + sd.getContentType());
		outp.println("signedData econtentInfo: TSTInfo");
		// Only a null array prints "(none)"; an empty one prints "0 cert(s)".
		outp.println("signedData certificates: " + 
			((sd.getCerts()==null)?
				"(none)" :
				sd.getCerts().length + " cert(s)"));
		// Reports either none or exactly one signer, based only on whether getSignerInfo returns
		// null.
		outp.println("signedData signerInfo: " + 
			((sd.getSignerInfo()==null)?
				"(none)" :
				"1 signer"));
		outp.println("--------------------------");
	}

	/**
	 * Prints the mandatory TSTInfo fields every time; nonce, tsa and extensions appear only when
	 * non-null.
	 */
	private void showTSTInfo(TSTInfo t, PrintStream outp) {
		outp.println("--- TSTInfo ---");
		outp.println("version: " + t.getVersion());
		outp.println("policy: " + t.getTSAPolicyId());
		outp.println("messageImprint: " + t.getMessageImprint());
		outp.println("serialNumber: " + t.getSerialNumber());
		outp.println("genTime: " + t.getGenTime());
		if (t.getNonce() != null)
			outp.println("nonce: " + t.getNonce());
		outp.println("ordering: " + t.getOrdering());
		if (t.getTSA() != null)
			outp.println("tsa: " + t.getTSA());
		if (t.getExtensions() != null)
			outp.println("extensions: " + t.getExtensions());
		outp.println("---------------");
	}
	
	/**
	 * Wraps the Base64 text of b in BEGIN and END lines named by type, with the encoded text
	 * printed as a single line.
	 */
	private void printBase64(byte[] b, PrintStream outp, String type){
		try{
			outp.println("-----BEGIN " + type + "-----");
			byte[] b64b = crypto.encodeBase64(b);
			String b64s = new String(b64b);
			outp.println(b64s);
			outp.println("-----END " + type + "-----");
		} catch (Exception e){
			// A failure is reported only in debug mode, and the BEGIN line may already have been
			// printed.
			if (debug) { e.printStackTrace(errp); }
		}
	}
}
