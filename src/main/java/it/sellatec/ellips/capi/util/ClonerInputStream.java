/*
 * Copies bytes from a source stream into a target stream as they are read, so one pass over the
 * source also fills the target. Copying runs through the plain read methods, in bounded chunks via
 * cloneChunk and cloneChunkBuffered, or to the end via cloneAll. A ClonerSlaveInputStream wraps
 * another stream and, when that stream reports end of data, copies one more chunk from the source
 * before it retries once.
 */
package it.sellatec.ellips.capi.util;

import it.sellatec.ellips.capi.http.util.MemoryUtils;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.slf4j.Logger;

public class ClonerInputStream extends InputStream {
	public class ClonerSlaveInputStream extends InputStream {
		private InputStream slave = null;
		
		public ClonerSlaveInputStream(InputStream slave) {
			this.slave = slave;
		}
		
		@Override
		public int read() throws IOException {
			int read = slave.read();
			
			// At end of data, one chunk is copied from source to target and flushed, then the
			// wrapped stream is read again; if that read still gives -1, the -1 is returned.
			if (read < 0) {
				cloneChunk();
				read = slave.read();
			}
			
			return read;
		}
		
		@Override
		public int read(byte b[]) throws IOException {
			int read = slave.read(b);
			
			if (read < 0) {
				cloneChunkBuffered(true);
				read = slave.read(b);
			}
			
			return read;
		}
	}

	private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
	private static final int MIN_CHUNK_SIZE = 2048;
	/**
	 * This is one fiftieth of what MemoryUtils.getMaxHeapBytes returns; the constructor starts
	 * with this size, and setChunkSize never exceeds it.
	 */
	private static final int MAX_CHUNK_SIZE = (int)(MemoryUtils.getMaxHeapBytes() / 50);
	private InputStream source = null;
	private OutputStream target = null;
	private int chunkSize = 0;
	
	public void setChunkSizeForced(int size) {
		this.chunkSize = size;
	}
	
	private void flushTarget() throws IOException {
		if (this.target != null) {
			this.target.flush();
		}
	}
	
	public ClonerInputStream(InputStream source, OutputStream target) {
		super();
		this.source = source;
		this.target = target;
		this.chunkSize = MAX_CHUNK_SIZE;
	}
	
	public void setChunkSize(int size) {
		// Clamps into the MIN_CHUNK_SIZE..MAX_CHUNK_SIZE range, so a request of 100 becomes 2048;
		// setChunkSizeForced skips this clamp.
		this.chunkSize = Math.min(Math.max(MIN_CHUNK_SIZE, size), MAX_CHUNK_SIZE);
	}
	
	public int cloneChunk(boolean flush) throws IOException {
		int bytesRead = 0;
		
		while ((bytesRead < chunkSize) && (read() >= 0)) {
			bytesRead++;
		}
		
		if (flush) {
			this.flushTarget();
		}
		
		return bytesRead;
	} 
	
	public int cloneChunkBuffered(boolean flush) throws IOException {
		int bytesRead = 0;
		int read;
		byte[] buffer = new byte[4096];
		
		// The size check runs before each read, so a chunk can pass chunkSize by up to 4095 bytes:
		// with chunkSize 2048, a single 4096-byte read stops the loop at 4096.
		while ((bytesRead < chunkSize) && ((read = read(buffer)) >= 0)) {
			bytesRead += read;
		}
		
		if (flush) {
			this.flushTarget();
		}
		
		return bytesRead;
	} 

	public int cloneChunk() throws IOException {
		return cloneChunk(true);
	}
	
	public long cloneAll() throws IOException {
		int partial = 0;
		long total = 0;
		
		do {
			partial = cloneChunk(false);
			
			total += partial;
			
		} while (partial >= chunkSize);
		
		this.flushTarget();
		
		return total;
	} 
	
	public InputStream getSlaveInputStream(InputStream slave) {
		return new ClonerSlaveInputStream(slave);
	}
	
	@Override
	public int read() throws IOException {
		int read = -1;
		
		if (this.source != null) read = this.source.read();
		
		if ((this.target != null) && (read >= 0)) this.target.write(read);
		return read;
	}

	@Override
	public int read(byte b[]) throws IOException {
		int read = -1;
		
		if (this.source != null) read = this.source.read(b);
		
		if ((this.target != null) && (read >= 0)) this.target.write(b, 0, read);
		return read;
	}

}
