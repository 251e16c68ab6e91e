// Stand-in for ExoPlayer r1: DefaultBandwidthMeter; measures nothing.
package com.google.android.exoplayer.upstream;

public final class DefaultBandwidthMeter implements BandwidthMeter {
}
