/*
 * Input handler over an in-memory byte array. The array's length is recorded as the total size,
 * and each new stream reads the same array from its first byte.
 */
package it.sellatec.ellips.capi.datahandlers.inputs;

import it.sellatec.ellips.capi.datahandlers.DataHandler;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class ByteInputHandler extends InputHandler {

	protected byte[] data = null;

	public ByteInputHandler(byte[] data, String name) {
		if (data == null) {
			throw new IllegalArgumentException("Please specify a non-null byte array!");
		}
		this.data = data;
		initDataHandler(DataHandler.DATA_TYPE.BYTE, name, Long.valueOf(data.length));
	}

	public ByteInputHandler(byte[] data) {
		this(data, null);
	}

	@Override
	protected InputStream customGetInputAsNewStream() {
		return new ByteArrayInputStream(data);
	}
}
