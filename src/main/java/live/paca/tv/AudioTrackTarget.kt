package live.paca.tv

import a0.e0_2

data class AudioTrackTarget(
  val trackId: String,
  val language: String,
  val label: String,
  val index: Int,
  val group: e0_2,
  val trackIndex: Int,
  val selected: Boolean,
)
