package vallelin.sdk;

/**
 * Receives microphone volume level updates.
 */
public interface VolumeLevelCallback {
    void end();
    /**
     * Receives the lowest and highest RMS values together.
     */
    void onRmsChanged(float lowestRms, float highestRms);
    void start();
}
