package com.quavaren.media;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Strips the ICY metadata blocks that a server puts after every metaInt bytes of audio. Each block
 * is one length byte (times 16) and that many bytes of "Key='value';" text; a non-empty block is
 * parsed and handed to the listener with its StreamTitle. A metaInt of 0 passes the stream through.
 */
public class MetadataInputStream extends InputStream {
    private static final Pattern FIELD = Pattern.compile("(\\w+)='(.*?)';");

    public interface IMetadataListener {
        void onMetadataReceived(String title, Map<String, String> metadata);
    }

    private final InputStream _in;
    private final IMetadataListener _listener;
    private final int _metaInt;
    private int _audioLeft;

    public MetadataInputStream(InputStream in, IMetadataListener listener, int metaInt) {
        _in = in;
        _listener = listener;
        _metaInt = metaInt;
        _audioLeft = metaInt;
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        int read;
        do {
            read = read(one, 0, 1);
        } while (read == 0);
        return read < 0 ? -1 : one[0] & 0xFF;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (length == 0) {
            return 0;
        }
        if (_metaInt > 0 && _audioLeft == 0) {
            if (!readMetadata()) {
                return -1;
            }
            _audioLeft = _metaInt;
        }
        int read = _in.read(buffer, offset, _metaInt > 0 ? Math.min(length, _audioLeft) : length);
        if (read > 0 && _metaInt > 0) {
            _audioLeft -= read;
        }
        return read;
    }

    @Override
    public void close() throws IOException {
        _in.close();
    }

    /** Reads one metadata block; false at the end of the stream. */
    private boolean readMetadata() throws IOException {
        int length = _in.read();
        if (length < 0) {
            return false;
        }
        length *= 16;
        if (length == 0) {
            return true;
        }
        byte[] block = new byte[length];
        int done = 0;
        while (done < length) {
            int read = _in.read(block, done, length - done);
            if (read < 0) {
                return false;
            }
            done += read;
        }
        String text = new String(block, StandardCharsets.UTF_8).trim();
        Map<String, String> metadata = parse(text);
        if (_listener != null && !metadata.isEmpty()) {
            String title = metadata.get("StreamTitle");
            _listener.onMetadataReceived(title != null ? title : "", metadata);
        }
        return true;
    }

    static Map<String, String> parse(String text) {
        Map<String, String> metadata = new LinkedHashMap<>();
        Matcher matcher = FIELD.matcher(text);
        while (matcher.find()) {
            metadata.put(matcher.group(1), matcher.group(2));
        }
        return metadata;
    }
}
