package it.sellatec.ellips.capi.datahandlers.outputs;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.AbortMultipartUploadRequest;
import com.amazonaws.services.s3.model.CompleteMultipartUploadRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadResult;
import com.amazonaws.services.s3.model.PartETag;
import com.amazonaws.services.s3.model.UploadPartRequest;

import it.sellatec.ellips.capi.datahandlers.DataHandler;
import it.sellatec.ellips.capi.datahandlers.DataHandlerUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Writes data to an S3 client.<br>
 * Data is written in chunks waiting for the {@link #MIN_PART_SIZE} size in order to get a proper multi-part upload
 * service on S3.
 */
public class S3OutputHandler extends CloudOutputHandler
{
	
	/**
	 * Proxy wrapper that keeps an inner buffer with size equals to {@link S3OutputHandler#MIN_PART_SIZE}
	 * and that writes on S3 only when the buffer is full.
	 */
	protected class S3WriteProxyOutputStream extends CloudWriteProxyOutputStream
	{
		
		/**
		 * Constructor.
		 */
		protected S3WriteProxyOutputStream()
		{
		}
		
		@Override
		public void flush() throws IOException
		{
			// if there's nothing new to write because the buffer is empty, or the buffer is not full
			// and this is not the last part...
			if (partBufferIndex <= 0 || (partBufferIndex < partBuffer.length && !lastPart))
			{
				return;
			}
			// A full buffer is sent without copying; otherwise only the first partBufferIndex
			// bytes are copied out. Example: 1,000 buffered bytes give a 1,000-byte part. S3
			// accepts a part below MIN_PART_SIZE (5*1024*1024 = 5,242,880 bytes) only as the last
			// part, so a partial buffer is sent only on closing.
			byte[] actualArray=(partBufferIndex >= partBuffer.length)?
					// ... then we can do a full upload as is ...
					partBuffer
					// ... otherwise we must flush a partially filled buffer then ...
					:Arrays.copyOfRange(partBuffer, 0, partBufferIndex);
			// ... so we can use the byte[] to create an InputStream...
			ByteArrayInputStream bis=new ByteArrayInputStream(actualArray);
			// ... and we send data to S3...
			try
			{
				// The key is built from the same filepath and name as at initiation and
				// completion, so every part targets one upload. Part numbers start at 1.
				UploadPartRequest uploadPartReq=new UploadPartRequest().
						withBucketName(bucket).
						withKey(DataHandlerUtils.getS3FileKey(filepath, name)).
						withInputStream(bis).
						withUploadId(uploadId).
						withPartNumber(partNumber).
						withPartSize(actualArray.length);
				// ETags are appended in upload order; completion sends this list as is.
				partETags.add(s3Client.uploadPart(uploadPartReq).getPartETag());
			}
			// ... not caring whether we are able to reset the counters or not, the catch block is to abort the
			// operation but it must be done if an exception occurs ...
			catch (RuntimeException e)
			{
				// On a runtime error the whole multipart upload is aborted and the exception
				// rethrown; the buffer index and part number are left unchanged.
				abortUpload();
				throw e;
			}
			
			// ... doing the required processing if everything is ok
			bis.close();
			// The counters advance only after the part upload succeeds.
			partBufferIndex=0;
			partNumber++;
		}

		@Override
		public void write(final int b) throws IOException
		{
			// we must assure that values are in range 0-255...
			partBuffer[partBufferIndex]=(byte)(b & 0xFF);
			partBufferIndex++;
			// ... and when the buffer is full we must send it
			if (partBufferIndex >= partBuffer.length)
			{
				// Sending as soon as the buffer fills keeps partBufferIndex below the buffer
				// length, so the next store never overflows.
				flush();
			}
		}

		@Override
		public void close() throws IOException
		{
			// The handler closes this stream once, after completing or aborting the upload, so the
			// client built for the handler is released here.
			s3Client.shutdown();
		}
	}
	
	/**The minimum part size for a multi-part upload, in bytes.*/
	public static final int MIN_PART_SIZE=5*1024*1024;
	
	/**The S3 service type this handler works with.*/
	protected DataHandler.S3_TYPE s3CloudType=null;
	
	/**The destination bucket on the cloud.*/
	protected String bucket=null;
	
	/**The file path inside the {@link #bucket}.*/
	protected String filepath=null;
	
	/**To access the S3 service.*/
	protected AmazonS3 s3Client=null;
	
	/**S3 multi-part upload id.*/
	protected String uploadId=null;
	
	/**Buffer to hold several data until a chunk of at least {@link #MIN_PART_SIZE} is provided.*/
	protected byte[] partBuffer=new byte[MIN_PART_SIZE];
	
	/**Pointer to the current element of the {@link #partBuffer}.*/
	protected int partBufferIndex=0;
	
	/**Set on closing, when the buffered bytes are the last part and may be below {@link #MIN_PART_SIZE}.*/
	protected boolean lastPart=false;
	
	/**The current file part number.*/
	protected int partNumber=1;
	
	/**List of {@link PartETag} assigned by S3 for every file part.*/
	protected List<PartETag> partETags=new ArrayList<PartETag>();
	
	/**
	 * @return
	 * 		the S3 service type we are working with.
	 */
	public DataHandler.S3_TYPE getS3CloudType()
	{
		return s3CloudType;
	}
	
	/**
	 * Constructor.
	 */
	protected S3OutputHandler()
	{
	}
	
	/**
	 * Initializes the handler.
	 * @param s3ClientBuilder
	 * 		service client builder (already configured for AWS or Aruba Cloud service, user id and secret key).
	 * @param bucket
	 * 		destination bucket. It must exist in S3 already.
	 * @param filepath
	 * 		path to the file inside the bucket that will be created.
	 * @param name
	 * 		file name.
	 * @param finalSize
	 * 		final size of the file or <b>null</b> if it's not known a priori.
	 */
	protected final void initS3OutputHandler(final AmazonS3ClientBuilder s3ClientBuilder, final String bucket,
			final String filepath, final String name, final Long finalSize) 
	{
		if (s3ClientBuilder == null)
		{
			throw new IllegalArgumentException("Please specify a non-null S3 client builder!");
		}
		
		// The client is built once, before the proxy stream is installed; builder errors surface
		// from the constructor.
		s3Client=s3ClientBuilder.build();
		this.bucket=bucket;
		// A null filepath is stored as empty before it reaches getS3FileKey.
		this.filepath=(filepath == null)?"":filepath;
		
		// This installs the S3 proxy as outputStream. The 5 MB part buffer is already allocated by
		// the field initializer.
		initCloudOutputHandler(CLOUD_TYPE.S3, name, finalSize);
		// Subclasses overwrite GENERIC after this call returns.
		s3CloudType=DataHandler.S3_TYPE.GENERIC;
	}
	
	/**
	 * Cancels a multi-part upload if an error occurs before the {@link #finalizeBeforeClosing()} has been executed.
	 */
	protected void abortUpload()
	{
		// Uses the uploadId obtained in initBeforeFirstWrite; that value is still null if no byte
		// was ever written.
		s3Client.abortMultipartUpload(new AbortMultipartUploadRequest(bucket,
					DataHandlerUtils.getS3FileKey(filepath, name), uploadId));
	}
	
	/**
	 * Constructor.
	 * @param s3ClientBuilder
	 * 		service client builder (already configured for AWS or Aruba Cloud service, user id and secret key).
	 * @param bucket
	 * 		destination bucket. It must exist in S3 already.
	 * @param filepath
	 * 		path to the file inside the bucket that will be created.
	 * @param name
	 * 		file name.
	 * @param finalSize
	 * 		final size of the file or <b>null</b> if it's not known a priori.
	 * 
	 * @see #initS3OutputHandler(AmazonS3ClientBuilder, String, String, String, Long)
	 * @throws IOException
	 * 		if any errors occurs.
	 */
	public S3OutputHandler(final AmazonS3ClientBuilder s3ClientBuilder, final String bucket,
			final String filepath, final String name, final Long finalSize) throws IOException
	{
		initS3OutputHandler(s3ClientBuilder, bucket, filepath, name, finalSize);
	}

	/**
	 * Constructor.
	 * @param s3ClientBuilder
	 * 		service client builder (already configured for AWS or Aruba Cloud service, user id and secret key).
	 * @param bucket
	 * 		destination bucket. It must exist in S3 already.
	 * @param filepath
	 * 		path to the file inside the bucket that will be created.
	 * @param name
	 * 		file name.
	 * 
	 * @see #initS3OutputHandler(AmazonS3ClientBuilder, String, String, String, Long)
	 * @throws IOException
	 * 		if any errors occurs.
	 */
	public S3OutputHandler(final AmazonS3ClientBuilder s3ClientBuilder, final String bucket, final String filepath,
			final String name) throws IOException
	{
		this(s3ClientBuilder, bucket, filepath, name, null);
	}
	
	@Override
	protected CloudOutputHandler.CloudWriteProxyOutputStream getCloudUnderlyingProxyOutputStream()
	{
		return new S3WriteProxyOutputStream();
	}
	
	@Override
	protected void initBeforeFirstWrite() throws IOException
	{
		// The upload is started lazily on the first write, so a handler that is never written to
		// initiates no multipart upload.
		InitiateMultipartUploadRequest initRequest=
		        new InitiateMultipartUploadRequest(bucket, DataHandlerUtils.getS3FileKey(filepath, name)); 
		InitiateMultipartUploadResult initResponse=s3Client.initiateMultipartUpload(initRequest);
		
		// Every later part upload, completion and abort refers to this id.
		uploadId=initResponse.getUploadId();
	}
	
	@Override
	protected void finalizeBeforeClosing() throws IOException
	{
		// the bytes still buffered are sent as the last part
		lastPart=true;
		outputStream.flush();
		try
		{
			CompleteMultipartUploadRequest compRequest=new CompleteMultipartUploadRequest(
					bucket, DataHandlerUtils.getS3FileKey(filepath, name), uploadId, partETags);
			// Completion lists the parts in the order their ETags were collected.
			s3Client.completeMultipartUpload(compRequest);
		}
		// the catch block is to abort the operation but it must be done if an exception occurs
		catch (RuntimeException e)
		{
			// The upload is aborted so that no incomplete upload is left open, then the original
			// exception is rethrown.
			abortUpload();
			throw e;
		}
	}
}
