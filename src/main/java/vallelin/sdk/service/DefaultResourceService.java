package vallelin.sdk.service;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.wordnik.client.model.InitializeReply;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import vallelin.sdk.callbacks.ICallback;
import vallelin.sdk.model.AdAudio;
import vallelin.sdk.model.AdImage;
import vallelin.sdk.model.Error;
import vallelin.sdk.util.ImageUtil;

/**
 * Downloads the default audio cues and the close image used
 * to communicate with the user
 * 
 */
public class DefaultResourceService {

    private static String cdnHost = "static.media-cdn.example";

    private final String BASE_URL = "http://" + cdnHost + "/audio/defaults";

    /**
     * Audio resources that we use to interact with users
     */
    public String defaultBusyCueUrl = BASE_URL + "/xappads_default_busy_cue.mp3";
    public String defaultIntroCueUrl = BASE_URL + "/xappads_default_introductory_cue.mp3";
    public String defaultStartCueUrl = BASE_URL + "/xappads_default_listening_start_cue.mp3";
    public String defaultFailCueUrl = BASE_URL + "/xappads_default_recognition_failure_cue.mp3";
    public String defaultSuccessCueUrl = BASE_URL + "/xappads_default_recognition_success_cue.mp3";

    /**
     * Images that we serve
     */
    public String defaultCloseImgUrl = "http://" + cdnHost + "/images/xappads_close.png";

    /**
     * Host (and port) of the default cues and close image, read when a service is built.
     */
    public static void setCdnHost(String host) {
        cdnHost = host;
    }

    public static String getCdnHost() {
        return cdnHost;
    }

    public boolean ready = false;
    
    private AdImage closeImg = null;

    private AdAudio busyAudio = null;
    private AdAudio failAudio = null;
    private AdAudio introAudio = null;
    private AdAudio startAudio = null;
    private AdAudio successAudio = null;
    Bitmap closeXapp = null;

    public AdAudio getBusyAudio() {
        return busyAudio;
    }

    public AdAudio getFailAudio() {
        return failAudio;
    }

    public AdAudio getIntroAudio() {
        return introAudio;
    }

    public AdAudio getStartAudio() {
        return startAudio;
    }

    public AdAudio getSuccessAudio() {
        return successAudio;
    }

    public Bitmap getCloseImg() {
        // Decoded once and cached; stays null until loadDefaults has created the close image.
        if (closeXapp == null) {

            if (closeImg != null) {
                closeXapp = ImageUtil.decodeByteArrayMemoryAware(closeImg.getData(), 0, closeImg.getData().length, new BitmapFactory.Options());
            }
        }
        return closeXapp;
    }

    private String TAG = DefaultResourceService.class.getName();

    /**
     * Loads the cues and the close image, waiting until all of them are done.
     * Cue URLs given in the initialize reply override the defaults.
     * The first load error, if any, is thrown.
     *  
     * @param message the initialize reply with optional cue URL overrides
     */
    public void loadDefaults(InitializeReply message) {
        // Six = five audio cues plus the close image. Each load calls exactly one callback method,
        // and each method counts down once. Adding or removing a resource needs this count
        // changed, or await either blocks or returns early.
        final CountDownLatch latch = new CountDownLatch(6);
        final List<Error> errors = Collections.synchronizedList(new ArrayList<Error>());
        
        // A timeout for each resource, in milliseconds.
        int timeout = 5000; 

        busyAudio = new AdAudio(selectAudioUrl(defaultBusyCueUrl, message.getBusyCueUrl()));
        failAudio = new AdAudio(selectAudioUrl(defaultFailCueUrl, message.getRecognitionFailureCueUrl()));
        introAudio = new AdAudio(selectAudioUrl(defaultIntroCueUrl, message.getIntroductoryCueUrl()));
        startAudio = new AdAudio(selectAudioUrl(defaultStartCueUrl, message.getListeningStartCueUrl()));
        successAudio = new AdAudio(selectAudioUrl(defaultSuccessCueUrl, message.getRecognitionSuccessCueUrl()));
        closeImg = new AdImage(defaultCloseImgUrl);
        
        ICallback<Boolean> callback = new ICallback<Boolean>() {

            @Override
            public void onComplete(Boolean isComplete) {
                latch.countDown();
            }

            @Override
            public void onError(Error error) {
                // Added before the count-down, so the waiting thread sees it once the latch opens.
                errors.add(error);
                latch.countDown();
            }
        };
        
        busyAudio.load(timeout, callback);
        failAudio.load(timeout, callback);
        introAudio.load(timeout, callback);
        startAudio.load(timeout, callback);
        successAudio.load(timeout, callback);
        closeImg.load(timeout, callback);

        try {
            // Waits with no limit of its own; it relies on every load eventually calling back.
            latch.await();
        } catch (InterruptedException e) {
            throw Error.handle(Error.ERROR_CODE_AD_RESOURCE_LOAD_ERROR, "Advertisement did not load properly. Ad cue service start interrupted");
        }

        // Only the first error is thrown; any others are dropped.
        if (errors.size() > 0) {
            Error error = errors.get(0);
            throw Error.handle(error.getCode(), error, error.getMessage());
        }
    }

	/**
	 * An override is used only when it is non-null and differs from the default.
	 */
	private String selectAudioUrl(String defaultUrl, String overrideUrl) {
		return ((overrideUrl != null) && (!defaultUrl.equals(overrideUrl))) ? overrideUrl:defaultUrl;
	}
}
