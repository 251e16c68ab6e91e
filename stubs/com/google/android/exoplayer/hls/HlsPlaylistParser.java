// Stand-in for ExoPlayer r1: HlsPlaylistParser. Reads an M3U8: a master playlist when it has
// #EXT-X-STREAM-INF, otherwise a media playlist.
package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.upstream.UriLoadable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HlsPlaylistParser implements UriLoadable.Parser<HlsPlaylist> {

    private static final Pattern URI_ATTRIBUTE = Pattern.compile("URI=\"([^\"]*)\"");

    @Override
    public HlsPlaylist parse(String connectionUrl, InputStream inputStream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        List<String> uris = new ArrayList<>();
        List<String> subtitles = new ArrayList<>();
        boolean master = false;
        int mediaSequence = 0;
        int targetDuration = 0;
        String line = reader.readLine();
        // Throws a plain IOException, while r1 throws its ParserException, a subclass of
        // IOException.
        if (line == null || !line.trim().startsWith("#EXTM3U")) {
            throw new IOException("Not an M3U8 playlist: " + connectionUrl);
        }
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.startsWith("#EXT-X-STREAM-INF")) {
                master = true;
            } else if (line.startsWith("#EXT-X-MEDIA:") && line.contains("TYPE=SUBTITLES")) {
                Matcher uri = URI_ATTRIBUTE.matcher(line);
                if (uri.find()) {
                    subtitles.add(uri.group(1));
                }
            } else if (line.startsWith("#EXT-X-TARGETDURATION:")) {
                targetDuration = Integer.parseInt(line.substring(line.indexOf(':') + 1).trim());
            } else if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
                mediaSequence = Integer.parseInt(line.substring(line.indexOf(':') + 1).trim());
            } else if (!line.isEmpty() && !line.startsWith("#")) {
                uris.add(line);
            }
        }
        return master ? new HlsMasterPlaylist(connectionUrl, uris, subtitles)
                : new HlsMediaPlaylist(connectionUrl, mediaSequence, targetDuration, uris);
    }
}
