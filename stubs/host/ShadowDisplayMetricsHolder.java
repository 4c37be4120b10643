package host;

import android.util.DisplayMetrics;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.DisplayMetricsHolder;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the display metrics React Native sends to JS: the same maps, built as JavaOnlyMaps,
 * since the native maps that the real method builds keep nothing on the JVM.
 */
@Implements(DisplayMetricsHolder.class)
public class ShadowDisplayMetricsHolder {
  @Implementation
  protected static WritableMap getDisplayMetricsWritableMap(double fontScale) {
    JavaOnlyMap result = new JavaOnlyMap();
    result.putMap("windowPhysicalPixels", pixels(DisplayMetricsHolder.getWindowDisplayMetrics(), fontScale));
    result.putMap("screenPhysicalPixels", pixels(DisplayMetricsHolder.getScreenDisplayMetrics(), fontScale));
    return result;
  }

  private static WritableMap pixels(DisplayMetrics metrics, double fontScale) {
    return JavaOnlyMap.of("width", metrics.widthPixels, "height", metrics.heightPixels,
        "scale", (double) metrics.density, "fontScale", fontScale, "densityDpi", metrics.densityDpi);
  }
}
