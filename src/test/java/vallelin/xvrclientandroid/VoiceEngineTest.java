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
        final int[] stops = {0};
        vad.setListeningStatusDelegate(() -> stops[0]++);
        VoiceSignal mic = new VoiceSignal();

        for (int i = 0; i < 10; i++) {
            vad.analyzeChunk(mic.next(800));
            assertFalse(vad.isStartedSpeaking());
        }
        for (int i = 1; i <= 10; i++) {
            vad.analyzeChunk(mic.next(800));
            // 10 cycles in a 160-sample frame: bin 10 of 80, which VADAnalyzer scales to 2000 Hz.
            assertEquals(2000.0, vad.getFrames().get(0).dominantFrequencyComponent, 1e-9);
            // Every frame's mean |sample| is 5027: 100 * 5027 / 32767 = 15.34, and 50 + 3 ln 15.34.
            assertEquals(58.19, vad.getCurrentVolLevel(), 0.01);
            assertEquals(i >= 5, vad.isStartedSpeaking());
        }
        for (int i = 1; i <= 10; i++) {
            vad.analyzeChunk(mic.next(800));
            assertEquals(i == 10 ? 1 : 0, stops[0]);
        }
        assertTrue(vad.isStoppedSpeaking());
        assertFalse(vad.isStartedSpeaking());
    }

    @Test
    public void flacStreamDecodesBackToTheSamplesSent() throws Exception {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        FLACStreamEncoder encoder = new FLACStreamEncoder(stream::writeBytes);
        File copy = new File(Files.createTempDirectory("out").toFile(), "copy.flac");
        short[] sent = new short[VoiceSignal.RATE * 2 + 123];
        Random random = new Random(7);
        for (int i = 0; i < sent.length; i++) {
            sent[i] = (short) (VoiceSignal.sample(i) + random.nextInt(2001) - 1000);
        }

        encoder.init(VoiceSignal.RATE, 1, 16, 8, 800, copy.getPath());
        for (int i = 0; i < sent.length; i += 800) {
            encoder.compressChunk(Arrays.copyOfRange(sent, i, Math.min(i + 800, sent.length)));
        }
        encoder.finishIt();

        byte[] flac = stream.toByteArray();
        assertTrue(flac.length < sent.length * 2);
        assertArrayEquals(flac, Files.readAllBytes(copy.toPath()));
        assertArrayEquals(sent, VoiceSignal.decodeFlac(flac));
    }
}
