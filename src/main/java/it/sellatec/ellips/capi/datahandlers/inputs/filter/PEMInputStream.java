package it.sellatec.ellips.capi.datahandlers.inputs.filter;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.codec.binary.Base64InputStream;

/**
 * Reads the binary content of a PEM text: the Base64 lines between the first "-----BEGIN" line and
 * the "-----END" line after it, decoded.
 */
public class PEMInputStream extends FilterInputStream {

	public PEMInputStream(InputStream in) {
		super(new Base64InputStream(new BodyInputStream(in)));
	}

	/**
	 * The characters of the body of the first PEM block.
	 */
	private static class BodyInputStream extends InputStream {

		private final InputStream in;
		private boolean atLineStart = true;
		/** 0 before the BEGIN line, 1 in the body, 2 after the END line */
		private int state = 0;

		BodyInputStream(InputStream in) {
			this.in = in;
		}

		@Override
		public int read() throws IOException {
			while (state < 2) {
				int c = in.read();
				if (c < 0)
					return -1;
				if (atLineStart && c == '-') {
					// a BEGIN or END line
					while (c >= 0 && c != '\n')
						c = in.read();
					state++;
					continue;
				}
				atLineStart = c == '\n';
				if (state == 1)
					return c;
			}
			return -1;
		}

		@Override
		public void close() throws IOException {
			in.close();
		}
	}
}
