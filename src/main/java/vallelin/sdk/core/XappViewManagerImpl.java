/*
 * Keeps the screen size and the display and close settings that SDK ad views read, plus a few bits
 * of live state. init must run once the XappAds application context exists: it records the
 * display's width and height. It also subscribes one callback to the notification center, so that
 * a DrawClose event turns drawClose on and AD_ENDED turns it off, which shouldDrawCloseNow
 * reports. enableCloseAfter goes through enableClosePrompt, which sets disableClose, closePrompt
 * and closeTime together. hide hides every sibling of a view on the main thread and returns their
 * former visibilities.
 */
package vallelin.sdk.core;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import vallelin.sdk.VolumeLevelCallback;
import vallelin.sdk.XappAds;
import vallelin.sdk.callbacks.INotificationCallback;
import vallelin.sdk.managers.XappViewManager;
import vallelin.sdk.model.EventType;
import vallelin.sdk.util.Logger;

public class XappViewManagerImpl implements XappViewManager {

    /**
     * The log tag is taken from the XappViewManager interface name, not this class.
     */
    private static String TAG = XappViewManager.class.getSimpleName();
    private int closeTMM;
    /**
     * Close starts disabled; enableCloseAfter or enableClosePrompt(true, ...) clears it.
     */
    private boolean disableClose = true;
    private boolean disableMicrophone = false;
    private int adViewBackgroundColor = -99;
    private int height;
    public int backgroundType;
    private boolean hideViews = false;
    private boolean cancelOnTouch = false;
    private boolean closePrompt = false;
    private boolean swipeClose = false;
    /**
     * Click-through prompting and the Tell Me More text are on by default.
     */
    private boolean promptClickThrough = true;
    private boolean tellMeMoreClickThrough = true;
    private int promptClickThroughDelay = 0;
    private int width;
    public int ignorePause = 0;
    private int closeTime = -99;
    public int background = -99;
    public boolean inBackground = false;
    /**
     * Holds whatever array setVisibility receives; hide returns arrays of this form, one
     * visibility per child of a parent.
     */
    public int[] visibility;
    public int viewWidth;
    public int viewHeight;
    private VolumeLevelCallback volumeLevelCallback;

    /**
     * Set by the DrawClose notification and cleared by AD_ENDED; read through shouldDrawCloseNow.
     */
    private boolean drawClose = false;

    @Override
    public void init() {

        // Requires XappAds to hold an application context, so init cannot run before that context
        // is set.
        Display display = ((WindowManager) XappAds.getInstance().getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        // The deprecated getters give a value on every API level; on API 13 and up, getSize
        // overwrites them.
        int measuredWidth = display.getWidth();
        int measuredHeight = display.getHeight();
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR1) {
            display.getSize(size);
            measuredWidth = size.x;
            measuredHeight = size.y;
        }

        this.setWidth(measuredWidth);
        this.setHeight(measuredHeight);


        // One callback serves both events and tells them apart by comparing the type string with
        // each enum's toString.
        INotificationCallback callback = new INotificationCallback() {


            @Override
            public void onNotification(String type, Object object) {
                if (type.equals(EventType.AD_ENDED.toString())) {
                    drawClose = false;

                } else if (type.equals(EventType.DrawClose.toString())) {
                    drawClose = true;

                }

            }
        };

        // The view manager itself is the observer key for both registrations.
        XappAds.getInstance().getNotificationCenter().addObserver(this, EventType.AD_ENDED, callback);
        XappAds.getInstance().getNotificationCenter().addObserver(this, EventType.DrawClose,callback);
     }


    /**
     * Sets all three click-through settings at once; the delay is stored as given, with no unit
     * applied here.
     */
    public void enableClickThrough(boolean prompt, boolean tellMeMore, int promptClickThroughDelay) {
        this.promptClickThrough = prompt;
        this.tellMeMoreClickThrough = tellMeMore;
        this.promptClickThroughDelay = promptClickThroughDelay;
    }


    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    @Override
    public boolean isDisableClose() {
        return disableClose;
    }

    @Override
    public void setDisableClose(boolean disableClose) {
        this.disableClose = disableClose;
    }

    @Override
    public boolean isDisableMicrophone() {
        return disableMicrophone;
    }

    @Override
    public void setDisableMicrophone(boolean disable, final VolumeLevelCallback volumeLevelCallback) {
        disableMicrophone = disable;
        // The callback is kept only while the microphone is disabled: setDisableMicrophone(false,
        // cb) stores null and setDisableMicrophone(true, cb) stores cb. setVolumeLevelCallback
        // sets it with no such check.
        if (!disable) {
            this.volumeLevelCallback = null;
        } else {
            this.volumeLevelCallback = volumeLevelCallback;
        }
    }


    @Override
    public boolean isHideViews() {
        return hideViews;
    }


    @Override
    public void setHideViews(boolean hideViews) {
        this.hideViews = hideViews;
    }

    @Override
    public boolean isCancelOnTouch() {
        return cancelOnTouch;
    }

    @Override
    public void setCancelOnTouch(boolean cancelOnTouch) {
        this.cancelOnTouch = cancelOnTouch;
    }

    @Override
    public int getCloseTMM() {
        return closeTMM;
    }

    @Override
    public void setCloseTMM(int closeTMM) {
        this.closeTMM = closeTMM;
    }

    @Override
    public int getAdViewBackgroundColor() {
        return adViewBackgroundColor;
    }

    @Override
    public void setAdViewBackgroundColor(int adViewBackgroundColor) {
        this.adViewBackgroundColor = adViewBackgroundColor;
    }

    @Override
    public int getBackgroundType() {
        return backgroundType;
    }


    @Override
    public void setBackgroundType(int backgroundType) {
        this.backgroundType = backgroundType;
    }

    @Override
    public boolean isClosePrompt() {
        return this.closePrompt;
    }

    @Override
    public void setClosePrompt(boolean closePrompt) {
        this.closePrompt = closePrompt;
    }

    @Override
    public boolean isSwipeClose() {
        return swipeClose;
    }

    @Override
    public void setSwipeClose(boolean swipeClose) {
        this.swipeClose = swipeClose;
    }

    @Override
    public boolean isPromptClickThrough() {
        return promptClickThrough;
    }

    @Override
    public void setPromptClickThrough(boolean promptClickThrough) {
        this.promptClickThrough = promptClickThrough;
    }

    @Override
    public boolean isTellMeMoreClickThrough() {
        return tellMeMoreClickThrough;
    }

    @Override
    public void setTellMeMoreClickThrough(boolean tellMeMoreClickThrough) {
        this.tellMeMoreClickThrough = tellMeMoreClickThrough;
    }

    @Override
    public int getPromptClickThroughDelay() {
        return promptClickThroughDelay;
    }

    @Override
    public void setPromptClickThroughDelay(int promptClickThroughDelay) {
        this.promptClickThroughDelay = promptClickThroughDelay;
    }

    @Override
    public int getIgnorePause() {
        return ignorePause;
    }

    @Override
    public void setIgnorePause(int ignorePause) {
        this.ignorePause = ignorePause;
    }

    @Override
    public int getCloseTime() {
        return closeTime;
    }

    @Override
    public void setCloseTime(int closeTime) {
        this.closeTime = closeTime;
    }

    @Override
    public int getBackground() {
        return background;
    }

    @Override
    public void setBackground(int background) {
        this.background = background;
    }

    @Override
    public boolean isInBackground() {
        return inBackground;
    }

    @Override
    public void setInBackground(boolean inBackground) {
        this.inBackground = inBackground;
    }

    @Override
    public int[] getVisibility() {
        return visibility;
    }

    @Override
    public void setVisibility(int[] visibility) {
        this.visibility = visibility;
    }

    @Override
    public int getViewWidth() {
        return viewWidth;
    }

    @Override
    public void setViewWidth(int viewWidth) {
        this.viewWidth = viewWidth;
    }

    @Override
    public int getViewHeight() {
        return viewHeight;
    }

    @Override
    public void setViewHeight(int viewHeight) {
        this.viewHeight = viewHeight;
    }

    @Override
    public void setVolumeLevelCallback(VolumeLevelCallback volumeLevelCallback) {
        this.volumeLevelCallback = volumeLevelCallback;
    }

    @Override
    public VolumeLevelCallback getVolumeLevelCallback() {
        return volumeLevelCallback;
    }

    /**
     * For example, enableCloseAfter(5000) leaves disableClose false, closePrompt true and
     * closeTime 5000.
     */
    @Override
    public void enableCloseAfter(int milliseconds) {
        Logger.d(TAG, "enableCloseAfter: " + milliseconds);
        enableClosePrompt(true, milliseconds);
    }

    /**
     * Calling enableClosePrompt(false, t) sets disableClose true and closePrompt false, but still
     * stores t as closeTime.
     */
    public void enableClosePrompt(boolean enable, int time) {
        this.setDisableClose(!enable);
        this.closePrompt = enable;
        this.closeTime = time;
    }

    /**
     * currentView must have a ViewGroup parent, or the cast below throws; these lookups run
     * outside the try, so only a failure in post reaches the catch.
     */
    public int[] hide(View currentView) {

        final ViewGroup vg = (ViewGroup) currentView.getParent();
        final int count = vg.getChildCount();
        final int[] visibility = new int[count];
        final int index = vg.indexOfChild(currentView);
        try {

            // Reading and hiding happen on the main thread, and the array is returned before this
            // runs, so its entries read 0 until the loop finishes. With three children and
            // currentView at index 1, all three visibilities are saved and children 0 and 2 become
            // GONE.
            XappAds.getInstance().getXappThreadManager().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < count; i++) {
                        visibility[i] = vg.getChildAt(i).getVisibility();
                        if (i != index) {
                            vg.getChildAt(i).setVisibility(View.GONE);
                        }
                    }


                }
            });

        } catch (Exception err) {
            Logger.e(TAG, err.getMessage());
            // Logs the message, reports the failure through Error.handle, and still returns the
            // array.
            vallelin.sdk.model.Error.handle(3000, "3000" + "error trying to hide views");

        }
        return visibility;

    }

    /**
     * True from a DrawClose notification until the next AD_ENDED, and false before init
     * subscribes.
     */
    @Override
    public boolean shouldDrawCloseNow() {
        return drawClose;
    }
}
