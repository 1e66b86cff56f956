package zalmeno.validator.parser;

import zalmeno.validator.bean.SignerInfoData;

/**
 * Reads the raw signer information of one signature format (found by ServiceLoader).
 */
public abstract class SignerInfoDataParser {

	public SignerInfoDataParser() {
	}

	/**
	 * The parsed signer information, or null when input is not of this parser's format.
	 */
	public abstract SignerInfoData parse(byte[] input);
}
