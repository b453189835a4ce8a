// Stand-in for the Triton player SDK's MediaPlayer base (the SDK is not served).
package com.tritondigital.player;

import android.os.Bundle;

public abstract class MediaPlayer {
    public enum State {
        CONNECTING, PLAYING, STOPPED, ERROR, RELEASED
    }

    public enum ErrorCode {
        NONE, INVALID_STATION
    }

    public interface OnCuePointReceivedListener {
        void onCuePointReceived(MediaPlayer player, Bundle cuePoint);
    }

    public interface OnMediaPlayerStateChangedListener {
        void onMediaPlayerStateChanged(MediaPlayer player, State state);
    }

    public abstract void play();

    public abstract void stop();

    public abstract void release();

    public abstract State getState();

    public abstract ErrorCode getErrorCode();
}
