/*
 * Turns a checked stream URL into a loopback URL served by a fresh StreamServer, and turns
 * metadata events into StreamMetadata for a listener. setUrl must succeed before getProxyUrl; each
 * getProxyUrl call stops any running server and starts a new one on 127.0.0.2. The server holds
 * this object and calls onMetadata through its IcyStream and notifyStreamEnded when a stream
 * stops. The metadataReceiver exists only while a server is running, so release also makes later
 * metadata events do nothing.
 */
package com.calteto.proxy.server;

import android.content.Context;
import android.webkit.URLUtil;

import com.calteto.metadata.listener.NowPlayingListener;
import com.calteto.metadata.listener.StreamMetadataReceiver;
import com.calteto.metadata.event.MetadataEvent;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public class StreamProxy implements com.calteto.metadata.event.MetadataListener {

    private StreamServer server;
    private MetadataListener listener = null;
    private NowPlayingListener streamEndListener = null;

    /**
     * Only a successful setUrl sets this to true; nothing shown sets it back.
     */
    private Boolean ready = false;
    private String url = null;

    private StreamMetadataReceiver metadataReceiver = null;
    /**
     * Replaced by a new object on each usable event; the listener gets that same object.
     */
    private StreamMetadata lastMetadata = null;

    /**
     * stopProxy also clears metadataReceiver while a server is still set, so the server must be stopped
     * before this runs, as getProxyUrl does.
     */
    private void startProxy(Context context) {
        metadataReceiver = new StreamMetadataReceiver();
        stopProxy();
        server = new StreamServer(metadataReceiver, this, context);
        server.setStreamUrl(url);
        server.bindSocket();
        server.start();
    }

    private void stopProxy() {
        if (server != null) {
            server.stop();
            server = null;
            metadataReceiver = null;
        }
    }

    public String getProxyUrl(Context context) throws StreamUrlException, MalformedURLException {
        if (url != null && ready) {
            String mediaUri;

            URL baseUrl = new URL(url);

            try {
                baseUrl.openConnection();
                stopProxy();
                startProxy(context);
                mediaUri = String.format("http://127.0.0.2:%d/%s", server.getPort(), url);

            } catch (IOException ex) {
                //Cannot open connection to provided stream URL
                ex.printStackTrace();
                // If openConnection throws, no server is started and the player gets the direct
                // stream URL.
                mediaUri = url;
            }

            return mediaUri;

        } else {
            //Empty or invalid stream URL was specified.
            throw new StreamUrlException();
        }
    }

    public void release() {
        stopProxy();
    }

    @Override
    public void onMetadata(MetadataEvent evt) {
        // After release or stopProxy the receiver is null, so events are ignored.
        if (metadataReceiver != null) {
            String metaData = metadataReceiver.getStreamTitle();
            // Example: "Artist - Song - Live" splits into three parts, giving artist "Artist" and
            // title "Song - Live". In both fields every "igrek" is replaced with "&".
            String[] titleParts = metaData.split(" - ");
            int len = titleParts.length;
            if (len > 1) {
                lastMetadata = new StreamMetadata();
                lastMetadata.artist = titleParts[0].replace("igrek", "&");

                String title = "";

                for (int i = 1; i < len; i++) {
                    if (!title.equals("")) {
                        title += " - ";
                    }
                    title += titleParts[i];
                }

                lastMetadata.title = title.replace("igrek", "&");

                if (listener != null) {
                    listener.onMetadataChanged(lastMetadata);
                }

            } else if (len > 0) {
                lastMetadata = new StreamMetadata();
                lastMetadata.artist = null;
                lastMetadata.title = titleParts[0].replace("igrek", "&");

                if (listener != null) {
                    listener.onMetadataChanged(lastMetadata);
                }
            }
        }
    }

    public void setStreamEndListener(NowPlayingListener streamEndListener) {
        this.streamEndListener = streamEndListener;
    }

    public void setMetadataListener(MetadataListener listener) {
        this.listener = listener;
    }

    /**
     * An invalid URL throws before anything is stored, so the earlier url and ready stay in force.
     */
    public void setUrl(String url) throws StreamUrlException {
        if (!URLUtil.isValidUrl(url)) {
            throw new StreamUrlException();
        }

        this.url = url;
        ready = true;
    }

    /**
     * There is no null check, so setStreamEndListener must be called before the server can reach this.
     */
    public void notifyStreamEnded() {
        streamEndListener.onNowPlayingChanged();
    }
}
