/*
 * S3 input handler for an Aruba Cloud endpoint. It checks the endpoint and the credentials, then
 * builds a client bound to the given service URL, with static credentials and a chosen signer. The
 * client goes to the shared S3 setup.
 */
package it.sellatec.ellips.capi.datahandlers.inputs;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;

import it.sellatec.ellips.capi.datahandlers.DataHandler;

import java.io.IOException;

public class ArubaCloudS3InputHandler extends S3InputHandler {

	public ArubaCloudS3InputHandler(
			String serviceUrl,
			String userId,
			String secretKey,
			String bucket,
			String filepath,
			String name
	) throws IOException {
		if (serviceUrl == null) {
			throw new IllegalArgumentException("Please specify a non-null Aruba Cloud URL endpoint!");
		}
		if (userId == null) {
			throw new IllegalArgumentException("Please specify a non-null Aruba Cloud user id!");
		}
		if (secretKey == null) {
			throw new IllegalArgumentException("Please specify a non-null Aruba Cloud secret key!");
		}

		final ClientConfiguration cc = new ClientConfiguration();
		// Selects the SDK signer registered as S3SignerType in place of the default one.
		cc.setSignerOverride("S3SignerType");

		// The signing region is an empty string, so only the service URL decides where requests
		// go.
		AwsClientBuilder.EndpointConfiguration ec = new AwsClientBuilder.EndpointConfiguration(serviceUrl, "");

		AmazonS3ClientBuilder s3ClientBuilder = AmazonS3ClientBuilder.
				standard().
				withEndpointConfiguration(ec).
				withCredentials(new AWSStaticCredentialsProvider (
						new BasicAWSCredentials(userId, secretKey)
				)).withClientConfiguration(cc);

		initS3InputHandler(s3ClientBuilder, bucket, filepath, name);
		// This is set after initS3InputHandler, which would otherwise leave the type as GENERIC.
		this.s3CloudType = DataHandler.S3_TYPE.ARUBA;
	}
}
