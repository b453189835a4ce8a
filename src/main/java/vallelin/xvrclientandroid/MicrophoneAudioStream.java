package vallelin.xvrclientandroid;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import vallelin.xvrclientandroid.structures.AudioStream;

/**
 * The microphone as an AudioStream: mono 16-bit PCM from AudioRecord, read in chunks of a fixed
 * number of samples. A stopped stream reads silence.
 */
public class MicrophoneAudioStream implements AudioStream {

    private int sampleRate;
    private int chunkSize;
    private AudioManager audioManager;
    private AudioRecord record;

    public MicrophoneAudioStream(int sampleRate, int chunkSize, Context ctx) {
        this.sampleRate = sampleRate;
        this.chunkSize = chunkSize;
        this.audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public synchronized void beginStream() {
        stopStream();
        int minBuffer = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        record = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, sampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                Math.max(minBuffer, chunkSize * 4));
        record.startRecording();
    }

    @Override
    public short[] getChunkShorts() {
        short[] chunk = new short[chunkSize];
        AudioRecord current = record;
        int read = 0;
        while (current != null && read < chunkSize) {
            int count = current.read(chunk, read, chunkSize - read);
            if (count <= 0) {
                break;
            }
            read += count;
        }
        return chunk;
    }

    @Override
    public synchronized void stopStream() {
        if (record != null) {
            record.stop();
            record.release();
            record = null;
        }
    }

    @Override
    public String getAudioRoute() {
        if (audioManager.isWiredHeadsetOn()) {
            return "MicrophoneWired";
        }
        if (audioManager.isBluetoothScoOn()) {
            return "MicrophoneBluetooth";
        }
        return "MicrophoneBuiltIn";
    }
}
