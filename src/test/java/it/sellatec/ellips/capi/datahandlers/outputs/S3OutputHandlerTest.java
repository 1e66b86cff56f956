/*
 * Tests S3OutputHandler with a dynamic proxy in place of the AmazonS3 client, assigned to the
 * handler's s3Client field after construction. The proxy answers the multipart-upload calls and
 * records part sizes or call names. In the first test it also fails completion when any part but
 * the last is below MIN_PART_SIZE. The tests fix that a flush between writes does not cut a part,
 * and the order of calls made up to close.
 */
package it.sellatec.ellips.capi.datahandlers.outputs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.CompleteMultipartUploadResult;
import com.amazonaws.services.s3.model.InitiateMultipartUploadResult;
import com.amazonaws.services.s3.model.UploadPartRequest;
import com.amazonaws.services.s3.model.UploadPartResult;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * S3OutputHandler against an S3 client that keeps the part sizes and, like S3, refuses to
 * complete an upload whose parts before the last are below the minimum part size.
 */
class S3OutputHandlerTest {

	@Test
	void flushInTheMiddleOfWritingLeavesOnePart() throws Exception {
		List<Long> parts = new ArrayList<Long>();
		// Methods outside the switch return null, so only the three multipart calls produce
		// results.
		AmazonS3 s3 = (AmazonS3) Proxy.newProxyInstance(AmazonS3.class.getClassLoader(), new Class<?>[] { AmazonS3.class }, (p, m, a) -> {
			switch (m.getName()) {
			case "initiateMultipartUpload":
				InitiateMultipartUploadResult init = new InitiateMultipartUploadResult();
				init.setUploadId("u1");
				return init;
			case "uploadPart":
				parts.add(((UploadPartRequest) a[0]).getPartSize());
				UploadPartResult part = new UploadPartResult();
				part.setPartNumber(parts.size());
				part.setETag("e" + parts.size());
				return part;
			case "completeMultipartUpload":
				// The loop stops before the last part, which may be smaller, as S3 allows.
				for (int i = 0; i < parts.size() - 1; i++)
					if (parts.get(i) < S3OutputHandler.MIN_PART_SIZE)
						throw new AmazonS3Exception("EntityTooSmall");
				return new CompleteMultipartUploadResult();
			default:
				return null;
			}
		});
		S3OutputHandler handler = new S3OutputHandler(AmazonS3ClientBuilder.standard().withRegion("eu-west-1")
				.withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials("id", "secret"))), "bucket", "dir", "doc.p7m");
		// Set before the first write, so every S3 call the handler makes reaches the proxy.
		handler.s3Client = s3;

		handler.write(new byte[1000]);
		handler.flush();
		handler.write(new byte[500]);
		handler.close();

		// 1000 + 500 bytes arrive as a single part of 1500; had flush uploaded the first 1000
		// bytes as a part, completion would have failed on the size check.
		assertEquals(List.of(1500L), parts);
	}

	@Test
	void closeShutsTheClientDown() throws Exception {
		List<String> calls = new ArrayList<String>();
		S3OutputHandler handler = new S3OutputHandler(AmazonS3ClientBuilder.standard().withRegion("eu-west-1")
				.withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials("id", "secret"))), "bucket", "dir", "doc.p7m");
		handler.s3Client = (AmazonS3) Proxy.newProxyInstance(AmazonS3.class.getClassLoader(), new Class<?>[] { AmazonS3.class }, (p, m, a) -> {
			calls.add(m.getName());
			return m.getName().equals("initiateMultipartUpload") ? new InitiateMultipartUploadResult()
					: m.getName().equals("uploadPart") ? new UploadPartResult() : null;
		});

		handler.write(new byte[10]);
		handler.close();

		// close must complete the upload after the single 10-byte part and then shut the client
		// down.
		assertEquals(List.of("initiateMultipartUpload", "uploadPart", "completeMultipartUpload", "shutdown"), calls);
	}
}
