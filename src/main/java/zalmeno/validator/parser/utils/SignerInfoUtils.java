/*
 * Finds SignerInfoData for raw bytes by asking each SignerInfoDataParser provider registered
 * through ServiceLoader in turn, returning the first non-null result, or null when none accepts
 * the input.
 */
package zalmeno.validator.parser.utils;

import zalmeno.validator.bean.SignerInfoData;
import zalmeno.validator.parser.SignerInfoDataParser;

import java.util.Iterator;
import java.util.ServiceLoader;

public class SignerInfoUtils {
	private static ServiceLoader<SignerInfoDataParser> parsersBuilders = null;
	public static final SignerInfoData parse (byte[] input){
		if (parsersBuilders == null) {
			// Loaded once and reused, so the ServiceLoader's cache of created providers serves
			// later calls.
			parsersBuilders = ServiceLoader.load(SignerInfoDataParser.class, SignerInfoDataParser.class.getClassLoader());
		}
		Iterator<SignerInfoDataParser> parsers = parsersBuilders.iterator();
		SignerInfoData parser = null;
		while (parsers.hasNext()) {
			SignerInfoDataParser parserBuilder = parsers.next();
			parser = parserBuilder.parse(input);
			if (parser != null) {
				break;
			}
		}
		
		return parser;
	}
}
