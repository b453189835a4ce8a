/*
 * Acts as the microphone that Robolectric's shadow AudioRecord reads from, giving a fixed signal
 * whose every sample can be recomputed from its index. It also turns the FLAC a test server
 * received back into samples, so a test can compare what was sent with what was recorded.
 */
package vallelin.xvrclientandroid;

import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

/** Test microphone at 16 kHz: 0.5 s of silence, 0.5 s of a 1 kHz tone, then silence; and a FLAC decoder. */
class VoiceSignal implements ShadowAudioRecord.AudioRecordSource {
    static final int RATE = 16000;
    /**
     * Index of the next sample to hand out; it grows across reads, so consecutive chunks continue
     * the signal, and a new instance restarts it from silence.
     */
    private int position;

    static short sample(int i) {
        // The multiplication is done in double, so dividing by RATE keeps fractions. For example,
        // i = 8004 is 500.25 cycles in, which gives 8000·sin(π/2) = 8000.
        return i >= RATE / 2 && i < RATE ? (short) (8000 * Math.sin(2 * Math.PI * 1000 * i / RATE)) : 0;
    }

    short[] next(int size) {
        short[] chunk = new short[size];
        readInShortArray(chunk, 0, size, true);
        return chunk;
    }

    @Override
    public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
        // Every read fills all size slots and reports them as read, whatever isBlocking is; after
        // one second the signal stays silent for good.
        for (int i = 0; i < size; i++) {
            data[offset + i] = sample(position++);
        }
        return size;
    }

    /** Decodes a FLAC stream with Debian's flac into 16-bit samples. */
    static short[] decodeFlac(byte[] flac) throws Exception {
        File dir = Files.createTempDirectory("flac").toFile();
        File in = new File(dir, "in.flac");
        File out = new File(dir, "out.raw");
        Files.write(in.toPath(), flac);
        // The raw options make flac write headerless little-endian signed samples, which the
        // buffer below reads with the same byte order; -f lets it overwrite the output file.
        Process p = new ProcessBuilder("flac", "-d", "-s", "-f", "--force-raw-format", "--endian=little",
                "--sign=signed", "-o", out.getPath(), in.getPath()).inheritIO().start();
        if (p.waitFor() != 0) {
            throw new AssertionError("flac -d failed");
        }
        ByteBuffer raw = ByteBuffer.wrap(Files.readAllBytes(out.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        short[] samples = new short[raw.remaining() / 2];
        raw.asShortBuffer().get(samples);
        return samples;
    }
}
