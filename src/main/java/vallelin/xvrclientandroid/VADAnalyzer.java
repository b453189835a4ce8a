/*
 * Classifies fixed 160-sample frames of 16-bit audio as speech or silence from three features
 * (energy, dominant frequency and spectral flatness) and turns runs of those decisions into start
 * and stop flags. analyzeChunk splits each chunk into frames, computes the features through an FFT
 * and votes on each frame. The run counters persist across calls, so detection spans chunk
 * boundaries. Each chunk also yields a log-scaled volume, and the listening delegate is called
 * when speech stops. Without setSampleRate the rate stays 0 and every dominant frequency comes out
 * as 0 Hz.
 */
package vallelin.xvrclientandroid;

import java.util.ArrayList;

import vallelin.xvrclientandroid.structures.ListeningStatusDelegate;
import vallelin.xvrclientandroid.structures.StreamAnalyzer;

public class VADAnalyzer implements StreamAnalyzer {
    ListeningStatusDelegate listeningStatusDelegate;
    private int sampleRate;

    /**
     * Holds one frame's samples, its spectrum arrays and the features computed from them;
     * compareTo returns 0 for every pair, so all frames compare as equal.
     */
    public class Frame implements Comparable {

        public double energy;
        public double spectralFlatnessMeasure;
        public double dominantFrequencyComponent;
        public boolean speech; //True if the result is speech.
        public short[] frameContent;
        public double[] real;
        public double[] imaginary;

        public Frame(short[] content) {
            this.frameContent = content;
        }

        @Override
        public String toString() {
            return "Frame Energy: " + energy+" Dominant Frequency: "+dominantFrequencyComponent
                    +" Spectral Flatness Measure: " + spectralFlatnessMeasure+" Detected speech: " + speech;
        }

        @Override
        public int compareTo(Object another) {
            return 0;
        }
    }

    /**
     * Holds frames of the latest chunk only; it is cleared at the start of each analyzeChunk, and
     * getFrames returns this same list.
     */
    ArrayList<Frame> frames = new ArrayList<Frame>();

    private int frameSize = 160;
    private float curVol = 0;

    private double F_PrimThresh = 135.0f, SF_PrimThresh = 6.0;
    /**
     * Running minima start at Double.MAX_VALUE and only fall; MIN_F and MIN_SF offset the
     * frequency and flatness tests.
     */
    private double MIN_E = Double.MAX_VALUE, MIN_F = Double.MAX_VALUE, MIN_SF = Double.MAX_VALUE;
    private double THRESH_E = 7.0;
    private double THRESH_F = 135.0;
    private double THRESH_SF = 6.0 ;
    /**
     * Lengths of the current runs of speech and silent frames; each decision zeroes the other
     * count, and neither is cleared between chunks.
     */
    private int SILENCE_COUNT = 0;
    private int SPEECH_COUNT = 0;

    private boolean detectedStartSpeech = false;
    private boolean detectedStopSpeech = false;

    private int NYQUIST_RATIO = 2;

    @Override
    public void analyzeChunk(short[] chunks) {
        frames.clear();
        double energy = 0.0;
        double dominant_frequency_in_frame;
        double highest_seen_frequency_magnitude;
        double geometric_energy_mean, arithmetic_energy_mean, GM_log, frequency_magnitude;
        // Only the lower half of the bins is examined, 80 for a 160-sample frame.
        int NUM_FREQUENCY_BINS = frameSize / NYQUIST_RATIO;
        curVol = 0;
        //Packed representation of the data
        int numFrames =   chunks.length / frameSize;
        // Trailing samples that do not fill a whole frame are skipped, e.g. a 500-sample chunk
        // yields 3 frames and ignores 20 samples.
        for(int i = 0; i < numFrames * frameSize; i+= frameSize) {
            short[] frame = new short[frameSize];
            energy = 0;
            for(int k = 0; k < frameSize; k++) {
                frame[k] = chunks[i + k];
                energy += Math.abs(frame[k]);
            }

            // Calculate frame energy.
            Frame frameToUse = new Frame(frame);
            // Mean absolute sample as a percentage of Short.MAX_VALUE, e.g. a frame averaging 3277
            // gives about 10.0, above the default energy threshold of 7.
            frameToUse.energy =  100.0 * ((energy / frameSize) / Short.MAX_VALUE);
            curVol +=  frameToUse.energy;
            applyFft(frameToUse);
            highest_seen_frequency_magnitude = -Double.MAX_VALUE;
            dominant_frequency_in_frame = -1;
            GM_log = 0;
            arithmetic_energy_mean = 0;

            // Calculate frame's dominant frequency and spectral flatness measure.
            for (int bin = 0; bin < NUM_FREQUENCY_BINS; bin++) {
                frequency_magnitude = Math.sqrt( frameToUse.real[bin] * frameToUse.real[bin] + frameToUse.imaginary[bin] * frameToUse.imaginary[bin] );
                GM_log += Math.log(Math.abs(frameToUse.real[bin]));
                arithmetic_energy_mean += Math.abs(frameToUse.real[bin]);
                // Avoid looking at frequency bins related to frame energy (f = 0).
                if (frequency_magnitude > highest_seen_frequency_magnitude && bin != 0) {
                    highest_seen_frequency_magnitude = frequency_magnitude;
                    dominant_frequency_in_frame = bin;
                }
            }
            // Convert frequency into Hz.
            frameToUse.dominantFrequencyComponent = dominant_frequency_in_frame * (sampleRate*1.0d) / frameSize;
            geometric_energy_mean = Math.exp(GM_log / NUM_FREQUENCY_BINS);
            arithmetic_energy_mean /= NUM_FREQUENCY_BINS;
            // Flatness is the absolute decibel ratio of the geometric to the arithmetic mean of
            // the real parts' magnitudes; equal means give 0, and a peaked spectrum gives a larger
            // value.
            frameToUse.spectralFlatnessMeasure = Math.abs(10 * Math.log10(geometric_energy_mean / arithmetic_energy_mean));

            // i is a sample offset that steps by 160, so only the frame at offset 0 of each chunk
            // feeds the minima.
            if(i < 30) {
                updateMinimumValues(frameToUse);
            }

            setDecisionThresholds(frameToUse);

            // A frame counts as speech when at least two of three tests pass: energy above
            // THRESH_E, and frequency or flatness at least their thresholds above the running
            // minima.
            int counter = 0;
            if (frameToUse.energy > THRESH_E) {
                counter++;
            }
            if ((frameToUse.dominantFrequencyComponent - MIN_F) >= THRESH_F) {
                counter++;
            }
            if ((frameToUse.spectralFlatnessMeasure - MIN_SF) >= THRESH_SF) {
                counter++;
            }

            if (counter > 1) { //Speech decision
                frameToUse.speech = true;
                SPEECH_COUNT++;
                SILENCE_COUNT = 0;
            }
            else { //Non-Speech decision
                frameToUse.speech = false;
                SILENCE_COUNT++;
                SPEECH_COUNT = 0;
                updateEnergyMin(frameToUse);
            }

            updateThreshE();
            frames.add(frameToUse);
        }

        // The run counters carry over between chunks. 25 consecutive speech frames (250 ms at
        // 16000 Hz) mark a start.
        if(SPEECH_COUNT >= 25) {
            detectedStartSpeech = true;
        }

        // 50 consecutive silent frames (500 ms) after a start mark the end. Clearing the start flag
        // makes onSpeechStopped fire once per start, and the stop flag stays set.
        if(SILENCE_COUNT >= 50 && detectedStartSpeech) {
            if(listeningStatusDelegate != null) {
                listeningStatusDelegate.onSpeechStopped();
            }
            detectedStopSpeech = true;
            detectedStartSpeech = false;
        }

        // Mean frame energy maps to 50 + 3·ln(mean), e.g. a mean of 10 gives about 56.9; a chunk
        // shorter than one frame leaves numFrames at 0, and the float division yields NaN.
        curVol /= numFrames;
        curVol = (float) (50 +  3.0 * Math.log(curVol));
    }

    public void updateThreshE() {

    }

    public void updateEnergyMin(Frame f) {

    }

    /**
     * Sets the decision thresholds to the primary thresholds
     * @param f
     */
    public void setDecisionThresholds(Frame f) {
        THRESH_F = F_PrimThresh;
        THRESH_SF = SF_PrimThresh;
    }

    public void updateMinimumValues(Frame f) {
        // Only positive values replace a minimum, so a frame with zero energy or flatness leaves
        // it unchanged.
        if(f.dominantFrequencyComponent < MIN_F && f.dominantFrequencyComponent > 0)
            MIN_F = f.dominantFrequencyComponent;
        if(f.spectralFlatnessMeasure < MIN_SF && f.spectralFlatnessMeasure > 0)
            MIN_SF = f.spectralFlatnessMeasure;
        if(f.energy < MIN_E && f.energy > 0)
            MIN_E = f.energy;
    }

    /**
     * Does an inverse fft so that we can figure out dominant frequencies
     * @param f
     */
    private void applyFft(Frame f) {
        // Real parts start as the samples and imaginary parts as zero; analyzeChunk reads both
        // arrays as bins after FFTBase.inverseTransform returns.
        f.real = new double[frameSize];
        f.imaginary = new double[frameSize];
        for(int i = 0; i < frameSize; i++) {
            f.real[i] = f.frameContent[i];
            f.imaginary[i] = 0;
        }
        FFTBase.inverseTransform(f.real, f.imaginary);
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    @Override
    public boolean isStartedSpeaking() {
        return detectedStartSpeech;
    }

    @Override
    public boolean isStoppedSpeaking() {
        return detectedStopSpeech;
    }

    @Override
    public float getCurrentVolLevel() {
        return curVol;
    }

    @Override
    public void setListeningStatusDelegate(ListeningStatusDelegate listeningStatusDelegate) {
        this.listeningStatusDelegate = listeningStatusDelegate;
    }

    public ArrayList<Frame> getFrames() {
        return frames;
    }

    public void setEThresh(double newVal) {
        THRESH_E = newVal;
    }

    /**
     * Sets the primary and the active frequency threshold together; setDecisionThresholds copies
     * the primary value back on every frame, so the primary value is the one that lasts.
     */
    public void setFThresh(double newVal) {
        this.F_PrimThresh = newVal;
        THRESH_F = this.F_PrimThresh;
    }

    public void setSThresh(double newVal) {
        this.SF_PrimThresh = newVal;
        THRESH_SF = this.SF_PrimThresh;
    }

    public double getEMin() {
        return MIN_E;
    }

    public double getFmin() {
        return MIN_F;
    }

    public double getSpecMin() {
        return MIN_SF;
    }

    public double getEThresh() {
        return THRESH_E;
    }

    public double getFThresh() {
        return THRESH_F;
    }

    public double getSpecThresh() {
        return THRESH_SF ;
    }
}
