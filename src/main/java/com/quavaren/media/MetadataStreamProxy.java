/*
 * Runs a small HTTP server on a free loopback port. start opens the socket and an accept thread,
 * and each accepted connection gets its own thread running serve. serve reads the request line,
 * fetches the URL that follows the leading slash, and copies the body through MetadataInputStream,
 * which calls back this object with each title. Those callbacks are reposted to the main looper
 * for the wrapped listener. stop closes the socket, which ends the accept loop; client threads
 * already serving keep going until their streams end or fail.
 */
package com.quavaren.media;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * A loopback HTTP proxy for players that cannot handle ICY metadata: a request for
 * "/<upstream url>" is fetched with "Icy-MetaData: 1", and the audio is served with the metadata
 * blocks stripped. The titles go to the listener on the main looper.
 */
public class MetadataStreamProxy implements MetadataInputStream.IMetadataListener {
    private static final String TAG = MetadataStreamProxy.class.getSimpleName();

    private final MetadataInputStream.IMetadataListener _listener;
    /**
     * Metadata callbacks arrive on client threads; posting through this handler moves them to the
     * main thread.
     */
    private final Handler _handler = new Handler(Looper.getMainLooper());
    /**
     * Together with _acceptThread, touched only inside synchronized methods.
     */
    private ServerSocket _serverSocket;
    private Thread _acceptThread;

    private MetadataStreamProxy(MetadataInputStream.IMetadataListener listener) {
        _listener = listener;
    }

    public static MetadataStreamProxy newInstance(MetadataInputStream.IMetadataListener listener) {
        return new MetadataStreamProxy(listener);
    }

    public synchronized void start() throws IOException {
        final ServerSocket serverSocket = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
        _serverSocket = serverSocket;
        _acceptThread = new Thread("MetadataStreamProxy") {
            @Override
            public void run() {
                // Tests the thread's own socket, not the field, so the loop follows the socket it
                // was started with.
                while (!serverSocket.isClosed()) {
                    try {
                        final Socket client = serverSocket.accept();
                        new Thread("MetadataStreamProxy client") {
                            @Override
                            public void run() {
                                serve(client);
                            }
                        }.start();
                    } catch (IOException e) {
                        // Closing the socket in stop makes accept throw; that expected case is not
                        // logged.
                        if (!serverSocket.isClosed()) {
                            Log.w(TAG, "Accept failed: " + e.getMessage(), e);
                        }
                    }
                }
            }
        };
        _acceptThread.start();
    }

    public synchronized boolean isAlive() {
        // False before start, after stop, or once the accept thread has ended.
        return _serverSocket != null && !_serverSocket.isClosed() && _acceptThread.isAlive();
    }

    public synchronized int getListeningPort() {
        return _serverSocket != null ? _serverSocket.getLocalPort() : -1;
    }

    public synchronized void stop() {
        if (_serverSocket != null) {
            try {
                _serverSocket.close();
            } catch (IOException e) {
                Log.w(TAG, "Close failed: " + e.getMessage(), e);
            }
            // With the field null, isAlive and getListeningPort report the proxy as stopped.
            _serverSocket = null;
        }
    }

    @Override
    public void onMetadataReceived(final String title, final Map<String, String> metadata) {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                _listener.onMetadataReceived(title, metadata);
            }
        });
    }

    private void serve(Socket client) {
        HttpURLConnection connection = null;
        try {
            InputStream request = client.getInputStream();
            String requestLine = readLine(request);
            // Skip the request headers.
            while (!readLine(request).isEmpty()) {
            }
            String[] parts = requestLine.split(" ");
            OutputStream out = client.getOutputStream();
            if (parts.length < 2 || parts[1].length() < 2) {
                out.write("HTTP/1.0 400 Bad Request\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            connection = (HttpURLConnection) new URL(parts[1].substring(1)).openConnection();
            // Asks upstream to interleave ICY metadata; the icy-metaint response header gives the
            // interval.
            connection.setRequestProperty("Icy-MetaData", "1");
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                out.write(("HTTP/1.0 " + code + " Upstream Error\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                return;
            }
            // A missing or non-numeric header gives 0, and MetadataInputStream then passes the
            // body through unchanged.
            int metaInt = connection.getHeaderFieldInt("icy-metaint", 0);
            String contentType = connection.getContentType();
            // HTTP/1.0 with Connection: close and no Content-Length, so the body ends when the
            // socket closes.
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: " + (contentType != null ? contentType : "audio/mpeg")
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            InputStream audio = new MetadataInputStream(connection.getInputStream(), this, metaInt);
            byte[] buffer = new byte[8192];
            int read;
            // Copies until MetadataInputStream returns -1 at the end of the upstream body.
            while ((read = audio.read(buffer, 0, buffer.length)) >= 0) {
                out.write(buffer, 0, read);
            }
            out.flush();
        } catch (IOException e) {
            // A player hanging up shows up here as an IOException, logged only at debug level.
            Log.d(TAG, "Proxy connection ended: " + e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            try {
                client.close();
            } catch (IOException e) {
                // Already closed
            }
        }
    }

    /**
     * Each byte becomes one char, CR is dropped, and LF ends the line, so "GET / HTTP/1.1\r\n"
     * gives "GET / HTTP/1.1". A stream that ends mid-line returns the partial text. A stream that
     * ends before any byte throws, which also ends the header-skipping loop.
     */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') {
            if (c != '\r') {
                line.append((char) c);
            }
        }
        if (c < 0 && line.length() == 0) {
            throw new IOException("Connection closed before request ended");
        }
        return line.toString();
    }
}
