package host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.modules.core.ReactChoreographer;
import java.time.Duration;
import java.util.Map;
import live.paca.tv.MainActivity;
import live.paca.tv.PacaDpadLabState;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the TV and its remote. Robolectric creates MainApplication from the manifest and
 * launches MainActivity; the keys named in -Dkeys are pressed, and every call that reached the JS
 * side is printed, one a line. Run: mvn -q test -Dtest=TvRemote -Dkeys="left right select back"
 */
@RunWith(RobolectricTestRunner.class)
public class TvRemote {
  private static final Map<String, Integer> KEYS = Map.of(
      "left", KeyEvent.KEYCODE_DPAD_LEFT, "right", KeyEvent.KEYCODE_DPAD_RIGHT,
      "up", KeyEvent.KEYCODE_DPAD_UP, "down", KeyEvent.KEYCODE_DPAD_DOWN,
      "select", KeyEvent.KEYCODE_DPAD_CENTER, "enter", KeyEvent.KEYCODE_ENTER,
      "back", KeyEvent.KEYCODE_BACK, "playPause", KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
      "rewind", KeyEvent.KEYCODE_MEDIA_REWIND, "fastForward", KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);

  /**
   * Launches MainActivity as a new process would (no key mode set, nothing sent to JS yet) and
   * waits, at most ten seconds, until the host runs "PacaTV".
   */
  public static MainActivity start() throws InterruptedException {
    JsSide.clear();
    PacaDpadLabState.enabled.set(false);
    PacaDpadLabState.playerConsumesKeys.set(false);
    PacaDpadLabState.seriesDetailConsumesDpad.set(false);
    PacaDpadLabState.INSTANCE.getSeq().set(0);
    // React Native keeps the Choreographer of the main thread it first saw; Robolectric gives each
    // start a new one.
    ReflectionHelpers.setStaticField(ReactChoreographer.class, "sInstance", null);
    // React Native asks for a frame on every frame; a running Choreographer would never go idle.
    ShadowChoreographer.setPaused(true);
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    for (int i = 0; i < 1000 && JsSide.calls().stream().noneMatch(c -> c.method.equals("runApplication")); i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }
    return activity;
  }

  /** The running app's React Native host. */
  public static ReactInstanceManager host() {
    return ((ReactApplication) RuntimeEnvironment.getApplication()).getReactNativeHost().getReactInstanceManager();
  }

  /** Presses a key as the remote does: down, then up. */
  public static void press(MainActivity activity, int keyCode) {
    long now = SystemClock.uptimeMillis();
    activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0));
    activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, keyCode, 0));
  }

  @Test
  public void run() throws InterruptedException {
    MainActivity activity = start();
    for (String key : System.getProperty("keys", "").trim().split("\\s+")) {
      if (!key.isEmpty()) {
        press(activity, KEYS.containsKey(key) ? KEYS.get(key) : KeyEvent.keyCodeFromString(key));
      }
    }
    shadowOf(Looper.getMainLooper()).idle();
    JsSide.calls().forEach(System.out::println);
  }
}
