/*
 * Flattens Media3 Tracks into SubtitleTrackTarget entries, one for each track of each text-type
 * group, in group order and then track order. Each entry carries an id, a language, a display
 * name, a running index, the forced and default flags, its source group and track position, and
 * whether the track is currently selected. It is used through the INSTANCE singleton.
 */
package live.paca.tv;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.Tracks;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public final class SubtitleTrackMapper {
  public static final SubtitleTrackMapper INSTANCE = new SubtitleTrackMapper();

  private SubtitleTrackMapper() {}

  @NotNull
  public final List<SubtitleTrackTarget> map(@NotNull Tracks tracks) {
    final ArrayList<SubtitleTrackTarget> out = new ArrayList<>();
    int index = 0;
    final Iterable<Tracks.Group> groups = tracks.getGroups();
    int groupIndex = 0;
    for (Tracks.Group group : groups) {
      // The value i counts all groups, including non-text ones, so a fallback id uses the overall
      // group position; track 0 of the third group becomes "text-2-0".
      final int i = groupIndex;
      groupIndex++;
      if (group.getMediaTrackGroup().type != C.TRACK_TYPE_TEXT) continue;
      final TrackGroup mediaGroup = group.getMediaTrackGroup();
      for (int trackIndex = 0; trackIndex < mediaGroup.length; trackIndex++) {
        final Format format = mediaGroup.getFormat(trackIndex);
        final String language = format.language != null ? format.language : "und";
        // Upper-casing with Locale.ROOT avoids locale-specific case rules, so the fallback name
        // for "en" is always "EN".
        final String name = format.label != null ? format.label : language.toUpperCase(Locale.ROOT);
        final String id = format.id != null ? format.id : ("text-" + i + "-" + trackIndex);
        out.add(new SubtitleTrackTarget(
          id,
          language,
          name,
          index,
          (format.selectionFlags & C.SELECTION_FLAG_FORCED) != 0,
          (format.selectionFlags & C.SELECTION_FLAG_DEFAULT) != 0,
          group,
          trackIndex,
          group.isTrackSelected(trackIndex)
        ));
        // The index counts only emitted text tracks, so it runs from 0 to size-1 and matches each
        // entry's list position.
        index++;
      }
    }
    return out;
  }
}
