package live.paca.tv;

import androidx.media3.common.Format;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.Tracks;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import text.StringConcat;

public final class AudioTrackMapper {
  public static final AudioTrackMapper INSTANCE = new AudioTrackMapper();

  private AudioTrackMapper() {
  }

  public final List<AudioTrackTarget> map(Tracks tracks) {
    Intrinsics.checkNotNullParameter(tracks, "tracks");
    ArrayList<AudioTrackTarget> targets = new ArrayList<>();
    Iterable<Tracks.Group> groups = tracks.getGroups();
    Intrinsics.checkNotNullExpressionValue(groups, "getGroups(...)");
    // targetIndex counts only mapped tracks, so it runs without gaps across groups. groupIndex
    // counts every group, mapped or not.
    int targetIndex = 0;
    int groupIndex = 0;
    for (Tracks.Group group : groups) {
      // groupIndex goes negative only after int overflow.
      if (groupIndex < 0) {
        CollectionsKt.throwIndexOverflow();
        throw null;
      }
      TrackGroup mediaTrackGroup = group.getMediaTrackGroup();
      // Only groups of type 1 become targets. Other groups still advance groupIndex.
      if (mediaTrackGroup.type == 1) {
        Intrinsics.checkNotNullExpressionValue(mediaTrackGroup, "getMediaTrackGroup(...)");
        for (int trackIndex = 0; trackIndex < mediaTrackGroup.length; trackIndex++) {
          Format format = mediaTrackGroup.getFormat(trackIndex);
          Intrinsics.checkNotNullExpressionValue(format, "getFormat(...)");
          String language = format.language;
          if (language == null) {
            // A missing language becomes "und". The label fallback below is built from that value.
            language = "und";
          }
          String label = format.label;
          if (label == null) {
            // Locale.ROOT keeps the upper-casing the same whatever the device locale.
            label = language.toUpperCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(label, "toUpperCase(...)");
          }
          String id = format.id;
          if (id == null) {
            // Without a format id, the id is built from the group and track positions.
            id = StringConcat.concat("audio-", "-", groupIndex, trackIndex);
          }
          Intrinsics.checkNotNull(id);
          targets.add(new AudioTrackTarget(id, language, label, targetIndex, group, trackIndex, group.isTrackSelected(trackIndex)));
          targetIndex = targetIndex + 1;
        }
      }
      groupIndex = groupIndex + 1;
    }
    return targets;
  }
}
