package it.sellatec.ellips.capi.datahandlers.outputs;

import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.datahandlers.DataHandler;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;
import java.io.OutputStream;

/**
 * This counts written bytes and enforces an optional totalSize cap. Subclasses can hook the first
 * write and the close.
 */
public abstract class OutputHandler extends DataHandler implements Closeable, Flushable{

	/**
	 * Every call is routed through the handler, so bytes written via the stream are counted and
	 * capped too. Closing this stream closes the handler.
	 */
	public class ProxyOutputStreamHandler extends OutputStream{

		@Override
		public void write(int b) throws IOException {
			OutputHandler.this.write(b);
		}
		@Override
		public void close() throws IOException {
			OutputHandler.this.close();
		}
		@Override
		public void flush() throws IOException {
			OutputHandler.this.flush();
		}
		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			OutputHandler.this.write(b, off, len);
		}
		@Override
		public void write(byte[] b) throws IOException {
			OutputHandler.this.write(b);
		}
	}

	protected ProxyOutputStreamHandler proxyOutputStream=null;
	protected Long writtenSize=0L;
	protected OutputStream outputStream=null;
	protected boolean isInit = false;
	protected boolean closed=false;

	/**
	 * Returns the number of written bytes
	 */
	public Long getWrittenSize() {
		return writtenSize;
	}

	/**
	 * This sets totalSize directly, without going through initDataHandler.
	 */
	void setTotalSizeForced(Long totalSize){
		this.totalSize=totalSize;
	}

	/**
	 * A sized constrained OutputHandler has defined totalSize and allows
	 * no more than totalSize.<br/>
	 * A non defined totalSize means to have no size constraints.
	 * 
	 * @return true if the handler is sized constrained
	 */
	public boolean isSizeConstrained(){
		return totalSize!=null;
	}
	/**
	 * A sized constrained OutputHandler has defined totalSize and allows
	 * no more than totalSize.<br/>
	 * A non defined totalSize means to have no size constraints.
	 * 
	 * @return true if the handler is sized constrained and full
	 */
	public boolean isFull(){
		return 	(this.totalSize!=null && this.writtenSize>=this.totalSize);
	}

	public void write(int b) throws IOException {
		// The cap is checked before the first-write hook and before writing, so an oversize write
		// throws with nothing written. With a cap of 10 and 8 already written, writing 3 bytes
		// throws and writing 2 succeeds.
		this.throwExIfNecessary(1);
		this.initBeforeFirstWriteIfNecessary();
		this.outputStream.write(b);
		this.writtenSize++;
	}

	public void write(byte[] b) throws IOException {
		this.throwExIfNecessary(b.length);
		this.initBeforeFirstWriteIfNecessary();
		this.outputStream.write(b);
		this.writtenSize+=b.length;
	}

	public void write(byte[] b, int off, int len) throws IOException {
		this.throwExIfNecessary(len);
		this.initBeforeFirstWriteIfNecessary();
		this.outputStream.write(b, off, len);
		this.writtenSize+=len;
	}

	private void initBeforeFirstWriteIfNecessary() throws IOException{
		if(!this.isInit){
			// The flag is set before the hook runs, so a hook that throws is not retried on the
			// next write.
			this.isInit=true;
			this.initBeforeFirstWrite();
		}
	}

	protected void initBeforeFirstWrite() throws IOException{

	}

	protected void finalizeBeforeClosing() throws IOException{

	}

	protected void throwExIfNecessary(int bytesToWrite) throws IOException{
		// A null totalSize means no limit.
		if(this.totalSize!=null && (this.writtenSize+bytesToWrite)>this.totalSize)
			throw new IOException("Unable to write "+bytesToWrite+" byte(s) because specified final size is "+this.totalSize+" and actual written size is "+this.writtenSize+".");
	}

	public OutputStream getAsOutputStream() throws IOException {
		OutputStream os=null;

		if(!this.closed){
			// The same proxy is handed out on every call until close.
			if(this.proxyOutputStream==null)
				this.proxyOutputStream=new ProxyOutputStreamHandler();

			os=this.proxyOutputStream;
		}
		else
			throw new IOException("Handler is Closed");
		return os;
	}

	@Override
	public void flush() throws IOException {
		if(this.outputStream!=null)
			this.outputStream.flush();
	}

	@Override
	public void close() throws IOException {
		if(!this.closed){
			// The order is flush, then the finalize hook, then closing the stream. All of it runs
			// only once because of the closed flag.
			try{
				this.flush();
				this.finalizeBeforeClosing();
			}
			finally{
				Util.closeQuietly(this.outputStream);
				// Once the proxy is dropped and closed is set, getAsOutputStream throws.
				this.proxyOutputStream=null;
				this.closed=true;
			}
		}
	}


}
