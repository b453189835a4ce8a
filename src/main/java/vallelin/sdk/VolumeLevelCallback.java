package vallelin.sdk;

/**
 * Receives microphone volume level updates.
 */
public interface VolumeLevelCallback {
    void end();
    /**
     * Receives the RMS level in dB and the volume adjusted from it.
     */
    void onRmsChanged(float rmsdB, float adjustedVol);
    void start();
}
