// Stand-in for ExoPlayer r1: Cue, one subtitle cue (none is ever made here).
package com.google.android.exoplayer.text;

/**
 * Has no fields, unlike ExoPlayer's Cue, which carries the cue's text.
 */
public final class Cue {
}
