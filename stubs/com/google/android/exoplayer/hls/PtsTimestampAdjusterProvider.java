// Stand-in for ExoPlayer r1: PtsTimestampAdjusterProvider (no timestamps are adjusted here).
package com.google.android.exoplayer.hls;

public final class PtsTimestampAdjusterProvider {
}
