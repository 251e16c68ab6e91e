// Stand-in for ExoPlayer r1: LoadControl (buffer policy; none here).
package com.google.android.exoplayer;

/**
 * Declares no methods, while r1's LoadControl has methods such as register and update.
 */
public interface LoadControl {
}
