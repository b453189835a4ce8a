package com.quavaren.media;

import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The part of MediaExtractor that StreamPlayer uses, so a stream can be demuxed by our own code
 * (AacExtractor) or by the platform.
 */
public interface Extractor {
    void setDataSource(String uri) throws IOException;

    MediaFormat getMediaFormat();

    /** Copies the current sample into target at offset; returns its size, or -1 at the end. */
    int readSampleData(ByteBuffer target, int offset);

    /** Presentation time of the current sample in microseconds, or -1 at the end. */
    long getSampleTime();

    boolean advance();

    /** Microseconds of media buffered ahead, or -1 when unknown. */
    long getCachedDuration();

    void seekTo(long timeUs, int mode);

    void release();
}
