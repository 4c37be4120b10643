/*
 * Starts the app under Robolectric through TvRemote, feeds remote keys to MainActivity and reads
 * the device events that JsSide recorded. The tests check which event each key sends, and whether
 * the activity consumes it, in the normal, series-detail, lab and player modes set through
 * PacaDpadLabState. Each test clears the record after start, so only its own key events are
 * compared.
 */
package live.paca.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import host.JsSide;
import host.TvRemote;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private static boolean key(MainActivity activity, int action, int keyCode, int repeat) {
    // Builds a key event with zero down and event times and the given repeat count, and returns
    // whether the activity consumed it.
    return activity.dispatchKeyEvent(new KeyEvent(0, 0, action, keyCode, repeat));
  }

  @Test
  public void startsTheHostWithPacaTvAndPacaFocusPackage() throws Exception {
    TvRemote.start();
    assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
    // The first recorded call loads the bundle from the APK assets and the second runs the
    // application; PacaBundleUpdaterTest expects a file load here when a downloaded bundle is
    // cached.
    assertEquals("CatalystInstance.loadScriptFromAssets assets://index.android.bundle", JsSide.calls().get(0).toString());
    assertTrue(JsSide.calls().get(1).toString().startsWith("AppRegistry.runApplication PacaTV"));
    assertTrue(Js.module("PacaFocus") instanceof PacaFocusModule);
    assertTrue(Js.module("PacaDevice") instanceof PacaDeviceModule);
  }

  @Test
  public void normalModeSendsTvKeyEventsAndSeriesDetailKeepsFocusStill() throws Exception {
    MainActivity activity = TvRemote.start();
    JsSide.clear();
    key(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT, 2);
    // The expected list holds only the DPAD_LEFT event, so MENU must send nothing in normal mode;
    // the repeat count 2 arrives as 2.0 because bridge numbers are doubles.
    key(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU, 0);
    assertEquals(List.of("PacaTvKeyEvent {key=left, keyCode=21.0, repeatCount=2.0}"), Js.deviceEvents());

    // With the series-detail flag set, BACK and DPAD_DOWN must be consumed while media rewind is
    // not, yet all three are still sent to JS.
    PacaDpadLabState.seriesDetailConsumesDpad.set(true);
    JsSide.clear();
    assertTrue(key(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
    assertTrue(key(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, 0));
    assertFalse(key(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_REWIND, 0));
    assertEquals(List.of("PacaTvKeyEvent {key=back, keyCode=4.0, repeatCount=0.0}",
        "PacaTvKeyEvent {key=down, keyCode=20.0, repeatCount=0.0}",
        "PacaTvKeyEvent {key=rewind, keyCode=89.0, repeatCount=0.0}"), Js.deviceEvents());
  }

  @Test
  public void labModeNumbersItsEventsAndSwallowsBack() throws Exception {
    MainActivity activity = TvRemote.start();
    PacaDpadLabState.enabled.set(true);
    PacaDpadLabState.playerConsumesKeys.set(true);
    JsSide.clear();
    assertTrue(key(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, 0));
    assertTrue(key(activity, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER, 0));
    // BACK on release is consumed but sends no lab event, so only two events arrive, with seq 1
    // and 2; their nativeReceivedAt time is matched by pattern only.
    assertTrue(key(activity, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
    List<String> events = Js.deviceEvents();
    assertEquals(2, events.size());
    assertTrue(events.get(0), events.get(0).matches("PacaHomeDpadLabEvent \\{key=right, keyCode=22.0, nativeReceivedAt=\\d+\\.0, seq=1.0}"));
    // ENTER released maps to the selectUp key name, keeping keyCode 66.
    assertTrue(events.get(1), events.get(1).matches("PacaHomeDpadLabEvent \\{key=selectUp, keyCode=66.0, nativeReceivedAt=\\d+\\.0, seq=2.0}"));
  }

  @Test
  public void playerModeSendsPlayerKeyEventsAndSwallowsBackOnRelease() throws Exception {
    MainActivity activity = TvRemote.start();
    PacaDpadLabState.playerConsumesKeys.set(true);
    JsSide.clear();
    assertTrue(key(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
    // Only the BACK press sends a player event; the matching release is consumed without one.
    assertTrue(key(activity, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
    assertTrue(key(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 1));
    // DPAD_CENTER released is also reported as selectUp, with its own keyCode 23.
    assertTrue(key(activity, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER, 0));
    assertEquals(List.of("PacaTvPlayerKeyEvent {key=back, keyCode=4.0, repeatCount=0.0}",
        "PacaTvPlayerKeyEvent {key=playPause, keyCode=85.0, repeatCount=1.0}",
        "PacaTvPlayerKeyEvent {key=selectUp, keyCode=23.0, repeatCount=0.0}"), Js.deviceEvents());
    assertEquals(3, JsSide.calls().size()); // no hardwareBackPress
  }
}
