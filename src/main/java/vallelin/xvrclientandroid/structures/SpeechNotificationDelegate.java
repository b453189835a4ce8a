/*
 * Callbacks a listener implements to receive speech start and end, volume changes, scored results,
 * timing values and errors.
 */
package vallelin.xvrclientandroid.structures;

public interface SpeechNotificationDelegate {

  void onSpeechStart();
  void onSpeechEnd();

  void playCueTone();
  void handleError(Exception e);

  void onVolumeChange(int rmsdB, float adjustedVol);
  void onResults(String[] results, int[] scores, long timeToDetection); 

  void timingCallback(String key, Long time);
}
