package live.paca.tv;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ViewManager;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class PacaFocusPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        Intrinsics.checkNotNullParameter(reactContext, "reactContext");
        // A new module instance bound to the given context is made on every call. Nothing is
        // cached between contexts.
        return CollectionsKt.listOf(new ReactContextBaseJavaModule[]{new PacaFocusModule(reactContext), new PacaDeviceModule(reactContext)});
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        Intrinsics.checkNotNullParameter(reactContext, "reactContext");
        // New view manager instances are made on each call. This package is added to the host in
        // MainApplication.
        return CollectionsKt.listOf(new SimpleViewManager[]{new PacaYoutubeViewManager(), new PacaHeroYoutubeViewManager(), new PacaTVPlayerViewManager()});
    }
}
