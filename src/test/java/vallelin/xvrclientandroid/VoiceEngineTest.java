/*
 * Tests three parts of the voice client on samples from VoiceSignal: VADAnalyzer turning speech on
 * and off across 800-sample chunks, DefaultXVRStreamAnalyzer judging speech start and end from
 * volume levels, and FLACStreamEncoder producing a stream that decodes back to the exact input.
 * The tests share no state, and each builds its own analyzer or encoder.
 */
package vallelin.xvrclientandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

// Robolectric, so the native encoder loads in the same class loader as the engine test's.
@RunWith(RobolectricTestRunner.class)
public class VoiceEngineTest {

    @Test
    public void vadStartsAfterFiveSpeechChunksAndStopsAfterTenSilent() {
        VADAnalyzer vad = new VADAnalyzer();
        vad.setSampleRate(VoiceSignal.RATE);
        vad.setFThresh(45);
        vad.setSThresh(5);
        vad.setEThresh(2);
        // A one-element array lets the lambda count stop callbacks, since a captured local cannot
        // be reassigned.
        final int[] stops = {0};
        vad.setListeningStatusDelegate(() -> stops[0]++);
        VoiceSignal mic = new VoiceSignal();

        // Each 800-sample chunk holds five 160-sample frames, and the first ten chunks never start
        // speech.
        for (int i = 0; i < 10; i++) {
            vad.analyzeChunk(mic.next(800));
            assertFalse(vad.isStartedSpeaking());
        }
        for (int i = 1; i <= 10; i++) {
            vad.analyzeChunk(mic.next(800));
            // 10 cycles in a 160-sample frame: bin 10 of 100 Hz each (16000 / 160), the tone's 1000 Hz.
            assertEquals(1000.0, vad.getFrames().get(0).dominantFrequencyComponent, 1e-9);
            // Every frame's mean |sample| is 5027: 100 * 5027 / 32767 = 15.34, and 50 + 3 ln 15.34.
            assertEquals(58.19, vad.getCurrentVolLevel(), 0.01);
            // Speech turns on at the fifth of these chunks and stays on.
            assertEquals(i >= 5, vad.isStartedSpeaking());
        }
        for (int i = 1; i <= 10; i++) {
            vad.analyzeChunk(mic.next(800));
            // The stop delegate fires exactly once, on the tenth of these chunks, and not before.
            assertEquals(i == 10 ? 1 : 0, stops[0]);
        }
        assertTrue(vad.isStoppedSpeaking());
        // Stopping also clears the started flag.
        assertFalse(vad.isStartedSpeaking());
    }

    @Test
    public void thresholdAnalyzerHearsTheToneStartAndSilenceEndSpeech() {
        // Speech starts when more than 2 of the last 5 levels pass 10, and ends when none passes 5.
        DefaultXVRStreamAnalyzer analyzer = new DefaultXVRStreamAnalyzer(5, 5, 0, 10, 5, 2);
        short[] tone = new short[800];
        for (int i = 0; i < tone.length; i++) {
            tone[i] = VoiceSignal.sample(VoiceSignal.RATE / 2 + i);
        }
        analyzer.analyzeChunk(tone);
        // The tone's peak, 8000 of 32768, on the 0-100 scale.
        assertEquals(24, analyzer.getCurrentVolLevel(), 0);
        // The index passed is that of the chunk's last sample, 799, as in the silent check below.
        analyzer.determineIfSpeechStarted(tone.length - 1);
        assertTrue(analyzer.isStartedSpeaking());

        analyzer.analyzeChunk(new short[800]);
        assertEquals(0, analyzer.getCurrentVolLevel(), 0);
        analyzer.determineIfSpeechEnded(799);
        assertTrue(analyzer.isStoppedSpeaking());
    }

    @Test
    public void flacStreamDecodesBackToTheSamplesSent() throws Exception {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        FLACStreamEncoder encoder = new FLACStreamEncoder(stream::writeBytes);
        File copy = new File(Files.createTempDirectory("out").toFile(), "copy.flac");
        // Two seconds plus 123 samples, so 32123 samples make 40 full 800-sample chunks and a last
        // one of 123.
        short[] sent = new short[VoiceSignal.RATE * 2 + 123];
        Random random = new Random(7);
        for (int i = 0; i < sent.length; i++) {
            // The fixed seed makes the noise, between -1000 and 1000 from nextInt(2001) - 1000,
            // the same on every run.
            sent[i] = (short) (VoiceSignal.sample(i) + random.nextInt(2001) - 1000);
        }

        encoder.init(VoiceSignal.RATE, 1, 16, 8, 800, copy.getPath());
        for (int i = 0; i < sent.length; i += 800) {
            encoder.compressChunk(Arrays.copyOfRange(sent, i, Math.min(i + 800, sent.length)));
        }
        // The stream is read only after finishIt, once every chunk has been compressed.
        encoder.finishIt();

        byte[] flac = stream.toByteArray();
        // Raw 16-bit samples take two bytes each, 64246 bytes here, so the stream must be smaller
        // than that.
        assertTrue(flac.length < sent.length * 2);
        // The encoder must write the same bytes to its callback and to the file path given to
        // init.
        assertArrayEquals(flac, Files.readAllBytes(copy.toPath()));
        assertArrayEquals(sent, VoiceSignal.decodeFlac(flac));
    }
}
