/*
 * Declares a single callback, onSpeechStopped, for implementers to receive.
 */
package vallelin.xvrclientandroid.structures;

public interface ListeningStatusDelegate {

  void onSpeechStopped();
}
