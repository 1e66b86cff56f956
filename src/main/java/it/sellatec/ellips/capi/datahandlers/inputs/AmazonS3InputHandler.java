/*
 * S3 input handler for Amazon. It checks that both credentials are given, builds a standard client
 * with static credentials, and passes that client to the shared S3 setup.
 */
package it.sellatec.ellips.capi.datahandlers.inputs;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;

import it.sellatec.ellips.capi.datahandlers.DataHandler;

import java.io.IOException;

public class AmazonS3InputHandler extends S3InputHandler {

	public AmazonS3InputHandler(
			String userId,
			String secretKey,
			String bucket,
			String filepath,
			String name
	) throws IOException {
		if (userId == null) {
			throw new IllegalArgumentException("Please specify a non-null Amazon user id!");
		}
		if (secretKey == null) {
			throw new IllegalArgumentException("Please specify a non-null Amazon secret key!");
		}

		AmazonS3ClientBuilder s3ClientBuilder = AmazonS3ClientBuilder.
				standard().
				withCredentials(new AWSStaticCredentialsProvider (
						new BasicAWSCredentials(userId, secretKey)
				));

		initS3InputHandler(s3ClientBuilder, bucket, filepath, name);
		// This must come after initS3InputHandler, which sets the type to GENERIC.
		this.s3CloudType = DataHandler.S3_TYPE.AMAZON;
	}
}
