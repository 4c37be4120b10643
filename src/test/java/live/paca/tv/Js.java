package live.paca.tv;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.UIManagerModule;
import host.JsSide;
import host.TvRemote;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/** The JS side's part in tests: calls made as the bridge makes them, and what reached JS. */
final class Js {
  private Js() {}

  static ReactContext context() {
    return TvRemote.host().getCurrentReactContext();
  }

  static UIManagerModule ui() {
    return context().getNativeModule(UIManagerModule.class);
  }

  @SuppressWarnings("unchecked")
  static <T> T module(String name) {
    return (T) context().getCatalystInstance().getNativeModule(name);
  }

  /** Runs a call on the native-modules thread, as the bridge does, then lets the UI thread run. */
  static void call(Runnable call) throws Exception {
    CompletableFuture<Void> done = new CompletableFuture<>();
    context().runOnNativeModulesQueueThread(() -> {
      try {
        call.run();
        done.complete(null);
      } catch (Throwable e) {
        done.completeExceptionally(e);
      }
    });
    done.get(10, TimeUnit.SECONDS);
    idle(100);
  }

  static void idle(long millis) {
    for (long i = 0; i < millis; i += 10) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
  }

  /** Calls a promise method as JS does and waits for "resolve value" or "reject code message". */
  static String promise(Consumer<Promise> method) throws Exception {
    CompletableFuture<String> settled = new CompletableFuture<>();
    Promise promise = (Promise) Proxy.newProxyInstance(Promise.class.getClassLoader(), new Class<?>[] {Promise.class},
        (proxy, m, args) -> settled.complete(m.getName() + " " + (m.getName().equals("resolve")
            ? text(args[0]) : args[0] + " " + args[1])));
    call(() -> method.accept(promise));
    return settled.get(20, TimeUnit.SECONDS);
  }

  static int rootTag(MainActivity activity) {
    return ((ReactRootView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getRootViewTag();
  }

  /** Creates a view under the root view, as JS renders it, and returns it. */
  @SuppressWarnings("unchecked")
  static <V extends View> V createView(MainActivity activity, int tag, String className, JavaOnlyMap props) throws Exception {
    int root = rootTag(activity);
    call(() -> {
      ui().createView(tag, className, root, props);
      ui().setChildren(root, JavaOnlyArray.of(tag));
      ui().onBatchComplete();
    });
    return (V) ui().resolveView(tag);
  }

  static void updateView(int tag, String className, JavaOnlyMap props) throws Exception {
    call(() -> {
      ui().updateView(tag, className, props);
      ui().onBatchComplete();
    });
  }

  /** Removes and drops the root view's first child, as JS does when it unmounts it. */
  static void dropFirstView(MainActivity activity) throws Exception {
    int root = rootTag(activity);
    call(() -> {
      ui().manageChildren(root, null, null, null, null, JavaOnlyArray.of(0));
      ui().onBatchComplete();
    });
  }

  /** A map or array as text, map keys in order. */
  static String text(Object value) {
    return String.valueOf(plain(value));
  }

  private static Object plain(Object value) {
    if (value instanceof JavaOnlyMap) {
      TreeMap<String, Object> map = new TreeMap<>();
      ((JavaOnlyMap) value).toHashMap().forEach((key, item) -> map.put(key, plain(item)));
      return map;
    }
    return value instanceof JavaOnlyArray
        ? ((JavaOnlyArray) value).toArrayList().stream().map(Js::plain).collect(Collectors.toList()) : value;
  }

  /** The events sent through RCTDeviceEventEmitter, as "name {params}". */
  static List<String> deviceEvents() {
    return JsSide.calls().stream().filter(c -> c.method.equals("emit"))
        .map(c -> c.args.get(0) + " " + text(c.args.get(1))).collect(Collectors.toList());
  }

  /** The events a view sent through RCTEventEmitter, as "name {params}". */
  static List<String> viewEvents(int tag) {
    return JsSide.calls().stream().filter(c -> c.method.equals("receiveEvent") && c.args.get(0).equals(tag))
        .map(c -> c.args.get(1) + " " + text(c.args.get(2))).collect(Collectors.toList());
  }
}
