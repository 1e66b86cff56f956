package it.sellatec.ellips.capi.datahandlers.outputs;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;

import it.sellatec.ellips.capi.datahandlers.DataHandler;

import java.io.IOException;

/**
 * Writes data to Amazon S3 service.
 */
public class AmazonS3OutputHandler extends S3OutputHandler
{
	
	/**
	 * Constructor.
	 * @param userId
	 * 		user id to access S3.
	 * @param secretKey
	 * 		secret key to access S3.
	 * @param bucket
	 * 		destination bucket. It must exist in S3 already.
	 * @param filepath
	 * 		path to the file inside the bucket that will be created.
	 * @param name
	 * 		file name.
	 * @param finalSize
	 * 		final size of the file or <b>null</b> if it's not known a priori.
	 * 
	 * @throws IOException
	 * 		if any errors occurs.
	 */
	public AmazonS3OutputHandler(final String userId, final String secretKey, final String bucket,
			final String filepath, final String name, final Long finalSize) throws IOException
	{
		// Null credentials are rejected before any client is built, so the message names which
		// value is missing.
		if (userId == null)
		{
			throw new IllegalArgumentException("Please specify a non-null Amazon user id!");
		}
		if (secretKey == null)
		{
			throw new IllegalArgumentException("Please specify a non-null Amazon secret key!");
		}
		
		// No endpoint is configured, so the standard builder's defaults decide where requests go.
		AmazonS3ClientBuilder s3ClientBuilder=AmazonS3ClientBuilder.standard().
				withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(userId, secretKey)));
		
		super.initS3OutputHandler(s3ClientBuilder, bucket, filepath, name, finalSize);
		// Set after initS3OutputHandler because that call sets GENERIC; swapping the two lines
		// would leave the type as GENERIC.
		s3CloudType=DataHandler.S3_TYPE.AMAZON;
	}

	/**
	 * Constructor.
	 * @param userId
	 * 		user id to access S3.
	 * @param secretKey
	 * 		secret key to access S3.
	 * @param bucket
	 * 		destination bucket. It must exist in S3 already.
	 * @param filepath
	 * 		path to the file inside the bucket that will be created.
	 * @param name
	 * 		file name.
	 * 
	 * @throws IOException
	 * 		if any errors occurs.
	 */
	public AmazonS3OutputHandler(final String userId, final String secretKey, final String bucket,
			final String filepath, final String name) throws IOException
	{
		// A null final size means writes are never limited by size.
		this(userId, secretKey, bucket, filepath, name, null);
	}
}
