/*
 * Contract for a recognizer that reports through a SpeechNotificationDelegate and can be prepared,
 * started, stopped, canceled, reset and destroyed.
 */
package vallelin.xvrclientandroid.structures;

public interface SpeechRecognizer {

  void setNotificationDelegate(SpeechNotificationDelegate delegate);

  float getLastVolumeLevel();

  void prepareEngine();
  void reset();
  void destroy();

  void startListening();
  void stopListening();

  void handleResults(String jsonRes);

  void stopAudioStream();

  void cancel();
  boolean isCanceled();
}
