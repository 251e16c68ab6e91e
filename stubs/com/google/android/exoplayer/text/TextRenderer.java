// Stand-in for ExoPlayer r1: TextRenderer, the receiver of subtitle cues.
package com.google.android.exoplayer.text;

import java.util.List;

public interface TextRenderer {

    void onCues(List<Cue> cues);
}
