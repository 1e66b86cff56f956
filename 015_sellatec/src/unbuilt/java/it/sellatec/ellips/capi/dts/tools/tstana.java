/*
 * Command-line wrapper: drops each occurrence of one option and its value from the arguments,
 * registers the Sellatec provider, then runs the draft15_rfc tstana tool on the rest and returns
 * its exit code.
 */
package it.sellatec.ellips.capi.dts.tools;

import it.sellatec.ellips.capi.SellatecProvider;
import it.sellatec.ellips.capi.CapiException;

public class tstana {
	
	public static int mode = 0;

	// XOR-obfuscated messages
	private static String[] strings = {
		decode(""),
		decode(""),
		decode(""),
		decode(""),
	};
	
	/**
	 * Same position-keyed XOR as the tstamp wrapper, with a different set of five keys.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 16;
					break;
				case 1:
					key = 22;
					break;
				case 2:
					key = 44;
					break;
				case 3:
					key = 117;
					break;
				default:
					key = 78;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
	
	public static void main(String[] args) {
		System.exit(new tstana().exec(args));
	}	
	
	public int exec(String[] args) {
		int exitCode = 0;
		
		if (args.length == 0) {
			System.err.println(strings[1]);
			return exitCode;
		}
		
		String[] modArgs = new String[args.length];
		
		int i;
		int count = 0;
		boolean found = false;
		for (i = 0; i < args.length; i++) {
			found = args[i].equals(strings[3]);
			if (!found) {
				modArgs[count++] = args[i];
			} else {
				// A trailing option without a value ends the run with exit code 0.
				if (i + 1 >= args.length) {
					System.err.println(strings[2]);
					return exitCode;
				}
				// the option's value is skipped as well
				i++;
			}
		}
		
		String finalArgs[] = new String[count];
		for (i = 0; i < finalArgs.length; i++) {
			finalArgs[i] = modArgs[i];
		}
		
		// Registration happens before delegating; on failure the error text is printed and 0
		// returned without running the tool.
		try {
			SellatecProvider.addAsProvider(true);
		} catch (CapiException e) {
			System.err.println(strings[0] + e.getMessage());
			return exitCode;
		}
		
		exitCode = new it.sellatec.dts.draft15_rfc.tools.tstana().exec(finalArgs);
		
		return exitCode;
	}

}
