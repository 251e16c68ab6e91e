/*
 * Immutable holder of one stream URL, set at construction and read through getUrl.
 */
package com.calteto.proxy.image;

/**
 * One configured radio stream (StreamConfig); PlayerService plays its URL on the ICY path. The
 * two flags are written in the configuration, but no caller reads them.
 */
public class StreamSource {

    private final String url;

    public StreamSource(String url, boolean flag1, boolean flag2) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
