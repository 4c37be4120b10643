/*
 * Drives PacaBundleUpdater against a MockWebServer that acts as an HTTPS proxy for the update
 * host. The server records each tunnelled request as method, host and path, and answers with the
 * body, ETag or redirect held in the static fields. Class setup must finish before the lazily
 * created application, because the startup check is the first request served, and each test waits
 * for that check to store v1. The tests cover loading the cached bundle, deleting invalid cached
 * bundles, and fetching only new bundles that are valid.
 */
package live.paca.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import host.JsSide;
import host.TvRemote;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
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
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * https://updates.example is served here through a local HTTPS proxy (MockWebServer tunnelling
 * CONNECT) with a certificate only this test trusts; set before the app is created (lazily), so the
 * check that the start runs goes there too.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PacaBundleUpdaterTest {
  /**
   * A body the updater stores as a valid bundle; the tests wrap it, extend it or prefix it to make
   * other versions.
   */
  private static final String BUNDLE = "var __BUNDLE_START_TIME__=this.nativePerformanceNow?nativePerformanceNow():Date.now();";
  /**
   * Static, so one server started in serveUpdatesExample serves both the startup check and every
   * test.
   */
  private static final MockWebServer server = new MockWebServer();
  /**
   * A copy-on-write list, because the dispatcher adds to it on the server's thread while the test
   * thread reads and clears it.
   */
  private static final List<String> requests = new CopyOnWriteArrayList<>();
  private static SSLSocketFactory systemSockets;
  /**
   * These are volatile because the dispatcher reads them on the server thread after the test
   * thread changes them; when location is set, every request other than CONNECT gets a 302.
   */
  private static volatile String body;
  private static volatile String etag;
  private static volatile String location;

  @BeforeClass
  public static void serveUpdatesExample() throws Exception {
    // A CA with path length 0 signs the site certificate, and the default socket factory set below
    // trusts only this CA.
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
        // CONNECT requests are answered with the tunnelling response and are not recorded, so
        // requests holds only the tunnelled HEAD and GET calls.
        if (request.getMethod().equals("CONNECT")) return peek();
        requests.add(request.getMethod() + " " + request.getHeader("Host") + request.getPath());
        if (location != null) return new MockResponse().setResponseCode(302).setHeader("Location", location);
        MockResponse response = new MockResponse().setHeader("ETag", etag);
        // A HEAD reply carries the body length as Content-Length but no body; the stored meta file
        // has the form length:etag, as awaitStartupCheck checks.
        return request.getMethod().equals("HEAD") ? response.setHeader("Content-Length", body.length()) : response.setBody(body);
      }
    });
    server.start();
    // Saved so that stopServing can put back the default for the whole JVM after the class
    // finishes.
    systemSockets = HttpsURLConnection.getDefaultSSLSocketFactory();
    HttpsURLConnection.setDefaultSSLSocketFactory(
        new HandshakeCertificates.Builder().addTrustedCertificate(ca.certificate()).build().sslSocketFactory());
    // These JVM-wide proxy properties route HTTPS connections through the mock server, which then
    // tunnels them.
    System.setProperty("https.proxyHost", server.getHostName());
    System.setProperty("https.proxyPort", String.valueOf(server.getPort()));
  }

  @AfterClass
  public static void stopServing() throws Exception {
    System.clearProperty("https.proxyHost");
    HttpsURLConnection.setDefaultSSLSocketFactory(systemSockets);
    server.shutdown();
  }

  /** Serves v1 to the check that MainApplication.onCreate started, and waits until it is stored. */
  @Before
  public void awaitStartupCheck() throws Exception {
    body = BUNDLE;
    etag = "\"v1\"";
    location = null;
    // Polls up to 500 times, 10 ms apart (about 5 s), for the startup check to write its meta
    // file.
    for (int i = 0; i < 500 && !file("paca_bundle_meta.txt").exists(); i++) Thread.sleep(10);
    assertEquals(BUNDLE.length() + ":\"v1\"", read("paca_bundle_meta.txt"));
    // Drops the startup check's requests, so each test sees only its own.
    requests.clear();
  }

  private static File file(String name) {
    return new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
  }

  private static String read(String name) throws Exception {
    return new String(Files.readAllBytes(file(name).toPath()));
  }

  private static List<String> check() {
    // The asserts read the list as soon as the call returns, so they rely on checkAndUpdate
    // finishing its requests before it returns.
    requests.clear();
    PacaBundleUpdater.INSTANCE.checkAndUpdate(RuntimeEnvironment.getApplication());
    return requests;
  }

  @Test
  public void theHostLoadsTheBundleThatTheStartDownloaded() throws Exception {
    TvRemote.start();
    // With a valid bundle cached by the startup check, the host loads it from the files directory
    // instead of the APK assets.
    assertEquals("CatalystInstance.loadScriptFromFile " + file("paca_bundle.js"), JsSide.calls().get(0).toString());
  }

  @Test
  public void anInvalidCachedBundleIsDeletedAndTheApksIsLoaded() throws Exception {
    // An HTML error page in place of the bundle must be rejected at start: the assets bundle loads
    // instead, and both cached files are deleted.
    Files.write(file("paca_bundle.js").toPath(), "<!doctype html><html><body>Gateway timeout, try later</body></html>".getBytes());
    TvRemote.start();
    assertEquals("CatalystInstance.loadScriptFromAssets assets://index.android.bundle", JsSide.calls().get(0).toString());
    assertFalse(file("paca_bundle.js").exists() || file("paca_bundle_meta.txt").exists());

    // A valid bundle with other bytes placed before it is also rejected: getBundlePath returns
    // null and removes the file.
    Files.write(file("paca_bundle.js").toPath(), ("PK\3\4" + BUNDLE).getBytes());
    assertNull(PacaBundleUpdater.INSTANCE.getBundlePath(RuntimeEnvironment.getApplication()));
    assertFalse(file("paca_bundle.js").exists());
  }

  @Test
  public void checkAndUpdateFetchesOnlyANewValidBundleOverHttps() throws Exception {
    // The ETag matches the stored one, so only a HEAD is sent.
    assertEquals(List.of("HEAD updates.example/app-bundle.js"), check());
    body = BUNDLE + "\n__d(function(){},0);";
    etag = "\"v2\"";
    // A new ETag leads to a GET, and the new body and its length:etag meta are stored.
    assertEquals(List.of("HEAD updates.example/app-bundle.js", "GET updates.example/app-bundle.js"), check());
    assertEquals(body, read("paca_bundle.js"));
    assertEquals(body.length() + ":\"v2\"", read("paca_bundle_meta.txt"));

    String v2 = body;
    body = "<html><body>" + BUNDLE + "</body></html>";
    etag = "\"v3\"";
    // An HTML-wrapped body is fetched with HEAD and GET but not stored, so v2 stays in place.
    assertEquals(2, check().size());
    assertEquals(v2, read("paca_bundle.js"));
    // After a 302 to a plain-HTTP location only one request is recorded, and the v2 meta is left
    // unchanged.
    location = "http://updates.example/app-bundle.js";
    assertEquals(1, check().size());
    assertEquals(v2.length() + ":\"v2\"", read("paca_bundle_meta.txt"));
  }
}
