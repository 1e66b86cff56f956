/*
 * Produces a time-stamp token for a stream: the static timestamp method stores the stream on a new
 * generator, runs generate with the options, and returns the bytes doGenerate got from the
 * options' TSA client.
 */
package it.sellatec.ellips.capi.signature;

import it.sellatec.ellips.capi.core.CapiException;

import java.io.InputStream;

public class TimeStampGenerator extends BaseGenerator<TimeStampOptions>{
	private InputStream inputStream;
	public static byte[] timestamp(TimeStampOptions options, InputStream is)
			throws CapiException {
		TimeStampGenerator generator = new TimeStampGenerator();
		generator.setInputStream(is);
		generator.generate(options);
		return generator.results;
	}

	/**
	 * Stays null until doGenerate runs.
	 */
	private byte[] results = null;

	@Override
	public void validateOptions(TimeStampOptions opts) throws CapiException {
	}

	@Override
	protected void doGenerate() throws CapiException {
		this.results = this.options.getTSAClient().stampEx(inputStream,
				this.options);

	}
	private void setInputStream(InputStream is){
		this.inputStream = is;
	}
}
