package live.paca.tv

import a0.e0_2

data class SubtitleTrackTarget(
  val trackId: String,
  val language: String,
  val label: String,
  val index: Int,
  val forced: Boolean,
  val isDefault: Boolean,
  val group: e0_2,
  val trackIndex: Int,
  val selected: Boolean,
)
