package vallelin.xvrclientandroid;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;

import vallelin.xvrclientandroid.structures.AudioStream;
import vallelin.xvrclientandroid.structures.ListeningStatusDelegate;
import vallelin.xvrclientandroid.structures.SpeechNotificationDelegate;
import vallelin.xvrclientandroid.structures.SpeechRecognizer;

/**
 * Speech recognizer that streams microphone audio to the XVR voice server.
 *
 * startListening plays the cue tone, then reads the microphone in chunks on its own thread.
 * VADAnalyzer finds the start and the end of speech; audio from the first chunk on is written to
 * XVRNetworkUtils (FLAC when compression is on), which buffers it until the request is set up at
 * the start of speech. At the end of speech, or once maxSpeechDuration ms of audio have been read,
 * the server's reply goes to handleResults. The delegate hears everything through the notification
 * handler, except playCueTone, which blocks on the listening thread.
 */
public class XVRRecognizer implements SpeechRecognizer {

    private int sampleRate;
    private int maxSpeechDuration;
    private int frequencyThreshold;
    private int flatnessThreshold;
    private int energyThreshold;
    private int compressionLevel;
    private int chunkSize;
    private int streamChunkSize;
    private Context ctx;

    private String[] grammar = new String[0];
    private Handler notificationHandler;
    private String adUrl;
    private String xvrServer;
    private String adUserAudioRoute;
    private String requestKey;
    private boolean applyCompression;
    private String outPath;
    private Thread.UncaughtExceptionHandler uncaughtExceptionHandler;
    private SpeechNotificationDelegate delegate;

    private AudioStream audioStream;
    private VADAnalyzer analyzer;
    private XVRNetworkUtils networkUtils = new XVRNetworkUtils();
    private FLACStreamEncoder encoder;
    private Thread worker;

    private volatile float lastVolumeLevel;
    private volatile boolean canceled;
    private volatile boolean stopped;
    private volatile boolean stopRequested;
    private volatile boolean speechStopped;
    private long responseTime;

    /**
     * @param sampleRate microphone sample rate in Hz
     * @param maxSpeechDuration most audio read for one recognition, in ms
     * @param frequencyThreshold VADAnalyzer's dominant frequency threshold, Hz above its minimum
     * @param flatnessThreshold VADAnalyzer's spectral flatness threshold, dB above its minimum
     * @param energyThreshold VADAnalyzer's frame energy threshold, on its 0-100 scale
     * @param compressionLevel FLAC compression level, 0-8
     * @param chunkDuration length of each microphone chunk in ms, also the FLAC block length
     * @param streamChunkSize HTTP chunk size of the upload, in bytes
     */
    public XVRRecognizer(int sampleRate, int maxSpeechDuration, int frequencyThreshold, int flatnessThreshold,
                         int energyThreshold, int compressionLevel, int chunkDuration, int streamChunkSize,
                         Context ctx) {
        this.sampleRate = sampleRate;
        this.maxSpeechDuration = maxSpeechDuration;
        this.frequencyThreshold = frequencyThreshold;
        this.flatnessThreshold = flatnessThreshold;
        this.energyThreshold = energyThreshold;
        this.compressionLevel = compressionLevel;
        this.chunkSize = sampleRate * chunkDuration / 1000;
        this.streamChunkSize = streamChunkSize;
        this.ctx = ctx;
    }

    public void setGrammar(String[] phrases) {
        grammar = phrases;
    }

    public void setNotificationHandler(Handler handler) {
        notificationHandler = handler;
    }

    public void setAdUrl(String adUrl) {
        this.adUrl = adUrl;
    }

    public void setXvrServer(String xvrServer) {
        this.xvrServer = xvrServer;
    }

    public void setAdUserAudioRoute(String audioRoute) {
        adUserAudioRoute = audioRoute;
    }

    public void setRequestKey(String requestKey) {
        this.requestKey = requestKey;
    }

    /**
     * With compression on, audio is sent as FLAC, and a copy of the last recognition's stream is
     * kept in the context's cache directory.
     */
    public void setApplyCompression(boolean applyCompression, Context ctx) {
        this.applyCompression = applyCompression;
        outPath = new File(ctx.getCacheDir(), "xvr_audio.flac").getPath();
    }

    public void setUncaughtExceptionHandler(Thread.UncaughtExceptionHandler handler) {
        uncaughtExceptionHandler = handler;
    }

    @Override
    public void setNotificationDelegate(SpeechNotificationDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public float getLastVolumeLevel() {
        return lastVolumeLevel;
    }

    /**
     * Waits for any earlier recognition to end, then sets up a fresh analyzer (and the microphone and
     * encoder on first use).
     */
    @Override
    public void prepareEngine() {
        awaitWorker();
        canceled = false;
        analyzer = new VADAnalyzer();
        analyzer.setSampleRate(sampleRate);
        analyzer.setFThresh(frequencyThreshold);
        analyzer.setSThresh(flatnessThreshold);
        analyzer.setEThresh(energyThreshold);
        analyzer.setListeningStatusDelegate(new ListeningStatusDelegate() {
            @Override
            public void onSpeechStopped() {
                speechStopped = true;
            }
        });
        if (audioStream == null) {
            audioStream = new MicrophoneAudioStream(sampleRate, chunkSize, ctx);
        }
        if (applyCompression && encoder == null) {
            encoder = new FLACStreamEncoder(new FLACStreamEncoder.CompressedAudioHandler() {
                @Override
                public void handleCompressedAudio(byte[] buff) {
                    write(buff);
                }
            });
        }
    }

    /**
     * Drops the recognition under way, if any: it ends without telling the delegate.
     */
    @Override
    public void reset() {
        stopped = true;
    }

    /**
     * Ends the recognition under way and releases the microphone and the listening thread.
     * prepareEngine and startListening start again afterwards.
     */
    @Override
    public void destroy() {
        stopped = true;
        awaitWorker();
        stopAudioStream();
    }

    @Override
    public void startListening() {
        awaitWorker();
        stopped = false;
        stopRequested = false;
        speechStopped = false;
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                listen();
            }
        }, "XVRRecognizer");
        worker.setUncaughtExceptionHandler(uncaughtExceptionHandler);
        worker.start();
    }

    /**
     * Ends listening now: speech heard so far is sent for recognition.
     */
    @Override
    public void stopListening() {
        stopRequested = true;
    }

    /**
     * Parses the server's reply and hands the top result and its confidence to the delegate. An
     * empty result list gives one empty sentence with confidence 0.
     */
    @Override
    public void handleResults(String jsonRes) {
        try {
            JSONObject json = new JSONObject(jsonRes);
            String confidence = XVRNetworkUtils.getFromObject(json, "confidence");
            final String[] results = {XVRNetworkUtils.getFromObject(json, "text")};
            final int[] scores = {confidence.length() > 0 ? Integer.parseInt(confidence) : 0};
            final long time = responseTime;
            notificationHandler.post(new Runnable() {
                @Override
                public void run() {
                    delegate.onResults(results, scores, time);
                }
            });
        } catch (JSONException e) {
            notifyError(e);
        }
    }

    @Override
    public void stopAudioStream() {
        if (audioStream != null) {
            audioStream.stopStream();
        }
    }

    /**
     * Ends the recognition under way without telling the delegate; isCanceled stays true until the
     * next prepareEngine.
     */
    @Override
    public void cancel() {
        canceled = true;
    }

    @Override
    public boolean isCanceled() {
        return canceled;
    }

    private boolean isDropped() {
        return canceled || stopped;
    }

    private void listen() {
        long start = System.currentTimeMillis();
        boolean speaking = false;
        long maxSamples = (long) sampleRate * maxSpeechDuration / 1000;
        try {
            delegate.playCueTone();
            if (applyCompression) {
                encoder.init(sampleRate, 1, 16, compressionLevel, chunkSize, outPath);
            }
            audioStream.beginStream();
            long samples = 0;
            while (!isDropped() && !stopRequested && !speechStopped && samples < maxSamples) {
                short[] chunk = audioStream.getChunkShorts();
                samples += chunk.length;
                analyzer.analyzeChunk(chunk);
                final float volume = analyzer.getCurrentVolLevel();
                lastVolumeLevel = volume;
                notificationHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        delegate.onVolumeChange((int) volume, volume);
                    }
                });
                if (!speaking && analyzer.isStartedSpeaking()) {
                    speaking = true;
                    networkUtils.setUp(xvrServer, requestKey, applyCompression ? "FLAC" : "PCM", adUrl,
                            adUserAudioRoute, audioStream.getAudioRoute(), TextUtils.join(",", grammar),
                            streamChunkSize);
                    notifyTiming("speechStart", System.currentTimeMillis() - start);
                    notificationHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            delegate.onSpeechStart();
                        }
                    });
                }
                if (applyCompression) {
                    encoder.compressChunk(chunk);
                } else {
                    write(toBytes(chunk));
                }
            }
            stopAudioStream();
            if (applyCompression) {
                encoder.finishIt();
            }
            if (isDropped()) {
                return;
            }
            if (!speaking) {
                throw new IOException("No speech heard in " + maxSpeechDuration + " ms");
            }
            notificationHandler.post(new Runnable() {
                @Override
                public void run() {
                    delegate.onSpeechEnd();
                }
            });
            long sent = System.currentTimeMillis();
            String json = networkUtils.getResponse();
            responseTime = System.currentTimeMillis() - sent;
            notifyTiming("serverResponse", responseTime);
            if (!isDropped()) {
                handleResults(json);
            }
        } catch (Exception e) {
            if (!isDropped()) {
                notifyError(e);
            }
        } finally {
            stopAudioStream();
            networkUtils.cleanUp();
        }
    }

    private void write(byte[] bytes) {
        try {
            networkUtils.writeChunk(bytes);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static byte[] toBytes(short[] chunk) {
        byte[] bytes = new byte[chunk.length * 2];
        for (int i = 0; i < chunk.length; i++) {
            bytes[2 * i] = (byte) chunk[i];
            bytes[2 * i + 1] = (byte) (chunk[i] >> 8);
        }
        return bytes;
    }

    private void notifyTiming(final String key, final long time) {
        notificationHandler.post(new Runnable() {
            @Override
            public void run() {
                delegate.timingCallback(key, time);
            }
        });
    }

    private void notifyError(final Exception e) {
        notificationHandler.post(new Runnable() {
            @Override
            public void run() {
                delegate.handleError(e);
            }
        });
    }

    private void awaitWorker() {
        if (worker != null) {
            try {
                worker.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            worker = null;
        }
    }
}
