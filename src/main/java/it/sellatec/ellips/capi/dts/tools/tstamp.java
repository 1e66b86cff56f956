package it.sellatec.ellips.capi.dts.tools;

/**
 * Provides command line timestamp server functionalities.
 * Strips any "-version" option (and its value) and passes the remaining
 * arguments to the underlying tool.
 *
 */
public class tstamp {

	/**
	 * Main method.
	 *
	 * @param args String [] main parameters
	 */
	public static void main(String[] args) {
		// execute command and return exit code.
		System.exit (new tstamp().exec(args));
	}//main

	/**
	 * Executes tstamp command with given arguments.
	 * @param args String [] main arguments
	 * @return int exit code
	 */
	public int exec(String[] args) {
		int i;
		if (args.length == 0) {
			// print usage syntax
			System.err.println("tstamp: specify -help for usage syntax ");
			return 0;
		}//if

		// if "-version" ... ignore it
		String[] argv = new String[args.length];
		int j = 0;
		for (i = 0; i < args.length; i++) {
			if (args[i].equals("-version")) {
				if (i + 1 >= args.length) {
					System.err.println("\ntstamp: -version ignored");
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

		// EXEC COMMAND
		//----------------------------
		return (new it.sellatec.dts.draft15_rfc.tools.tstamp()).exec(args1);

	}//exec
}
