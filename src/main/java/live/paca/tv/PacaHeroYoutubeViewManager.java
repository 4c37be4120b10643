/*
 * A React Native view manager that exposes a WebView playing a muted, looping, control-free
 * YouTube video the user cannot interact with. Setting the youtubeId prop checks the id, builds an
 * HTML page around the YouTube iframe API and loads it under a youtube-nocookie base URL. When the
 * player first reaches the playing state, the page script calls a JavaScript bridge object
 * registered at creation. That bridge hops back to the view's thread and emits onTrailerPlaying to
 * React. Dropping the view stops it, blanks it and destroys it.
 */
package live.paca.tv;

import android.graphics.Color;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import java.util.Map;
import java.util.regex.Pattern;

public final class PacaHeroYoutubeViewManager extends SimpleViewManager<WebView> {
  @Override
  public WebView createViewInstance(ThemedReactContext reactContext) {
    WebView view = new WebView(reactContext);
    view.setBackgroundColor(Color.TRANSPARENT);
    // Focus and accessibility are switched off, and the touch listener returns true to consume
    // every touch, so the view only displays and never takes focus or input from the surrounding
    // UI.
    view.setFocusable(false);
    view.setFocusableInTouchMode(false);
    view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    view.setOnTouchListener((v, event) -> true);

    WebSettings settings = view.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    // The page calls playVideo from onReady with no user action, so autoplay needs this gesture
    // requirement turned off.
    settings.setMediaPlaybackRequiresUserGesture(false);
    settings.setLoadsImagesAutomatically(true);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
    settings.setCacheMode(WebSettings.LOAD_DEFAULT);

    view.setWebChromeClient(new WebChromeClient());
    view.setWebViewClient(new WebViewClient());
    // The object is exposed to page script as the global PacaHeroTrailer, and only
    // @JavascriptInterface methods can be called on it, so onPlaying is its single entry point.
    view.addJavascriptInterface(new Object() {
      @JavascriptInterface
      public void onPlaying() {
        // JavaScript interface calls arrive on a WebView background thread rather than the UI
        // thread, so the event is posted back to the view before its id is read.
        view.post(() -> {
          // A view with no React tag gives the event no target, so the event is dropped.
          if (view.getId() == View.NO_ID) return;
          final WritableMap params = Arguments.createMap();
          reactContext
            .getJSModule(RCTEventEmitter.class)
            .receiveEvent(view.getId(), "onTrailerPlaying", params);
        });
      }
    }, "PacaHeroTrailer");
    return view;
  }

  @ReactProp(name = "youtubeId")
  public final void setYoutubeId(WebView view, @Nullable String youtubeId) {
    // Only exactly 11 characters from letters, digits, underscore and hyphen pass, and anything
    // else ("abc", or an id containing a quote) blanks the view. Because the id is spliced into
    // JavaScript string literals below, this check also keeps quotes and other script characters
    // out of the page.
    if (youtubeId == null || youtubeId.isEmpty() || !Pattern.compile("[A-Za-z0-9_-]{11}").matcher(youtubeId).matches()) {
      view.loadUrl("about:blank");
      return;
    }

    // The id goes into both videoId and playlist because the iframe API loops a single video only
    // when it is also listed in playlist. The playingSent flag limits the bridge call to one per
    // page load, and a new id reloads the page and resets the flag.
    final String html = ""
      + "<!doctype html>\n"
      + "<html>\n"
      + "  <head>\n"
      + "    <meta name=\"viewport\" content=\"width=device-width,initial-scale=1,maximum-scale=1,user-scalable=no\" />\n"
      + "    <style>\n"
      + "      html, body, #player {\n"
      + "        margin: 0;\n"
      + "        padding: 0;\n"
      + "        width: 100%;\n"
      + "        height: 100%;\n"
      + "        overflow: hidden;\n"
      + "        background: transparent;\n"
      + "      }\n"
      + "      iframe {\n"
      + "        width: 100%;\n"
      + "        height: 100%;\n"
      + "        border: 0;\n"
      + "      }\n"
      + "    </style>\n"
      + "  </head>\n"
      + "  <body>\n"
      + "    <div id=\"player\"></div>\n"
      + "    <script src=\"https://www.youtube.com/iframe_api\"></script>\n"
      + "    <script>\n"
      + "      var player;\n"
      + "      var playingSent = false;\n"
      + "      function onYouTubeIframeAPIReady() {\n"
      + "        player = new YT.Player('player', {\n"
      + "          width: '100%',\n"
      + "          height: '100%',\n"
      + "          videoId: '" + youtubeId + "',\n"
      + "          host: 'https://www.youtube-nocookie.com',\n"
      + "          playerVars: {\n"
      + "            autoplay: 1,\n"
      + "            mute: 1,\n"
      + "            controls: 0,\n"
      + "            modestbranding: 1,\n"
      + "            rel: 0,\n"
      + "            playsinline: 1,\n"
      + "            loop: 1,\n"
      + "            playlist: '" + youtubeId + "',\n"
      + "            disablekb: 1,\n"
      + "            fs: 0,\n"
      + "            iv_load_policy: 3\n"
      + "          },\n"
      + "          events: {\n"
      + "            onReady: function(event) {\n"
      + "              event.target.mute();\n"
      + "              event.target.playVideo();\n"
      + "            },\n"
      + "            onStateChange: function(event) {\n"
      + "              if (!playingSent && event.data === YT.PlayerState.PLAYING) {\n"
      + "                playingSent = true;\n"
      + "                PacaHeroTrailer.onPlaying();\n"
      + "              }\n"
      + "            }\n"
      + "          }\n"
      + "        });\n"
      + "      }\n"
      + "    </script>\n"
      + "  </body>\n"
      + "</html>";

    // The base URL gives the inline page an https youtube-nocookie origin instead of an opaque
    // data origin, so the embedded player runs as a normal web page.
    view.loadDataWithBaseURL("https://www.youtube-nocookie.com", html, "text/html", "UTF-8", null);
  }

  @Override
  public void onDropViewInstance(WebView view) {
    // Stopping the load and blanking the page halts network use and playback before destroy. After
    // destroy the WebView must not be touched, so super runs last.
    view.stopLoading();
    view.loadUrl("about:blank");
    view.destroy();
    super.onDropViewInstance(view);
  }

  @Override
  public String getName() {
    return "PacaHeroYoutubeView";
  }

  @Nullable
  @Override
  public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
    // The manager registers onTrailerPlaying as a direct event whose registrationName matches the
    // JS prop name, so the receiveEvent call above reaches the component's onTrailerPlaying
    // handler.
    return MapBuilder.<String, Object>of(
      "onTrailerPlaying",
      MapBuilder.of("registrationName", "onTrailerPlaying")
    );
  }
}
