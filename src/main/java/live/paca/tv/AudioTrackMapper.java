/*
 * Turns the player's track groups into a flat list of audio targets, one per track in each audio
 * group. Missing language, label and id values get defaults. Each target records its group, its
 * index within that group, its position among all audio tracks, and whether the track is currently
 * selected.
 */
package live.paca.tv;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.Tracks;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class AudioTrackMapper {
  public static final AudioTrackMapper INSTANCE = new AudioTrackMapper();

  private AudioTrackMapper() {
  }

  public final List<AudioTrackTarget> map(Tracks tracks) {
    ArrayList<AudioTrackTarget> targets = new ArrayList<>();
    Iterable<Tracks.Group> groups = tracks.getGroups();
    // Counts only audio tracks. With groups [video, audio(2 tracks), audio(1 track)], the targets
    // get indexes 0, 1 and 2.
    int targetIndex = 0;
    int groupIndex = 0;
    for (Tracks.Group group : groups) {
      TrackGroup mediaTrackGroup = group.getMediaTrackGroup();
      // Only audio groups become targets. Other groups still advance groupIndex.
      if (mediaTrackGroup.type == C.TRACK_TYPE_AUDIO) {
        for (int trackIndex = 0; trackIndex < mediaTrackGroup.length; trackIndex++) {
          Format format = mediaTrackGroup.getFormat(trackIndex);
          String language = format.language;
          if (language == null) {
            language = "und";
          }
          String label = format.label;
          if (label == null) {
            // A track with no tags shows the label "UND".
            label = language.toUpperCase(Locale.ROOT);
          }
          String id = format.id;
          if (id == null) {
            // Example: the first track of the third group gets "audio-2-0", because the video
            // group still counted toward groupIndex.
            id = "audio-" + groupIndex + "-" + trackIndex;
          }
          targets.add(new AudioTrackTarget(id, language, label, targetIndex, group, trackIndex, group.isTrackSelected(trackIndex)));
          targetIndex++;
        }
      }
      groupIndex++;
    }
    return targets;
  }
}
