/*
 * Displays a caller-supplied embed URL inside a full-screen transparent iframe, hosted in a
 * WebView that the user cannot focus or touch. Setting embedUrl wraps the HTML-escaped URL in an
 * inline page and loads it under a youtube-nocookie base URL. A blank value loads about:blank
 * instead. Each finished page load emits onTrailerReady to React, and dropping the view stops it,
 * blanks it and destroys it.
 */
package live.paca.tv;

import android.graphics.Color;
import android.view.View;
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

public final class PacaYoutubeViewManager extends SimpleViewManager<WebView> {
  @Override
  public String getName() {
    return "PacaYoutubeView";
  }

  @Override
  public WebView createViewInstance(ThemedReactContext reactContext) {
    WebView view = new WebView(reactContext);
    view.setBackgroundColor(Color.TRANSPARENT);
    view.setFocusable(false);
    view.setFocusableInTouchMode(false);
    view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    // Because the listener returns true, every touch is consumed, and together with the disabled
    // focus and accessibility the view only displays.
    view.setOnTouchListener((v, event) -> true);

    final WebSettings settings = view.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    // Autoplay inside the embedded frame would otherwise wait for a user gesture the view never
    // receives.
    settings.setMediaPlaybackRequiresUserGesture(false);
    settings.setLoadsImagesAutomatically(true);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
    settings.setCacheMode(WebSettings.LOAD_DEFAULT);

    view.setWebChromeClient(new WebChromeClient());
    view.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        final WritableMap params = Arguments.createMap();
        reactContext
          .getJSModule(RCTEventEmitter.class)
          .receiveEvent(view.getId(), "onTrailerReady", params);
      }
    });
    return view;
  }

  @ReactProp(name = "embedUrl")
  public final void setEmbedUrl(WebView view, @Nullable String embedUrl) {
    // A whitespace-only value counts as empty, yet a non-blank URL is used untrimmed below.
    if (embedUrl == null || embedUrl.trim().isEmpty()) {
      view.loadUrl("about:blank");
      return;
    }

    // Escapes the URL for the double-quoted src attribute. & must be replaced first, or the &
    // inside &quot; would be escaped again. For example, "a&b" becomes "a&amp;b".
    final String url = embedUrl
      .replace("&", "&amp;")
      .replace("\"", "&quot;");

    // The iframe is fixed with inset 0, so it covers the whole viewport regardless of the body
    // layout. Its allow list grants autoplay and encrypted media to the embedded frame.
    final String html = ""
      + "<!doctype html>\n"
      + "<html>\n"
      + "  <head>\n"
      + "    <meta name=\"viewport\" content=\"width=device-width,initial-scale=1,maximum-scale=1,user-scalable=no\" />\n"
      + "    <style>\n"
      + "      html, body {\n"
      + "        margin: 0;\n"
      + "        padding: 0;\n"
      + "        width: 100%;\n"
      + "        height: 100%;\n"
      + "        overflow: hidden;\n"
      + "        background: transparent;\n"
      + "      }\n"
      + "      iframe {\n"
      + "        position: fixed;\n"
      + "        inset: 0;\n"
      + "        width: 100%;\n"
      + "        height: 100%;\n"
      + "        border: 0;\n"
      + "        background: transparent;\n"
      + "      }\n"
      + "    </style>\n"
      + "  </head>\n"
      + "  <body>\n"
      + "    <iframe\n"
      + "      src=\"" + url + "\"\n"
      + "      allow=\"autoplay; encrypted-media; picture-in-picture\"\n"
      + "      allowfullscreen=\"false\"\n"
      + "    ></iframe>\n"
      + "  </body>\n"
      + "</html>";

    // The youtube-nocookie base URL gives the inline page an https origin instead of an opaque
    // data origin.
    view.loadDataWithBaseURL("https://www.youtube-nocookie.com", html, "text/html", "UTF-8", null);
  }

  @Override
  public void onDropViewInstance(WebView view) {
    // Playback and loading stop before destroy. Because the WebView must not be used after
    // destroy, super runs last.
    view.stopLoading();
    view.loadUrl("about:blank");
    view.destroy();
    super.onDropViewInstance(view);
  }

  @Nullable
  @Override
  public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
    // The manager registers onTrailerReady as a direct event whose registrationName matches the JS
    // prop name that onPageFinished targets.
    return MapBuilder.<String, Object>of(
      "onTrailerReady",
      MapBuilder.of("registrationName", "onTrailerReady")
    );
  }
}
