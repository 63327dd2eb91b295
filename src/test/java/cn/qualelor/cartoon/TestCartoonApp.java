package cn.qualelor.cartoon;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.soloader.SoLoader;

import cn.qualelor.cartoon.server.ApiServer;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The app's AppContext with what only the host (Robolectric on the JVM) needs: the local API
 * server from stubs/ started afresh for each test and the host setting pointed at it, its
 * certificate trusted, a Wi-Fi connection, and Fresco able to start and decode without native code. Named in
 * src/test/resources/robolectric.properties; activities etc. still come from the manifest.
 */
public class TestCartoonApp extends AppContext {

    private static int firstPort;

    /** The server's base URL, for reports. */
    public static String serverUrl() {
        return "https://" + ApiServer.host();
    }

    @Override
    public void onCreate() {
        try {
            // Fresh data for each test, on the port of the sandbox's first test: classes that
            // copy the host setting when they load keep it for the whole sandbox.
            int port = Math.max(ApiServer.port(), firstPort);
            ApiServer.stop();
            firstPort = ApiServer.start(port);
        } catch (java.io.IOException e) {
            throw new IllegalStateException("the local API server did not start", e);
        }
        System.setProperty("javax.net.ssl.trustStore", ApiServer.trustStorePath());
        System.setProperty("javax.net.ssl.trustStorePassword", ApiServer.trustStorePassword());
        // The machine reaches the server over its own network, as a phone on Wi-Fi would. The host's
        // default is a mobile network without an APN name, which AppContext.getNetworkType reads as
        // none (StartApp then toasts "网络连接失败").
        Shadows.shadowOf((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
                        0, true, NetworkInfo.State.CONNECTED));
        // A phone's storage is mounted and has room; the host's reports neither (downloads and the
        // offline reader check both).
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // (AppConstants keeps the storage path of the sandbox's first test.)
        for (String dir : new String[] { android.os.Environment.getExternalStorageDirectory().getPath(),
                AppConstants.DEFAULT_DOWN_PATH }) {
            org.robolectric.shadows.ShadowStatFs.registerStats(dir, 1 << 20, 1 << 19, 1 << 19);
        }
        // No nativeLibraryDir under Robolectric: SoLoader.init would throw.
        SoLoader.setInTestMode();
        // One class loader serves all tests of a sandbox, so Fresco's statics survive.
        if (Fresco.hasBeenInitialized()) {
            Fresco.shutDown();
        }
        super.onCreate();
        // Decode on the Java heap: the default native memory chunks need libimagepipeline.so.
        Fresco.shutDown();
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(com.facebook.imagepipeline.core.MemoryChunkType.BUFFER_MEMORY)
                .experiment().setNativeCodeDisabled(true)
                .build());
    }
}
