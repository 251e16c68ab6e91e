// Stand-in for ExoPlayer r1: BandwidthMeter (no estimate is kept here).
package com.google.android.exoplayer.upstream;

/**
 * Declares no getBitrateEstimate, unlike ExoPlayer's interface.
 */
public interface BandwidthMeter {
}
