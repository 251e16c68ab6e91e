// Stand-in for the station's backend servers: the webservices (songs played per day, song clips,
// agenda, programmes and episodes, videos, playlist and votes, now playing), the stream load
// balancers, the live HLS stream whose segments carry the now-playing XML in ID3 tags, an ICY
// (Icecast / Shoutcast) stream, the VOD files, images and the banner page. Every answer is computed
// from the files in stubs/backend/data (or -Dbackend.data), the request and the clock. It is
// reached through Java's HTTP proxy setting (absolute URIs) or directly (http://127.0.0.1:port/...).
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class BackendServer {

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");
    private static final ZoneId ZONE = ZoneId.systemDefault();

    private static final ThreadFactory daemon = r -> {
        Thread t = new Thread(r, "backend");
        t.setDaemon(true);
        return t;
    };

    private final HttpServer server;
    private final ServerSocket icySocket;
    private HttpServer port80;
    private final ExecutorService icyClients = Executors.newCachedThreadPool(daemon);
    private final List<String[]> songs, claims, shows, programmes, videos, agenda, playlist;
    private final Map<String, String> users = new HashMap<>();
    /** Votes by phone hash: song id to 1 (like) or 0 (dislike). */
    private final Map<String, Map<Integer, Integer>> votes = new ConcurrentHashMap<>();

    private BackendServer(int port) throws IOException {
        songs = read("songs.csv");
        claims = read("claims.csv");
        shows = read("shows.csv");
        programmes = read("programmes.csv");
        videos = read("videos.csv");
        agenda = read("agenda.csv");
        playlist = read("playlist.csv");
        for (String[] u : read("users.csv")) {
            users.put(u[0], u[1]);
        }
        // Binds only the loopback address, so unlike the station's public servers it is reachable
        // from this machine alone.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool(daemon));
        server.createContext("/", this::handle);
        server.start();
        icySocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Executors.newSingleThreadExecutor(daemon).execute(() -> {
            while (!icySocket.isClosed()) {
                try {
                    Socket c = icySocket.accept();
                    icyClients.execute(() -> icyClient(c));
                } catch (IOException e) {
                    // Closed by stop().
                }
            }
        });
    }

    /** Starts the server on the port given (0: a free one). */
    public static BackendServer start(int port) throws IOException {
        return new BackendServer(port);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * Also serves on 127.0.0.1:80, where the tests' hosts file puts nowplaying.example (fixed URLs
     * fetched with DefaultHttpClient, which ignores the HTTP proxy). A port already taken (another
     * stand-in serving the same data) is left as it is.
     */
    public void listenOnPort80() {
        try {
            port80 = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
            port80.setExecutor(Executors.newCachedThreadPool(daemon));
            port80.createContext("/", this::handle);
            port80.start();
        } catch (IOException e) {
            // Address in use.
        }
    }

    public void stop() {
        server.stop(0);
        if (port80 != null) {
            port80.stop(0);
        }
        try {
            icySocket.close();
        } catch (IOException e) {
            // Already closed.
        }
    }

    public static void main(String[] args) throws IOException {
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(s.getPort());
    }

    private static List<String[]> read(String name) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("backend.data", "stubs/backend/data"), name))) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                rows.add(line.split(";", -1));
            }
        }
        return rows;
    }

    private static long songSeconds() {
        return Long.getLong("backend.songSeconds", 180);
    }

    private static long segmentSeconds() {
        return Long.getLong("backend.segmentSeconds", 2);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host");
            String path = uri.getPath();
            Map<String, String> q = query(uri.getRawQuery());
            long now = System.currentTimeMillis();
            if (path.endsWith("/GetCurrentRadioInfo")) {
                // The app escapes '&' itself before parsing this text.
                reply(ex, 200, "text/xml; charset=utf-8", nowPlaying(now).replace("&amp;", "&").getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/webservices/")) {
                String xml = webservice(path.substring(path.lastIndexOf('/') + 1), q, now);
                if (xml == null) {
                    reply(ex, 404, "text/plain", "no such method".getBytes());
                } else {
                    reply(ex, 200, "text/xml; charset=utf-8", ("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + xml).getBytes(StandardCharsets.UTF_8));
                }
            } else if (path.equals("/loadbalancer")) {
                reply(ex, 200, "text/plain", ("redirect=" + (host.startsWith("wowza") ? host.replace("wowza", "live") : host)).getBytes());
            } else if (path.endsWith("/playlist.m3u8")) {
                reply(ex, 200, "application/vnd.apple.mpegurl", hlsPlaylist(now).getBytes());
            } else if (path.matches(".*/media_\\d+\\.aac")) {
                long n = Long.parseLong(path.replaceAll(".*/media_(\\d+)\\.aac", "$1"));
                reply(ex, 200, "audio/aac", segment(n));
            } else if (path.equals("/icy") || path.equals("/radio")) {
                // Served by the raw ICY listener, which writes the lower-case icy- headers.
                ex.getResponseHeaders().set("Location", "http://127.0.0.1:" + icySocket.getLocalPort() + "/icy"
                        + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));
                ex.sendResponseHeaders(302, -1);
            } else if (path.startsWith("/upload/") || path.endsWith("resize.aspx") || path.startsWith("/vi/")) {
                String img = q.getOrDefault("img", path);
                reply(ex, 200, "image/png", png(Integer.parseInt(q.getOrDefault("w", "100")), Integer.parseInt(q.getOrDefault("h", "100")), img.hashCode()));
            } else if (path.startsWith("/pub/") || path.startsWith("/embed/")) {
                String[] show = show(now);
                reply(ex, 200, "text/html; charset=utf-8", ("<html><body><p>" + show[3] + " com " + show[1] + "</p>"
                        + (path.startsWith("/embed/") ? "<p>Video " + path.substring(7) + "</p>" : "") + "</body></html>").getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/vod/")) {
                // These bytes are a repeating pattern, not a playable audio or video file,
                // whatever the content type says.
                byte[] media = new byte[32 * 1024];
                for (int i = 0; i < media.length; i++) {
                    media[i] = (byte) (i + path.hashCode());
                }
                reply(ex, 200, path.contains("/videos/") ? "video/mp4" : "audio/mp4", media);
            } else {
                reply(ex, 404, "text/plain", ("not found: " + path).getBytes());
            }
        } catch (IOException e) {
            // The client went away.
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        for (String p : raw == null ? new String[0] : raw.split("&")) {
            int i = p.indexOf('=');
            q.put(i < 0 ? p : p.substring(0, i), i < 0 ? "" : URLDecoder.decode(p.substring(i + 1), "UTF-8"));
        }
        return q;
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void el(StringBuilder sb, String name, Object value) {
        sb.append('<').append(name).append('>').append(esc(String.valueOf(value))).append("</").append(name).append('>');
    }

    /** The rows start_line..end_line (1-based) of a list; 0..0 gives all of them. */
    private static <T> List<T> page(List<T> all, Map<String, String> q) {
        int start = Integer.parseInt(q.getOrDefault("start_line", "0"));
        int end = Integer.parseInt(q.getOrDefault("end_line", "0"));
        if (start <= 0 && end <= 0) {
            return all;
        }
        start = Math.min(Math.max(start, 1), all.size() + 1);
        return all.subList(start - 1, Math.max(start - 1, Math.min(end, all.size())));
    }

    private String[] song(int id) {
        for (String[] s : songs) {
            if (Integer.parseInt(s[0]) == id) {
                return s;
            }
        }
        return null;
    }

    private String webservice(String method, Map<String, String> q, long now) {
        StringBuilder sb = new StringBuilder();
        switch (method) {
            case "GetAllLastSongsPlayedOnRadioAndDayWithLimits": {
                // Slot n of the schedule starts n * songSeconds after the epoch; newest first.
                LocalDate day = LocalDate.now(ZONE).plusDays(Integer.parseInt(q.getOrDefault("in_day", "0")));
                long from = day.atStartOfDay(ZONE).toEpochSecond();
                long to = Math.min(day.plusDays(1).atStartOfDay(ZONE).toEpochSecond() - 1, now / 1000);
                int start = Integer.parseInt(q.getOrDefault("start_line", "1"));
                int end = Integer.parseInt(q.getOrDefault("end_line", "20"));
                sb.append("<LastPlayedSongs>");
                int line = 0;
                for (long n = Math.floorDiv(to, songSeconds()); n * songSeconds() >= from && line < end; n--) {
                    String[] s = item(n);
                    if (s.length > 3 && ++line >= start) {
                        LocalDateTime t = LocalDateTime.ofInstant(Instant.ofEpochSecond(n * songSeconds()), ZONE);
                        sb.append("<SongInfo>");
                        el(sb, "START_DATE", DATE.format(t));
                        el(sb, "TITLE_NAME", s[2]);
                        el(sb, "ARTIST_NAME", s[1]);
                        el(sb, "SONG_ID", s[0]);
                        el(sb, "ALBUM_IMAGE", s[4]);
                        el(sb, "HOURS", t.getHour());
                        el(sb, "TIME_PLAYED", TIME.format(t));
                        sb.append("</SongInfo>");
                    }
                }
                return sb.append("</LastPlayedSongs>").toString();
            }
            case "GetSongSoundFile": {
                String[] s = song(Integer.parseInt(q.getOrDefault("song_id", "0")));
                sb.append("<SongSound>");
                el(sb, "SONG_ID", q.getOrDefault("song_id", "0"));
                el(sb, "SOUND_FILE", s == null ? "" : s[6]);
                return sb.append("</SongSound>").toString();
            }
            case "GetAgenda": {
                sb.append("<Agendas>");
                String open = null;
                for (String[] a : agenda) {
                    if (!a[0].equals(open)) {
                        sb.append(open == null ? "" : "</Agenda>").append("<Agenda>");
                        el(sb, "A_ID", open = a[0]);
                    }
                    sb.append("<AgendaDetail>");
                    el(sb, "DET_ID", a[1]);
                    el(sb, "A_TITLE", a[2]);
                    el(sb, "A_TEXT", a[3]);
                    el(sb, "DET_LOCALIDADE", a[9]);
                    el(sb, "DET_DATA_INICIO_DATA", LocalDate.now(ZONE).plusDays(Integer.parseInt(a[6])) + "T" + a[7] + ":00.0000000");
                    el(sb, "DET_RECINTO", a[8]);
                    el(sb, "AGENDA_TYPE_ID", a[4]);
                    el(sb, "AGENDA_TYPE_NAME", a[5]);
                    el(sb, "ALINHAMENTO", a[10]);
                    el(sb, "DESCRIPTION", a[11]);
                    el(sb, "HP_IMAGE_FILENAME", a[12]);
                    sb.append("</AgendaDetail>");
                }
                return sb.append(open == null ? "" : "</Agenda>").append("</Agendas>").toString();
            }
            case "GetRubricaCategories": {
                sb.append("<RubricaCategories>");
                for (String[] p : page(programmes, q)) {
                    sb.append("<RubricaCategory>");
                    el(sb, "RC_ID", p[0]);
                    el(sb, "RC_NAME", p[1]);
                    el(sb, "RC_SCHEDULE", p[2]);
                    el(sb, "RC_DESCRIPTION", p[7]);
                    el(sb, "RC_IMAGE", p[6]);
                    sb.append("</RubricaCategory>");
                }
                return sb.append("</RubricaCategories>").toString();
            }
            case "GetRubricas": {
                // A programme's episodes: one a week on its weekday and hour, the newest first.
                sb.append("<Rubricas>");
                for (String[] p : programmes) {
                    if (!p[0].equals(q.get("rc_id"))) {
                        continue;
                    }
                    ZonedDateTime last = ZonedDateTime.now(ZONE).with(TemporalAdjusters.previousOrSame(DayOfWeek.of(Integer.parseInt(p[3]))))
                            .withHour(Integer.parseInt(p[4])).withMinute(0).withSecond(0).withNano(0);
                    if (last.toInstant().toEpochMilli() > now) {
                        last = last.minusWeeks(1);
                    }
                    List<Integer> weeks = new ArrayList<>();
                    for (int k = 0; k < Integer.parseInt(p[5]); k++) {
                        weeks.add(k);
                    }
                    for (int k : page(weeks, q)) {
                        ZonedDateTime t = last.minusWeeks(k);
                        sb.append("<Rubrica>");
                        el(sb, "R_ID", Integer.parseInt(p[0]) * 100000 + t.toEpochSecond() / 604800 % 100000);
                        el(sb, "R_DATE", DATE.format(t));
                        el(sb, "R_TITLE", "<b>" + p[1] + "</b> de " + t.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")));
                        el(sb, "R_AUDIO_FILE", "programa" + p[0] + "_" + t.format(DateTimeFormatter.ofPattern("yyyyMMdd")) + ".mp3");
                        sb.append("</Rubrica>");
                    }
                }
                return sb.append("</Rubricas>").toString();
            }
            case "GetVideos": {
                sb.append("<Videos>");
                for (String[] v : page(videos, q)) {
                    boolean file = v[1].equals("1");
                    sb.append("<Video>");
                    el(sb, "VIDEO_ID", v[0]);
                    el(sb, "VIDEO_DATE", DATE.format(LocalDate.now(ZONE).minusDays(Integer.parseInt(v[5])).atTime(12, 0)));
                    el(sb, "DESCRIPTION", v[2]);
                    el(sb, "VIDEO_TYPE", v[1]);
                    el(sb, "NAME", file ? v[3] : "");
                    el(sb, "URL", file ? v[4] : v[3]);
                    el(sb, "IMAGE_URL", file ? "http://www.media.example/global_aspx/resize.aspx?h=225&w=400&img=" + v[3]
                            : "http://img.youtube.com/vi/" + v[3].split("&")[0] + "/mqdefault.jpg");
                    sb.append("</Video>");
                }
                return sb.append("</Videos>").toString();
            }
            case "GetPlaylist": {
                // An empty hash gets the station's list; a user gets ten songs picked by the hash.
                String hash = q.getOrDefault("phone_hash", "");
                List<String[]> list = new ArrayList<>();
                if (hash.isEmpty()) {
                    for (String[] id : playlist) {
                        list.add(song(Integer.parseInt(id[0])));
                    }
                } else {
                    for (String[] s : songs) {
                        if (!s[6].isEmpty()) {
                            list.add(s);
                        }
                    }
                    Collections.shuffle(list, new Random(hash.hashCode()));
                    list = list.subList(0, Math.min(10, list.size()));
                }
                Map<Integer, Integer> mine = votes.getOrDefault(hash, new HashMap<>());
                sb.append("<Playlist>");
                for (int i = 0; i < list.size(); i++) {
                    String[] s = list.get(i);
                    int id = Integer.parseInt(s[0]);
                    int rating = 0;
                    for (Map<Integer, Integer> v : votes.values()) {
                        rating += v.containsKey(id) ? 2 * v.get(id) - 1 : 0;
                    }
                    sb.append("<PlaylistSong>");
                    el(sb, "SONG_ID", id);
                    el(sb, "POSITION", i + 1);
                    el(sb, "TITLE_NAME", s[2]);
                    el(sb, "ARTIST_NAME", s[1]);
                    el(sb, "ALBUM_IMAGE", s[4]);
                    el(sb, "SOUND_FILE", s[6]);
                    el(sb, "DURATION", 30);
                    el(sb, "LENGTH", s[5]);
                    el(sb, "RATING", rating);
                    el(sb, "LIKED", Integer.valueOf(1).equals(mine.get(id)) ? 1 : 0);
                    el(sb, "DISLIKED", Integer.valueOf(0).equals(mine.get(id)) ? 1 : 0);
                    sb.append("</PlaylistSong>");
                }
                return sb.append("</Playlist>").toString();
            }
            case "VoteSong": {
                // The vote counts for the phone hash the token belongs to (users.csv), else for the token.
                String token = q.getOrDefault("token", "");
                int id = Integer.parseInt(q.getOrDefault("song_id", "0"));
                int vote = Integer.parseInt(q.getOrDefault("vote", "1")) == 1 ? 1 : 0;
                votes.computeIfAbsent(users.getOrDefault(token, token), k -> new ConcurrentHashMap<>()).put(id, vote);
                sb.append("<VoteResult>");
                el(sb, "SONG_ID", id);
                el(sb, "VOTE", vote);
                return sb.append("</VoteResult>").toString();
            }
            default:
                return null;
        }
    }

    /** Slot n of the schedule: four songs (songs rows), then a non-music item (a claims row, 3 columns). */
    private String[] item(long n) {
        if (Math.floorMod(n, 5) == 4) {
            return claims.get((int) Math.floorMod(Math.floorDiv(n, 5), (long) claims.size()));
        }
        return songs.get((int) Math.floorMod(Math.floorDiv(n, 5) * 4 + Math.floorMod(n, 5), (long) songs.size()));
    }

    private String[] show(long millis) {
        int hour = LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZONE).getHour();
        String[] current = shows.get(0);
        for (String[] s : shows) {
            if (Integer.parseInt(s[0]) <= hour) {
                current = s;
            }
        }
        return current;
    }

    /** The now-playing XML at a moment, '&' written as "&amp;". */
    private String nowPlaying(long millis) {
        String[] s = item(Math.floorDiv(millis / 1000, songSeconds()));
        boolean music = s.length > 3;
        String[] show = show(millis);
        StringBuilder sb = new StringBuilder("<NewDataSet><Table>");
        el(sb, "DB_SONG_ID", music ? s[0] : "0");
        el(sb, "DB_SONG_NAME", music ? s[2] : "");
        el(sb, "DB_ALBUM_NAME", music ? s[3] : "");
        el(sb, "DB_LEAD_ARTIST_NAME", music ? s[1] : "");
        el(sb, "DB_ALBUM_IMAGE", music ? s[4] : "");
        el(sb, "DB_DALET_TITLE_NAME", music ? s[2] : s[0]);
        el(sb, "DB_DALET_ARTIST_NAME", s[1]);
        el(sb, "CLAIM", music ? "" : s[2]);
        el(sb, "DB_IS_MUSIC", music ? 1 : 0);
        sb.append("</Table><AnimadorInfo>");
        el(sb, "NAME", show[1]);
        el(sb, "IMAGE", show[2]);
        el(sb, "SHOW_NAME", show[3]);
        return sb.append("</AnimadorInfo></NewDataSet>").toString();
    }

    /** A live media playlist: the three newest complete segments. */
    private String hlsPlaylist(long now) {
        long d = segmentSeconds();
        long last = now / 1000 / d - 1;
        StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + d + "\n#EXT-X-MEDIA-SEQUENCE:" + (last - 2) + "\n");
        for (long n = last - 2; n <= last; n++) {
            sb.append("#EXTINF:").append(d).append(".0,\nmedia_").append(n).append(".aac\n");
        }
        return sb.toString();
    }

    /** Segment n: an ID3v2.4 tag whose TIT2 frame holds a 0 byte and the URL-encoded now-playing XML, then audio. */
    private byte[] segment(long n) throws IOException {
        byte[] data = ("\0" + URLEncoder.encode(nowPlaying(n * segmentSeconds() * 1000), "ISO-8859-1")).getBytes(StandardCharsets.ISO_8859_1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {'I', 'D', '3', 4, 0, 0});
        out.write(syncSafe(10 + data.length));
        out.write("TIT2".getBytes());
        out.write(syncSafe(data.length));
        out.write(new byte[2]);
        out.write(data);
        // The audio after the tag is 1024 zero bytes, not AAC frames.
        out.write(new byte[1024]);
        return out.toByteArray();
    }

    private static byte[] syncSafe(int v) {
        return new byte[] {(byte) (v >> 21 & 0x7f), (byte) (v >> 14 & 0x7f), (byte) (v >> 7 & 0x7f), (byte) (v & 0x7f)};
    }

    private void icyClient(Socket client) {
        try (Socket c = client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.ISO_8859_1));
            URI uri = URI.create(in.readLine().split(" ")[1]);
            boolean meta = false;
            for (String h = in.readLine(); h != null && !h.isEmpty(); h = in.readLine()) {
                meta |= h.replace(" ", "").equalsIgnoreCase("icy-metadata:1");
            }
            icy(c.getOutputStream(), query(uri.getRawQuery()), meta, System.currentTimeMillis());
        } catch (IOException | RuntimeException | InterruptedException e) {
            // The client went away.
        }
    }

    /**
     * The ICY stream (HTTP/1.0, ends by closing). With "Icy-MetaData: 1", after every metaint audio
     * bytes comes a length byte (times 16) and StreamTitle='<now-playing XML, '&' as "igrek">';
     * when the title changed, else a 0 byte. Audio byte i is (byte) i. Parameters: form=shoutcast
     * (the ICY status and headers open the body), metaint (8192), blocks (metaint-sized blocks
     * before the end, 0 endless), rate (audio bytes a second, 16000; 0 unpaced: one moment for the
     * whole stream).
     */
    private void icy(OutputStream out, Map<String, String> q, boolean meta, long t0) throws IOException, InterruptedException {
        int metaint = Integer.parseInt(q.getOrDefault("metaint", "8192"));
        int blocks = Integer.parseInt(q.getOrDefault("blocks", "0"));
        long rate = Long.parseLong(q.getOrDefault("rate", "16000"));
        out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\n" + ("shoutcast".equals(q.get("form")) ? "\r\nICY 200 OK\r\n" : "")
                + "icy-name:Radio\r\nicy-br:128\r\n" + (meta ? "icy-metaint:" + metaint + "\r\n" : "") + "\r\n").getBytes());
        String[] last = {null};
        byte[] audio = new byte[metaint];
        for (long k = 0; blocks == 0 || k < blocks; k++) {
            if (rate > 0) {
                Thread.sleep(Math.max(0, t0 + k * metaint * 1000L / rate - System.currentTimeMillis()));
            }
            for (int i = 0; i < metaint; i++) {
                audio[i] = (byte) (k * metaint + i);
            }
            out.write(audio);
            if (meta) {
                out.write(icyMeta(t0 + (rate > 0 ? (k + 1) * metaint * 1000L / rate : 0), last));
            }
            out.flush();
        }
    }

    private byte[] icyMeta(long millis, String[] last) {
        String xml = nowPlaying(millis).replace("&amp;", "igrek");
        if (xml.equals(last[0])) {
            return new byte[1];
        }
        last[0] = xml;
        byte[] text = ("StreamTitle='" + xml + "';").getBytes(StandardCharsets.ISO_8859_1);
        byte[] block = new byte[1 + (text.length + 15) / 16 * 16];
        block[0] = (byte) ((text.length + 15) / 16);
        System.arraycopy(text, 0, block, 1, text.length);
        return block;
    }

    /** A w x h PNG of one colour. */
    private static byte[] png(int w, int h, int rgb) throws IOException {
        w = Math.min(Math.max(w, 1), 400);
        h = Math.min(Math.max(h, 1), 400);
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
            for (int y = 0; y < h; y++) {
                z.write(0);
                for (int x = 0; x < w; x++) {
                    z.write(new byte[] {(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", new byte[] {0, 0, (byte) (w >> 8), (byte) w, 0, 0, (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(data.length);
        CRC32 crc = new CRC32();
        crc.update(type.getBytes());
        crc.update(data);
        d.write(type.getBytes());
        d.write(data);
        d.writeInt((int) crc.getValue());
    }
}
