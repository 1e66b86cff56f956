/*
 * Implements a command-line time stamping client. It reads the input data, asks a server for a
 * time stamp token over the Client API, and writes the token to standard output or to a redirected
 * file, with an optional log copy. It can then verify the token against a CA certificate and,
 * optionally, a TSA certificate. The flow is main to exec to parseCmdLine, which fills the
 * instance fields, and then to timeStampOperation, which reads only those fields. The process exit
 * code is the value exec returns.
 */
package it.sellatec.dts.draft15_rfc.tools;

import it.sellatec.dts.draft15_rfc.client.Client;
import it.sellatec.dts.draft15_rfc.client.TimeStampToken;
import it.sellatec.dts.draft15_rfc.client.util.IllegalParamException;
import it.sellatec.dts.draft15_rfc.client.utils.ApiGeneralException;
import it.sellatec.dts.draft15_rfc.client.utils.apiUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * Requests a TimeStampToken for the input data from a time stamping
 * server and writes it to the output
 */
public class tstamp {

  /**
   * Replaced by -port, which is parsed with Integer.parseInt. A non-numeric value throws
   * NumberFormatException, which the outer catch in parseCmdLine turns into a false result.
   */
  private int         port = Client.DEFAULT_PORT;
  /**
   * Passed unchanged to client.setTimeout, so its unit is whatever that method expects. -timeout
   * replaces it, parsed the same way as -port.
   */
  private int         timeout = 5000;
  private boolean     verbose = false;
  private String      server = "tsa.sellatec.it";
  private boolean     verify = false;
  private String      infile = null;
  private String      outfile = null;
  /**
   * Holds the stream installed as System.out when -out is given. Error paths close it before
   * deleting the output file. It stays null without -out, so every use is guarded by outfile !=
   * null.
   */
  private PrintStream outfile_ps = null;
  private String      errfile = null;
  private String      logfile = null;
  private String      policy = null;
  /**
   * The same name is passed to both timeStamp and verify, so the digest checked during
   * verification matches the one sent in the request.
   */
  private String      hashfunc = "sha-1";
  private String      cacertfile = null;
  private String      tsacertfile = null;
  /**
   * Stays null unless -nonce is given, and is then filled with a random value before the request.
   * The same value is later handed to verify.
   */
  private BigInteger  nonce = null;
  private boolean     certReq = false;

  /**
   * Starts the program execution
   * @param argv array of command line arguments
   */
  static public void main(String[] argv) {
    // Creates a fresh instance per run, because all parsed options live in instance fields.
    System.exit((new tstamp()).exec(argv));
  }
  
  /**
   * executes the specified program, usually from command line<br>
   * returns as following:<br>
   * 0 = Ok<br>
   * 1 = local error (invalid parameters, I/O error)<br>
   * 2 = protocol error (invalid/empty server response)<br>
   * 3 = server timeout<br>
   * @param args array of command line arguments
   */
  public int exec(String[] args) {
    // Only the first argument is checked for -help. A later -help falls through parseCmdLine as an
    // unexpected option.
    if (args.length == 0 || args[0].equals("-help")) {
      showUsage();
      return 0;
    }
    // A parse failure prints a hint and yields exit code 1 without touching any file or the
    // network.
    if (parseCmdLine(args)) {
      return timeStampOperation();
    }
    System.err.println("tstamp: use -help for usage syntax");
    return 1;
  }
  
  /**
   * This methods shows a basic usage screen for the tstamp program
   */
  private void showUsage() {
    // The defaults shown here are literal text and are not read from the fields. Changing a field
    // default does not update this screen.
    String usage =
    "\nDTS 3.1.0 Client\n\n" +
    "Copyright (c) Example Corp. All Rights Reserved.\n\n" +
    "Usage: tstamp [options]\n\n" +
    "Options:\n\n" +
    "  -s[erver] <addr>     address of time stamping server - default: tsa.sellatec.it\n" +
    "  -port <port>         time stamping server TCP port - default: 318\n" +
    "  -in <infile>         name of input file - default: stdin\n" +
    "  -out <outfile>       name of output file - default: stdout\n" +
    "  -err <errfile>       name of error file - default: stderr\n" +
    "  -log <logfile>       name of log file (append mode) - default: none\n" +
    "  -p[olicy] <oid>      policy oid to use in request - default: none\n" +
    "  -h[ashfunc] <name>   hashing function name: md5 or sha-1 - default: sha-1\n" +
    "  -t[imeout] <secs>    max wait for a response from server - default: 100\n" +
    "  -v[erbose]           enable informational and debugging messages\n" +
    "  -verify <cacrt>      verifies TimeStampResp using the given CA cerificate\n" +
    "   [<tsacrt>]          file (or also using the TSA certificate)\n" +
    "  -n[once] <nonce>     nonce\n" +
    "  -c[ertreq]           inserts certReq (true) in the request\n";
    // Written to stderr so that stdout stays reserved for the token bytes.
    System.err.println(usage);
  }
  
  /**
   * parses command line args
   * @param args array of command line arguments
   * @return <I>true</I> if command line was processed without error<br>
   *         <I>false</I> otherwise
   */
  private boolean parseCmdLine (final String[] args) {
    String arg;
    // Each option that takes a value advances i a second time. This consumes the value, so it is
    // never examined as an option.
    int i = 0;
    // True only right after -verify consumed its CA file. It lets exactly one following bare
    // argument become the TSA certificate file. For example, "-verify ca.der tsa.der" sets
    // cacertfile to ca.der and tsacertfile to tsa.der, while "-verify ca.der -v tsa.der" rejects
    // tsa.der because -v clears the flag.
    boolean expectingTsaCertFile = false;
    try {
      while (i < args.length) {
        arg = args[i++];
        if (arg.equals("-verbose") || arg.equals("-v")) {
          expectingTsaCertFile = false;
          verbose = true;
        }
        else if (arg.equals("-server") || arg.equals("-s")) {
          expectingTsaCertFile = false;
          if (i < args.length) server = args[i++];
          else {
            System.err.println(
              "\ntstamp: -server requires a host address");
            return false;
          }
        }
        else if (arg.equals("-port")) {
          expectingTsaCertFile = false;
          if (i < args.length) port = Integer.parseInt(args[i++]);
          else {
            System.err.println(
              "\ntstamp: -port requires a port number");
            return false;
          }
        }
        else if (arg.equals("-timeout") || arg.equals("-t")) {
          expectingTsaCertFile = false;
          if (i < args.length) timeout = Integer.parseInt(args[i++]);
          else {
            System.err.println(
              "\ntstamp: -timeout requires a param");
            return false;
          }
        }
        else if (arg.equals("-in")) {
          expectingTsaCertFile = false;
          if (i < args.length) infile = args[i++];
          else {
            System.err.println(
              "\ntstamp: -in requires a filename");
            return false;
          }
        }
        else if (arg.equals("-log")) {
          expectingTsaCertFile = false;
          if (i < args.length) logfile = args[i++];
          else {
            System.err.println(
              "\ntstamp: -log requires a filename");
            return false;
          }
        }
        else if (arg.equals("-err")) {
          expectingTsaCertFile = false;
          if (i < args.length) errfile = args[i++];
          else {
            System.err.println(
              "\ntstamp: -err requires a filename");
            return false;
          }
        }
        else if (arg.equals("-out")) {
          expectingTsaCertFile = false;
          if (i < args.length) outfile = args[i++];
          else {
            System.err.println(
              "\ntstamp: -out requires a filename");
            return false;
          }
        }
        else if (arg.equals("-policy") || arg.equals("-p")) {
          expectingTsaCertFile = false;
          if (i < args.length) policy = args[i++];
          else {
            System.err.println(
              "\ntstamp: -policy requires an OID");
            return false;
          }
        }
        else if (arg.equals("-hashfunc") || arg.equals("-h")) {
          expectingTsaCertFile = false;
          if (i < args.length) hashfunc = args[i++];
          else {
            System.err.println(
              "\ntstamp: -hashfunc requires a hash function name");
            return false;
          }
        }
        else if (arg.equals("-verify")) {
          // The flag is set only after the CA file name has been consumed, so the optional TSA
          // name must come next.
          if (i < args.length) {
            verify = true;
            cacertfile = args[i++];
            expectingTsaCertFile = true;
          }
          else {
            System.err.println("\ntstamp: -verify requires a CA certificate file name");
            return false;
          }
        }
        else if (arg.equals("-nonce") || arg.equals("-n")) {
          expectingTsaCertFile = false;
          if (i < args.length) {
            try {
              // BigInteger(String) accepts a decimal integer with an optional sign. Anything else
              // throws NumberFormatException, caught just below with a specific message.
              nonce = new BigInteger(args[i++]);
            }
            catch (Exception ex) {
              System.err.println("\ntstamp: -nonce requires a numeric value");
              return false;
            }
          }
          else {
            System.err.println("\ntstamp: -nonce requires a nonce value");
            return false;
          }
        }
        else if (arg.equals("-certreq") || arg.equals("-c")) {
          expectingTsaCertFile = false;
          certReq = true;
        }
        else {
          // The flag is cleared after one use, so a second bare argument after the TSA file is
          // reported as unexpected.
          if (expectingTsaCertFile) {
            expectingTsaCertFile = false;
            tsacertfile = arg;
          }
          else {
            System.err.println("\ntstamp: unexpected option: " + arg);
            return false;
          }
        }
      }
      return true;
    }
    catch (Exception ex) {
      System.err.println("\ntstamp: " + ex);
      return false;
    }
  }

  /**
   * executes whole program cycle
   */
  private int timeStampOperation() {
    PrintWriter pw = null;
    byte[] buf = null;

    // redirect stderr if requested
    try {
      // Opened in append mode with autoflush. Every later error message in this method goes to
      // that file; only a failure here still reaches the original stderr.
      if (errfile != null) {
        System.setErr(
          new PrintStream(new FileOutputStream(errfile, true), true));
      }
    }
    catch (IOException ex) {
      if (verbose) ex.printStackTrace();
      System.err.println("\ntstamp: read message error");
      return 1;
    }

    // read message from stdin if requested
    try {
      // Standard input is read fully into memory only when -in is absent. With -in, buf stays null
      // and the file is opened later as a stream. Later steps use buf == null as the signal to
      // reopen infile.
      if (infile == null) buf = apiUtils.readStream(System.in);
    }
    catch (IOException ex) {
      if (verbose) ex.printStackTrace();
      System.err.println("\ntstamp: Error on -in: " + infile);
      return 1;
    }

    // activate new stdout if requested
    try {
      if (outfile != null) {
        // The output file is truncated before the server is contacted. That is why each later
        // failure path closes the stream and deletes the file.
        outfile_ps = new PrintStream(
            new FileOutputStream(outfile, false), true);
        System.setOut(outfile_ps);
      }
    }
    catch (IOException ex) {
      if (verbose) ex.printStackTrace();
      System.err.println("\ntstamp: Error on -out: " + outfile);
      return 1;
    }

    // setup log file if requested
    try {
      if (logfile != null) {
        // The log is appended to with autoflush, and it receives a copy of the token and of most
        // error messages.
        pw = new PrintWriter(new FileOutputStream(logfile, true), true);
      }
    }
    catch (IOException ex) {
      if (verbose) ex.printStackTrace();
      System.err.println("\ntstamp: Error on -log: " + logfile);
      // The output file is deleted whether or not anything was written, since nothing has been
      // printed yet at this point.
      if (outfile != null) {
        System.setOut(System.out);
        outfile_ps.close();
        delFile(outfile, false);
      }
      return 1;
    }

    // setup the API
    Client.setDebug(verbose);
    TimeStampToken.setDebug(verbose);

    // create new Client
    Client client = new Client();
    // setServer and setTimeout can reject their values with IllegalParamException, which maps to
    // exit code 1.
    try {
      client.setServer(server, port);
      client.setTimeout(timeout);
    }
    catch (IllegalParamException ex) {
      if (verbose) ex.printStackTrace();
      System.err.println("\ntstamp: " + ex.getMessage());
      if (pw!=null) pw.println("\ntstamp: " + ex.getMessage());
      if (outfile != null) {
        System.setOut(System.out);
        outfile_ps.close();
        delFile(outfile, false);
      }
      return 1;
    }

    // invoke  timeStamp
    byte[] token = null;
    TimeStampToken tst;
    try {
      // A missing nonce gets a random one here, so every request carries a nonce.
      if (nonce==null) nonce = getRandomNonce();
      if (buf == null) {
        // The input file is opened only at this point. A missing or unreadable file raises
        // FileNotFoundException, an IOException, and therefore yields exit code 2 rather than 1.
        tst = client.timeStamp(
          policy
        , hashfunc
        , new FileInputStream(infile)
        , nonce
        , certReq
        );
      } else {
        tst = client.timeStamp(
          policy
        , hashfunc
        , buf
        , nonce
        , certReq
        );
      }
      token = tst.toByteArray(true);
    }
    catch (InterruptedException ex) {
      if (verbose) ex.printStackTrace();
      System.err.println("\ntstamp: " + ex.getMessage());
      if (pw!=null) pw.println("\ntstamp: " + ex.getMessage());
      if (outfile != null) {
        System.setOut(System.out);
        outfile_ps.close();
        delFile(outfile, false);
      }
      return 3;
    }
    catch (IOException ex) {
      if (verbose) ex.printStackTrace();
      System.err.println("\ntstamp: " + ex.getMessage());
      if (pw!=null) pw.println("\ntstamp: " + ex.getMessage());
      if (outfile != null) {
        System.setOut(System.out);
        outfile_ps.close();
        delFile(outfile, false);
      }
      return 2;
    }
    catch (IllegalParamException ex) {
      if (verbose) ex.printStackTrace();
      System.err.println("\ntstamp: " + ex.getMessage());
      if (pw!=null) pw.println("\ntstamp: " + ex.getMessage());
      if (outfile != null) {
        System.setOut(System.out);
        outfile_ps.close();
        delFile(outfile, false);
      }
      return 1;
    }
    catch (ApiGeneralException ex) {
      if (verbose) ex.printStackTrace();
      System.err.println("\ntstamp: " + ex.getMessage());
      if (pw!=null) pw.println("\ntstamp: " + ex.getMessage());
      if (outfile != null) {
        System.setOut(System.out);
        outfile_ps.close();
        delFile(outfile, false);
      }
      return 1;
    }

    // send token to out
    try {
      // The byte array is decoded with the platform default charset before printing. The log
      // receives the same decoded text.
      System.out.print(new String(token));
      if (pw!=null) { pw.print(new String(token)); pw.flush(); }
    }
    catch (Exception ex) {
      if (verbose) ex.printStackTrace();
      System.err.println("\ntstamp: write tst error");
      if (pw!=null) pw.println("\ntstamp: write tst error");
      if (outfile != null) {
        System.setOut(System.out);
        outfile_ps.close();
        // Here only an empty output file is deleted, so anything already written survives a failed
        // write.
        delFile(outfile, true);
      }
      return 1;
    }

    // get TimeStampResp status
    int status;
    try {
      // Status 0 or 1 is accepted. Any other status returns 1, but the token has already been
      // written and the output file is kept.
      status = tst.getStatus();
      if (status != 0 && status != 1) {
        System.err.println(
          "\ntstamp: TimeStampResp status is " + status);
        if (pw!=null) pw.println(
          "\ntstamp: TimeStampResp status is " + status);
        return 1;
      }
    }
    catch (ApiGeneralException ex) {
      if (verbose) ex.printStackTrace();
      System.err.println("\ntstamp: get status error");
      if (pw!=null) pw.println("\ntstamp: get status error");
      return 1;
    }
    if (status == 1) {
      System.err.println(
        "\ntstamp: Time Stamp Token, with modifications, is present.");
      if (pw!=null) pw.println(
        "\ntstamp: Time Stamp Token, with modifications, is present.");
    }

    // verify if requested
    boolean res;
    // Verification runs only after the token has been written. Its verdict is appended to the same
    // output after three newlines.
    if (this.verify) {
      byte[] cacert;
      // Stays null when no TSA file was named, and null is what verify then receives.
      byte[] tsacert=null;

      // read CA certificate
      InputStream cacertstream = null;
      try {
        cacertstream = new FileInputStream(cacertfile);
        cacert = apiUtils.readStream(cacertstream);
        cacertstream.close();
      }
      catch (Exception ex) {
        if (verbose) ex.printStackTrace();
        System.err.println("\ntstamp: read CA certificate error");
        if (pw!=null) pw.println("\ntstamp: read CA certificate error");
        return 1;
      }

      // read TSA certificate
      try {
        if (tsacertfile != null) {
          cacertstream = new FileInputStream(tsacertfile);
          tsacert = apiUtils.readStream(cacertstream);
          cacertstream.close();
        }
      }
      catch (Exception ex) {
        if (verbose) ex.printStackTrace();
        System.err.println("\ntstamp: read TSA certificate error");
        if (pw!=null) pw.println("\ntstamp: read TSA certificate error");
        return 1;
      }

      // verify TimeStampToken
      try {
        System.out.print("\n\n\nTimeStampToken verify: ");
        if (pw!=null) pw.print("\n\n\nTimeStampToken verify: ");
        // When the data came from a file, it is reopened here so it can be hashed again for
        // verification.
        if (buf == null) {
          res = tst.verify(
            cacert
          , tsacert
          , new FileInputStream(infile)
          , hashfunc
          , nonce
          );
        }
        else {
          res = tst.verify(
            cacert
          , tsacert
          , buf
          , hashfunc
          , nonce
          );
        }
        // A verdict of KO from a false result still ends with exit code 0. Only an exception
        // during verification returns 1.
        if (res) {
          System.out.println("OK");
          if (pw!=null) pw.println("OK");
        }
        else {
          System.out.println("KO");
          if (pw!=null) pw.println("KO");
        }
      }
      catch (IOException ex) {
        if (verbose) ex.printStackTrace();
        System.err.println("\ntstamp: Error on -in: " + infile);
        if (pw!=null) pw.println("\ntstamp: Error on -in: " + infile);
        return 1;
      }
      catch (ApiGeneralException ex) {
        if (verbose) ex.printStackTrace();
        System.out.println("KO");
        System.err.println("\ntstamp: " + ex.getMessage());
        if (pw!=null) pw.println("KO");
        if (pw!=null) pw.println("\ntstamp: " + ex.getMessage());
        return 1;
      }
    }
    return 0;
  }

  private BigInteger getRandomNonce() {
    // The value holds 64 random bits and is never negative, so it ranges from 0 to 2^64 - 1.
    return new BigInteger(64, new SecureRandom());
  }

  /**
   * A null name or a missing file is ignored. With only_if_empty true, a file of length greater
   * than zero is kept; with false, an existing file is always deleted. Any exception, and whether
   * the delete succeeded, is reported only in verbose mode.
   */
  private void delFile(String filename, boolean only_if_empty) {
    if (filename == null) return;
    try {
      File f = new File(filename);
      if (!f.exists()) return;
      if (only_if_empty) {
        if (f.length() > 0) return;
        if (verbose) System.err.println("deleting file?" + filename);
        boolean deleted = f.delete();
        if (verbose) System.err.println("deleted?" + deleted);
      } else {
        if (verbose) System.err.println("deleting file?" + filename);
        boolean deleted = f.delete();
        if (verbose) System.err.println("deleted?" + deleted);
      }
    }
    catch (Exception ex) {
      if (verbose) ex.printStackTrace();
    }

  }

}
