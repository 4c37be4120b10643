package live.paca.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import host.JsSide;
import host.TvRemote;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The updater's URL stays as the code names it: the test JVM reaches https://updates.example
 * through a local HTTPS proxy (MockWebServer tunnelling CONNECT) that serves it with a certificate
 * that only this test trusts. The proxy is set before the app starts, so the start's own check
 * runs against it too.
 */
@RunWith(RobolectricTestRunner.class)
public class PacaBundleUpdaterTest {
  private static final String BUNDLE = "var __BUNDLE_START_TIME__=this.nativePerformanceNow?nativePerformanceNow():Date.now();";
  private static final MockWebServer server = new MockWebServer();
  private static final List<String> requests = new CopyOnWriteArrayList<>();
  private static SSLSocketFactory systemSockets;
  private static volatile String body;
  private static volatile String etag;
  private static volatile String location;

  @BeforeClass
  public static void serveUpdatesExample() throws Exception {
    HeldCertificate ca = new HeldCertificate.Builder().certificateAuthority(0).build();
    HeldCertificate site = new HeldCertificate.Builder().addSubjectAlternativeName("updates.example").signedBy(ca).build();
    server.useHttps(new HandshakeCertificates.Builder().heldCertificate(site).build().sslSocketFactory(), true);
    server.setDispatcher(new Dispatcher() {
      @Override
      public MockResponse peek() {
        return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END); // tunnel each CONNECT
      }

      @Override
      public MockResponse dispatch(RecordedRequest request) {
        if (request.getMethod().equals("CONNECT")) {
          return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
        }
        requests.add(request.getMethod() + " " + request.getHeader("Host") + request.getPath());
        if (location != null) {
          return new MockResponse().setResponseCode(302).setHeader("Location", location);
        }
        MockResponse response = new MockResponse().setHeader("ETag", etag);
        return request.getMethod().equals("HEAD")
            ? response.setHeader("Content-Length", body.getBytes(StandardCharsets.UTF_8).length)
            : response.setBody(body);
      }
    });
    server.start();
    systemSockets = HttpsURLConnection.getDefaultSSLSocketFactory();
    HttpsURLConnection.setDefaultSSLSocketFactory(
        new HandshakeCertificates.Builder().addTrustedCertificate(ca.certificate()).build().sslSocketFactory());
    System.setProperty("https.proxyHost", server.getHostName());
    System.setProperty("https.proxyPort", String.valueOf(server.getPort()));
  }

  @AfterClass
  public static void stopServing() throws Exception {
    System.clearProperty("https.proxyHost");
    System.clearProperty("https.proxyPort");
    HttpsURLConnection.setDefaultSSLSocketFactory(systemSockets);
    server.shutdown();
  }

  @Before
  public void awaitStartupCheck() throws Exception {
    body = BUNDLE;
    etag = "\"v1\"";
    location = null;
    // Serves v1 to the check that MainApplication.onCreate started; waits until it has stored it.
    for (int i = 0; i < 500 && !meta().exists(); i++) Thread.sleep(10);
    assertEquals(BUNDLE.length() + ":\"v1\"", read(meta()));
    requests.clear();
  }

  private static Context app() {
    return RuntimeEnvironment.getApplication();
  }

  private static File bundle() {
    return new File(app().getFilesDir(), "paca_bundle.js");
  }

  private static File meta() {
    return new File(app().getFilesDir(), "paca_bundle_meta.txt");
  }

  private static String read(File file) throws Exception {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }

  private static List<String> methods() {
    return requests.stream().map(r -> r.split(" ")[0]).collect(Collectors.toList());
  }

  @Test
  public void theHostLoadsTheBundleThatTheStartDownloaded() throws Exception {
    assertEquals(List.of(), methods());
    TvRemote.start();
    assertEquals("CatalystInstance.loadScriptFromFile " + bundle().getAbsolutePath(), JsSide.calls().get(0).toString());
  }

  @Test
  public void anInvalidCachedBundleIsDeletedAndTheApksIsLoaded() throws Exception {
    Files.write(bundle().toPath(), "<!doctype html><html><body>Gateway timeout, try later</body></html>".getBytes());
    TvRemote.start();
    assertEquals("CatalystInstance.loadScriptFromAssets assets://index.android.bundle", JsSide.calls().get(0).toString());
    assertFalse(bundle().exists());
    assertFalse(meta().exists());

    Files.write(bundle().toPath(), ("PK\3\4" + BUNDLE).getBytes());
    assertNull(PacaBundleUpdater.INSTANCE.getBundlePath(app()));
    assertFalse(bundle().exists());
  }

  @Test
  public void checkAndUpdateFetchesOnlyANewValidBundleOverHttps() throws Exception {
    PacaBundleUpdater.INSTANCE.checkAndUpdate(app());
    assertEquals(List.of("HEAD updates.example/app-bundle.js"), requests);

    String v2 = BUNDLE + "\n__d(function(){},0);";
    body = v2;
    etag = "\"v2\"";
    requests.clear();
    PacaBundleUpdater.INSTANCE.checkAndUpdate(app());
    assertEquals(List.of("HEAD", "GET"), methods());
    assertEquals(v2, read(bundle()));
    assertEquals(v2.length() + ":\"v2\"", read(meta()));

    body = "<html><body>" + BUNDLE + "</body></html>";
    etag = "\"v3\"";
    requests.clear();
    PacaBundleUpdater.INSTANCE.checkAndUpdate(app());
    assertEquals(List.of("HEAD", "GET"), methods());
    assertEquals(v2, read(bundle()));

    location = "http://updates.example/app-bundle.js";
    requests.clear();
    PacaBundleUpdater.INSTANCE.checkAndUpdate(app());
    assertEquals(List.of("HEAD"), methods());
    assertEquals(v2.length() + ":\"v2\"", read(meta()));
    assertTrue(PacaBundleUpdater.INSTANCE.getBundlePath(app()).endsWith("paca_bundle.js"));
  }
}
