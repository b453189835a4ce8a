/*
 * Streams ADTS-framed AAC audio over HTTP, asking the server for inline ICY metadata, and hands
 * the raw frames to a caller through the Extractor interface. setDataSource must run first. It
 * opens the connection and reads the first frame, prefixed with a 2-byte codec config built from
 * its header. It then sizes a bounded frame queue from the frame duration and starts a network
 * thread that fills the queue, blocking until about 20 seconds are buffered. The caller then
 * alternates readSampleData and getSampleTime with advance, and release stops the thread and drops
 * both queues.
 */
package com.quavaren.media;

import android.annotation.TargetApi;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

public class AacExtractor implements Extractor, MetadataInputStream.IMetadataListener {
    private static final String TAG = AacExtractor.class.getSimpleName();

    /**
     * Indexed by the 4-bit sampling index from the first ADTS header; indexes 13 to 15 are
     * rejected in readNextFrameHeader.
     */
    private static final int[] SAMPLE_RATE_TABLE = {
            96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

    private final MetadataInputStream.IMetadataListener _metadataListener;
    private final OkHttpClient _httpClient;
    /**
     * Holds the 2-byte codec config written once by readNextFrameHeader and copied ahead of the
     * first frame's body.
     */
    private byte[] _nextHeader = new byte[2];
    private Call _call;
    private InputStream _inputStream;
    /**
     * Counts frames queued so far; the network thread increments it, and onMetadataReceived reads
     * it to timestamp metadata.
     */
    private AtomicLong _nextFrameIndex = new AtomicLong(0);
    /**
     * Replaced by the value derived from the first header's sample rate before the water marks are
     * computed.
     */
    private long _frameMicros = 46440L;
    private LinkedBlockingQueue<Frame> _frameQueue;
    private LinkedBlockingQueue<MetaData> _metaQueue;
    /**
     * The frame that readSampleData returns; null marks end of stream, making both readSampleData
     * and getSampleTime return -1.
     */
    private Frame _nextFrame;
    private MetaData _nextMetaData;
    private MediaFormat _mediaFormat;
    private int _lowWaterCount, _initialWaterCount;

    private static class Frame {
        public final byte[] data;
        public final int size;
        public final long time;

        public Frame(byte[] data, int size, long time) {
            this.data = data;
            this.size = size;
            this.time = time;
        }
    }

    private static class MetaData {
        public final String title;
        public final Map<String, String> data;
        public final long time;

        public MetaData(String title, Map<String, String> data, long time) {
            this.title = title;
            this.data = data;
            this.time = time;
        }
    }

    public AacExtractor(MetadataInputStream.IMetadataListener metadataListener) {
        _metadataListener = metadataListener;
        _httpClient = new OkHttpClient();
        _metaQueue = new LinkedBlockingQueue<>();
        Log.d(TAG, "Created " + toString());
    }

    @Override
    public void setDataSource(String uri) throws IOException {
        // TODO: Currently assumes ADTS headers and MPEG-4 profile
        Request request = new Request.Builder().url(uri).addHeader("icy-metadata", "1").build();
        _call = _httpClient.newCall(request);
        Response response = _call.execute();
        if (!response.isSuccessful()) {
            response.body().close();
            throw new IOException(response.code() + " " + response.message());
        }

        // The server's metadata interval goes to MetadataInputStream, which reports each block
        // back through onMetadataReceived; "0" is used when the header is absent.
        int metaInt = Integer.parseInt(response.header("icy-metaint", "0"));
        _inputStream = new MetadataInputStream(response.body().byteStream(), this, metaInt);

        // Find the first frame.
        int bodySize = readNextFrameHeader();
        byte[] frame = new byte[bodySize];
        System.arraycopy(_nextHeader, 0, frame, 0, 2);
        if (!readFully(_inputStream, frame, 2, bodySize - 2)) throw new IOException("End of stream before first frame.");
        _nextFrame = new Frame(frame, frame.length, 0);
        // The first frame takes index 0 with time 0, so queued frames start at index 1.
        _nextFrameIndex.set(1);

        // Initialize buffer water marks and start buffering. Low mark 10 seconds, initial 20 seconds, 30 seconds max.
        // TODO: Make water marks public interval configurable
        _lowWaterCount = (int)(10000000 / _frameMicros) + 1;
        int highWaterCount = (int)(30000000 / _frameMicros) + 1;
        _initialWaterCount = (int)(20000000 / _frameMicros) + 1;
        Log.d(TAG, "WATER COUNTS: " + _lowWaterCount + ", " + _initialWaterCount + ", " + highWaterCount);
        _frameQueue = new LinkedBlockingQueue<>(highWaterCount);
        _networkThread.start();

        // Wait until we have the initial buffer before returning.
        try {
            // Polls every 50 ms; if the network thread ends first, through end of stream or an
            // IOException, setup fails rather than waiting forever.
            while (_frameQueue.size() < _initialWaterCount) {
                Thread.sleep(50);
                if (!_networkThread.isAlive()) throw new IOException("Unable to buffer initial data.");
            }
        } catch (InterruptedException ie) {
            throw new IOException("Unexpected interruption while buffering initial data.");
        }
    }

    private final Thread _networkThread = new Thread("AacExtractor Network Thread") {
        @Override
        public void run() {
            try {
                while (!interrupted()) {
                    // Wait for some of the buffer to drain.
                    if (_frameQueue.remainingCapacity() == 0) sleep(50);

                    // Read and add the next frame.
                    int bodySize = readNextFrameHeader();
                    byte[] frame = new byte[bodySize];
                    // End of stream ends the thread quietly; advance then drains what is left and
                    // reports the end.
                    if (!readFully(_inputStream, frame, 0, frame.length)) return;
                    // release may already have nulled the queue, so the frame is dropped instead
                    // of being queued.
                    if (interrupted() || _frameQueue == null) return;
                    // Each frame is stamped with index times frame duration, e.g. index 2 at 44100
                    // Hz gives 46440 µs.
                    _frameQueue.put(new Frame(frame, frame.length, _frameMicros * _nextFrameIndex.getAndIncrement()));
                }
            } catch (InterruptedException ie) {
                Log.w(TAG, "InterruptedException in network thread.", ie);

            } catch (IOException io) {
                Log.w(TAG, "IOException in network thread: " + io.getMessage(), io);
            }
        }
    };

    @Override
    public MediaFormat getMediaFormat() {
        if (_mediaFormat == null) throw new IllegalStateException("Cannot get media format before setDataSource completes.");
        return _mediaFormat;
    }

    @Override
    public int readSampleData(ByteBuffer target, int offset) {
        if (_nextFrame == null) return -1;

        // Dispatch metadata
        if (_metadataListener != null) {
            if (_nextMetaData == null) {
                _nextMetaData = _metaQueue.poll();
            }
            if (_nextMetaData != null && _nextMetaData.time <= _nextFrame.time) {
                _metadataListener.onMetadataReceived(_nextMetaData.title, _nextMetaData.data);
                _nextMetaData = _metaQueue.poll();
            }
        }

        ((Buffer) target).position(offset);
        // Returns 0 without writing when the frame does not fit, leaving _nextFrame in place for a
        // retry.
        if (target.remaining() < _nextFrame.size) {
            Log.w(TAG, "Overflow Situation: offset=" + offset + ", remaining=" + target.remaining() + ", frame="+_nextFrame.size);
            return 0;
        }
        target.put(_nextFrame.data, 0, _nextFrame.size);
        ((Buffer) target).limit(offset + _nextFrame.size);
        return _nextFrame.size;
    }

    @Override
    public long getSampleTime() {
        return _nextFrame == null ? -1 : _nextFrame.time;
    }

    @Override
    public boolean advance() {
        // Below about 10 seconds of frames, playback blocks until the queue climbs back to the
        // initial mark or the network thread has stopped.
        if (_frameQueue.size() < _lowWaterCount && _networkThread.isAlive()) {
            // Drained to below water mark. Pause for more data.
            Log.d(TAG, "At low water threshold. Buffering.");
            try {
                while (_frameQueue.size() < _initialWaterCount && _networkThread.isAlive()) {
                    Thread.sleep(50);
                }
            } catch (InterruptedException ie) {
                Log.w(TAG, "InterruptedException while buffering.", ie);
            }
        }
        // An empty queue here means the network thread has stopped, so the stream has ended.
        if (_frameQueue.size() > 0) {
            try {
                _nextFrame = _frameQueue.take();
                return true;
            } catch (InterruptedException ie) {
                Log.e(TAG, "InterruptedException taking next frame.", ie);
            }
        }
        _nextFrame = null;
        return false;
    }

    @Override
    public long getCachedDuration() {
        // For example 431 queued frames at 23220 µs report about 10 seconds; -1 before
        // setDataSource has created the queue.
        return _frameQueue != null ? _frameMicros * _frameQueue.size() : -1;
    }

    @Override
    public void seekTo(long timeUs, int mode) {
        // Not supported.
    }

    @Override
    public void release() {
        // Interrupting first makes a sleeping or blocked put throw, ending the loop.
        _networkThread.interrupt();
        try {
            // The wait is bounded at 100 ms, so the thread may still be blocked in a read
            // afterwards; cancelling the call below closes the connection, which ends that read.
            _networkThread.join(100);
        } catch (InterruptedException ie) {
            // Ignore
        }
        if (_call != null) {
            _call.cancel();
        }
        if (_frameQueue != null) {
            _frameQueue.clear();
            _frameQueue = null;
        }
        _metaQueue.clear();
        Log.d(TAG, "Released " + toString());
    }

    @Override
    public void onMetadataReceived(String title, Map<String, String> metadata) {
        Log.d(TAG, "onMetadataReceived: " + title);
        if (_metadataListener != null) {
            // Stamped with the time of the next frame to be queued, so the listener is called when
            // playback reaches that frame rather than on arrival.
            _metaQueue.offer(new MetaData(title, metadata, _frameMicros * _nextFrameIndex.get()));
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private int readNextFrameHeader() throws IOException {
        BitStreamReader header = new BitStreamReader(readNextHeader());
                                                       // aaaaaaaa aaaabccd eeffffgh hhijklmm mmmmmmmm mmmooooo oooooopp
                                  header.readbits(12); // aaaaaaaa aaaa____ ________ ________ ________ ________ ________
                                  header.readbits(3);  // ________ ____bcc_ ________ ________ ________ ________ ________
        int protectionAbsent    = header.readbits(1);  // ________ _______d ________ ________ ________ ________ ________
        int profile             = header.readbits(2);  // ________ ________ ee______ ________ ________ ________ ________
        int samplingIndex       = header.readbits(4);  // ________ ________ __ffff__ ________ ________ ________ ________
                                  header.readbits(1);  // ________ ________ ______g_ ________ ________ ________ ________
        int channelConfig       = header.readbits(3);  // ________ ________ _______h hh______ ________ ________ ________
                                  header.readbits(4);  // ________ ________ ________ __ijkl__ ________ ________ ________
        int frameLength         = header.readbits(13); // ________ ________ ________ ______mm mmmmmmmm mmm_____ ________
                                  header.readbits(11); // ________ ________ ________ ________ ________ ___ooooo oooooo__
                                  header.readbits(2);  // ________ ________ ________ ________ ________ ________ ______pp
        int bodySize;
        
        // A protection-absent bit of 0 means a 16-bit CRC follows the 7 header bytes, and
        // frameLength counts it too.
        if (protectionAbsent == 0) {
            // Read and ignore the 16-bit CRC if present.
            if (_inputStream.skip(2) !=  2) throw new IOException("End of stream reached before end of header.");
            bodySize            = frameLength - 9; // 7 byte header + 2 byte CRC.
        } else {
            // For example frameLength 371 without CRC gives a 364-byte body.
            bodySize            = frameLength - 7; // 7 byte header.
        }
        if (bodySize < 0) throw new IOException("Invalid frame length: " + frameLength);

        // Only the first header sets the format; later headers only supply lengths and the CRC
        // flag.
        if (_mediaFormat == null) {
            if (samplingIndex >= SAMPLE_RATE_TABLE.length) throw new IOException("Invalid frequency index: " + samplingIndex);
            int sampleRate = SAMPLE_RATE_TABLE[samplingIndex];
            _mediaFormat = MediaFormat.createAudioFormat("audio/mp4a-latm", sampleRate, channelConfig);
            // 44100 Hz gives (1024000000 + 44099) / 44100 = 23220 µs per 1024-sample frame.
            _frameMicros = (1024000000L + (sampleRate - 1)) / sampleRate; // Round up
            // Build the 2-byte codec config that is placed ahead of the first frame.
            // AAAAABBB BCCCC___
            _nextHeader[0] = (byte)( (((profile + 1) & 0x1F) << 3) | ( samplingIndex & 0xF) >> 1 );
            _nextHeader[1] = (byte)( (samplingIndex & 1) << 7 | (channelConfig & 0xF) << 3);
            bodySize += 2; // Room for the codec config.
        }
        return bodySize;
    }

    private byte[] readNextHeader() throws IOException {
        byte[] buffer = new byte[7]; // 7 byte ADTS header without CRC.
        if (!readFully(_inputStream, buffer, 0, 2)) throw new IOException("End of stream reached before finding sync word.");
        int syncPos = 1;
        // Slides a 2-byte window one byte at a time until the top 12 bits are all ones, throwing
        // after 1024 extra bytes.
        while ((buffer[0] & 0xFF) != 0xFF || (buffer[1] & 0xF0) != 0xF0) {
            if (syncPos > 1024) throw new IOException("Sync word not found in 1024 bytes.");
            buffer[0] = buffer[1];
            if (!readFully(_inputStream, buffer, 1, 1)) throw new IOException("End of stream reached before finding sync word.");
            ++syncPos;
        }
        // The remaining 5 header bytes follow the sync bytes, filling the 7-byte buffer parsed by
        // readNextFrameHeader.
        if (!readFully(_inputStream, buffer, 2, 5)) throw new IOException("End of stream reached while reading header.");
        return buffer;
    }

    private static boolean readFully (InputStream in, byte[] target, int offset, int length) throws IOException {
        int read;
        // Loops on short reads, including reads of 0, and stops when a read fills the rest or
        // returns -1; a length of 0 returns true at once.
        while ((read = in.read(target, offset, length)) >= 0 && read < length) {
            offset += read;
            length -= read;
        }
        return read >= 0;
    }
}
