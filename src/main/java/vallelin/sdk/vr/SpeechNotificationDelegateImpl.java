package vallelin.sdk.vr;

import java.util.concurrent.CountDownLatch;

import vallelin.sdk.XappAds;
import vallelin.sdk.callbacks.ICallback;
import vallelin.sdk.model.Event;
import vallelin.sdk.model.EventType;
import vallelin.xvrclientandroid.structures.SpeechNotificationDelegate;

/**
 * Class to conform to the notification delegate for XVR.
 * This is where we do our methods for VR, and audio playback, etc.
 */
public class SpeechNotificationDelegateImpl implements SpeechNotificationDelegate {
    /**
     * Plays the start tone and blocks until it has finished or failed.
     */
    @Override
    public void playCueTone() {
        // Count 1: either playback callback releases the waiting thread.
        final CountDownLatch playToneLatch = new CountDownLatch(1);
        XappAds.getInstance().getXappThreadManager().runInBackground(new Runnable() {
            @Override
            public void run() {
                XappAds.getInstance().getDefaultResourceService().getStartAudio().playWithCompletion(new ICallback<Void>() {
                    @Override
                    public void onComplete(Void response) {
                        playToneLatch.countDown();
                    }

                    @Override
                    public void onError(vallelin.sdk.model.Error error) {
                        playToneLatch.countDown();
                    }
                });
            }
        });

        try {
            // There is no timeout here. An interrupt ends the wait early, is reported as error 3010
            // and is kept on the thread.
            playToneLatch.await();
        } catch (Exception ex) {
            vallelin.sdk.model.Error.handle(3010
                    , "Failed to play queue tone for speech recognizer: " + ex.getMessage());
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Starts the volume level callback on the main thread, if one is set.
     */
    @Override
    public void onSpeechStart() {
        XappAds.getInstance().getXappThreadManager().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (null != XappAds.getInstance().getXappViewManager().getVolumeLevelCallback())
                {
                    XappAds.getInstance().getXappViewManager().getVolumeLevelCallback().start();
                }
            }
        });
    }

    /**
     * Ends the volume level callback and posts a speech ended event.
     */
    @Override
    public void onSpeechEnd() {
        notifyEnd();
        // SPEECH_ENDED is posted synchronously, before the queued end() runs on the main thread.
        XappAds.getInstance().getNotificationCenter().postNotification(new Event(EventType.SPEECH_ENDED, null));
    }


    /**
     * @param sentences The sentences we want to send.
     * @param confidences list of confidence scores.
     * @param timeElapsedMilliseconds time elapsed for processing.
     */
    @Override
    public void onResults(String[] sentences, int[] confidences, long timeElapsedMilliseconds) {
        notifyEnd();
        // SPEECH_ENDED is posted before the recognition event, so listeners see speech end first.
        XappAds.getInstance().getNotificationCenter().postNotification(new Event(EventType.SPEECH_ENDED, null));
        SpeechRecognizer.RecognitionEvent recEvent = new SpeechRecognizer.RecognitionEvent(sentences, confidences, timeElapsedMilliseconds);
        XappAds.getInstance().getAdDirector().setResults(recEvent);
        XappAds.getInstance().getNotificationCenter().postNotification(recEvent);
    }

    /**
     * @param rmsdB The RMS value...
     * @param adjustedVol The RMS adjusted value, for consumer.
     */
    @Override
    public void onVolumeChange(final int rmsdB, final float adjustedVol) {
        if(null != XappAds.getInstance().getXappViewManager().getVolumeLevelCallback())
        {
            // The callback is fetched again on the main thread when the runnable runs.
            XappAds.getInstance().getXappThreadManager().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    XappAds.getInstance().getXappViewManager().getVolumeLevelCallback().onRmsChanged(rmsdB, adjustedVol);
                }
            });
        }
    }

    /**
     * Handle the error.
     * @param ex When we get an error, report the exception and post speech ended and
     *           listening timed out events.
     */
    @Override
    public void handleError(Exception ex) {
        // Unlike the Google listener, every error is reported, and the exception itself is the
        // LISTENING_TIMED_OUT payload.
        vallelin.sdk.model.Error.handle(3012, ex);
        notifyEnd();
        XappAds.getInstance().getNotificationCenter().postNotification(new Event(EventType.SPEECH_ENDED, null));
        XappAds.getInstance().getNotificationCenter().postNotification(new Event(EventType.LISTENING_TIMED_OUT, ex));
    }

    @Override
    public void timingCallback(String key, Long time) {
        // not implemented
    }

    /**
     * Notify RMS listeners on the main thread that they should end display.
     */
    public void notifyEnd() {
        // Posted to the main handler, so end() runs after the caller returns, not inline.
        XappAds.getInstance().getXappThreadManager().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (null != XappAds.getInstance().getXappViewManager().getVolumeLevelCallback()) {
                    XappAds.getInstance().getXappViewManager().getVolumeLevelCallback().end();
                }
            }
        });
    }
}
