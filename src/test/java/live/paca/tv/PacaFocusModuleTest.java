/*
 * Starts the app and calls the PacaFocus and PacaDevice modules on the native-modules thread, as
 * the bridge does. It checks that the lab and player-key switches choose which device event a key
 * sends, and that the series-detail switch makes the activity consume DPAD keys. It also checks
 * that requestFocus focuses a rendered view or logs an unknown tag, that analyzeImageGrid averages
 * cells of a served PNG and rejects input it cannot use, and that getDeviceInfo reports memory and
 * processor figures.
 */
package live.paca.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import com.facebook.react.bridge.JavaOnlyMap;
import host.JsSide;
import host.TvRemote;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowLog;

/** PacaFocus and PacaDevice, called as JS calls them in the started app. */
@RunWith(RobolectricTestRunner.class)
public class PacaFocusModuleTest {
  @Test
  public void focusModuleGivesConstantsFocusAndKeyModes() throws Exception {
    MainActivity activity = TvRemote.start();
    PacaFocusModule focus = Js.module("PacaFocus");
    // The constants are expected to hold exactly the version name and the version code, with no
    // other keys.
    assertEquals(Map.of("appVersion", "3.2.0-tvfix-20260626x", "versionCode", 41), focus.getConstants());

    Js.call(() -> focus.setHomeDpadLabEnabled(true));
    Js.call(() -> focus.setPlayerConsumesKeysEnabled(true));
    JsSide.clear();
    // The lab switch takes precedence: with both switches on a lab event is sent, with only the
    // player switch on a player event, and with neither the plain key event, as the list below
    // expects.
    TvRemote.press(activity, KeyEvent.KEYCODE_DPAD_UP);
    Js.call(() -> focus.setHomeDpadLabEnabled(false));
    TvRemote.press(activity, KeyEvent.KEYCODE_DPAD_UP);
    Js.call(() -> focus.setPlayerConsumesKeysEnabled(false));
    TvRemote.press(activity, KeyEvent.KEYCODE_DPAD_UP);
    assertEquals(List.of("PacaHomeDpadLabEvent", "PacaTvPlayerKeyEvent", "PacaTvKeyEvent"),
        Js.deviceEvents().stream().map(e -> e.split(" ")[0]).collect(Collectors.toList()));

    KeyEvent up = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP);
    // This event has only an action and a key code; it is not consumed while the series-detail
    // switch is off.
    assertFalse(activity.dispatchKeyEvent(up));
    Js.call(() -> focus.setSeriesDetailDpadConsumeEnabled(true));
    assertTrue(activity.dispatchKeyEvent(up));

    // Tag 12 is rendered focusable so that requestFocus can move focus to it.
    View view = Js.createView(activity, 12, "RCTView", JavaOnlyMap.of("focusable", true));
    Js.call(() -> focus.requestFocus(12));
    assertTrue(view.isFocused());
    // Tag 999 was never created, so the call must not throw; it logs a resolveView failure under
    // the PacaFocus tag instead.
    Js.call(() -> focus.requestFocus(999));
    assertTrue(ShadowLog.getLogsForTag("PacaFocus").stream().anyMatch(l -> l.msg.startsWith("resolveView failed target=999")));
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void analyzeImageGridAveragesEachCellInRowOrder() throws Exception {
    TvRemote.start();
    PacaFocusModule focus = Js.module("PacaFocus");
    // A 16x8 image whose top-left 8x4 quarter is black and the rest white; a 4x2 grid makes 4x4
    // cells, so in row order the first two cells average 0 and the other six average 255.
    BufferedImage image = new BufferedImage(16, 8, BufferedImage.TYPE_INT_RGB);
    for (int y = 0; y < 8; y++) {
      for (int x = 0; x < 16; x++) image.setRGB(x, y, x < 8 && y < 4 ? 0x000000 : 0xFFFFFF);
    }
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(image, "png", png);
    try (MockWebServer server = new MockWebServer()) {
      // The responses are served in order: the PNG, an HTML page for the second call, then the PNG
      // again for the zero-column call.
      server.enqueue(new MockResponse().setBody(new Buffer().write(png.toByteArray())));
      server.enqueue(new MockResponse().setBody("<html>not an image</html>"));
      server.enqueue(new MockResponse().setBody(new Buffer().write(png.toByteArray())));
      String url = server.url("/poster.png").toString();

      assertEquals("resolve [0.0, 0.0, 255.0, 255.0, 255.0, 255.0, 255.0, 255.0]",
          Js.promise(p -> focus.analyzeImageGrid(url, 4, 2, p)));
      // Only the first request is checked, for an Accept header that lists WebP first.
      assertEquals("image/webp,image/*,*/*;q=0.8", server.takeRequest().getHeader("accept"));
      assertEquals("reject analyze_decode Could not decode image: " + url, Js.promise(p -> focus.analyzeImageGrid(url, 4, 2, p)));
      // A valid PNG with zero columns is expected to reject with the same decode error.
      assertEquals("reject analyze_decode Could not decode image: " + url, Js.promise(p -> focus.analyzeImageGrid(url, 0, 2, p)));
    }
  }

  @Test
  public void deviceModuleReportsMemoryAndProcessors() throws Exception {
    TvRemote.start();
    ShadowActivityManager shadow = shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE));
    ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
    // 3 x 512 MiB gives 1536 MiB of total memory, which is reported as totalMemMb=1536.0.
    memory.totalMem = 3L * 512 * 1024 * 1024;
    shadow.setMemoryInfo(memory);
    shadow.setIsLowRamDevice(true);
    shadow.setMemoryClass(192);
    PacaDeviceModule device = Js.module("PacaDevice");
    // Numbers cross the bridge as doubles, so the memory class shows as 192.0 and the processor
    // count is formatted as a double.
    assertEquals("resolve {isLowRam=true, memoryClassMb=192.0, processors=" + (double) Runtime.getRuntime().availableProcessors()
        + ", totalMemMb=1536.0}", Js.promise(device::getDeviceInfo));
  }
}
