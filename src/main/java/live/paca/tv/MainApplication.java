/*
 * Sets up the React Native host and starts a background bundle update check at launch. The host
 * loads "index" as its main module, with developer support off, Hermes on and the New Architecture
 * off. It adds PacaFocusPackage to the autolinked packages and reads the JS bundle from the path
 * PacaBundleUpdater returns, falling back to the APK's bundle.
 */
package live.paca.tv;

import android.app.Application;

import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.defaults.DefaultReactNativeHost;
import com.facebook.soloader.SoLoader;

import java.io.IOException;
import java.util.List;

public final class MainApplication extends Application implements ReactApplication {
  // Bundle update check; onCreate runs it off the main thread.
  private static void checkForBundleUpdate(MainApplication mainApplication) {
    PacaBundleUpdater.INSTANCE.checkAndUpdate(mainApplication.getApplicationContext());
  }

  private final ReactNativeHost reactNativeHost = new DefaultReactNativeHost(this) {
    @Override
    public String getJSMainModuleName() {
      return "index";
    }

    @Override
    public boolean getUseDeveloperSupport() {
      return false;
    }

    @Override
    public List<ReactPackage> getPackages() {
      List<ReactPackage> packages = new PackageList(this).getPackages();
      // Registers the app's own native modules and views alongside the autolinked packages.
      packages.add(new PacaFocusPackage());
      return packages;
    }

    @Override
    public String getJSBundleFile() {
      // The cached bundle when it is valid, else the default (the APK's bundle).
      String bundlePath = PacaBundleUpdater.INSTANCE.getBundlePath(MainApplication.this);
      return bundlePath != null ? bundlePath : super.getJSBundleFile();
    }

    @Override
    public boolean isNewArchEnabled() {
      return false;
    }

    @Override
    public Boolean isHermesEnabled() {
      return true;
    }
  };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return this.reactNativeHost;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    try {
      // SoLoader has to be initialized before React Native loads its native libraries. Here 0
      // means no extra init flags.
      SoLoader.init(this, 0);
    } catch (IOException e) {
      // Wrapped as an unchecked exception, so a failed init stops startup instead of continuing
      // without native libraries.
      throw new RuntimeException(e);
    }
    // A plain thread started on each launch. It runs alongside React startup, and nothing here
    // waits for it or handles its errors.
    new Thread(() -> checkForBundleUpdate(this)).start();
  }
}
