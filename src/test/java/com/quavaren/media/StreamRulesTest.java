/*
 * Unit tests cover the stream plumbing on its own: MetadataInputStream stripping in-band metadata
 * blocks, MetadataStreamProxy relaying a station's audio over a local port, and AacExtractor
 * reading ADTS frames. The shared listener records each title with its StreamUrl value as
 * "title|url". setUp starts a fresh StreamServer, which tearDown stops.
 */
package com.quavaren.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaFormat;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import stubs.stream.StreamServer;

@RunWith(RobolectricTestRunner.class)
public class StreamRulesTest {
    private StreamServer server;
    private final List<String> titles = new ArrayList<>();
    private final MetadataInputStream.IMetadataListener listener = new MetadataInputStream.IMetadataListener() {
        @Override
        public void onMetadataReceived(String title, Map<String, String> metadata) {
            titles.add(title + "|" + metadata.get("StreamUrl"));
        }
    };

    @Before
    public void setUp() throws IOException {
        server = StreamServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds one metadata block: a length byte counting 16-byte units, then the text zero-padded
     * to that size. A 20-byte text gives (20 + 15) / 16 = 2 units and a 33-byte block, while an
     * empty text gives the single byte 0.
     */
    private static byte[] block(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        int blocks = (bytes.length + 15) / 16;
        byte[] block = Arrays.copyOf(new byte[]{(byte) blocks}, 1 + blocks * 16);
        System.arraycopy(bytes, 0, block, 1, bytes.length);
        return block;
    }

    @Test
    public void icyBlocksAreStrippedAndParsedWhateverTheReadSizes() throws IOException {
        ByteArrayOutputStream icy = new ByteArrayOutputStream();
        ByteArrayOutputStream audio = new ByteArrayOutputStream();
        String[] blocks = {"StreamTitle='Guns N' Roses - Patience';StreamUrl='http://x/1';", "",
                "StreamTitle='Hall+%26+Oates~Kiss~MUSIC~';"};
        // Each round writes 10 audio bytes, matching the metadata interval passed below, and then
        // a block. The expected audio gets the audio bytes alone.
        for (int i = 0; i < 3; i++) {
            byte[] chunk = new byte[10];
            Arrays.fill(chunk, (byte) (i + 1));
            audio.write(chunk);
            icy.write(chunk);
            icy.write(block(blocks[i]));
        }
        // Trailing audio shorter than the interval must still come through.
        icy.write(new byte[]{9, 9, 9});
        audio.write(new byte[]{9, 9, 9});
        // Reads of one to three bytes split every block and its length byte.
        InputStream trickle = new FilterInputStream(new ByteArrayInputStream(icy.toByteArray())) {
            int n = 0;

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                // The allowed sizes cycle 1, 2, 3, 1, ... whatever length the caller asks for.
                return super.read(b, off, Math.min(len, 1 + n++ % 3));
            }
        };
        MetadataInputStream in = new MetadataInputStream(trickle, listener, 10);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 7-byte buffer does not line up with the 10-byte interval either.
        byte[] buffer = new byte[7];
        int read;
        while ((read = in.read(buffer, 0, buffer.length)) >= 0) {
            out.write(buffer, 0, read);
        }
        assertArrayEquals(audio.toByteArray(), out.toByteArray());
        // The empty block adds no title. The last title is passed on raw, and its missing
        // StreamUrl shows as null.
        assertEquals(Arrays.asList("Guns N' Roses - Patience|http://x/1", "Hall+%26+Oates~Kiss~MUSIC~|null"), titles);
    }

    @Test
    public void proxyServesTheUpstreamStreamWithoutMetadata() throws IOException {
        server.setTitles("Artist A - Song A");
        MetadataStreamProxy proxy = MetadataStreamProxy.newInstance(listener);
        proxy.start();
        // The proxy takes the upstream URL as its request path.
        try (InputStream in = new URL("http://127.0.0.1:" + proxy.getListeningPort() + "/" + server.url("/plain")).openStream()) {
            byte[] audio = new byte[3 * StreamServer.META_INT];
            int done = 0;
            while (done < audio.length) {
                done += in.read(audio, done, audio.length - done);
            }
            // Frames start every 31 bytes with the 0xFF sync byte; any metadata left in the output
            // would shift later frames off that grid.
            for (int frame = 0; frame < audio.length / 31; frame++) {
                assertEquals("sync word of frame " + frame, (byte) 0xFF, audio[frame * 31]);
            }
        } finally {
            proxy.stop();
        }
        // Titles are checked only after the main looper has run what was queued on it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Artist A - Song A|"), titles);
    }

    @Test
    public void adtsHeaderGivesFormatCodecConfigAndFrameTimes() throws IOException {
        AacExtractor extractor = new AacExtractor(listener);
        extractor.setDataSource(server.url("/stream?rate=3&channels=1&crc=1&junk=5"));
        try {
            MediaFormat format = extractor.getMediaFormat();
            assertEquals(48000, format.getInteger(MediaFormat.KEY_SAMPLE_RATE));
            assertEquals(1, format.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
            ByteBuffer sample = ByteBuffer.allocate(512);
            // The first sample is 2 bytes longer than the next: the two codec-config bytes checked
            // below come before the 24-byte frame.
            assertEquals(2 + 24, extractor.readSampleData(sample, 0));
            assertEquals(0x11, sample.get(0) & 0xFF);
            assertEquals(0x88, sample.get(1) & 0xFF);
            assertEquals(0, extractor.getSampleTime());
            extractor.advance();
            assertEquals(24, extractor.readSampleData(sample, 0));
            // One frame of 1024 samples at 48000 Hz lasts about 21333.3 microseconds, and the
            // second sample's time is expected as 21334.
            assertEquals(21334, extractor.getSampleTime());
        } finally {
            extractor.release();
        }
    }
}
