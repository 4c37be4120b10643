/*
 * Starts the app through TvRemote and checks two web-view components as JS renders them. The embed
 * view must wrap its URL, with HTML escaping, in a page based on the no-cookie domain, report
 * readiness once the page finishes, blank itself for a blank URL and be destroyed when dropped.
 * The hero view must put a well-formed id into its player page, forward onPlaying from its
 * JavaScript interface as an event, and blank itself for malformed ids.
 */
package live.paca.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import com.facebook.react.bridge.JavaOnlyMap;
import host.TvRemote;
import java.lang.reflect.Method;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** PacaYoutubeView and PacaHeroYoutubeView, rendered as JS renders them in the started app. */
@RunWith(RobolectricTestRunner.class)
public class YoutubeViewManagersTest {
  @Test
  public void youtubeViewWrapsTheEscapedEmbedUrlAndReportsReady() throws Exception {
    MainActivity activity = TvRemote.start();
    WebView view = Js.createView(activity, 2, "PacaYoutubeView",
        JavaOnlyMap.of("embedUrl", "https://www.youtube.com/embed/abc?autoplay=1&title=\"x\""));
    ShadowWebView.LoadDataWithBaseURL page = shadowOf(view).getLastLoadDataWithBaseURL();
    assertEquals("https://www.youtube-nocookie.com", page.baseUrl);
    // The escaping turns & into &amp; and " into &quot;, so title="x" appears as
    // title=&quot;x&quot;.
    assertTrue(page.data, page.data.contains(
        "src=\"https://www.youtube.com/embed/abc?autoplay=1&amp;title=&quot;x&quot;\""));

    // Robolectric's WebView renders nothing, so the finish callback is driven by hand.
    shadowOf(view).getWebViewClient().onPageFinished(view, page.baseUrl);
    assertEquals(List.of("onTrailerReady {}"), Js.viewEvents(2));

    // A URL of only spaces counts as empty and must blank the view.
    Js.updateView(2, "PacaYoutubeView", JavaOnlyMap.of("embedUrl", "  "));
    assertEquals("about:blank", shadowOf(view).getLastLoadedUrl());

    Js.dropFirstView(activity);
    assertTrue(shadowOf(view).wasDestroyCalled());
  }

  @Test
  public void heroViewPlaysOnlyAWellFormedIdAndReportsPlaying() throws Exception {
    MainActivity activity = TvRemote.start();
    WebView view = Js.createView(activity, 4, "PacaHeroYoutubeView", JavaOnlyMap.of("youtubeId", "dQw4w9WgXc_"));
    String page = shadowOf(view).getLastLoadDataWithBaseURL().data;
    assertTrue(page, page.contains("videoId: 'dQw4w9WgXc_'") && page.contains("playlist: 'dQw4w9WgXc_'"));

    Object trailer = shadowOf(view).getJavascriptInterface("PacaHeroTrailer");
    Method onPlaying = trailer.getClass().getMethod("onPlaying");
    // This lets the reflective call through even when the interface's class is not public.
    onPlaying.setAccessible(true);
    onPlaying.invoke(trailer);
    Js.idle(50);
    assertEquals(List.of("onTrailerPlaying {}"), Js.viewEvents(4));

    // The accepted id has 11 characters: these are 10 characters, 11 with a quote, and 12.
    for (String id : new String[] {"dQw4w9WgXc", "dQw4w9WgX'c", "dQw4w9WgXcQQ"}) {
      // Loading another URL first proves that each update, not the previous pass, produced
      // about:blank.
      view.loadUrl("https://before.example/");
      Js.updateView(4, "PacaHeroYoutubeView", JavaOnlyMap.of("youtubeId", id));
      assertEquals(id, "about:blank", shadowOf(view).getLastLoadedUrl());
    }
  }
}
