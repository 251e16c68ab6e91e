/*
 * Callback that StreamProxy uses to pass on each artist and title it parses.
 */
package com.calteto.proxy.server;

import java.util.EventListener;

public interface MetadataListener extends EventListener {
    public void onMetadataChanged(StreamMetadata metadata);
}
