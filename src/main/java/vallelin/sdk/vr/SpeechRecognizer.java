/*
 * Abstract base for the speech recognizers, keeping the sample rate, listening timeout and
 * initialization timing that subclasses share. Subclasses implement the engine lifecycle; the
 * Google one needs prepareEngine before startListening, or it cancels the advertisement.
 * RecognitionEvent carries the recognized sentences and is posted as a RECOGNITION_SUCCEEDED
 * event.
 */
package vallelin.sdk.vr;

import vallelin.sdk.model.Event;
import vallelin.sdk.model.EventType;
import vallelin.sdk.model.SampleRate;

/**
 * Base class for the speech recognizer implementations.
 *
 * Also contains the recognition event that carries the recognized sentences.
 */
public abstract class SpeechRecognizer
{
    /**
     * Recognition wrapper over a generic event.
     */
    public static class RecognitionEvent extends Event
    {
        private String[] sentences;
        private int[] confidences;
        private long timeElapsedMilliseconds;

        public RecognitionEvent(String[] sentences, int[] confidences, long timeElapsedMilliseconds)
        {
            super(EventType.RECOGNITION_SUCCEEDED, sentences);
            this.sentences = sentences;
            this.confidences = confidences;
            this.timeElapsedMilliseconds = timeElapsedMilliseconds;
        }

        public String[] getSentences() { return sentences; }
        /**
         * Gives null when no sentence was recognized.
         */
        public String topSentence() { return sentences.length > 0 ? sentences[0] : null; }
        /**
         * Matches sentences by index; on the Google path each entry is a truncated percentage, or
         * -99 when no score was given.
         */
        public int[] getConfidences() { return confidences; }
        public long getTimeElapsedMilliseconds() { return timeElapsedMilliseconds; }

    }


    /**
     * Milliseconds; the manager passes 6000 by default.
     */
    protected int timeoutPeriod;

    /**
     * Holds a start timestamp, then elapsed milliseconds on the Google path: starting at 1000 and
     * ready at 1250 leaves 250.
     */
    public Long lastInitializationTime;
    protected Integer lastDecibelLevel = 10;
    protected SampleRate sampleRate;

    public SpeechRecognizer(SampleRate sampleRate, int listeningTimeout) {
        this.sampleRate = sampleRate;
        this.timeoutPeriod = listeningTimeout;
    }

    private void handleEvent(Event event) {
        lastDecibelLevel = (Integer) event.getPayload();
    }

    /**
     * Get our last db level.
     * @return The last decibel level pulled from the listener.
     */
    public Integer getLastDecibelLevel() {
        return lastDecibelLevel;
    }

    public abstract void cancel();

    public abstract boolean isCanceled();

    public abstract void destroy();

    public abstract void stopListening();

    public abstract void prepareEngine();

    public abstract void reset();

    public abstract void startListening();
}
