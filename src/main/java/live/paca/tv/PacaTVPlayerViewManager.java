/*
 * Bridges React Native to PacaTVPlayerView: it creates and releases view instances, forwards JS
 * commands to view methods, declares the direct events the view emits, and loads a source when the
 * sourceConfig prop is set. A command may arrive as the integer from getCommandsMap or as its
 * name, so both receiveCommand overloads dispatch the same fifteen operations. The numbers in the
 * integer switch, the names in the string switch and the pairs in getCommandsMap must stay in
 * step.
 */
package live.paca.tv;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class PacaTVPlayerViewManager extends SimpleViewManager<PacaTVPlayerView> {
  @Override
  public String getName() {
    return "PacaTVPlayerView";
  }

  @Override
  public PacaTVPlayerView createViewInstance(ThemedReactContext reactContext) {
    return new PacaTVPlayerView(reactContext);
  }

  @Override
  public void onDropViewInstance(PacaTVPlayerView view) {
    // The player's resources are released before React discards the view, so nothing keeps playing
    // after unmount.
    view.release();
    super.onDropViewInstance(view);
  }

  @Override
  public void receiveCommand(PacaTVPlayerView root, int commandId, @Nullable ReadableArray args) {
    switch (commandId) {
      case 1:
        // With no argument array the view receives null, and with one, only its first element is
        // read as a map.
        root.loadSource(args == null ? null : args.getMap(0));
        break;
      case 2:
        root.play();
        break;
      case 3:
        root.pause();
        break;
      case 4:
        // JS numbers arrive as doubles, and the cast truncates toward zero, so 1500.9 becomes
        // 1500. A missing argument seeks to 0.
        root.seekTo((long) (args == null ? 0.0 : args.getDouble(0)));
        break;
      case 5:
        // Truncation keeps the sign, so -10000.7 becomes -10000. A missing argument gives a
        // relative seek of 0.
        root.seekBy((long) (args == null ? 0.0 : args.getDouble(0)));
        break;
      case 6:
        root.showControls();
        break;
      case 7:
        root.hideControls();
        break;
      case 8:
        root.openSubtitles();
        break;
      case 9:
        root.openEpisodes();
        break;
      case 10:
        root.openSeasons();
        break;
      case 11:
        root.selectSubtitle(args == null ? null : args.getString(0));
        break;
      case 12:
        root.disableSubtitles();
        break;
      case 13:
        root.setSubtitleStylePreset(args == null ? null : args.getString(0));
        break;
      case 14:
        // A missing argument falls back to full volume, 1.0, instead of 0.
        root.setVolume((float) (args == null ? 1.0 : args.getDouble(0)));
        break;
      case 15:
        root.selectAudio(args == null ? null : args.getString(0));
        break;
      // Unknown ids are ignored silently, with no error sent back to JS.
      default:
        break;
    }
  }

  @Override
  public void receiveCommand(PacaTVPlayerView root, String commandId, @Nullable ReadableArray args) {
    switch (commandId) {
      case "loadSource":
        root.loadSource(args == null ? null : args.getMap(0));
        break;
      case "play":
        root.play();
        break;
      case "pause":
        root.pause();
        break;
      case "seekTo":
        root.seekTo((long) (args == null ? 0.0 : args.getDouble(0)));
        break;
      case "seekBy":
        root.seekBy((long) (args == null ? 0.0 : args.getDouble(0)));
        break;
      case "showControls":
        root.showControls();
        break;
      case "hideControls":
        root.hideControls();
        break;
      case "openSubtitles":
        root.openSubtitles();
        break;
      case "openEpisodes":
        root.openEpisodes();
        break;
      case "openSeasons":
        root.openSeasons();
        break;
      case "selectSubtitle":
        root.selectSubtitle(args == null ? null : args.getString(0));
        break;
      case "disableSubtitles":
        root.disableSubtitles();
        break;
      case "setSubtitleStylePreset":
        root.setSubtitleStylePreset(args == null ? null : args.getString(0));
        break;
      case "setVolume":
        root.setVolume((float) (args == null ? 1.0 : args.getDouble(0)));
        break;
      case "selectAudio":
        root.selectAudio(args == null ? null : args.getString(0));
        break;
      default:
        break;
    }
  }

  @Nullable
  @Override
  public Map<String, Integer> getCommandsMap() {
    // Kotlin's mapOf is called from Java here and returns a read-only map of the fifteen command
    // names to the integers used above.
    return MapsKt.mapOf(
      new Pair<>("loadSource", 1),
      new Pair<>("play", 2),
      new Pair<>("pause", 3),
      new Pair<>("seekTo", 4),
      new Pair<>("seekBy", 5),
      new Pair<>("showControls", 6),
      new Pair<>("hideControls", 7),
      new Pair<>("openSubtitles", 8),
      new Pair<>("openEpisodes", 9),
      new Pair<>("openSeasons", 10),
      new Pair<>("selectSubtitle", 11),
      new Pair<>("disableSubtitles", 12),
      new Pair<>("setSubtitleStylePreset", 13),
      new Pair<>("setVolume", 14),
      new Pair<>("selectAudio", 15)
    );
  }

  @Nullable
  @Override
  public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
    // All eight events are registered with a registrationName equal to the event name, so JS
    // subscribes through props of the same names, for example onProgress.
    return MapBuilder.<String, Object>builder()
      .put("onProgress", MapBuilder.of("registrationName", "onProgress"))
      .put("onBuffering", MapBuilder.of("registrationName", "onBuffering"))
      .put("onTracksChanged", MapBuilder.of("registrationName", "onTracksChanged"))
      .put("onSubtitleChanged", MapBuilder.of("registrationName", "onSubtitleChanged"))
      .put("onControlsVisibilityChanged", MapBuilder.of("registrationName", "onControlsVisibilityChanged"))
      .put("onFocusedControlChanged", MapBuilder.of("registrationName", "onFocusedControlChanged"))
      .put("onError", MapBuilder.of("registrationName", "onError"))
      .put("onEpisodeAdvanceRequested", MapBuilder.of("registrationName", "onEpisodeAdvanceRequested"))
      .build();
  }

  @ReactProp(name = "sourceConfig")
  public final void setSourceConfig(PacaTVPlayerView view, @Nullable ReadableMap sourceConfig) {
    // A null prop, such as when the prop is removed, leaves the current source in place. Only a
    // non-null map reaches loadSource, the same method the loadSource command calls.
    if (sourceConfig != null) {
      view.loadSource(sourceConfig);
    }
  }
}
