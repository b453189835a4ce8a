// Stand-in for the Triton player SDK's TritonPlayer (the SDK is not served): no audio; states and cue points on the main looper.
package com.tritondigital.player;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class TritonPlayer extends MediaPlayer {
    private static TritonPlayer sLastCreated;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Bundle mStation;
    private State mState = State.STOPPED;
    private ErrorCode mErrorCode = ErrorCode.NONE;
    private OnCuePointReceivedListener mCuePointListener;
    private OnMediaPlayerStateChangedListener mStateListener;

    public TritonPlayer(Context context, Bundle station) {
        mStation = station;
        sLastCreated = this;
    }

    /** The player most recently created, which a station's cue feed talks to. */
    public static TritonPlayer getLastCreated() {
        return sLastCreated;
    }

    public Bundle getStation() {
        return mStation;
    }

    public void setOnCuePointReceivedListener(OnCuePointReceivedListener listener) {
        mCuePointListener = listener;
    }

    public void setOnMediaPlayerStateChangedListener(OnMediaPlayerStateChangedListener listener) {
        mStateListener = listener;
    }

    @Override
    public void play() {
        if (mState == State.RELEASED || mState == State.CONNECTING || mState == State.PLAYING) {
            return;
        }
        if (mStation == null || mStation.getString("Callsign") == null) {
            mErrorCode = ErrorCode.INVALID_STATION;
            setState(State.ERROR);
            return;
        }
        setState(State.CONNECTING);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mState == State.CONNECTING) {
                    setState(State.PLAYING);
                }
            }
        });
    }

    @Override
    public void stop() {
        if (mState == State.CONNECTING || mState == State.PLAYING) {
            setState(State.STOPPED);
        }
    }

    @Override
    public void release() {
        stop();
        if (mState != State.RELEASED) {
            setState(State.RELEASED);
        }
    }

    @Override
    public State getState() {
        return mState;
    }

    @Override
    public ErrorCode getErrorCode() {
        return mErrorCode;
    }

    /** A cue point from the station's feed; delivered to the listener while playing. */
    public void receiveCuePoint(final Bundle cuePoint) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mState == State.PLAYING && mCuePointListener != null) {
                    mCuePointListener.onCuePointReceived(TritonPlayer.this, cuePoint);
                }
            }
        });
    }

    private void setState(final State state) {
        mState = state;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mStateListener != null) {
                    mStateListener.onMediaPlayerStateChanged(TritonPlayer.this, state);
                }
            }
        });
    }
}
