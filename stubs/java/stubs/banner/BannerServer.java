// Stand-in for the banner ad server: answers ad requests on loopback with a small HTML banner.
package stubs.banner;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class BannerServer {
    private final HttpServer server;
    private volatile int failWith;

    private BannerServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static BannerServer start() throws IOException {
        return new BannerServer();
    }

    /** scheme://host:port of this server. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Answers ad requests with this HTTP status from now on; 0 serves banners again. */
    public void fail(int status) {
        failWith = status;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        int status = 200;
        String body;
        if (path.equals("/ma/1.0/arj") && failWith != 0) {
            status = failWith;
            body = "ad server error";
        } else if (path.equals("/ma/1.0/arj")) {
            String landing = url() + "/landing?" + query;
            body = "<html><body style=\"margin:0\"><div onclick=\"mraid.open('" + landing + "')\""
                    + " style=\"height:50px;background:#1565c0;color:#fff\">Ad " + query + "</div></body></html>";
        } else if (path.equals("/landing")) {
            body = "<html><body>Landing page " + query + "</body></html>";
        } else {
            status = 404;
            body = "not found";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
