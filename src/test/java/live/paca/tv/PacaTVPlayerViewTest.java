/*
 * Renders PacaTVPlayerView with tag 6 through the UI manager and plays a one-second 16-bit mono
 * WAV, plus a WebVTT file, served by MockWebServer. Views are driven by view-manager commands
 * given by name or by number. Each command clears the JsSide record, so sent sees only events
 * since that command, and await advances the main looper until a named event arrives. The tests
 * cover playback and volume commands, errors and release on unmount, subtitle and audio track
 * selection, controls events, and the track mappers.
 */
package live.paca.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;
import com.facebook.react.bridge.DynamicFromObject;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.google.common.collect.ImmutableList;
import host.JsSide;
import host.TvRemote;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** PacaTVPlayerView, rendered and commanded as JS does, playing media served from this machine. */
@RunWith(RobolectricTestRunner.class)
public class PacaTVPlayerViewTest {
  /**
   * A new server for each test instance, shut down in stopServing.
   */
  private final MockWebServer server = new MockWebServer();
  /**
   * Holds each request's path and X-Token header, added on the server's thread.
   */
  private final List<String> requests = new CopyOnWriteArrayList<>();
  private MainActivity activity;
  private PacaTVPlayerView view;

  /** Starts the app and renders a player (tag 6) of a 1 s WAV with the given source settings. */
  private ExoPlayer render(JavaOnlyMap source) throws Exception {
    int rate = 8000;
    // A 44-byte header plus one second of 16-bit mono samples at 8000 Hz, which is 2 x 8000 =
    // 16000 data bytes, all left at zero.
    ByteBuffer wav = ByteBuffer.allocate(44 + 2 * rate).order(ByteOrder.LITTLE_ENDIAN);
    // The RIFF size is 36 plus the data size; the fmt chunk gives PCM format 1, one channel, 8000
    // Hz, a byte rate of 16000, block align 2 and 16 bits.
    wav.put("RIFF".getBytes()).putInt(36 + 2 * rate).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
        .putShort((short) 1).putInt(rate).putInt(2 * rate).putShort((short) 2).putShort((short) 16)
        .put("data".getBytes()).putInt(2 * rate);
    server.setDispatcher(new Dispatcher() {
      @Override
      public MockResponse dispatch(RecordedRequest request) {
        requests.add(request.getPath() + " " + request.getHeader("X-Token"));
        // Only /tone.wav and /subs.vtt are served; any other path, such as /gone.wav, gets a 404.
        return request.getPath().equals("/tone.wav") ? new MockResponse().setBody(new Buffer().write(wav.array()))
            : request.getPath().equals("/subs.vtt") ? new MockResponse().setBody("WEBVTT\n\n00:00.000 --> 00:00.900\nHi\n")
            : new MockResponse().setResponseCode(404);
      }
    });
    activity = TvRemote.start();
    JsSide.clear();
    // The uri is put into the caller's map before rendering, so callers pass only the other source
    // settings.
    source.putString("uri", server.url("/tone.wav").toString());
    view = Js.createView(activity, 6, "PacaTVPlayerView", JavaOnlyMap.of("sourceConfig", source));
    // Waits until the player reports its tracks, so the player returned has loaded the source.
    await("onTracksChanged");
    // The ExoPlayer is taken from the PlayerView that is the view's first child.
    return (ExoPlayer) ((PlayerView) view.getChildAt(0)).getPlayer();
  }

  /** Clears the record, then sends a command as JS does. */
  private void command(Object command, Object... args) throws Exception {
    JsSide.clear();
    Js.call(() -> {
      // DynamicFromObject lets a command be either a name string or a number, and the tests send
      // both kinds.
      Js.ui().dispatchViewManagerCommand(6, new DynamicFromObject(command), JavaOnlyArray.of(args));
      Js.ui().onBatchComplete();
    });
    Js.idle(100);
  }

  /** The events of one name that the player sent since the last command, oldest first. */
  private List<String> sent(String name) {
    return Js.viewEvents(6).stream().filter(e -> e.startsWith(name + " "))
        .map(e -> e.substring(name.length() + 1)).collect(Collectors.toList());
  }

  /** Lets the player run, at most 20 s, until it sends the named event. */
  private List<String> await(String name) throws Exception {
    // Each pass sleeps 20 ms of real time so the player's own threads can work, then runs the main
    // looper for 100 ms.
    for (long end = System.currentTimeMillis() + 20_000; sent(name).isEmpty() && System.currentTimeMillis() < end; ) {
      Thread.sleep(20);
      Js.idle(100);
    }
    return sent(name);
  }

  @After
  public void stopServing() throws Exception {
    server.shutdown();
  }

  @Test
  public void playsTheSourceAndFollowsPlaybackCommands() throws Exception {
    ExoPlayer player = render(JavaOnlyMap.of("autoPlay", false, "headers", JavaOnlyMap.of("X-Token", "abc")));
    // The X-Token header from sourceConfig reaches the server together with the media request.
    assertEquals(List.of("/tone.wav abc"), requests);
    assertFalse(player.getPlayWhenReady());
    assertTrue(await("onBuffering").contains("{isBuffering=true}"));
    Js.idle(2000);
    // After idling, a progress event must report the full 1000 ms duration while still paused at
    // position 0.
    assertTrue(sent("onProgress").stream().anyMatch(p -> p.endsWith("durationMs=1000.0, isPlaying=false, positionMs=0.0}")));

    command("play");
    assertTrue(player.getPlayWhenReady());
    // Playing to the end asks once for the next episode, and two more seconds of idling must not
    // repeat the request.
    assertEquals(List.of("{reason=ended}"), await("onEpisodeAdvanceRequested"));
    Js.idle(2000);
    assertEquals(List.of("{reason=ended}"), sent("onEpisodeAdvanceRequested"));
    // By the asserts that follow, numeric commands map as follows: 3.0 pauses, 5.0 seeks, 14.0
    // sets the volume, 1.0 sets a source, 12.0 disables subtitles, 13.0 sets the subtitle position
    // and 15.0 selects an audio track.
    command(3.0);
    assertFalse(player.getPlayWhenReady());
    // A seek to 700.9 ms lands at 700 ms.
    command("seekTo", 700.9);
    assertEquals(700, player.getCurrentPosition());
    // A negative seek ends at 0.
    command(5.0, -900.0);
    assertEquals(0, player.getCurrentPosition());
    // A volume of 3 ends at 1, and a volume of -1 ends at 0.
    command("setVolume", 3.0);
    assertEquals(1f, player.getVolume(), 0f);
    command(14.0, -1.0);
    assertEquals(0f, player.getVolume(), 0f);

    // /gone.wav gets a 404 from the dispatcher, which is reported as error code 2004,
    // ERROR_CODE_IO_BAD_HTTP_STATUS.
    command(1.0, JavaOnlyMap.of("uri", server.url("/gone.wav").toString()));
    assertEquals(List.of("{errorCode=2004.0, errorCodeName=ERROR_CODE_IO_BAD_HTTP_STATUS, message=Source error}"), await("onError"));
    assertTrue(PacaDpadLabState.playerConsumesKeys.get());
    // Unmounting the view releases the player and turns off the player key switch that was on
    // while it was mounted.
    Js.dropFirstView(activity);
    assertTrue(player.isReleased());
    assertFalse(PacaDpadLabState.playerConsumesKeys.get());
  }

  @Test
  public void listsTracksAndSelectsAndDisablesSubtitles() throws Exception {
    ExoPlayer player = render(JavaOnlyMap.of("subtitleConfigurations", JavaOnlyArray.of(JavaOnlyMap.of(
        "uri", server.url("/subs.vtt").toString(), "mimeType", "text/vtt", "language", "en", "id", "en-sub"))));
    // The sidecar subtitle is listed with its language and id but starts unselected, next to the
    // single selected audio track.
    assertEquals("{audioTracks=[{index=0.0, label=UND, language=und, selected=true, trackId=0:}], subtitleTracks="
        + "[{default=false, forced=false, index=0.0, label=EN, language=en, selected=false, trackId=1:en-sub}]}",
        sent("onTracksChanged").get(0));

    command("selectSubtitle", "1:en-sub");
    assertEquals("{disabled=false, trackId=1:en-sub}", sent("onSubtitleChanged").get(0));
    // Selecting a subtitle reports the change at once, and a later tracks event shows the subtitle
    // as selected.
    assertTrue(await("onTracksChanged").get(0).contains("selected=true, trackId=1:en-sub"));
    assertTrue(player.getCurrentTracks().isTypeSelected(C.TRACK_TYPE_TEXT));
    command(12.0);
    assertEquals("{disabled=true, trackId=null}", sent("onSubtitleChanged").get(0));
    await("onTracksChanged");
    assertFalse(player.getCurrentTracks().isTypeSelected(C.TRACK_TYPE_TEXT));
    // An id that is not in the list sends no subtitle change.
    command("selectSubtitle", "2:fr");
    assertEquals(List.of(), sent("onSubtitleChanged"));
    command(15.0, "0:");
    // After the view is given a single Portuguese audio group, selecting audio-0-0 must leave
    // exactly one override in the track selection parameters.
    view.onTracksChanged(new Tracks(ImmutableList.of(group(format("audio/raw").setLanguage("pt")))));
    command(15.0, "audio-0-0");
    assertEquals(1, player.getTrackSelectionParameters().overrides.size());

    Object subtitles = ((PlayerView) view.getChildAt(0)).getSubtitleView();
    // Each preset name maps to a bottom padding fraction; both null and an unknown name give
    // 0.165.
    for (Object[] preset : new Object[][] {{"elevated", .2f}, {"accessibility", .19f}, {null, .165f}, {"xyz", .165f}}) {
      command(13.0, preset[0]);
      assertEquals(preset[1], ReflectionHelpers.getField(subtitles, "bottomPaddingFraction"));
    }
  }

  @Test
  public void asksForControlsOnlyOnAChange() throws Exception {
    render(JavaOnlyMap.of("autoPlay", false));
    List<String> sent = new ArrayList<>();
    // The first showControls and the second hideControls send nothing, because visibility events
    // are sent only on a change; each open command always sends its own event.
    for (String command : new String[] {"showControls", "hideControls", "hideControls", "showControls", "openSubtitles", "openEpisodes", "openSeasons"}) {
      command(command);
      sent.addAll(sent("onControlsVisibilityChanged"));
    }
    assertEquals(List.of("{visible=false}", "{visible=true}", "{openSubtitles=true}", "{openEpisodes=true}", "{openSeasons=true}"), sent);
  }

  @Test
  public void mappersListTracksOfTheirTypeAcrossGroups() {
    // There are four groups: audio, video, two text formats and a pt-br audio group; each mapper
    // keeps only the groups of its own type.
    Tracks tracks = new Tracks(ImmutableList.of(group(format("audio/raw")), group(format("video/avc")),
        group(format("text/vtt").setSelectionFlags(C.SELECTION_FLAG_FORCED),
            format("text/vtt").setId("de").setLanguage("de").setLabel("Deutsch").setSelectionFlags(C.SELECTION_FLAG_DEFAULT)),
        group(format("audio/raw").setLanguage("pt-br"))));
    // The first text format has no id, so it gets text-2-0 from group 2, format 0, and the label
    // UND from its language. The forced and default flags come from the selection flags, and the
    // second format is selected because group selects the last of two.
    assertEquals(List.of(
        new SubtitleTrackTarget("text-2-0", "und", "UND", 0, true, false, tracks.getGroups().get(2), 0, false),
        new SubtitleTrackTarget("de", "de", "Deutsch", 1, false, true, tracks.getGroups().get(2), 1, true)),
        SubtitleTrackMapper.INSTANCE.map(tracks));
    // Audio ids have the form audio-group-format, here from groups 0 and 3; the index counts audio
    // tracks only, and the label is the language in upper case.
    assertEquals(List.of(
        new AudioTrackTarget("audio-0-0", "und", "UND", 0, tracks.getGroups().get(0), 0, false),
        new AudioTrackTarget("audio-3-0", "pt-br", "PT-BR", 1, tracks.getGroups().get(3), 0, false)),
        AudioTrackMapper.INSTANCE.map(tracks));
  }

  private static Format.Builder format(String mimeType) {
    return new Format.Builder().setSampleMimeType(mimeType);
  }

  /** A group of the given formats; the last of two or more is selected. */
  private static Tracks.Group group(Format.Builder... formats) {
    // Only a group of two or more formats gets its last format selected; a single-format group has
    // no selection.
    boolean[] selected = new boolean[formats.length];
    selected[formats.length - 1] = formats.length > 1;
    // The group is not adaptive, and every track's support value is 0.
    return new Tracks.Group(new TrackGroup(Arrays.stream(formats).map(Format.Builder::build).toArray(Format[]::new)),
        false, new int[formats.length], selected);
  }
}
