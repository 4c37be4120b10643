/*
 * Routes TV remote keys for the React Native app. The shared flags in PacaDpadLabState decide
 * whether a key is sent to JavaScript as an event, swallowed, or passed on to normal view
 * dispatch. Releases of back and select are checked first, then presses of the keys in
 * isTvNavigationKey. A press goes to JavaScript as PacaHomeDpadLabEvent in lab mode, as
 * PacaTvPlayerKeyEvent when the player takes keys, and otherwise as PacaTvKeyEvent. When no React
 * context or emitter exists, the event is dropped but the key is still consumed.
 */
package live.paca.tv;

import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint;
import com.facebook.react.defaults.DefaultReactActivityDelegate;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public final class MainActivity extends ReactActivity {
    /**
     * Returns the name of the main component registered from JavaScript. This is used to schedule
     * rendering of the component.
     */
    @Override
    public String getMainComponentName() {
        return "PacaTV";
    }

    /**
     * Returns the instance of the {@link ReactActivityDelegate}. We use {@link
     * DefaultReactActivityDelegate} which allows you to enable New Architecture with a single boolean
     * flags {@link DefaultNewArchitectureEntryPoint#getFabricEnabled()}
     */
    @Override
    public ReactActivityDelegate createReactActivityDelegate() {
        return new DefaultReactActivityDelegate(
            this,
            getMainComponentName(),
            // If you opted-in for the New Architecture, we enable the Fabric Renderer.
            DefaultNewArchitectureEntryPoint.getFabricEnabled());
    }

    /**
     * Only presses of these ten keys get JavaScript handling; all other keys go straight to
     * default dispatch.
     */
    private boolean isTvNavigationKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_DPAD_LEFT
            || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
            || keyCode == KeyEvent.KEYCODE_DPAD_UP
            || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
            || keyCode == KeyEvent.KEYCODE_DPAD_CENTER
            || keyCode == KeyEvent.KEYCODE_ENTER
            || keyCode == KeyEvent.KEYCODE_BACK
            || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
            || keyCode == KeyEvent.KEYCODE_MEDIA_REWIND
            || keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD;
    }

    /**
     * Gives the "key" field for events and log lines. Center and enter both map to "select". Every
     * key accepted by isTvNavigationKey has a case here, so "unknown" only appears for other
     * codes.
     */
    private String keyName(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT: return "left";
            case KeyEvent.KEYCODE_DPAD_RIGHT: return "right";
            case KeyEvent.KEYCODE_DPAD_UP: return "up";
            case KeyEvent.KEYCODE_DPAD_DOWN: return "down";
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER: return "select";
            case KeyEvent.KEYCODE_BACK: return "back";
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: return "playPause";
            case KeyEvent.KEYCODE_MEDIA_REWIND: return "rewind";
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: return "fastForward";
            default: return "unknown";
        }
    }

    /**
     * Returning true consumes the event so no view gets it. super.dispatchKeyEvent runs the
     * platform's normal focus and back handling.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The back release is swallowed in lab mode or while the player takes keys, so default
        // back handling does not run. The back press itself is still sent to JavaScript further
        // down.
        if (event.getAction() == KeyEvent.ACTION_UP
            && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            PacaDpadLabState dpadLab = PacaDpadLabState.INSTANCE;
            if (dpadLab.getEnabled().get() || dpadLab.getPlayerConsumesKeys().get()) {
                return true;
            }
        }

        // A select release becomes a separate "selectUp" event. Lab mode is checked before the
        // player flag. If neither flag is set, the release falls through to default dispatch.
        if (event.getAction() == KeyEvent.ACTION_UP
            && (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER
            || event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            // This is null while React is not yet running. The event is then dropped, but the key
            // is still consumed below.
            ReactContext reactContext = getReactInstanceManager().getCurrentReactContext();
            PacaDpadLabState dpadLab = PacaDpadLabState.INSTANCE;
            if (dpadLab.getEnabled().get()) {
                WritableMap params = Arguments.createMap();
                // Uses the same counter as press events, so lab events carry one rising sequence
                // across presses and releases.
                params.putInt("seq", dpadLab.getSeq().incrementAndGet());
                params.putInt("keyCode", event.getKeyCode());
                params.putString("key", "selectUp");
                // Uptime milliseconds, which can only be compared with other uptime readings, not
                // with wall-clock time.
                params.putDouble("nativeReceivedAt", SystemClock.uptimeMillis());
                if (reactContext != null) {
                    DeviceEventManagerModule.RCTDeviceEventEmitter emitter =
                        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
                    if (emitter != null) {
                        emitter.emit("PacaHomeDpadLabEvent", params);
                    }
                }
                return true;
            }
            if (dpadLab.getPlayerConsumesKeys().get()) {
                WritableMap params = Arguments.createMap();
                params.putInt("keyCode", event.getKeyCode());
                params.putString("key", "selectUp");
                // A release always reports repeatCount 0, so it has the same fields as the press
                // events sent to the player.
                params.putInt("repeatCount", 0);
                if (reactContext != null) {
                    DeviceEventManagerModule.RCTDeviceEventEmitter emitter =
                        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
                    if (emitter != null) {
                        emitter.emit("PacaTvPlayerKeyEvent", params);
                    }
                }
                return true;
            }
        }

        // Only key presses reach this branch. Releases other than those handled above, and any
        // other keys, go to default dispatch at the end.
        if (event.getAction() == KeyEvent.ACTION_DOWN && isTvNavigationKey(event.getKeyCode())) {
            ReactContext reactContext = getReactInstanceManager().getCurrentReactContext();
            PacaDpadLabState dpadLab = PacaDpadLabState.INSTANCE;
            if (dpadLab.getEnabled().get()) {
                // The number is taken once, so the log line and the event carry the same seq.
                int seq = dpadLab.getSeq().incrementAndGet();
                long at = SystemClock.uptimeMillis();
                Log.d("PacaHomeDpadLab", "native seq=" + seq + " key=" + keyName(event.getKeyCode()) + " code=" + event.getKeyCode() + " at=" + at);
                WritableMap params = Arguments.createMap();
                params.putInt("seq", seq);
                params.putInt("keyCode", event.getKeyCode());
                params.putString("key", keyName(event.getKeyCode()));
                params.putDouble("nativeReceivedAt", at);
                if (reactContext != null) {
                    DeviceEventManagerModule.RCTDeviceEventEmitter emitter =
                        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
                    if (emitter != null) {
                        emitter.emit("PacaHomeDpadLabEvent", params);
                    }
                }
                // Lab mode swallows every navigation press, including back and the media keys, so
                // neither the player channel nor native focus sees them.
                return true;
            }

            Log.d("PacaTvKeyEvent", "dispatch key=" + keyName(event.getKeyCode()) + " code=" + event.getKeyCode());
            WritableMap params = Arguments.createMap();
            params.putInt("keyCode", event.getKeyCode());
            params.putString("key", keyName(event.getKeyCode()));
            // Above 0 while the key is held and auto-repeating.
            params.putInt("repeatCount", event.getRepeatCount());
            // The player channel replaces the general one: the press is not also sent as
            // PacaTvKeyEvent, and native handling never sees it.
            if (dpadLab.getPlayerConsumesKeys().get()) {
                if (reactContext != null) {
                    DeviceEventManagerModule.RCTDeviceEventEmitter emitter =
                        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
                    if (emitter != null) {
                        emitter.emit("PacaTvPlayerKeyEvent", params);
                    }
                }
                return true;
            }
            // On this path the press goes to JavaScript and may still continue to native handling
            // below.
            if (reactContext != null) {
                DeviceEventManagerModule.RCTDeviceEventEmitter emitter =
                    reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
                if (emitter != null) {
                    emitter.emit("PacaTvKeyEvent", params);
                }
            }
            // While a series detail screen holds the dpad, arrows, select and back stop here after
            // JavaScript has them, so native focus does not move. Media keys are not in this list
            // and fall through.
            if (dpadLab.getSeriesDetailConsumesDpad().get()
                && (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT
                || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT
                || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP
                || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN
                || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER
                || event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                || event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
                return true;
            }
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT
                || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT
                || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP
                || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
                return super.dispatchKeyEvent(event);
            }
        }
        // Media keys, unclaimed releases and all non-navigation keys get the platform's default
        // handling here.
        return super.dispatchKeyEvent(event);
    }
}
