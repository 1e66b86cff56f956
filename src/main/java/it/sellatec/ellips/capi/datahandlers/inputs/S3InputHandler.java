/*
 * Input handler for one object in an S3-compatible store. A client is built from the supplied
 * builder, and the object is fetched by bucket and by a key derived from filepath and name. Its
 * content is exposed through an inner proxy that the cloud base class caches for new streams.
 * Provider subclasses call initS3InputHandler and then set their own S3 type.
 */
package it.sellatec.ellips.capi.datahandlers.inputs;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectInputStream;

import it.sellatec.ellips.capi.datahandlers.DataHandler;
import it.sellatec.ellips.capi.datahandlers.DataHandlerUtils;

import java.io.IOException;

public class S3InputHandler extends CloudInputHandler {

	/**
	 * Every call is forwarded to the enclosing handler's s3InputStream field, so the proxy reads
	 * whichever object getCloudReadProxyInputStream fetched most recently.
	 */
	protected class S3ReadProxyInputStream extends CloudReadProxyInputStream {

		protected S3ReadProxyInputStream() {
			super();
		}

		@Override
		public int available() throws IOException {
			return s3InputStream.available();
		}

		@Override
		public int read() throws IOException {
			return s3InputStream.read();
		}

		@Override
		public int read(byte[] b) throws IOException {
			return s3InputStream.read(b);
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			return s3InputStream.read(b, off, len);
		}

		@Override
		public void reset() throws IOException {
			s3InputStream.reset();
		}

		@Override
		public void close() throws IOException {
			// Closing releases both the content stream and the S3 object that holds it.
			s3InputStream.close();
			s3Object.close();
		}

		@Override
		public long skip(long n) throws IOException {
			return s3InputStream.skip(n);
		}

		@Override
		public synchronized void mark(int readlimit) {
			s3InputStream.mark(readlimit);
		}

		@Override
		public boolean markSupported() {
			return s3InputStream.markSupported();
		}
	}

	public DataHandler.S3_TYPE getS3CloudType() {
		return s3CloudType;
	}

	protected S3_TYPE s3CloudType = null;

	protected String bucket = null;
	protected String filepath = null;
	protected AmazonS3 s3Client = null;
	protected S3Object s3Object = null;
	protected S3ObjectInputStream s3InputStream = null;

	protected S3InputHandler() {
		super();
	}

	protected final void initS3InputHandler(
			AmazonS3ClientBuilder s3ClientBuilder,
			String bucket,
			String filepath,
			String name
	) throws IOException {
		if (s3ClientBuilder == null) {
			throw new IllegalArgumentException("Please specify a non-null S3 client builder!");
		}

		s3Client = s3ClientBuilder.build();

		// bucket and filepath must be stored before initCloudInputHandler, because that call
		// fetches the object at once. A null filepath becomes an empty string.
		this.bucket = bucket;
		this.filepath = filepath != null ? filepath : "";

		initCloudInputHandler(CLOUD_TYPE.S3, name);

		this.s3CloudType = S3_TYPE.GENERIC;
	}

	public S3InputHandler(
			AmazonS3ClientBuilder s3ClientBuilder,
			String bucket,
			String filepath,
			String name
	) throws IOException {
		initS3InputHandler(s3ClientBuilder, bucket, filepath, name);
	}

	@Override
	protected CloudReadProxyInputStream getCloudReadProxyInputStream() {
		// The key comes from getS3FileKey on filepath and the handler's name. The object and its
		// stream are kept in fields so the proxy can reach them and close them.
		s3Object = s3Client.getObject(new GetObjectRequest(bucket, DataHandlerUtils.getS3FileKey(filepath, name)));
		s3InputStream = s3Object.getObjectContent();
		return new S3ReadProxyInputStream();
	}
}
