package it.sellatec.ellips.capi.datahandlers.outputs;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;

import it.sellatec.ellips.capi.datahandlers.DataHandler;

import java.io.IOException;

/**
 * Writes data to Aruba Cloud S3 service.
 */
public class ArubaCloudS3OutputHandler extends S3OutputHandler
{
	
	/**
	 * Constructor.
	 * @param serviceUrl
	 * 		endpoint URL of Aruba Cloud S3 service.
	 * @param userId
	 * 		user id to access Aruba Cloud S3.
	 * @param secretKey
	 * 		secret key to access Aruba Cloud S3.
	 * @param bucket
	 * 		destination bucket. It must exist in Aruba Cloud S3 already.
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
	public ArubaCloudS3OutputHandler(final String serviceUrl, final String userId, final String secretKey,
			final String bucket, final String filepath, final String name, final Long finalSize) throws IOException
	{
		// All three connection values are checked before the client builder is touched, so the
		// message names the first missing one.
		if (serviceUrl == null)
		{
			throw new IllegalArgumentException("Please specify a non-null Aruba Cloud URL endpoint!");
		}
		if (userId == null)
		{
			throw new IllegalArgumentException("Please specify a non-null Aruba Cloud user id!");
		}
		if (secretKey == null)
		{
			throw new IllegalArgumentException("Please specify a non-null Aruba Cloud secret key!");
		}
		
		ClientConfiguration cc=new ClientConfiguration();
		// Selects the SDK's older S3 signer in place of the default signing algorithm for requests
		// to this endpoint.
		cc.setSignerOverride("S3SignerType");
		
		// The signing region is left empty; only the service URL identifies where requests are
		// sent.
		AwsClientBuilder.EndpointConfiguration ec=new AwsClientBuilder.EndpointConfiguration(serviceUrl, "");
		AmazonS3ClientBuilder s3ClientBuilder=AmazonS3ClientBuilder.standard().
				withEndpointConfiguration(ec).
				withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(userId, secretKey))).
				withClientConfiguration(cc);
		
		super.initS3OutputHandler(s3ClientBuilder, bucket, filepath, name, finalSize);
		// Set after initS3OutputHandler because that call sets GENERIC; swapping the two lines
		// would leave the type as GENERIC.
		s3CloudType=DataHandler.S3_TYPE.ARUBA;
	}

	/**
	 * Constructor.
	 * @param serviceUrl
	 * 		endpoint URL of Aruba Cloud S3 service.
	 * @param userId
	 * 		user id to access Aruba Cloud S3.
	 * @param secretKey
	 * 		secret key to access Aruba Cloud S3.
	 * @param bucket
	 * 		destination bucket. It must exist in Aruba Cloud S3 already.
	 * @param filepath
	 * 		path to the file inside the bucket that will be created.
	 * @param name
	 * 		file name.
	 * 
	 * @throws IOException
	 * 		if any errors occurs.
	 */
	public ArubaCloudS3OutputHandler(final String serviceUrl, final String userId, final String secretKey,
			final String bucket, final String filepath, final String name) throws IOException
	{
		// A null final size means writes are never limited by size.
		this(serviceUrl, userId, secretKey, bucket, filepath, name, null);
	}
}
