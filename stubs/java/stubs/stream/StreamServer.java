// Stand-in for the radio station servers (stream, playlists, album-art lookup, TuneGenie, Live365 metadata): in-process HTTP on 127.0.0.1.
package stubs.stream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One station on loopback. Paths:
 * /stream, /plain and /live365.com/<handle>: an endless ADTS AAC stream (44.1 kHz stereo unless the query
 * says rate=<sampling index>, channels=<n>, crc=1, junk=<bytes before the first sync word>);
 * 25 s are sent at once, then frames follow in real time. /stream and /plain (the station's
 * regular link, for the proxy path) carry ICY metadata when asked
 * ("Icy-MetaData: 1"): block k of a connection holds title k of setTitles (the last one stays).
 * <path>.pls and <path>.m3u: a playlist whose one entry is <path> on this server.
 * /art?artist=&title=: {"artwork": link} for a song among the titles, "" otherwise.
 * /tunegenie: the title now playing as a TuneGenie match; /v1/music/track/?aslg=&sslg=: its art.
 * /metadata/<handle>.json: the title now playing as Live365 metadata with the set refresh, or 503
 * while failLive365Metadata's count lasts.
 */
public class StreamServer {
    public static final int META_INT = 2048;
    private static final int BURST_SECONDS = 25;
    private static final int[] RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

    private final HttpServer _server;
    private final ExecutorService _executor = Executors.newCachedThreadPool();
    private volatile List<String> _titles = Arrays.asList("");
    private volatile String _nowPlaying;
    private volatile int _refreshSeconds = 30;
    private final AtomicInteger _metadataFailures = new AtomicInteger();
    private final AtomicInteger _openStreams = new AtomicInteger();

    private StreamServer() throws IOException {
        _server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 16);
        _server.createContext("/", this::handle);
        _server.setExecutor(_executor);
    }

    public static StreamServer start() throws IOException {
        StreamServer server = new StreamServer();
        server._server.start();
        return server;
    }

    public void stop() {
        _server.stop(0);
        _executor.shutdownNow();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + _server.getAddress().getPort() + path;
    }

    /** The titles the station plays, in order, as they go into the metadata ("Artist - Title"). */
    public void setTitles(String... titles) {
        _titles = Arrays.asList(titles);
        _nowPlaying = null;
    }

    public void setLive365Refresh(int seconds) {
        _refreshSeconds = seconds;
    }

    /** The next count Live365 metadata requests are answered 503. */
    public void failLive365Metadata(int count) {
        _metadataFailures.set(count);
    }

    /** Streams being sent to a listener that has not gone. */
    public int openStreams() {
        return _openStreams.get();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            if (path.endsWith(".pls")) {
                String entry = url(path.substring(0, path.length() - 4));
                reply(exchange, "audio/x-scpls", "[playlist]\nNumberOfEntries=1\nFile1=" + entry + "\nTitle1=Station\nLength1=-1\nVersion=2\n");
            } else if (path.endsWith(".m3u")) {
                reply(exchange, "audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1,Station\n" + url(path.substring(0, path.length() - 4)) + "\n");
            } else if (path.equals("/stream") || path.equals("/plain") || path.startsWith("/live365.com/")) {
                boolean icy = !path.startsWith("/live365.com/") && "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"));
                stream(exchange, query, icy);
            } else if (path.equals("/art")) {
                String[] song = findSong(query.get("artist"), query.get("title"));
                reply(exchange, "application/json", "{\"artwork\":\"" + (song == null ? "" : coverLink(song)) + "\"}");
            } else if (path.equals("/tunegenie")) {
                String[] song = split(nowPlaying());
                reply(exchange, "application/json", "{\"meta\":{\"base_url\":\"" + url("") + "\"},\"response\":[{\"artist\":\""
                        + song[0] + "\",\"song\":\"" + song[1] + "\",\"songlink\":\"/song/" + slug(song[1]) + "\",\"sslg\":\""
                        + slug(song[1]) + "\",\"aslg\":\"" + slug(song[0]) + "\"}]}");
            } else if (path.startsWith("/v1/music/track")) {
                reply(exchange, "application/json", "{\"response\":{\"artwork\":\"" + url("/cover/" + query.get("aslg")
                        + "-" + query.get("sslg") + ".png") + "\"}}");
            } else if (path.startsWith("/metadata/") && path.endsWith(".json") && _metadataFailures.getAndUpdate(n -> Math.max(n - 1, 0)) > 0) {
                exchange.sendResponseHeaders(503, -1);
            } else if (path.startsWith("/metadata/") && path.endsWith(".json")) {
                String[] song = split(nowPlaying());
                reply(exchange, "application/json", "{\"artist\":\"" + song[0] + "\",\"title\":\"" + song[1]
                        + "\",\"albumArt\":\"" + coverLink(song) + "\",\"refresh\":" + _refreshSeconds + "}");
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } finally {
            exchange.close();
        }
    }

    private void stream(HttpExchange exchange, Map<String, String> query, boolean icy) throws IOException {
        int rateIndex = Integer.parseInt(query.getOrDefault("rate", "4"));
        int channels = Integer.parseInt(query.getOrDefault("channels", "2"));
        boolean crc = "1".equals(query.get("crc"));
        exchange.getResponseHeaders().set("Content-Type", "audio/aac");
        if (icy) {
            exchange.getResponseHeaders().set("icy-metaint", String.valueOf(META_INT));
        }
        exchange.sendResponseHeaders(200, 0);
        IcyOutputStream out = new IcyOutputStream(exchange.getResponseBody(), icy ? META_INT : 0);
        out.write(new byte[Integer.parseInt(query.getOrDefault("junk", "0"))]);
        double frameMillis = 1024 * 1000.0 / RATES[rateIndex];
        long burst = (long) (BURST_SECONDS * 1000 / frameMillis);
        long started = System.currentTimeMillis();
        _openStreams.incrementAndGet();
        try {
            for (long frame = 0; ; frame++) {
                if (frame > burst) {
                    long due = started + (long) ((frame - burst) * frameMillis);
                    long wait = due - System.currentTimeMillis();
                    if (wait > 0) {
                        out.flush();
                        Thread.sleep(wait);
                    }
                }
                out.write(adtsFrame(frame, rateIndex, channels, crc));
            }
        } catch (InterruptedException | IOException e) {
            // Listener gone or server stopped.
        } finally {
            _openStreams.decrementAndGet();
        }
    }

    /** One AAC LC frame: a 7-byte ADTS header, a CRC when asked, and 24 bytes of payload. */
    static byte[] adtsFrame(long index, int rateIndex, int channels, boolean crc) {
        int header = crc ? 9 : 7;
        int length = header + 24;
        byte[] frame = new byte[length];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) (0xF0 | (crc ? 0 : 1));
        frame[2] = (byte) ((1 << 6) | (rateIndex << 2) | ((channels >> 2) & 1));
        frame[3] = (byte) (((channels & 3) << 6) | ((length >> 11) & 3));
        frame[4] = (byte) ((length >> 3) & 0xFF);
        frame[5] = (byte) (((length & 7) << 5) | 0x1F);
        frame[6] = (byte) 0xFC;
        for (int i = header; i < length; i++) {
            frame[i] = (byte) ((index + i) & 0x7F);
        }
        return frame;
    }

    /** Puts an ICY metadata block after every metaInt bytes when metaInt is above 0. */
    private class IcyOutputStream extends OutputStream {
        private final OutputStream _out;
        private final int _metaInt;
        private int _audioLeft;
        private int _block = 0;
        private String _lastTitle;

        IcyOutputStream(OutputStream out, int metaInt) {
            _out = out;
            _metaInt = metaInt;
            _audioLeft = metaInt;
        }

        @Override
        public void write(int b) throws IOException {
            write(new byte[]{(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] data, int offset, int length) throws IOException {
            while (length > 0) {
                int part = _metaInt > 0 ? Math.min(length, _audioLeft) : length;
                _out.write(data, offset, part);
                offset += part;
                length -= part;
                if (_metaInt > 0 && (_audioLeft -= part) == 0) {
                    writeMetadata();
                    _audioLeft = _metaInt;
                }
            }
        }

        @Override
        public void flush() throws IOException {
            _out.flush();
        }

        private void writeMetadata() throws IOException {
            List<String> titles = _titles;
            String title = titles.get(Math.min(_block++, titles.size() - 1));
            if (title.equals(_lastTitle)) {
                _out.write(0);
                return;
            }
            _lastTitle = title;
            _nowPlaying = title;
            byte[] text = ("StreamTitle='" + title + "';StreamUrl='';").getBytes(StandardCharsets.UTF_8);
            int blocks = (text.length + 15) / 16;
            _out.write(blocks);
            _out.write(Arrays.copyOf(text, blocks * 16));
        }
    }

    private String nowPlaying() {
        String title = _nowPlaying;
        return title != null ? title : _titles.get(0);
    }

    /** Artist and title of a metadata title, "Artist - Title" or "Artist~Title~...", URL-decoded. */
    private static String[] split(String title) {
        String text = decode(title);
        String[] parts = text.contains("~") ? text.split("~") : text.split(" - ", 2);
        return parts.length > 1 ? new String[]{parts[0], parts[1]} : new String[]{"", text};
    }

    private String[] findSong(String artist, String title) {
        for (String played : _titles) {
            String[] song = split(played);
            if (song[0].equalsIgnoreCase(artist) && song[1].equalsIgnoreCase(title)) {
                return song;
            }
        }
        return null;
    }

    private String coverLink(String[] song) {
        return url("/cover/" + slug(song[0]) + "-" + slug(song[1]) + ".png");
    }

    private static String slug(String text) {
        return text.toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return text;
        }
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int at = pair.indexOf('=');
                if (at > 0) {
                    query.put(decode(pair.substring(0, at)), decode(pair.substring(at + 1)));
                }
            }
        }
        return query;
    }

    private static void reply(HttpExchange exchange, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
