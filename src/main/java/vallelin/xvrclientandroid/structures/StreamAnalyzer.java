/*
 * Takes audio chunks of shorts and exposes current volume and speaking start/stop state.
 */
package vallelin.xvrclientandroid.structures;

public interface StreamAnalyzer {

  void setListeningStatusDelegate(ListeningStatusDelegate delegate);
  void analyzeChunk(short[] chunkShorts);

  float getCurrentVolLevel();
  boolean isStartedSpeaking();
  boolean isStoppedSpeaking();
}
