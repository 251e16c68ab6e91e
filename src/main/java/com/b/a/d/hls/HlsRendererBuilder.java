/*
 * Builds the ExoPlayer track renderers for an HLS stream. build starts a single load of the
 * playlist at url through a new PlaylistCallback; when the playlist arrives, video, audio, text
 * and ID3 metadata renderers are created and handed to the player wrapper. cancel marks the
 * pending callback as canceled, so a playlist or error delivered later is dropped instead of
 * reaching the player. Video, audio, metadata and CEA-608 captions share one sample source. WebVTT
 * subtitles, when the master playlist lists any, get a separate source with a small buffer.
 */
package com.b.a.d.hls;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.os.Handler;

import com.google.android.exoplayer.DefaultLoadControl;
import com.google.android.exoplayer.LoadControl;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.hls.DefaultHlsTrackSelector;
import com.google.android.exoplayer.hls.HlsChunkSource;
import com.google.android.exoplayer.hls.HlsMasterPlaylist;
import com.google.android.exoplayer.hls.HlsPlaylist;
import com.google.android.exoplayer.hls.HlsPlaylistParser;
import com.google.android.exoplayer.hls.HlsSampleSource;
import com.google.android.exoplayer.hls.PtsTimestampAdjusterProvider;
import com.google.android.exoplayer.metadata.MetadataTrackRenderer;
import com.google.android.exoplayer.metadata.id3.Id3Parser;
import com.google.android.exoplayer.text.TextTrackRenderer;
import com.google.android.exoplayer.text.eia608.Eia608TrackRenderer;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;
import com.google.android.exoplayer.util.ManifestFetcher;

import java.io.IOException;

public class HlsRendererBuilder implements ExoPlayerWrapper.RendererBuilder {

    /**
     * Allocator segment size in bytes; the buffer limits below count these segments, so the main
     * buffer is 256 × 64 KiB = 16 MiB and the text buffer 2 × 64 KiB = 128 KiB.
     */
    private static final int BUFFER_SEGMENT_SIZE = 64 * 1024;
    private static final int MAIN_BUFFER_SEGMENTS = 256;
    private static final int TEXT_BUFFER_SEGMENTS = 2;

    // Renderer slots and event source ids
    private static final int RENDERER_COUNT = 4;
    /**
     * Each index must stay below RENDERER_COUNT, because buildRenderers stores the renderers into
     * a fixed array of that length at these positions.
     */
    private static final int TYPE_VIDEO = 0;
    private static final int TYPE_AUDIO = 1;
    private static final int TYPE_TEXT = 2;
    private static final int TYPE_METADATA = 3;

    private final Context context;
    private final String userAgent;
    private final String url;

    /**
     * Pending playlist load for the latest build; null before build and after cancel.
     */
    private PlaylistCallback callback;

    public HlsRendererBuilder(Context context, String userAgent, String url) {
        this.context = context;
        this.userAgent = userAgent;
        this.url = url;
    }

    @Override
    public void cancel() {
        if (callback != null) {
            callback.release();
            callback = null;
        }
    }

    @Override
    public void build(ExoPlayerWrapper player) {
        // A fresh callback per build, so cancel only affects the load started here.
        callback = new PlaylistCallback(context, userAgent, url, player);
        callback.load();
    }

    /**
     * Receives the result of the single playlist load. The canceled flag, set by release, is
     * checked before building renderers and before reporting an error, so a canceled build never
     * calls into host.
     */
    private static final class PlaylistCallback implements ManifestFetcher.ManifestCallback<HlsPlaylist> {

        private final Context context;
        private final String userAgent;
        private final String url;
        private final ExoPlayerWrapper host;

        private final ManifestFetcher<HlsPlaylist> manifestFetcher;
        private boolean canceled;
        
        public PlaylistCallback(Context context, String userAgent, String url, ExoPlayerWrapper host) {
            this.context = context;
            this.userAgent = userAgent;
            this.url = url;
            this.host = host;
            HlsPlaylistParser parser = new HlsPlaylistParser();
            manifestFetcher = new ManifestFetcher<>(url, new DefaultUriDataSource(context, userAgent),
                    parser);
        }

        public void load() {
            // The result is delivered on the looper of the host's handler, so buildRenderers and
            // the error path run on that thread.
            manifestFetcher.singleLoad(host.getHandler().getLooper(), this);
        }

        public void buildRenderers(HlsPlaylist manifest) {
            if (canceled) {
                return;
            }
            
            Handler mainHandler = host.getHandler();
            // One load control is shared by the main and text sample sources, so both draw buffers
            // from the same allocator.
            LoadControl loadControl = new DefaultLoadControl(new DefaultAllocator(BUFFER_SEGMENT_SIZE));
            DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
            // One adjuster provider is shared by both chunk sources so media and subtitle chunks
            // map stream timestamps the same way.
            PtsTimestampAdjusterProvider timestampAdjusterProvider = new PtsTimestampAdjusterProvider();
            // Build the video/audio renderers.
            DataSource dataSource = new DefaultUriDataSource(context, bandwidthMeter, userAgent);
            HlsChunkSource chunkSource = new HlsChunkSource(true /* isMaster */, dataSource, url,
                    manifest, DefaultHlsTrackSelector.newDefaultInstance(context), bandwidthMeter,
                    timestampAdjusterProvider, HlsChunkSource.ADAPTIVE_MODE_SPLICE);
            // This single source feeds the video, audio and ID3 renderers, and the CEA-608
            // renderer when there are no subtitles; its events carry TYPE_VIDEO as source id.
            HlsSampleSource sampleSource = new HlsSampleSource(chunkSource, loadControl,
                    MAIN_BUFFER_SEGMENTS * BUFFER_SEGMENT_SIZE, mainHandler, host, TYPE_VIDEO);
            // 5000 is the allowed joining time in ms and 50 the number of dropped frames after
            // which the host is notified.
            MediaCodecVideoTrackRenderer videoRenderer = new MediaCodecVideoTrackRenderer(context,
                    sampleSource, MediaCodecSelector.DEFAULT, MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT,
                    5000, mainHandler, host, 50);
            // No DRM session manager is passed, so only unencrypted content can play.
            MediaCodecAudioTrackRenderer audioRenderer = new MediaCodecAudioTrackRenderer(sampleSource,
                    MediaCodecSelector.DEFAULT, null, true, host.getHandler(), host,
                    AudioCapabilities.getCapabilities(context), AudioManager.STREAM_MUSIC);
            MetadataTrackRenderer<?> id3Renderer = new MetadataTrackRenderer<>(
                    sampleSource, new Id3Parser(), host, mainHandler.getLooper());
            // Build the text renderer, preferring WebVTT where available.
            boolean hasSubtitles = false;
            // Only a master playlist lists subtitle renditions; a media playlist always takes the
            // CEA-608 path.
            if (manifest instanceof HlsMasterPlaylist) {
                HlsMasterPlaylist masterPlaylist = (HlsMasterPlaylist) manifest;
                hasSubtitles = !masterPlaylist.subtitles.isEmpty();
            }
            TrackRenderer textRenderer;
            if (hasSubtitles) {
                DataSource textDataSource = new DefaultUriDataSource(context, bandwidthMeter, userAgent);
                HlsChunkSource textChunkSource = new HlsChunkSource(false /* isMaster */, textDataSource,
                        url, manifest, DefaultHlsTrackSelector.newVttInstance(), bandwidthMeter,
                        timestampAdjusterProvider, HlsChunkSource.ADAPTIVE_MODE_SPLICE);
                HlsSampleSource textSampleSource = new HlsSampleSource(textChunkSource, loadControl,
                        TEXT_BUFFER_SEGMENTS * BUFFER_SEGMENT_SIZE, mainHandler, host, TYPE_TEXT);
                textRenderer = new TextTrackRenderer(textSampleSource, host, mainHandler.getLooper());
            } else {
                // Without WebVTT subtitles, captions come from CEA-608 data in the main sample
                // source.
                textRenderer = new Eia608TrackRenderer(sampleSource, host, mainHandler.getLooper());
            }
            TrackRenderer[] trackRenderers = new TrackRenderer[RENDERER_COUNT];
            trackRenderers[TYPE_VIDEO] = videoRenderer;
            trackRenderers[TYPE_AUDIO] = audioRenderer;
            trackRenderers[TYPE_TEXT] = textRenderer;
            trackRenderers[TYPE_METADATA] = id3Renderer;
            // Hands the finished renderers and the bandwidth meter to the player; this is the only
            // call into host on the success path.
            host.setRenderers(trackRenderers, bandwidthMeter);
        }

        /**
         * Only sets the flag: a load already in flight still completes, but its result is then
         * ignored.
         */
        public void release() {
            canceled = true;
        }

        // ManifestFetcher.ManifestCallback implementation

        @Override
        public void onSingleManifest(HlsPlaylist manifest) {
            buildRenderers(manifest);
        }

        @Override
        public void onSingleManifestError(IOException e) {
            // An error after cancel is dropped just like a late playlist.
            if (canceled) {
                return;
            }

            host.onError(e);
        }

    }

}
