/*
 * Starts the S3 server that the app uploads to: the real S3-compatible server s3proxy, on an
 * in-memory blob store, on a free port of this machine, with the app's bucket created. It stands in
 * for Amazon S3, which this machine can't reach.
 */
package standins;

import java.net.URI;

import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;
import org.jclouds.blobstore.TransientApiMetadata;

public final class S3Server {

	private final S3Proxy proxy;

	public S3Server(String bucket) throws Exception {
		BlobStore blobStore = ContextBuilder.newBuilder(new TransientApiMetadata())
				.build(BlobStoreContext.class).getBlobStore();
		blobStore.createContainerInLocation(null, bucket);
		// No request signatures are checked, unlike Amazon S3, which rejects unsigned requests to
		// private buckets, and objects are kept only in memory.
		proxy = S3Proxy.builder().blobStore(blobStore).endpoint(URI.create("http://127.0.0.1:0"))
				.awsAuthentication(AuthenticationType.NONE, null, null).build();
		proxy.start();
		while (!"STARTED".equals(proxy.getState())) {
			Thread.sleep(10);
		}
	}

	/** What the app's "s3_endpoint" setting is set to. */
	public String endpoint() {
		return "http://127.0.0.1:" + proxy.getPort();
	}

	public void stop() throws Exception {
		proxy.stop();
	}
}
