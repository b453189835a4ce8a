/*
 * Decodes a network audio stream on a background thread and writes the PCM to an AudioTrack, with
 * state flags shared between the caller's thread and the player thread. play starts the thread,
 * which builds an Extractor from the URL and ADTS flag given to setDataSource, configures a
 * MediaCodec from the extractor's format and runs decode until stopped, finished, failed or
 * interrupted. pause, resume, seekTo and stop only write volatile fields (notifying _lock where a
 * waiter may need waking), and the decode loop polls those fields on each pass. Listener events
 * are posted to a main-looper Handler through Callback, which drops them once _isStopped is set.
 */
package com.quavaren.media;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;

/**
 * Plays a live stream without MediaPlayer: an Extractor (AacExtractor for ADTS streams, the
 * platform's MediaExtractor otherwise) feeds a MediaCodec decoder whose output goes to an
 * AudioTrack, on a thread of its own. Listener callbacks and stream metadata are delivered on the
 * main looper, and none arrive after stop or release.
 */
public class StreamPlayer {
    private static final String TAG = StreamPlayer.class.getSimpleName();
    /**
     * Wait of 10 ms for each codec input and output dequeue, so an idle codec does not hold the
     * loop away from the stop, pause and seek flags for long.
     */
    private static final long TIMEOUT_US = 10000;
    /**
     * Cached duration that counts as a full buffer: 30 seconds in microseconds. A cached duration
     * of 15,000,000 µs reports 50 percent.
     */
    private static final long FULL_BUFFER_US = 30000000L;

    public interface StreamPlayerListener {
        void onBuffering(StreamPlayer streamPlayer);

        void onPlaying(StreamPlayer streamPlayer);

        void onCompletion(StreamPlayer streamPlayer);

        void onError(StreamPlayer streamPlayer);

        void onBufferingUpdate(StreamPlayer streamPlayer, int percent);
    }

    /**
     * Moves listener and metadata callbacks onto the main thread, whichever thread produced them.
     */
    private final Handler _handler = new Handler(Looper.getMainLooper());
    /**
     * Monitor on which the decode thread waits while paused; resume and stop notify it.
     */
    private final Object _lock = new Object();
    private StreamPlayerListener _listener;
    private String _url;
    private boolean _isAdts;
    private MetadataInputStream.IMetadataListener _metadataListener;
    private Thread _thread;
    /**
     * Written by the control methods on the caller's thread and read by the decode thread, hence
     * volatile.
     */
    private volatile boolean _isStopped = false;
    private volatile boolean _isPaused = false;
    private volatile boolean _isPlaying = false;
    private volatile long _positionUs = 0;
    /**
     * Set from KEY_DURATION when the format has one; otherwise it stays 0.
     */
    private volatile long _durationUs = 0;
    /**
     * Pending seek target in microseconds, or -1 for none; decode consumes it and resets it to -1.
     */
    private volatile long _seekUs = -1;

    public void setListener(StreamPlayerListener listener) {
        _listener = listener;
    }

    /**
     * Must be called before play, because the player thread reads these fields when it starts.
     * Only the AacExtractor path receives a MetadataForwarder, so metadataListener is called only
     * when isAdts is true.
     */
    public void setDataSource(String url, boolean isAdts, MetadataInputStream.IMetadataListener metadataListener) {
        _url = url;
        _isAdts = isAdts;
        _metadataListener = metadataListener;
    }

    /**
     * One-shot: a second call, even after stop, throws because _thread is never cleared.
     * onBuffering is posted before the thread starts, so it reaches the listener ahead of the
     * onPlaying that the thread posts later.
     */
    public void play() {
        if (_thread != null) {
            throw new IllegalStateException("StreamPlayer already started.");
        }
        post(new Callback() {
            @Override
            void run(StreamPlayerListener listener) {
                listener.onBuffering(StreamPlayer.this);
            }
        });
        _thread = new Thread("StreamPlayer") {
            @Override
            public void run() {
                playStream();
            }
        };
        _thread.start();
    }

    /**
     * Only sets the flag; decode pauses the AudioTrack and waits on its next pass, after any
     * blocking write already in progress.
     */
    public void pause() {
        _isPaused = true;
    }

    /**
     * Clears the flag under _lock so that a waiting decode thread wakes, sees the change and
     * restarts the track.
     */
    public void resume() {
        synchronized (_lock) {
            _isPaused = false;
            _lock.notifyAll();
        }
    }

    public void seekTo(int msec) {
        // Widening to long before multiplying avoids int overflow: 3,000,000 ms gives
        // 3,000,000,000 µs. A second seek before decode's next pass replaces the first.
        _seekUs = msec * 1000L;
    }

    public void seekAndPause(int msec) {
        // Decode checks the pause flag before the seek, so the seek is applied when playback is
        // resumed.
        seekTo(msec);
        pause();
    }

    public void stop() {
        // Set under _lock and notified so a paused decode thread leaves its wait; the loop then
        // exits and playStream releases codec, track and extractor.
        synchronized (_lock) {
            _isStopped = true;
            _isPlaying = false;
            _lock.notifyAll();
        }
    }

    public void release() {
        stop();
        if (_thread != null) {
            // An interrupt during _lock.wait raises InterruptedException, which playStream only
            // logs, with no onError.
            _thread.interrupt();
        }
    }

    public boolean isPlaying() {
        // Reports false while paused, even though _isPlaying stays true then.
        return _isPlaying && !_isPaused;
    }

    public int getCurrentPosition() {
        // Presentation time of the last written buffer, or the last seek target, truncated to
        // milliseconds.
        return (int) (_positionUs / 1000);
    }

    /** Live streams have no duration and report 0. */
    public int getDuration() {
        return (int) (_durationUs / 1000);
    }

    private void playStream() {
        // Runs on the player thread. Output is 16-bit PCM, mono for one channel and stereo for any
        // other count. IOException or RuntimeException posts onError, while interruption is only
        // logged; finally releases whatever was created on every path.
        Extractor extractor = _isAdts ? new AacExtractor(new MetadataForwarder()) : new PlatformExtractor();
        MediaCodec codec = null;
        AudioTrack audioTrack = null;
        try {
            extractor.setDataSource(_url);
            MediaFormat format = extractor.getMediaFormat();
            if (format.containsKey(MediaFormat.KEY_DURATION)) {
                _durationUs = format.getLong(MediaFormat.KEY_DURATION);
            }
            codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            codec.configure(format, null, null, 0);
            codec.start();
            int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            int channelMask = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) == 1
                    ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
            // The platform minimum for this rate and mask is raised to 8192 bytes when it is
            // smaller.
            int bufferSize = Math.max(AudioTrack.getMinBufferSize(sampleRate, channelMask,
                    AudioFormat.ENCODING_PCM_16BIT), 8192);
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelMask,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
            decode(extractor, codec, audioTrack);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Stream playback failed: " + e.getMessage(), e);
            post(new Callback() {
                @Override
                void run(StreamPlayerListener listener) {
                    listener.onError(StreamPlayer.this);
                }
            });
        } catch (InterruptedException e) {
            Log.d(TAG, "Stream playback interrupted.");
        } finally {
            // Cleared on every exit so isPlaying reports false once the thread has ended.
            _isPlaying = false;
            if (codec != null) {
                codec.release();
            }
            if (audioTrack != null) {
                audioTrack.release();
            }
            extractor.release();
        }
    }

    /**
     * Each pass: honour a pause, apply a pending seek, feed at most one sample to the codec, drain
     * at most one output buffer into the AudioTrack, then report buffering. Returns after posting
     * onCompletion at end of stream, and returns quietly on stop.
     */
    private void decode(Extractor extractor, MediaCodec codec, AudioTrack audioTrack) throws InterruptedException {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        boolean inputDone = false;
        int lastPercent = -1;
        while (!_isStopped) {
            if (_isPaused) {
                audioTrack.pause();
                synchronized (_lock) {
                    // Looping on the condition guards against spurious wakeups and lets stop end
                    // the wait as well as resume.
                    while (_isPaused && !_isStopped) {
                        _lock.wait();
                    }
                }
                if (_isStopped) {
                    break;
                }
                audioTrack.play();
            }
            // Read once into a local so the same value is tested and used.
            long seekUs = _seekUs;
            if (seekUs >= 0) {
                _seekUs = -1;
                extractor.seekTo(seekUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                // Flushing codec and track drops audio from before the seek; inputDone is reset so
                // feeding continues even if end of stream had already been queued.
                codec.flush();
                audioTrack.flush();
                _positionUs = seekUs;
                inputDone = false;
            }
            if (!inputDone) {
                int index = codec.dequeueInputBuffer(TIMEOUT_US);
                if (index >= 0) {
                    int size = extractor.readSampleData(codec.getInputBuffer(index), 0);
                    // A negative size means no more samples: an empty END_OF_STREAM buffer lets
                    // the codec drain and flag its last output.
                    if (size < 0) {
                        codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputDone = true;
                    } else {
                        codec.queueInputBuffer(index, 0, size, extractor.getSampleTime(), 0);
                        // A zero-size read queues an empty buffer without advancing, so the same
                        // position is read again on a later pass.
                        if (size > 0) {
                            extractor.advance();
                        }
                    }
                }
            }
            // Negative indices such as try-again or format changes are skipped; only real buffers
            // are written and released.
            int index = codec.dequeueOutputBuffer(info, TIMEOUT_US);
            if (index >= 0) {
                if (info.size > 0) {
                    ByteBuffer output = codec.getOutputBuffer(index);
                    // WRITE_BLOCKING holds this thread until the track has taken all info.size
                    // bytes, so the track's playback rate paces decoding.
                    audioTrack.write(output, info.size, AudioTrack.WRITE_BLOCKING);
                    _positionUs = info.presentationTimeUs;
                }
                codec.releaseOutputBuffer(index, false);
                // Only the first released buffer after start starts the track and posts onPlaying;
                // _isPlaying then stays true, including across pause and resume.
                if (!_isPlaying && !_isStopped) {
                    audioTrack.play();
                    _isPlaying = true;
                    post(new Callback() {
                        @Override
                        void run(StreamPlayerListener listener) {
                            listener.onPlaying(StreamPlayer.this);
                        }
                    });
                }
                // Checked after the buffer is written and released, so the final audio reaches the
                // track before onCompletion.
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    post(new Callback() {
                        @Override
                        void run(StreamPlayerListener listener) {
                            listener.onCompletion(StreamPlayer.this);
                        }
                    });
                    return;
                }
            }
            long cached = extractor.getCachedDuration();
            // A negative cached duration counts as 0. For example 45,000,000 µs gives 150, clamped
            // to 100.
            final int percent = cached < 0 ? 0 : (int) Math.min(100, cached * 100 / FULL_BUFFER_US);
            // Posted only when the percent changes, not on every pass.
            if (percent != lastPercent) {
                lastPercent = percent;
                post(new Callback() {
                    @Override
                    void run(StreamPlayerListener listener) {
                        listener.onBufferingUpdate(StreamPlayer.this, percent);
                    }
                });
            }
        }
    }

    /**
     * Reads _listener when it runs on the main thread, so events queued before stop are dropped
     * and a listener set after posting still receives them.
     */
    private abstract class Callback implements Runnable {
        abstract void run(StreamPlayerListener listener);

        @Override
        public void run() {
            if (!_isStopped && _listener != null) {
                run(_listener);
            }
        }
    }

    private void post(Runnable runnable) {
        _handler.post(runnable);
    }

    /**
     * AacExtractor may call this from the player thread; the event is reposted to the main looper
     * and dropped if the player has stopped by the time it runs.
     */
    private class MetadataForwarder implements MetadataInputStream.IMetadataListener {
        @Override
        public void onMetadataReceived(final String title, final Map<String, String> metadata) {
            if (_metadataListener != null) {
                _handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!_isStopped) {
                            _metadataListener.onMetadataReceived(title, metadata);
                        }
                    }
                });
            }
        }
    }

    /** The platform's demuxer, reading the first audio track of the URL. */
    private static class PlatformExtractor implements Extractor {
        private final MediaExtractor _extractor = new MediaExtractor();
        private MediaFormat _format;

        @Override
        public void setDataSource(String uri) throws IOException {
            _extractor.setDataSource(uri);
            // The first track whose MIME starts with "audio/" is selected, and its format is the
            // one playStream configures the codec with.
            for (int i = 0; i < _extractor.getTrackCount(); i++) {
                MediaFormat format = _extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) {
                    _extractor.selectTrack(i);
                    _format = format;
                    return;
                }
            }
            // Reaches playStream as an IOException and is reported through onError.
            throw new IOException("No audio track in " + uri);
        }

        @Override
        public MediaFormat getMediaFormat() {
            return _format;
        }

        @Override
        public int readSampleData(ByteBuffer target, int offset) {
            return _extractor.readSampleData(target, offset);
        }

        @Override
        public long getSampleTime() {
            return _extractor.getSampleTime();
        }

        @Override
        public boolean advance() {
            return _extractor.advance();
        }

        @Override
        public long getCachedDuration() {
            return _extractor.getCachedDuration();
        }

        @Override
        public void seekTo(long timeUs, int mode) {
            _extractor.seekTo(timeUs, mode);
        }

        @Override
        public void release() {
            _extractor.release();
        }
    }
}
