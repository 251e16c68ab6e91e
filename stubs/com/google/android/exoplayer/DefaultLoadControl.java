// Stand-in for ExoPlayer r1: DefaultLoadControl; keeps no budget.
package com.google.android.exoplayer;

import com.google.android.exoplayer.upstream.DefaultAllocator;

public final class DefaultLoadControl implements LoadControl {

    /**
     * Ignores the allocator, which r1's control keeps and sizes its buffers with.
     */
    public DefaultLoadControl(DefaultAllocator allocator) {
    }
}
