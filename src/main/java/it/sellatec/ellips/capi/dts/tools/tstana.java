package it.sellatec.ellips.capi.dts.tools;

import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.core.CapiException;

/**
 * Provides command line timestamp server's active parameter analysis.
 * Strips any "-version" option (and its value), registers the Sellatec
 * provider and passes the remaining arguments to the underlying tool.
 *
 */
public class tstana {

	/**
	 * Main method.
	 *
	 * @param args String []
	 */
	public static void main(String[] args) {
		// execute command and return exit code.
		System.exit (new tstana().exec(args));
	}//main


	/**
	 * Executes the command's passed parameters.
	 *
	 * @param args String []
	 * @return int exit code
	 */
	public int exec(String[] args) {
		int i;
		if (args.length == 0) {
			// print usage syntax
			System.err.println("tstana: specify -help for usage syntax ");
			return 0;
		}//if

		// if "-version" ... ignore it
		String[] argv = new String[args.length];
		int j = 0;
		for (i = 0; i < args.length; i++) {
			if (args[i].equals("-version")) {
				if (i + 1 >= args.length) {
					System.err.println("\ntstana: -version unsupported");
					return 0;
				}//if
				else {
					i++;
				}//else
			}//if
			else {
				argv[j] = args[i];
				j++;
			}//else
		}//for
		// reset args[]
		String[] args1 = new String[j];
		for (i = 0; i < args1.length; i++)
			args1[i] = argv[i];

		// register provider
		try {
			ProvUtils.initializeSecurityProvider();
		}//try
		catch (CapiException e) {
			System.err.println("tstana: provider error " + e.getMessage());
			return 0;
		}//catch
		// EXEC COMMAND
		//----------------------------
		return (new it.sellatec.dts.draft15_rfc.tools.tstana()).exec(args1);
	}//exec


}
