package vallelin.xvrclientandroid.structures;

public interface AudioStream {

  void beginStream(); // represents a newly created or recreated stream;

  /**
   * Samples are Java shorts, so each one is a signed 16-bit value.
   */
  short[] getChunkShorts(); // represents a chunk of audio read from the stream;

  void stopStream();

  String getAudioRoute(); // bluetooth, wired headphones, etc...
}
