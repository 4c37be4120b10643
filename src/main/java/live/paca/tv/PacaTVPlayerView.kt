/*
 * Hosts a Media3 ExoPlayer inside a PlayerView as a React Native view, takes imperative commands
 * from JS (load, play, seek, track selection, subtitle styling) and reports state back as events
 * addressed to this view's id. loadSource builds a media source carrying request headers and
 * sidecar subtitles. ExoPlayer callbacks (tracks, playback state, errors) and a one-second
 * progress ticker on the main looper turn player state into bridge maps. onTracksChanged fills
 * subtitleTargets and audioTargets, which selectSubtitle and selectAudio then look up by trackId.
 * episodeAdvanceEventSent is shared by the ended-state handler and the ticker, so each loaded
 * source requests the next episode at most once, and release stops the ticker and frees the
 * player.
 */
package live.paca.tv

import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout

import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaItem.SubtitleConfiguration
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.text.Cue
import androidx.media3.common.text.CueGroup
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.SeekParameters
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.PlayerView

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.events.RCTEventEmitter

import java.util.ArrayList
import java.util.HashMap

/**
 * The view is itself the Player.Listener for state, error and track callbacks, while cue handling
 * lives in a separate listener object.
 */
class PacaTVPlayerView(
  private val reactContext: ThemedReactContext,
) : FrameLayout(reactContext), Player.Listener {
  private val playerView = PlayerView(reactContext)
  private var player: ExoPlayer? = null
  /**
   * Created once per view and reused by every player ensurePlayer builds, so selection parameters
   * persist until changed; loadSource resets only the text-track ones.
   */
  private val trackSelector = DefaultTrackSelector(reactContext)
  private val mainHandler = Handler(Looper.getMainLooper())

  /**
   * Starts true, so the first hideControls emits an event but a first showControls does not.
   */
  private var controlsVisible = true
  /**
   * Set by whichever path fires first (near_end in emitProgress or ended in
   * onPlaybackStateChanged) and reset only by loadSource.
   */
  private var episodeAdvanceEventSent = false
  /**
   * Example: duration 1,500,000 and position 1,430,000 give 70,000 remaining, which is within
   * 1..75,000, so near_end is requested.
   */
  private val nextEpisodePromptBeforeEndMs = 75_000L
  /**
   * Updated by selectSubtitle, disableSubtitles and onTracksChanged, and sent in every
   * onSubtitleChanged event from onTracksChanged.
   */
  private var selectedSubtitleId: String? = null
  private var subtitleTargets: List<SubtitleTrackTarget> = emptyList()
  private var audioTargets: List<AudioTrackTarget> = emptyList()
  private var subtitleStylePreset: String = "default"

  /**
   * Registered after playerView.player is set, so it runs after PlayerView's own cue listener and
   * its setCues call replaces the cues PlayerView just drew.
   */
  private val subtitleRepositionListener = object : Player.Listener {
    @Deprecated("")
    override fun onCues(cues: List<Cue>) {}

    @Deprecated("")
    override fun onPositionDiscontinuity(reason: Int) {}

    // Each cue is copied with its line forced to FORCED_SUB_BOTTOM, so positions carried in the
    // subtitle file are ignored and every cue's bottom edge sits at 76% of the view height.
    override fun onCues(cueGroup: CueGroup) {
      val subtitleView = playerView.subtitleView ?: return
      val mutableCues = ArrayList<Cue>(cueGroup.cues.size)
      for (cue in cueGroup.cues) {
        val builder = cue.buildUpon()
        builder.setLine(FORCED_SUB_BOTTOM, Cue.LINE_TYPE_FRACTION)
        builder.setLineAnchor(Cue.ANCHOR_TYPE_END)
        mutableCues.add(builder.build())
      }
      subtitleView.setCues(mutableCues)
    }
  }

  /**
   * Reschedules itself every second from init until release removes it, so progress events also
   * flow while paused or idle.
   */
  private val progressTicker = object : Runnable {
    override fun run() {
      emitProgress()
      mainHandler.postDelayed(this, 1_000L)
    }
  }

  init {
    layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
    playerView.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
    playerView.setBackgroundColor(Color.BLACK)
    // With no built-in controller, controls visibility exists only as controlsVisible and the
    // events sent to JS.
    playerView.useController = false
    playerView.keepScreenOn = true
    playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
    addView(playerView)
    ensurePlayer()
    // Runs after addView so PlayerView's subtitleView can be styled.
    applySubtitleStylePreset("default")
    mainHandler.post(progressTicker)
    PacaDpadLabState.playerConsumesKeys.set(true)
  }

  private fun ensurePlayer() {
    if (player != null) {
      return
    }

    // Buffers at least 15 s and at most 50 s ahead, and needs 600 ms before starting and 800 ms
    // after a rebuffer.
    val loadControl = DefaultLoadControl.Builder()
      .setBufferDurationsMs(
        15_000,
        50_000,
        600,
        800,
      )
      .setBackBuffer(30_000, true)
      .build()

    player = ExoPlayer.Builder(reactContext)
      .setTrackSelector(trackSelector)
      .setLoadControl(loadControl)
      .build().also { exoPlayer ->
        exoPlayer.setSeekParameters(SeekParameters.EXACT)
        exoPlayer.addListener(this)
        playerView.player = exoPlayer
        exoPlayer.addListener(subtitleRepositionListener)
      }
  }

  /**
   * A null source or a missing uri returns without touching the player, so the current item keeps
   * playing.
   */
  fun loadSource(source: ReadableMap?) {
    if (source == null) {
      return
    }

    val uri = source.getString("uri") ?: return

    // Recreates the player if release ran earlier.
    ensurePlayer()
    val exoPlayer = player ?: return
    // New source resets discovery until {@link onTracksChanged} fires.
    subtitleTargets = emptyList()
    audioTargets = emptyList()
    selectedSubtitleId = null
    // Re-enables text tracks so that a disableSubtitles() call on the previous item does not
    // carry over to this one.
    trackSelector.parameters = trackSelector.buildUponParameters()
      .clearOverridesOfType(C.TRACK_TYPE_TEXT)
      .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
      .build()

    // A new factory per load means headers apply only to this source's requests.
    val mediaSource = buildMediaSourceFactory(source).createMediaSource(
      MediaItem.fromUri(uri).buildUpon().apply {
        // Sidecar subtitles are attached only when the array is present, non-null and non-empty.
        if (source.hasKey("subtitleConfigurations") && !source.isNull("subtitleConfigurations")) {
          val subs = source.getArray("subtitleConfigurations")
          if (subs != null && subs.size() > 0) {
            setSubtitleConfigurations(parseSubtitleConfigurations(subs))
          }
        }
      }.build(),
    )

    exoPlayer.setMediaSource(mediaSource)
    exoPlayer.prepare()

    // autoPlay defaults to true when the key is absent or null.
    val autoPlay = if (source.hasKey("autoPlay") && !source.isNull("autoPlay")) {
      source.getBoolean("autoPlay")
    } else {
      true
    }
    exoPlayer.playWhenReady = autoPlay
    // Lets the new item send its own episode-advance request.
    episodeAdvanceEventSent = false
  }

  fun play() {
    player?.playWhenReady = true
  }

  fun pause() {
    player?.playWhenReady = false
  }

  fun seekTo(positionMs: Long) {
    player?.seekTo(positionMs)
  }

  fun seekBy(deltaMs: Long) {
    val exoPlayer = player ?: return
    val current = exoPlayer.currentPosition
    val target = current + deltaMs
    // Clamps only below zero: position 5,000 with delta -10,000 gives -5,000, so the seek goes to
    // 0. Targets past the duration are passed on unchanged.
    exoPlayer.seekTo(if (target < 0) 0L else target)
  }

  fun setVolume(volume: Float) {
    // Out-of-range input is clamped, so 1.5 becomes 1.0 and -0.2 becomes 0.
    player?.volume = volume.coerceIn(0f, 1f)
  }

  fun showControls() {
    if (!controlsVisible) {
      controlsVisible = true
      emitSimpleEvent(
        "onControlsVisibilityChanged",
        "visible",
        true,
      )
    }
  }

  fun hideControls() {
    if (controlsVisible) {
      controlsVisible = false
      emitSimpleEvent("onControlsVisibilityChanged", "visible", false)
    }
  }

  /**
   * All three open* commands share one event name; JS tells them apart by the payload key.
   */
  fun openSubtitles() {
    emitSimpleEvent("onControlsVisibilityChanged", "openSubtitles", true)
  }

  fun openEpisodes() {
    emitSimpleEvent("onControlsVisibilityChanged", "openEpisodes", true)
  }

  fun openSeasons() {
    emitSimpleEvent("onControlsVisibilityChanged", "openSeasons", true)
  }

  /**
   * A null or unknown id does nothing and emits nothing. Before the first onTracksChanged after
   * loadSource, subtitleTargets is empty, so every call is ignored.
   */
  fun selectSubtitle(subtitleId: String?) {
    if (subtitleId == null) return
    val target = subtitleTargets.find { it.trackId == subtitleId } ?: return
    val override = TrackSelectionOverride(target.group.mediaTrackGroup, listOf(target.trackIndex))
    // Clearing text overrides before adding the new one leaves exactly one forced subtitle track,
    // and re-enabling the type undoes disableSubtitles.
    trackSelector.parameters = trackSelector.buildUponParameters()
      .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
      .clearOverridesOfType(C.TRACK_TYPE_TEXT)
      .addOverride(override)
      .build()
    selectedSubtitleId = subtitleId
    emitSubtitleChanged(subtitleId)
  }

  fun disableSubtitles() {
    // Disables the whole text track type; selectSubtitle or the next loadSource turns it back on.
    trackSelector.parameters = trackSelector.buildUponParameters()
      .clearOverridesOfType(C.TRACK_TYPE_TEXT)
      .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
      .build()
    selectedSubtitleId = null
    emitSubtitleChanged(null)
  }

  /**
   * Same lookup as selectSubtitle, but no event is emitted and no selected id is stored.
   */
  fun selectAudio(audioId: String?) {
    if (audioId == null) return
    val target = audioTargets.find { it.trackId == audioId } ?: return
    val override = TrackSelectionOverride(target.group.mediaTrackGroup, listOf(target.trackIndex))
    trackSelector.parameters = trackSelector.buildUponParameters()
      .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false)
      .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
      .addOverride(override)
      .build()
  }

  /**
   * Applies one of the named subtitle presets ("default", "accessibility",
   * "elevated"); null falls back to "default".
   */
  fun setSubtitleStylePreset(preset: String?) {
    applySubtitleStylePreset(preset ?: "default")
  }

  override fun onPlaybackStateChanged(state: Int) {
    // Emitted on every state change, so IDLE, READY and ENDED all report isBuffering false.
    val isBuffering = state == Player.STATE_BUFFERING
    val bufferPayload = Arguments.createMap().apply {
      putBoolean("isBuffering", isBuffering)
    }
    emitEvent("onBuffering", bufferPayload)

    // Skipped when near_end was already sent for this item.
    if (state == Player.STATE_ENDED && !episodeAdvanceEventSent) {
      episodeAdvanceEventSent = true
      emitSimpleEvent("onEpisodeAdvanceRequested", "reason", "ended")
    }
  }

  override fun onPlayerError(error: PlaybackException) {
    val payload = Arguments.createMap().apply {
      putString("message", error.message ?: "Playback error")
      putString("errorCodeName", PlaybackException.getErrorCodeName(error.errorCode))
      putInt("errorCode", error.errorCode)
    }
    emitEvent("onError", payload)
  }

  override fun onTracksChanged(tracks: Tracks) {
    // Replaces the lookup lists, so ids from the previous track set stop resolving.
    subtitleTargets = SubtitleTrackMapper.INSTANCE.map(tracks)
    audioTargets = AudioTrackMapper.INSTANCE.map(tracks)

    val map = Arguments.createMap()
    val subtitleArray = Arguments.createArray()
    val audioArray = Arguments.createArray()

    subtitleTargets.forEach { sub ->
      val subMap = Arguments.createMap().apply {
        putString("trackId", sub.trackId)
        putString("language", sub.language)
        putString("label", sub.label)
        putInt("index", sub.index)
        putBoolean("selected", sub.selected)
        putBoolean("forced", sub.forced)
        putBoolean("default", sub.isDefault)
      }
      subtitleArray.pushMap(subMap)
      // If no subtitle track is marked selected, the previous selectedSubtitleId is kept rather
      // than cleared.
      if (sub.selected) selectedSubtitleId = sub.trackId
    }
    map.putArray("subtitleTracks", subtitleArray)

    audioTargets.forEach { audio ->
      val audioMap = Arguments.createMap().apply {
        putString("trackId", audio.trackId)
        putString("language", audio.language)
        putString("label", audio.label)
        putInt("index", audio.index)
        putBoolean("selected", audio.selected)
      }
      audioArray.pushMap(audioMap)
    }
    map.putArray("audioTracks", audioArray)

    emitEvent("onTracksChanged", map)
    // Sent on every tracks change, even when the selection did not change.
    emitSubtitleChanged(selectedSubtitleId)
  }

  private fun emitProgress() {
    val exoPlayer = player ?: return
    // An unknown duration (a negative value from the player) is reported as 0, which also skips
    // the near-end check below.
    val duration = if (exoPlayer.duration > 0) exoPlayer.duration else 0L
    val position = exoPlayer.currentPosition.coerceAtLeast(0L)
    val buffered = exoPlayer.bufferedPosition.coerceAtLeast(0L)
    val payload = Arguments.createMap().apply {
      // Values go over the bridge as doubles because WritableMap has no long type.
      putDouble("positionMs", position.toDouble())
      putDouble("durationMs", duration.toDouble())
      putDouble("bufferedMs", buffered.toDouble())
      putBoolean("isPlaying", exoPlayer.isPlaying)
    }
    emitEvent("onProgress", payload)

    // Only items longer than ten minutes prompt for the next episode before the end.
    if (duration > 600_000L) {
      val remainingMs = duration - position
      // Zero remaining is excluded, so reaching the very end is left to the STATE_ENDED path with
      // reason ended.
      if (remainingMs in 1..nextEpisodePromptBeforeEndMs && !episodeAdvanceEventSent) {
        episodeAdvanceEventSent = true
        emitSimpleEvent("onEpisodeAdvanceRequested", "reason", "near_end")
      }
    }
  }

  private fun emitEvent(eventName: String, payload: WritableMap) {
    // Uses this view's id as the target tag, so only the matching JS component instance receives
    // the event.
    reactContext.getJSModule(RCTEventEmitter::class.java)
      .receiveEvent(id, eventName, payload)
  }

  private fun emitSimpleEvent(eventName: String, key: String, value: Boolean) {
    emitEvent(eventName, Arguments.createMap().apply { putBoolean(key, value) })
  }

  private fun emitSimpleEvent(eventName: String, key: String, value: String) {
    emitEvent(eventName, Arguments.createMap().apply { putString(key, value) })
  }

  private fun emitSubtitleChanged(trackId: String?) {
    val payload = Arguments.createMap().apply {
      // Null means subtitles are off: trackId is sent as null with disabled true.
      if (trackId == null) {
        putNull("trackId")
        putBoolean("disabled", true)
      } else {
        putString("trackId", trackId)
        putBoolean("disabled", false)
      }
    }
    emitEvent("onSubtitleChanged", payload)
  }

  private fun applySubtitleStylePreset(preset: String) {
    // Stored before the null check, so the name is kept even when no subtitleView exists and
    // nothing is styled. Unknown names fall through to the default style.
    subtitleStylePreset = preset
    val subtitleView = playerView.subtitleView ?: return
    when (preset) {
      "elevated" -> {
        subtitleView.setStyle(
          CaptionStyleCompat(
            Color.WHITE,
            Color.TRANSPARENT,
            Color.TRANSPARENT,
            CaptionStyleCompat.EDGE_TYPE_OUTLINE,
            Color.BLACK,
            null,
          ),
        )
        subtitleView.setFractionalTextSize(0.052f)
        subtitleView.setBottomPaddingFraction(0.2f)
      }
      "accessibility" -> {
        subtitleView.setStyle(
          CaptionStyleCompat(
            Color.rgb(255, 235, 120),
            Color.argb(165, 0, 0, 0),
            Color.TRANSPARENT,
            CaptionStyleCompat.EDGE_TYPE_OUTLINE,
            Color.BLACK,
            null,
          ),
        )
        subtitleView.setFractionalTextSize(0.056f)
        subtitleView.setBottomPaddingFraction(0.19f)
      }
      else -> {
        subtitleView.setStyle(
          CaptionStyleCompat(
            Color.WHITE,
            Color.TRANSPARENT,
            Color.TRANSPARENT,
            CaptionStyleCompat.EDGE_TYPE_DROP_SHADOW,
            Color.BLACK,
            null,
          ),
        )
        subtitleView.setFractionalTextSize(0.05f)
        subtitleView.setBottomPaddingFraction(0.165f)
      }
    }
  }

  private fun buildMediaSourceFactory(source: ReadableMap): DefaultMediaSourceFactory {
    val dataSourceFactory = DefaultHttpDataSource.Factory().apply {
      // Lets redirects switch between http and https.
      setAllowCrossProtocolRedirects(true)
      if (source.hasKey("headers") && !source.isNull("headers")) {
        source.getMap("headers")?.let { headers ->
          val keys = headers.keySetIterator()
          val def = HashMap<String, String>()
          while (keys.hasNextKey()) {
            val key = keys.nextKey()
            // Null header values are skipped; a non-null value is sent on every request this
            // source makes.
            if (!headers.isNull(key)) {
              def[key] = headers.getString(key) ?: ""
            }
          }
          setDefaultRequestProperties(def)
        }
      }
    }

    return DefaultMediaSourceFactory(dataSourceFactory)
  }

  /**
   * Entries that are not maps or lack a uri are skipped, and mimeType, language, label and id are
   * set only when present.
   */
  private fun parseSubtitleConfigurations(array: ReadableArray): List<SubtitleConfiguration> {
    val list = mutableListOf<SubtitleConfiguration>()
    for (i in 0 until array.size()) {
      val item = array.getMap(i) ?: continue
      val uri = item.getString("uri") ?: continue
      val config = SubtitleConfiguration.Builder(Uri.parse(uri)).run {
        item.getString("mimeType")?.let { setMimeType(it) }
        item.getString("language")?.let { setLanguage(it) }
        item.getString("label")?.let { setLabel(it) }
        item.getString("id")?.let { setId(it) }
        build()
      }
      list.add(config)
    }
    return list
  }

  fun release() {
    // The shared key flag is cleared and the ticker stopped before the player is released, and
    // listeners are detached first so no callbacks reach this view afterwards.
    PacaDpadLabState.playerConsumesKeys.set(false)
    mainHandler.removeCallbacks(progressTicker)
    player?.removeListener(subtitleRepositionListener)
    player?.removeListener(this)
    player?.release()
    // Clearing the field lets a later loadSource build a fresh player through ensurePlayer.
    player = null
  }

  private companion object {
    /** Forced line fraction for subtitle overlay (lower third). */
    const val FORCED_SUB_BOTTOM = 0.76f
  }
}
