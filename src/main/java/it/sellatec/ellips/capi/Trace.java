/*
 * Central debug switch and log sink for the library. setDebug splits a bit mask into the static
 * debug flags of many classes, and the print methods write to one shared PrintWriter that defaults
 * to standard output. The mask bits are independent, so any combination can be set. TRACE_CAPI
 * covers the low six bits, and TRACE_ALL adds internal and stack tracing.
 */
package it.sellatec.ellips.capi;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.Util;

import it.sellatec.ellips.capi.certdb.CertDB;
import it.sellatec.ellips.capi.dts.Client;
import it.sellatec.ellips.capi.dts.TimeStampToken;
import it.sellatec.ellips.capi.ldap.LdapClient;
import it.sellatec.ellips.capi.rsa.Sha256RSASignature;
import it.sellatec.ellips.capi.rsa.ShaRSASignature;

import java.io.PrintWriter;

public class Trace
{
	public static final int TRACE_NONE			= 0x0000;
	public static final int TRACE_TOKEN			= 0x0001;
	public static final int TRACE_CERTIFICATE	= 0x0002;
	public static final int TRACE_CRL			= 0x0004;
	public static final int TRACE_CRYPTO		= 0x0008;
	public static final int TRACE_ENVELOPES		= 0x0010;
	public static final int TRACE_EXCEPTION		= 0x0020;
	public static final int TRACE_INTERNAL      = 0x0040;
	public static final int TRACE_STACK         = 0x0080;

	/**
	 * Equals 0x3F, so it leaves out TRACE_INTERNAL and TRACE_STACK.
	 */
	public static final int TRACE_CAPI			= TRACE_TOKEN | TRACE_CERTIFICATE | TRACE_CRL | TRACE_CRYPTO | TRACE_ENVELOPES | TRACE_EXCEPTION;
	public static final int TRACE_ALL			= 0x00FF;

	private static int debugFilter = 0;
    private static boolean traceExcStack = false;
	private static PrintWriter out = new PrintWriter(System.out);
	/**
	 * Stays true until the first write or until setOutputWriter gets a non-null writer. While it
	 * is true, the first print replaces out with a new standard-output writer.
	 */
	private static boolean first = true;

	public static int getDebug()
	{
		return debugFilter;
	}


	public static void setDebug(int d)
	{
		debugFilter = d;

		boolean trace = (debugFilter & TRACE_TOKEN) > 0;
		Token.debug = trace;
		TokenSpi.debug = trace;
        Sellatec_Object.debug = trace;
		
		Certificate.debug = (debugFilter & TRACE_CERTIFICATE) > 0;

		CRL.debug = (debugFilter & TRACE_CRL) > 0;

		Crypto.debug = (debugFilter & TRACE_CRYPTO) > 0;

		trace = (debugFilter & TRACE_ENVELOPES) > 0;
		SignedEnvelope.debug = trace;
		StreamSignedEnvelope.debug = trace;
		EncryptedEnvelope.debug = trace;
		StreamEncryptedEnvelope.debug = trace;
		TimeStampedData.debug = trace;

		CapiException.debug = (debugFilter & TRACE_EXCEPTION) > 0;

      trace = (debugFilter & TRACE_INTERNAL) > 0;
      Sellatec_RSACipher.debug = trace;
      ShaRSASignature.debug = trace;
      Sha256RSASignature.debug = trace;
      
      traceExcStack = (debugFilter & TRACE_STACK) > 0;

      // Util and the components below are switched on by any of the six TRACE_CAPI bits. For
      // example, a mask of TRACE_CRL alone (0x04) turns them all on.
      trace = (debugFilter & TRACE_CAPI) > 0 ;
      Util.debug = trace ;

      // Any Exception or Error from these calls is swallowed. A failing component therefore leaves
      // the other components and the flags already set unaffected.
      try { CertDB.setDebug(trace) ;      } catch (Exception e) {} catch (Error e) {}
      try { Client.setDebug(trace) ;      } catch (Exception e) {} catch (Error e) {}
      try { LdapClient.setDebug(trace) ;  } catch (Exception e) {} catch (Error e) {}
      try { TimeStampToken.setDebug(trace);  } catch (Exception e) {} catch (Error e) {}
      try { ASToken.setDebug(trace) ;    } catch (Exception e) {} catch (Error e) {}
	}

	public static void setOutputWriter(PrintWriter stream)
	{
		// A null stream restores standard output.
		if (stream != null)
		{
			out = stream;
			first = false;
		}
		else
			out = new PrintWriter(System.out);
	}

	public static void print(String str)
	{
		if (first)
		{
			first = false;
			out = new PrintWriter(System.out);
        }
        
        out.println(str);
        out.flush() ;
	}

   public static void print(Throwable e)
   {
      if (first)
      {
         first = false;
         out = new PrintWriter(System.out);
      }

      // With TRACE_STACK set, the full stack trace is written. Otherwise one line is written with
      // the simple class name: for example, class java.io.IOException prints as IOException, and a
      // nested class keeps its Outer$Inner form.
      if (traceExcStack)
         e.printStackTrace(out) ;
      else
      {
         String name = e.getClass().toString() ;
         name = name.substring(name.lastIndexOf(".") + 1) ;
         out.println("* " + name + ": " +  e.getMessage()) ;
      }
      
      out.flush() ;
   }


	static void notReached(String s)
	{
		if (first)
		{
			first = false;
			out = new PrintWriter(System.out);
		}

		out.println("<Li>Not reached: " + s + "<p>");
		new Error().printStackTrace(out);
		out.flush();
	}

}
