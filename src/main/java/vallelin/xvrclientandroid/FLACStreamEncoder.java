package vallelin.xvrclientandroid;

/**
 * Java side of a native FLAC encoder. handleCompressedAudio forwards each compressed buffer to the
 * handler given at construction.
 */
public class FLACStreamEncoder {

    public static String libName = "LibFlacWrapper";

    static {
        // FLAC is loaded before the wrapper library that uses it. Either load failing throws when
        // the class is first used.
        System.loadLibrary("FLAC");
        System.loadLibrary(libName);
    }

    public interface CompressedAudioHandler {
        void handleCompressedAudio(byte[] buff);
    }

    CompressedAudioHandler mHandler;

    public FLACStreamEncoder(CompressedAudioHandler compressedAudioHandler) {
        mHandler = compressedAudioHandler;
    }

    public void handleCompressedAudio(byte[] buff) {
        // A null handler from the constructor throws here.
        mHandler.handleCompressedAudio(buff);
    }

    /**
     * Initialize the flac encoder with the following values
     *
     * @param sampleRate: desired audio sample rate in Hz
     * @param channels: number of audio channels (ie 1 == mono, 2 == stereo)
     * @param bitsPerSample: number of bits per sample
     * @param compressionLevel: encoder compression level
     * @param blockSize: encoder block size
     * @param outPath: desired path for outputting
     */
    public native void init(int sampleRate,
                            int channels,
                            int bitsPerSample,
                            int compressionLevel,
                            int blockSize,
                            String outPath);

    /**
     * Compresses a chunk of audio samples
     * @param buff
     */
    public native void compressChunk(short[] buff);

    /**
     * Finishes the encoder, call when done
     */
    public native void finishIt();

}
