// Stand-in for the XVR voice-recognition server: takes the audio POST, recognises nothing, answers the phrase it was given.
package stubs.xvr;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Objects;

/**
 * Listens on 127.0.0.1 at a free port. Each POST's body is read whole and kept with its headers;
 * the reply is {"recognition":{"nbest":[{"text":phrase,"confidence":n}]}} when the body is a FLAC
 * stream with audio frames after its header and the phrase is one of the request's comma-separated
 * Phrases, else an empty nbest list.
 */
public class VoiceServer {

    private final HttpServer server;
    private volatile String phrase;
    private volatile int confidence;
    private volatile byte[] lastAudio;
    private volatile Headers lastHeaders;
    private volatile int requests;

    public VoiceServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        server.start();
    }

    /** The URL to give XappAds.setXvrServer. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The phrase the next replies carry, with its confidence (0-100); null for no result. */
    public void setReply(String phrase, int confidence) {
        this.phrase = phrase;
        this.confidence = confidence;
    }

    public byte[] getLastAudio() {
        return lastAudio;
    }

    public Headers getLastHeaders() {
        return lastHeaders;
    }

    public int getRequestCount() {
        return requests;
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return;
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        lastHeaders = exchange.getRequestHeaders();
        lastAudio = body.toByteArray();
        requests++;
        String recognized = phrase;
        if (!isFlacWithFrames(lastAudio) || !Arrays.asList(Objects.toString(lastHeaders.getFirst("Phrases"), "").split(",")).contains(recognized)) {
            recognized = null;
        }
        String nbest = recognized == null ? "" : "{\"text\":\"" + recognized.replace("\\", "\\\\").replace("\"", "\\\"")
                + "\",\"confidence\":" + confidence + "}";
        byte[] reply = ("{\"recognition\":{\"nbest\":[" + nbest + "]}}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, reply.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply);
        out.close();
    }

    /** "fLaC", metadata blocks up to the one marked last, then a frame's sync code (0xFFF8 or 0xFFF9). */
    private static boolean isFlacWithFrames(byte[] audio) {
        if (audio.length < 4 || !"fLaC".equals(new String(audio, 0, 4, StandardCharsets.US_ASCII))) {
            return false;
        }
        int at = 4;
        boolean last = false;
        while (!last && at + 4 <= audio.length) {
            last = (audio[at] & 0x80) != 0;
            at += 4 + ((audio[at + 1] & 0xff) << 16 | (audio[at + 2] & 0xff) << 8 | (audio[at + 3] & 0xff));
        }
        return last && at + 2 <= audio.length && (audio[at] & 0xff) == 0xff && (audio[at + 1] & 0xfe) == 0xf8;
    }
}
