/*
 * Serves the sample assets from an in-process s3proxy backed by an in-memory jclouds blob store.
 * It points the loader at the proxy through the "unity.s3.endpoint" system property. One test
 * loads the whole bucket. The other loads only the "game/" prefix, which leaves out Settings.asset
 * because it sits at the bucket root.
 */
package ru.dordania.unity;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.google.inject.Guice;

import java.io.File;
import java.net.URI;
import java.util.Map;

import org.eclipse.jetty.util.component.AbstractLifeCycle;
import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.dordania.unity.interfaces.IUnityObjectsRoot;

/**
 * Runs the S3 loaders against s3proxy, started in-process on this machine with an in-memory store.
 */
class S3LoadingTest {
    private static final String BUCKET = "unity";
    /**
     * The proxy checks requests against this key pair, so the loader must sign with the same
     * credentials.
     */
    private static final AWSCredentials CREDENTIALS = new BasicAWSCredentials("access", "secret");
    /**
     * Maps bucket key to local sample file. Only the tower key falls under the "game/" prefix.
     */
    private static final Map<String, String> KEYS = Map.of(
            "game/Prefabs/Tower.prefab", "example/assets/Prefabs/Tower.prefab",
            "Settings.asset", "example/assets/Settings.asset");

    private static BlobStoreContext context;
    private static S3Proxy s3Proxy;

    private final IUnityObjectsRoot objectsRoot = Guice.createInjector().getInstance(IUnityObjectsRoot.class);

    @BeforeAll
    static void startS3() throws Exception {
        // "transient" is jclouds' in-memory blob store, so nothing outlives the test run.
        context = ContextBuilder.newBuilder("transient").build(BlobStoreContext.class);
        BlobStore blobStore = context.getBlobStore();
        blobStore.createContainerInLocation(null, BUCKET);
        for (Map.Entry<String, String> key : KEYS.entrySet()) {
            // Each asset is uploaded with its ".meta" partner, because the loader skips assets
            // that have none.
            for (String suffix : new String[] {"", ".meta"}) {
                blobStore.putBlob(BUCKET, blobStore.blobBuilder(key.getKey() + suffix)
                        .payload(new File(key.getValue() + suffix)).build());
            }
        }
        s3Proxy = S3Proxy.builder()
                .blobStore(blobStore)
                .endpoint(URI.create("http://127.0.0.1:0"))
                .awsAuthentication(AuthenticationType.AWS_V2_OR_V4, CREDENTIALS.getAWSAccessKeyId(), CREDENTIALS.getAWSSecretKey())
                .build();
        s3Proxy.start();
        // start can return before the server is ready, so the test waits for the STARTED state.
        while (!AbstractLifeCycle.STARTED.equals(s3Proxy.getState())) {
            Thread.sleep(10);
        }
        // s3Client reads this property on every call, so it must be set before the tests run and
        // cleared afterwards.
        System.setProperty("unity.s3.endpoint", "http://127.0.0.1:" + s3Proxy.getPort());
    }

    @AfterAll
    static void stopS3() throws Exception {
        System.clearProperty("unity.s3.endpoint");
        s3Proxy.stop();
        context.close();
    }

    @Test
    void loadsEveryAssetOfBucket() {
        objectsRoot.loadFromS3(CREDENTIALS, BUCKET);
        UnityObjectsRootTest.assertSampleLoaded(objectsRoot, true);
    }

    @Test
    void loadsOnlyAssetsUnderPrefix() {
        // Also exercises the bucket-location lookup, which the proxy answers.
        objectsRoot.loadFromS3WithRegion(CREDENTIALS, BUCKET, "game/");
        UnityObjectsRootTest.assertSampleLoaded(objectsRoot, false);
    }
}
