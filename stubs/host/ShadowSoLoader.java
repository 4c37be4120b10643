package host;

import android.content.Context;
import com.facebook.soloader.SoLoader;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for SoLoader under Robolectric: React Native's native libraries are Android machine
 * code that cannot load on the JVM, so init does nothing and every library counts as loaded.
 */
@Implements(SoLoader.class)
public class ShadowSoLoader {
  @Implementation
  protected static void init(Context context, int flags) {}

  @Implementation
  protected static void init(Context context, boolean nativeExopackage) {}

  @Implementation
  protected static boolean loadLibrary(String shortName) {
    return true;
  }
}
