/*
 * Registers the app's native parts with React Native: PacaFocusModule and PacaDeviceModule as
 * modules, plus three view managers for the YouTube, hero YouTube and TV player views. Modules
 * receive the given context; view managers take none.
 */
package live.paca.tv;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.List;

public final class PacaFocusPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Arrays.asList(new PacaFocusModule(reactContext), new PacaDeviceModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Arrays.asList(new PacaYoutubeViewManager(), new PacaHeroYoutubeViewManager(), new PacaTVPlayerViewManager());
    }
}
