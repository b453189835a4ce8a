/*
 * Runs once a spoken action has been chosen for the current ad: setupState stops the busy cue and
 * plays either the fail cue or the success cue, and the success path continues through
 * playTrailingAudio into handleActionType. handleActionType picks one handler per action type, and
 * each handler ends by asking the AdDirector for the next state (Unloading, Call, TellMeMore or
 * Prompt) or by cancelling the advertisement. The inherited adDirectorContext holds the current
 * action, ad and result for every step. The audio callbacks can fire after the context has been
 * reset, so later steps check isReset() before acting. In unit-test mode setupState does nothing.
 */
package vallelin.sdk.state;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;

import vallelin.sdk.XappAds;
import vallelin.sdk.callbacks.AdAudioCallback;
import vallelin.sdk.model.ActionType;
import vallelin.sdk.model.Event;
import vallelin.sdk.util.ExceptionUtil;
import vallelin.sdk.util.HttpUtil;
import vallelin.sdk.util.Logger;

/**
 * The {@link ActionState} plays the SuccessCue (or the fail cue for a FAIL action), then the trailing audio if it's present,
 * and performs the current action:
 * <p/>
 * <ul>
 * <li>BUY</li>
 * <li>CALL</li>
 * <li>CUSTOM</li>
 * <li>DOWNLOAD</li>
 * <li>EMAIL</li>
 * <li>GOTO</li>
 * <li>EXPANSION</li>
 * </ul>
 */
public class ActionState extends AbstractState {

    private static final String TAG = ActionState.class.getName();


    /**
     * Creates the ActionState.  An action state set up method gets called when the state is
     * created.
     *
     * @param context - AdDirectorContext for the current ad.
     */
    public ActionState(AdDirectorContext context) {
        // The state is always registered as StateType.Action, so the inherited cancel() requests
        // Unloading instead of returning early as it does for Reset.
        super(StateType.Action, context);
    }

    @Override
    public void setupState() {
        // Under unit tests no cue is played and no state change is requested, so tests drive the
        // state by calling its methods directly.
        if (!XappAds.getInstance().getXappStateManager().isUnitTest()) {
            // Stops the busy cue that earlier states may have started with playContinuously, so it
            // does not overlap the success or fail cue.
            busyCueStop();

            // sendNotification builds with Notification.Builder and is marked for Honeycomb, so
            // devices below that level have notifications turned off here.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                //We need to remove the foreground notification if we aren't running honeycomb.
                XappAds.getInstance().getNotificationCenter().setNotifications(false);

            }

            // Without an action there is nothing to perform, so the ad unloads at once and no cue
            // plays.
            if (adDirectorContext.getCurrentAction() == null) {
                Logger.d(ActionState.class.getName(), "No currentAction set for Action state. Unloading");
                XappAds.getInstance().getAdDirector().changeState(StateType.Unloading);
            } else if (adDirectorContext.getCurrentAction().isActionType(ActionType.FAIL)) {
                // A FAIL action plays only the fail cue; only its completion is handled, and it
                // unloads the ad without going through handleActionType.
                XappAds.getInstance().getDefaultResourceService().getFailAudio().playWithCompletion(new AdAudioCallback() {
                    @Override
                    public void onComplete(Void mediaId) {
                        XappAds.getInstance().getAdDirector().changeState(StateType.Unloading);
                    }
                });
            } else { //Play success prompt and expect an onCompletionCall.
                // For every other action the success cue runs first; the action itself starts only
                // from this cue's callback.
                XappAds.getInstance().getDefaultResourceService().getSuccessAudio().playWithCompletion(new AdAudioCallback() {
                    @Override
                    public void onComplete(Void mediaId) {
                        playTrailingAudio();
                    }

                    // A cue that fails to play still goes on to the trailing audio, so the action
                    // is not lost because the cue could not play.
                    @Override
                    public void onError(vallelin.sdk.model.Error error) {
                        playTrailingAudio();
                    }
                });
            }
        }
    }

    /**
     * This method will play the trailing audio if it's present.
     */
    public void playTrailingAudio() {
        // Runs from an audio callback, possibly after the ad was reset meanwhile; a reset context
        // stops the chain here and no action is performed.
        if (!adDirectorContext.isReset()) {
            //Once the trailing audio (if any) is done the current action is handled.
            if (adDirectorContext.getCurrentAction().hasTrailingAudio()) {
                // handleActionType waits for the trailing audio to complete; only onComplete is
                // handled for this clip.
                adDirectorContext.getCurrentAction().getTrailingAudio().playWithCompletion(new AdAudioCallback() {
                    @Override
                    public void onComplete(Void mediaId) {
                        handleActionType();
                    }
                });
            } else {
                // With no trailing audio the action is handled straight away, on the same callback
                // that finished the success cue.
                handleActionType();
            }
        }
    }

    @Override
    public void tearDownState() {
        //NOP
    }

    @Override
    public void handleEvent(Event event) {
        //NOP
    }

    /**
     * Maps the current action's type to one handler by testing each type in turn; a type that
     * matches none of these branches leaves the state unchanged.
     */
    private void handleActionType() {
        // The voice-action flag is written through the director's own context, and before the
        // reset check, so it is recorded even when the action is then skipped.
        XappAds.getInstance().getAdDirector().getAdDirectorContext().getCurrentAdResult().setIsVoiceActionTaken(true);
        if (!adDirectorContext.isReset()) {
            if (adDirectorContext.getCurrentAction().isActionType(ActionType.BUY)) {
                handleBuyAction();
            } else if (adDirectorContext.getCurrentAction().isActionType(ActionType.CALL)) {
                handleCallAction();
            } else if (adDirectorContext.getCurrentAction().isActionType(ActionType.CUSTOM)) {
                handleCustomAction();
            } else if (adDirectorContext.getCurrentAction().isActionType(ActionType.DOWNLOAD)) {
                handleDownloadAction();
            } else if (adDirectorContext.getCurrentAction().isActionType(ActionType.EMAIL)) {
                handleEmailAction();
            } else if (adDirectorContext.getCurrentAction().isActionType(ActionType.GOTO)) {
                handleGotoAction();
            } else if (adDirectorContext.getCurrentAction().isActionType(ActionType.EXPANSION)) {
                handleExpansion();
            }
        }
    }

    /**
     * BUY needs no extra work here beyond unloading the ad.
     */
    private void handleBuyAction() {
        XappAds.getInstance().getAdDirector().changeState(StateType.Unloading);
    }

    /**
     * CALL hands control to the Call state instead of unloading.
     */
    private void handleCallAction() {
        XappAds.getInstance().getAdDirector().changeState(StateType.Call);
    }

    /**
     * Copies the action's custom data onto the current result before unloading, so the result
     * carries the recognised custom action and its metadata.
     */
    private void handleCustomAction() {
        adDirectorContext.getCurrentAdResult().setCustomActionRecognized(true);
        adDirectorContext.getCurrentAdResult().setCustomActionMetadata(adDirectorContext.getCurrentAction().getCustomData());

        XappAds.getInstance().getAdDirector().changeState(StateType.Unloading);
    }

    private void handleDownloadAction() {
        // The install string must be present and pass HttpUtil.isValidUrl; otherwise the whole
        // advertisement is cancelled rather than unloaded.
        if (adDirectorContext.getCurrentAction().getInstallString() != null && HttpUtil.isValidUrl(adDirectorContext.getCurrentAction().getInstallString())) {


            // When notifications are on, the link is posted as a notification for the user to open
            // later, and no activity is started now.
            if (XappAds.getInstance().getNotificationCenter().getNotifications()) {
                sendNotification("Download App", adDirectorContext.getCurrentAction().getInstallString());
            }
            else {
                String url = adDirectorContext.getCurrentAction().getInstallString();
                try {
                    URL uri = new URL(url);

                    // Open the install link's query in the market app; fall back to the in-app browser.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?" + uri.getQuery()));
                    // NEW_TASK is required because the activity is started from the application
                    // context, not from an Activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    XappAds.getInstance().getApplicationContext().startActivity(intent);
                }
                catch (ActivityNotFoundException e) {
                    // With no app able to handle the market link, the full install string opens in
                    // the in-app browser instead.
                    XappAds.getInstance().startInAppBrowser(adDirectorContext.getCurrentAction().getInstallString());
                }
                catch (MalformedURLException e) {
                    // A malformed install string is reported as error 3000 with the ad id; the ad
                    // still unloads below.
                    vallelin.sdk.model.Error.handle(3000, "Installation Url for ad: " + adDirectorContext.getCurrentAd().getAdId() + " was malformed" + Log.getStackTraceString(e));
                }
            }

            // This is reached after the notification, the market link, the browser fallback, or
            // the malformed-URL report. A failed notification has already unloaded and reset the ad.
            if (!adDirectorContext.isReset()) {
                XappAds.getInstance().getAdDirector().changeState(StateType.Unloading);
            }
        } else {
            //If the action was not valid then cancel the ad.
            XappAds.getInstance().getAdDirector().cancelAdvertisement();
        }
    }

    /**
     * EMAIL, like BUY, only unloads the ad.
     */
    private void handleEmailAction() {
        XappAds.getInstance().getAdDirector().changeState(StateType.Unloading);
    }

    /**
     * GOTO first offers the URL to the app's goto callback and only opens the in-app browser when
     * that callback does not take it.
     */
    private void handleGotoAction() {

        //If the app registered a goto callback for a url scheme the goto url contains,
        //hand the url to that callback instead of opening the browser.

        if(XappAds.getInstance().getXappStateManager().getUrlScheme() != null) {
            // Both a URL scheme and a goto callback must be registered for the callback path to be
            // tried.
            if(XappAds.getInstance().getXappStateManager().getGotoCallback() != null) {
                try {
                    String url = adDirectorContext.getCurrentAction().getWebURLString();
                    Logger.d(TAG, "gotocallback scheme vs url protocol: " + url + " vs " + XappAds.getInstance().getXappStateManager().getUrlScheme());
                    if(url != null && XappAds.getInstance().getXappStateManager().getUrlScheme() != null && url.contains(XappAds.getInstance().getXappStateManager().getUrlScheme())) {

                        Logger.d(TAG, "gotocallback scheme = url protocol: " + XappAds.getInstance().getXappStateManager().getUrlScheme());
                        // The callback receives the URL re-read from the action, and the method
                        // returns right after unloading, so the browser is never opened.
                        XappAds.getInstance().getXappStateManager().getGotoCallback().onGotoActionRecognized(adDirectorContext.getCurrentAction().getWebURLString());

                        XappAds.getInstance().getAdDirector().changeState(StateType.Unloading);

                        return;
                    }
                } catch (Exception e) {
                    // Any exception while checking or calling the callback is reported as error
                    // 3009 and the ad unloads without the browser fallback.
                    ExceptionUtil.handleError(TAG, 3009, "Ad audio resource failed on prepare to play.  error something failed while trying to goto url " + e.getMessage());

                    XappAds.getInstance().getAdDirector().changeState(StateType.Unloading);
                    return;
                }
            }
        }

        // Without a valid web URL the advertisement is cancelled rather than unloaded.
        if (adDirectorContext.getCurrentAction().getWebURLString() != null && HttpUtil.isValidUrl(adDirectorContext.getCurrentAction().getWebURLString())) {


            // The browser is started before Unloading is requested.
            XappAds.getInstance().startInAppBrowser(adDirectorContext.getCurrentAction().getWebURLString());

            XappAds.getInstance().getAdDirector().changeState(StateType.Unloading);

        } else {
            //If the action was not valid then cancel the ad.
            XappAds.getInstance().getAdDirector().cancelAdvertisement();
        }
    }

    /**
     * EXPANSION moves to TellMeMore only when the ad carries that audio; otherwise the prompt is
     * replayed by going back to the Prompt state.
     */
    private void handleExpansion() {

        if(adDirectorContext.getCurrentAd().getTellMeMoreAudio() != null) {
            XappAds.getInstance().getAdDirector().changeState(StateType.TellMeMore);
        }
        else {
            Logger.d(TAG, "Ad does not have tell me more audio, recognized tmm/xappMe/alternate -> replaying prompt");
            XappAds.getInstance().getAdDirector().changeState(StateType.Prompt);
        }

    }

    /**
     * An ActionState can't be paused.
     * @return false
     */
    @Override
    public boolean pause() {return false;}

    /**
     * An ActionState can't be resumed.
     */
    @Override
    public void resume() {
    }

    /**
     * An action state never reports being paused, matching pause() always returning false.
     */
    @Override
    public boolean isPaused() {
        return false;
    }

    /**
     * Returns true as the base contract asks of states that do not play ad audio back themselves.
     */
    @Override
    public boolean isAdPlaying() {
        return true;
    }

    /**
     * Posts an ongoing notification that opens urlString in a viewer when tapped. Any failure is
     * caught and the URL is opened right away instead, after which the ad is unloaded.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void sendNotification(String text, String urlString) {
        try {
            Logger.d(TAG, "Sending action notification.");
            PackageManager packageManager = XappAds.getInstance().getApplicationContext().getPackageManager();
            String applictionName = packageManager.getApplicationLabel(XappAds.getInstance().getApplicationContext().getApplicationInfo()).toString();

            // The title is the app's label and the default text names the ad; a non-null text
            // argument replaces that text.
            Notification.Builder mBuilder = XappAds.getInstance().getNotificationCenter().getDefaultNotificationBuilder();
            mBuilder.setSmallIcon(XappAds.getInstance().getApplicationContext().getApplicationInfo().icon)
                    .setContentTitle(applictionName)
                    .setContentText("Action from: " + XappAds.getInstance().getAdDirector().currentAd().getAdName());

            if (text != null) {
                mBuilder.setContentText(text);
            }

            // When the notification center holds a goto builder, that builder is used for the rest
            // of the method instead.
            if (XappAds.getInstance().getNotificationCenter().getGotoNotificationBuilder() != null) {
                mBuilder = XappAds.getInstance().getNotificationCenter().getGotoNotificationBuilder();
            }

            //Notification clicked screen.
            Intent resultIntent = new Intent(Intent.ACTION_VIEW);
            resultIntent.setData(Uri.parse(urlString));
            // The same notification id serves as the PendingIntent request code and the notify id;
            // FLAG_UPDATE_CURRENT keeps an existing pending intent for that code and replaces its
            // extras.
            PendingIntent resultPendingIntent =
                    PendingIntent.getActivity(
                            XappAds.getInstance().getApplicationContext(),
                            XappAds.getInstance().getNotificationCenter().getNotificationId(),
                            resultIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT
                    );
            mBuilder.setContentIntent(resultPendingIntent);
            // Ongoing keeps the notification from being swiped away, while auto-cancel removes it
            // once it is tapped.
            mBuilder.setOngoing(true);
            mBuilder.setAutoCancel(true);


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mBuilder.addAction(android.R.drawable.ic_menu_close_clear_cancel, "title", null);
            }

            NotificationManager mNotifyMgr = XappAds.getInstance().getNotificationCenter().getNotificationManager();
            Logger.d(TAG, "Sending GOTO Notification: " + mBuilder.toString() + ". id: " + XappAds.getInstance().getNotificationCenter().getNotificationId());
            Notification notification;
            // build() exists only from Jelly Bean on; older levels use the deprecated
            // getNotification().
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                notification = mBuilder.build();
            } else {
                //Noinspection deprecation
                notification = mBuilder.getNotification();
            }
            // Posting under the shared notification id replaces any earlier notification that used
            // the same id.
            mNotifyMgr.notify(XappAds.getInstance().getNotificationCenter().getNotificationId(), notification);
        }
        catch (Exception ee) {
            Logger.e(TAG, ee.getMessage() + " something failed while trying to play success cue/post action audio on notification goto");

            XappAds.getInstance().getLogglyService().logE(TAG, "1041", 3009, "Ad audio resource failed on prepare to play. error something failed while trying to play success cue/post action audio on notification goto " + ee.getMessage());

            // If building or posting the notification fails, the app's launcher activity (if it
            // has one) is started instead, and then urlString opens.
            Intent i = XappAds.getInstance().getApplicationContext().getPackageManager().getLaunchIntentForPackage(XappAds.getInstance().getApplicationContext().getPackageName());
            if (i != null) {
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                XappAds.getInstance().getApplicationContext().startActivity(i);
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(urlString));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            XappAds.getInstance().getApplicationContext().startActivity(intent);

            // The fallback unloads the ad here itself, so handleDownloadAction, finding the ad
            // reset, does not request Unloading again.
            XappAds.getInstance().getAdDirector().changeState(StateType.Unloading);
        }


    }
}
