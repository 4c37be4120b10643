package host;

import android.content.res.AssetManager;
import com.facebook.react.bridge.CatalystInstanceImpl;
import com.facebook.react.bridge.JavaScriptModule;
import java.lang.reflect.Proxy;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the JS side of React Native's bridge under Robolectric (Hermes and the bridge are
 * machine code): the bundle the host loads and every call made into a JS module are recorded in
 * {@link JsSide} instead of being run.
 */
@Implements(CatalystInstanceImpl.class)
public class ShadowCatalystInstanceImpl {
  @Implementation
  protected void loadScriptFromAssets(AssetManager assetManager, String assetURL, boolean loadSynchronously) {
    JsSide.record("CatalystInstance", "loadScriptFromAssets", assetURL);
  }

  @Implementation
  protected void loadScriptFromFile(String fileName, String sourceURL, boolean loadSynchronously) {
    JsSide.record("CatalystInstance", "loadScriptFromFile", fileName);
  }

  @Implementation
  protected <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
    return jsInterface.cast(Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[] {jsInterface},
        (proxy, method, args) -> {
          if (method.getDeclaringClass() == Object.class) {
            return method.getName().equals("equals") ? proxy == args[0] : method.invoke(jsInterface, args);
          }
          JsSide.record(jsInterface.getSimpleName(), method.getName(), args == null ? new Object[0] : args);
          return null;
        }));
  }
}
