/*
 * Detects the start and end of speech in raw 16-bit audio by scaling each sample to 0–100 and
 * comparing windows of those values with thresholds. analyzeChunk must run first on a chunk. It
 * stores per-sample values and the chunk peak, which the two determine methods then index by a
 * caller-supplied sample position. Once speech has started, determineIfSpeechEnded can mark it
 * stopped. Both flags are cleared only by reset, which the constructor also uses to load the
 * window sizes and thresholds.
 */
package vallelin.xvrclientandroid;

import android.util.Log;

import java.util.Arrays;

import vallelin.xvrclientandroid.structures.ListeningStatusDelegate;
import vallelin.xvrclientandroid.structures.StreamAnalyzer;

public class DefaultXVRStreamAnalyzer implements StreamAnalyzer {
    private static String TAG = "XVRStreamAnalyzer";

    private boolean startedSpeaking;
    private boolean stoppedSpeaking;

    public static final int OUTPUT_MAX_VALUE = 100;
    public static final int MAX_SHORT_VALUE = 32768;

    private int dbSum;
    private int currentDbLevel;
    /**
     * Holds the scaled value of every sample in the latest chunk and is replaced on each
     * analyzeChunk call; the window checks read from it, so their index must lie inside that
     * chunk.
     */
    private double[] decibels;

    //can reset values of window sizes and volThresholds dynamically
    private int speechStartDbThresh;
    private int speechStopDbThresh;
    private int startWindowSize;
    private int stopWindowSize;
    private int overThresholdCount;
    private int minimumDbValue;

    /*SNR reset structure
    -------------------------------------
    |    start thresh    |   Stop thresh  |
    |--------------------|----------------|
    |   start window     |  Stop window   |
    |--------------------|----------------|*/

    public DefaultXVRStreamAnalyzer(int startWindowSize, int stopWindowSize, int minimumDbValue, int startVolThreshold,
                                    int stopVolThreshold, int maxCountThresh) {
        reset(startWindowSize, stopWindowSize, minimumDbValue, startVolThreshold, stopVolThreshold, maxCountThresh);
    }

    /**
     * Clears the speech flags and volume, then replaces every threshold and window size; the last
     * chunk's per-sample values stay until the next analyzeChunk.
     */
    public void reset(int startWindowSize, int stopWindowSize, int minimumDbValue, int decibelThreshold,
                      int stopDbThreshold, int overThresholdCount) {
        currentDbLevel = 0;
        startedSpeaking = false;
        stoppedSpeaking = false;
        this.minimumDbValue = minimumDbValue;

        this.overThresholdCount = overThresholdCount;
        this.startWindowSize = startWindowSize;
        this.speechStartDbThresh = decibelThreshold;
        this.speechStopDbThresh = stopDbThreshold;
        this.stopWindowSize = stopWindowSize;
    }

    @Override
    public void analyzeChunk(short[] chunks) {
        double scaled;
        dbSum = 0;
        double maxInChunk = 0;
        // A fresh array sized to the chunk, so an empty chunk leaves an empty array and a level of
        // 0.
        decibels = new double[chunks.length];
        for (int i = 0; i < chunks.length; i++) {
           scaled = convertToHundredScale(chunks[i]);
           decibels[i] = scaled;
            if(scaled > maxInChunk)
                maxInChunk = scaled;
        }
        // Volume is the chunk peak truncated to an int, e.g. a peak sample of 16384 scales to 50.0
        // and gives 50.
        currentDbLevel = (int)maxInChunk;
    }

    double scaleInput(short in){
        // Maps zero to 0 and any non-zero sample close to 1, e.g. 100 gives 100/100.1, about
        // 0.999.
        return Math.abs(in / ((.1) + Math.abs(in)));
    }

    public double convertToHundredScale(short in) {
        // Magnitude as a share of 32768 times 100, e.g. -8192 gives 25.0; the short minimum -32768
        // gives exactly 100, so results run from 0 to 100.
        return (Math.abs(in) / (double) MAX_SHORT_VALUE) * OUTPUT_MAX_VALUE;
    }

    /**
     * Determines if speech has started using the following algorithm
     *
     * check if more than overThresholdCount samples have been above the start threshold for the past m samples
     * where m is equal to the window size, and 0 is the currently analyzed index
     *   i                (size (-size)   (difference)
     * 1,2,3,4,5  <- sample depths (7, 6, 5, 4, 3, 2, 1)
     * Look at m largest to smallest
     * ----m-----
     * |    w    |
     * |    i    |
     * |    n    |
     * |    d    |
     * |    o    |
     * |    w    |
     * ----0,1,2,3,4------> number of spaces away from current i
     */
    public void determineIfSpeechStarted(int numSamples) {
        // This local count shadows the field of the same name, which is the limit it is compared
        // against.
        int overThresholdCount = 0;
        if(numSamples < startWindowSize - 1) {
            Log.e(TAG, "Start Check Not enough samples yet, not determining if speech started");
        }
        else {
            // Scans the startWindowSize values ending at numSamples inclusive, e.g. window 5 and
            // numSamples 10 read indices 6 to 10. Speech starts once strictly more than
            // overThresholdCount of them exceed the start threshold, e.g. a limit of 2 needs 3
            // loud samples. A true flag is never cleared here.
            for (int i = -(startWindowSize - 1); i <= 0; i++) {
                if (decibels[numSamples + i] > speechStartDbThresh) {
                    overThresholdCount++;
                    //More than the configured count of loud samples means speech started
                    if (overThresholdCount > this.overThresholdCount) {
                        startedSpeaking = true;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Runs only after a start and before a stop, so the stop flag turns true at most once per
     * reset. It reads the stopWindowSize values ending at numSamples and marks speech ended only
     * when none exceeds the stop threshold; a single loud sample keeps speech going. Too few
     * samples leave both flags unchanged.
     */
    public void determineIfSpeechEnded(int numSamples) {
        if(stoppedSpeaking || !startedSpeaking) return;
        boolean stopped = true;
        if(numSamples < stopWindowSize - 1) {
        } else {
            for (int i = -(stopWindowSize - 1); i <= 0; i++) {
                if (decibels[numSamples + i] > speechStopDbThresh) {
                    stopped = false;
                    break;
                }
            }
            if(stopped && startedSpeaking) {
                StringBuilder sb = new StringBuilder();
                for(int i=-(stopWindowSize - 1); i <= 0; i++) {
                    sb.append(decibels[numSamples + i]);
                }
                Arrays.toString(decibels);
                Log.e(TAG, "XVR Speech Rec is stopped due to lack of speech: numSamples: " + numSamples + " samples vols: " + sb.toString());
            }
            stoppedSpeaking = stopped && startedSpeaking;
        }
    }

    @Override
    public float getCurrentVolLevel() {
        return currentDbLevel;
    }

    @Override
    public void setListeningStatusDelegate(ListeningStatusDelegate listeningStatusDelegate) {

    }

    @Override
    public boolean isStartedSpeaking() {
        return startedSpeaking;
    }

    @Override
    public boolean isStoppedSpeaking() {
        return stoppedSpeaking;
    }

    public int getStopWindowSize() {
        return stopWindowSize;
    }

    public int getStartWindowSize() {
        return startWindowSize;
    }

    public int getMinimumDbValue() {
        return minimumDbValue;
    }

    public int getSpeechStartDbThresh() {
        return speechStartDbThresh;
    }

    public int getSpeechStopDbThresh() {
        return speechStopDbThresh;
    }

    public int getOverThresholdCount() {
        return overThresholdCount;
    }

    public void setOverThresholdCount(int overThresholdCount) {
        this.overThresholdCount = overThresholdCount;
    }
}
