/*
 * Defines the SDK's unchecked error type, which carries a numeric code from the 3000 to 3016
 * range, a failure reason, an optional description, a tag naming where it arose and an optional
 * underlying Throwable. The static handle overloads are the main entry point. They turn any
 * Throwable into an Error, build the tag from a frame on the caller's stack and report the new
 * error through the service returned by getLogglyService and through Logger. An Error passed in is
 * returned unchanged and is not logged again. call then hands the error to a callback's onError.
 */
package vallelin.sdk.model;

import android.util.Log;

import vallelin.sdk.XappAds;
import vallelin.sdk.callbacks.ICallback;
import vallelin.sdk.util.Logger;

/**
 * Extends RuntimeException so it can be thrown without being declared; every constructor passes
 * failureReason to super, so getMessage returns the failure reason.
 */
public class Error extends RuntimeException {
    public static final String ERROR_DOMAIN = "com.vallelin.ads";

    /**
     * Codes run consecutively from 3000 to 3016 and are stored as given in code, which getCode
     * returns.
     */
    public static final int ERROR_CODE_UNSPECIFIED = 3000;
    public static final int ERROR_CODE_SESSION_START = 3001;
    public static final int ERROR_CODE_SESSION_START_NETWORK_ERROR = 3002;
    public static final int ERROR_CODE_SESSION_START_NETWORK_TIMEOUT = 3003;
    public static final int ERROR_CODE_SESSION_START_INVALID_REQUEST = 3004;
    public static final int ERROR_CODE_AD_REQUEST = 3005;
    public static final int ERROR_CODE_AD_REQUEST_NETWORK_ERROR = 3006;
    public static final int ERROR_CODE_AD_REQUEST_NETWORK_TIMEOUT = 3007;
    public static final int ERROR_CODE_AD_REQUEST_INVALID_REQUEST = 3008;
    public static final int ERROR_CODE_AD_RESOURCE_LOAD_ERROR = 3009;
    public static final int ERROR_CODE_AD_PLAYBACK = 3010;
    public static final int ERROR_CODE_AUDIO_SESSION = 3011;
    public static final int ERROR_CODE_SPEECH_RECOGNITION = 3012;
    public static final int ERROR_CODE_SPEECH_RECOGNITION_NETWORK_ERROR = 3013;
    public static final int ERROR_CODE_SPEECH_RECOGNITION_NETWORK_TIMEOUT = 3014;
    public static final int ERROR_CODE_CANCEL = 3015;
    public static final int ERROR_CODE_AD_RESPONSE = 3016;

    /**
     * Known error types and reasons
     */
    public static final String ERROR_FAILURE_REASON_INVALID_PARAMETER = "XappAds failed to start due to invalid parameter. ";
    /**
     * Most reasons end in a space so that text can be appended directly, as the playback
     * strategies do with ERROR_FAILURE_REASON_INVALID_PARAMETER + "error trying to set view
     * visibility", and so that toString can follow them with a throwable's message.
     */
    public static final String ERROR_FAILURE_REASON_UNKNOWN = "Failure reason unknown. ";
    public static final String ERROR_FAILURE_REASON_NO_INTERNET_CONNECTION = "No internet connection. ";
    public static final String ERROR_FAILURE_REASON_GRAMMAR_DATA_NOT_AVAILABLE = "Custom grammar data not available. ";
    public static final String ERROR_FAILURE_REASON_AUDIO_INPUT_NOT_AVAILABLE = "Input not currently available, cannot make ad request of type XappAd at this time. ";
    public static final String ERROR_FAILURE_REASON_MICROPHONE_USE_NOT_PERMITTED = "Use of microphone is not permitted, cannot make ad request of type XappAd at this time. ";
    public static final String ERROR_FAILURE_REASON_DEVICE_IN_PHONE_CALL = "Device currently in an active phone call. ";
    public static final String ERROR_FAILURE_REASON_AUDIOFOCUS_REQUEST_FAILED = "XappAds request for audiofocus was denied, cannot play ad at this time, try again later. ";
    public static final String ERROR_FAILURE_REASON_NETWORK_ERROR = "Network error on the current request. ";
    public static final String ERROR_FAILURE_REASON_SESSION_START_TIMEOUT = "The session start request timed out due to bad network. ";
    public static final String ERROR_FAILURE_REASON_RETRIES_EXCEEDED = "The number of retries exceeded for the current request. ";
    public static final String ERROR_FAILURE_REASON_FAILED_AD_REQUEST = "Ad Request failed to return a valid advertisement. ";
    public static final String ERROR_FAILURE_REASON_AD_NULL = "Advertisement was null";
    public static final String ERROR_FAILURE_REASON_AD_ALREADY_PLAYING = "Advertisement already in playback, cannot start another. ";
    public static final String ERROR_FAILURE_REASON_AD_TYPE_NOT_DEFINED = "Ad type is not defined. ";
    public static final String ERROR_FAILURE_REASON_AD_LOAD_TIMEOUT = "Ad resource load timed out due to bad network. ";
    public static final String ERROR_FAILURE_REASON_AD_LOAD_ERROR = "Advertisement did not load properly. ";
    public static final String ERROR_FAILURE_REASON_IMAGE_LOAD_ERROR = "Error loading advertisement image. ";
    public static final String ERROR_FAILURE_REASON_MORE_INFO_AUDIO_LOAD_ERROR = "Error loading more info audio. ";
    public static final String ERROR_FAILURE_REASON_AUDIO_PLAYBACK_ERROR = "An error occured when isPlaying audio. ";
    public static final String ERROR_FAILURE_REASON_AUDIO_SESSION_WOULD_NOT_ACTIVATE = "The audio session would not activate. ";
    public static final String ERROR_FAILURE_REASON_AUDIO_SESSION_CATEGORY_WOULD_NOT_SET = "The audio session category would not set correctly. ";
    public static final String ERROR_FAILURE_REASON_AUDIO_SESSION_MODE_WOULD_NOT_SET = "The audio session mode would not set correctly. ";
    public static final String ERROR_FAILURE_REASON_AD_REQUEST_TIMEOUT = "Ad Request timed out due to bad network. ";
    public static final String ERROR_FAILURE_REASON_RECOGNITION_ERROR = "Speech Recognition failed. ";
    public static final String ERROR_FAILURE_REASON_RECOGNITION_AUTHORIZATION = "Speech recogntion authorization failed. ";
    public static final String ERROR_FAILURE_REASON_SPEECH_RATE_LIMIT_EXCEEDED = "The rate limit on the speech recognition is exceeded. ";
    public static final String ERROR_FAILURE_REASON_AD_CANCELLED = "Advertisement cancel requested. ";
    public static final String ERROR_FAILURE_REASON_UNSUPORTED_OS_VERSION = "This version of Android is not supported for Ad Playback, please use 2.3 and above. ";
    public static final String ERROR_FAILURE_REASON_AUDIO_FAILED_ON_PREPARE_TO_PLAY = "Ad audio resource failed on prepare to play. ";

    public static final String ERROR_FAILURE_REASON_INTERNAL_LOGIC = "Internal logic error. ";
    public static final String ERROR_FAILURE_REASON_PLUGIN_NOT_STARTED = "The plugin is not started and must be for the requested action. ";
    public static final String ERROR_FAILURE_REASON_NO_INPUT_ON_DEVICE = "Device does not have a way to input audio. ";
    public static final String ERROR_FAILURE_REASON_SESSION_KEY_DOES_NOT_EXIST = "Session key does not exist. ";

    public static final String ERROR_FAILURE_REASON_DEVICE_CANNOT_HANDLE_AD_ACTIONS = "The device cannot handle some actions associated with the ad. ";

    private final String description;
    private final int code;
    /**
     * Unlike the other fields tag is not final, but only the constructors assign it; handle fills
     * it with the class name and method name read from the stack.
     */
    private String tag;
    private final String failureReason;
    /**
     * Mirrors the cause passed to super; only the Throwable constructor sets it, the others leave
     * it null, and toString then adds nothing for it.
     */
    private final Throwable throwable;

    public Error(String tag, int type, String description, String failureReason) {
        super(failureReason);
        this.tag = tag;
        this.description = description;
        this.code = type;
        this.failureReason = failureReason;
        this.throwable = null;
    }

    public Error(int type, String description, String failureReason) {
        super(failureReason);
        this.tag = "";
        this.description = description;
        this.code = type;
        this.failureReason = failureReason;
        this.throwable = null;
    }

    /**
     * The constructor handle uses: t becomes both the exception cause and getThrowable, and
     * description is left empty.
     */
    public Error(String tag, int type,  Throwable t, String failureReason){
        super(failureReason, t);
        this.tag = tag;
        this.description = "";
        this.code = type;
        this.failureReason = failureReason;
        this.throwable = t;
    }

    public Error(String tag, int type, String failureReason){
        super(failureReason);
        this.tag = tag;
        this.description = "";
        this.code = type;
        this.failureReason = failureReason;
        this.throwable = null;
    }

    public String getDescription() {
        return description;
    }

    public int getCode() {
        return code;
    }

    public String getFailureReason() {
        return failureReason;
    }

    public String getTag(){ return tag; }

    /**
     * Joins the failure reason and the throwable's message with no separator, skipping a null
     * part; for example reason "No internet connection. " and a cause whose message is "timeout"
     * give "No internet connection. timeout". A cause with a null message appends the text null,
     * as Java string concatenation does.
     */
    public String toString(){
        String entireMessage = "";

        if(getFailureReason() != null){
            entireMessage += getFailureReason();
        }

        if(getThrowable() != null){
            entireMessage += getThrowable().getMessage();
        }

        return entireMessage;
    }

    /**
     * Reports the error to the logging service first and then writes the throwable's stack trace
     * through Logger under the error's tag; XappAds.getInstance() must return an instance with
     * that service.
     */
    private static void log(Error error){

        XappAds.getInstance().getLogglyService().log(error);
        Logger.e(error.getTag(), Log.getStackTraceString(error.getThrowable()));
    }

    /**
     * The three short overloads all delegate with classDepth 1. The tag is read from stack index
     * classDepth + 4: handle adds 3 and getClassAndMethod adds 1, so the index is 5 here. Calling
     * the four-argument form directly puts one frame fewer on the stack, which classDepth lets the
     * caller offset.
     */
    public static Error handle(int code, String reason) {
        return handle(code, null, reason, 1);
    }

    public static Error handle(int code, Throwable t) {
        return handle(code, t, null, 1);
    }

    public static Error handle(int code, Throwable t, String reason) {
        return handle(code, t, reason, 1);
    }

    /**
     * An existing Error, found by instanceof, is returned as it is. Its code and reason are
     * ignored and it is not logged, so an error rethrown through several handle calls is reported
     * once. Anything else, including a null t, becomes a new Error with the given code and is
     * logged before being returned. For example, handle(ERROR_CODE_AD_REQUEST, ioException) yields
     * code 3005 with the IOException as cause and a null failure reason.
     */
    public static Error handle(int code, Throwable t, String reason, int classDepth) {
        Error result;

        if (t instanceof Error) {
            result = (Error) t;
        } else {
            result = new Error(getClassAndMethod(classDepth + 3), code, t, reason);
            Error.log(result);
        }

        return result;
    }

    /**
     * Delivers this error to callback.onError; a null callback is skipped, so callers need not
     * check for one.
     */
    public void call(ICallback<?> callback) {
        if (callback != null) {
            callback.onError(this);
        }
    }

    /**
     * Gets the classname and method name from the call stack depth provided.
     *
     * @param currentDepth The current depth.
     * @return The String representation of the method at the offset depth.
     */
    private static String getClassAndMethod(int currentDepth) {
        // The requested depth is shifted by one before indexing the current thread's trace. An
        // index at or past the trace's length returns an empty string rather than throwing;
        // otherwise the result is the frame's class name and method name joined by a hyphen.
        int newDepth = currentDepth + 1;
        StackTraceElement ste[] = Thread.currentThread().getStackTrace();

        return newDepth >= ste.length ? "" : ste[newDepth].getClassName()
                + "-"
                + ste[newDepth].getMethodName();
    }

    public Throwable getThrowable() {
        return throwable;
    }
}
