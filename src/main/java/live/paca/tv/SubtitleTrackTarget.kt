/*
 * Describes one subtitle track with its forced and default flags, Tracks group, position and
 * selection state.
 */
package live.paca.tv

import androidx.media3.common.Tracks

data class SubtitleTrackTarget(
  val trackId: String,
  val language: String,
  val label: String,
  val index: Int,
  val forced: Boolean,
  val isDefault: Boolean,
  val group: Tracks.Group,
  val trackIndex: Int,
  val selected: Boolean,
)
