/*
 * Declares the view settings that the SDK reads and writes while showing an ad: click-through
 * prompts, size, background and visibility, close behaviour, background state, microphone and
 * swipe-to-close. Only signatures are given here. How each value is stored and what it does come
 * from the implementing class.
 */
package vallelin.sdk.managers;

import android.view.View;

import vallelin.sdk.VolumeLevelCallback;

public interface XappViewManager {

    //region Properties hooks
    public boolean isClosePrompt();

    public void setClosePrompt(boolean closePrompt);

    public boolean isPromptClickThrough();

    public void setPromptClickThrough(boolean promptClickThrough);

    public boolean isTellMeMoreClickThrough();

    public void setTellMeMoreClickThrough(boolean tellMeMoreClickThrough);

    public int getBackground();

    public void setBackground(int background);

    public int getHeight();

    public void setHeight(int height);

    public int getIgnorePause();

    public void setIgnorePause(int ignorePause);

    public int getPromptClickThroughDelay();

    public void setPromptClickThroughDelay(int delay);

    public int getWidth();

    public void setWidth(int width);

    /**
     * Its three parameters mirror the values that setPromptClickThrough, setTellMeMoreClickThrough
     * and setPromptClickThroughDelay take one at a time.
     */
    public void enableClickThrough(boolean prompt, boolean tellMeMore, int delay);

    public int[] getVisibility();

    public void setVisibility(int[] visibility);

    public int getBackgroundType();

    public void setBackgroundType(int backgroundType);
    //endregion

    //region Logic

    public void init();

    public boolean shouldDrawCloseNow();

    public boolean isDisableClose();

    public boolean isInBackground();

    public void setInBackground(boolean background);

    public boolean isCancelOnTouch();

    public void setCancelOnTouch(boolean cancelOnTouch);

    public boolean isHideViews();

    public void setHideViews(boolean hideViews);

    /**
     * Returns an int array, the same type that getVisibility and setVisibility exchange.
     */
    public int[] hide(View view);

    public int getCloseTMM();

    public void setCloseTMM(int time);

    public int getCloseTime();

    public void setCloseTime(int time);

    public int getViewWidth();

    public void setViewWidth(int width);

    public int getViewHeight();

    public void setViewHeight(int height);

    public void setDisableClose(boolean disableClose);

    public int getAdViewBackgroundColor();

    public void setAdViewBackgroundColor(int color);

    public void enableCloseAfter(int closeAfter);

    public boolean isDisableMicrophone();

    /**
     * Disabling the microphone takes a VolumeLevelCallback in the same call; that callback can
     * also be read or replaced on its own through the two methods below.
     */
    public void setDisableMicrophone(boolean disableMicrophone, VolumeLevelCallback volumeLevelCallback);

    public VolumeLevelCallback getVolumeLevelCallback();

    public void setVolumeLevelCallback(VolumeLevelCallback volumeLevelCallback);
    //endregion

    public boolean isSwipeClose();

    public void setSwipeClose(boolean swipeClose);
}
