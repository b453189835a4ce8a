package vallelin.sdk.managers;

import android.os.Handler;

/**
 * Separates work on the background thread from UI work posted to the main handler.
 * AdRequestManager.requestAd must run on the background thread.
 */
public interface XappThreadManager {


    /**
     * Helper function which checks if the current thread is on the main thread. If a background thread has been created, then
     * this will also check to see if the current thread id is equal to that of the background thread id
     *
     * @return whether the current thread is running in the background
     */
    public boolean runningInBackground();

    /**
     * Returns a reference to the Main Handler
     *
     * @return a handler on the main thread
     */
    public Handler getMainHandler();

    /**
     * Returns a reference to the background thread handler. If a background thread hasn't been created,
     * one will be initialized and returned.
     *
     * @return a reference to the background handler
     */
    public Handler getBackgroundHandler();

    /**
     * This method creates the background thread and stores it so we have a quick
     * reference to it
     *
     * @return the background thread
     */
    public Thread createBackgroundThread();

    /**
     * This function allows you to run any function in the background.
     * This function sees if the current thread is the Main Thread and if it is it creates a new background thread and runs the runnable
     * supplied to it.  If it is not on the main thread it checks to see if the current thread is the background thread and
     * if it is not runs it on the background something.
     * @param runnable the runnable to run in the background
     */
    public void runInBackground(Runnable runnable);

    /**
     * Returns whether the current worker thread was started by an application request (foreground) / via a continuous AdRequest (background).
     * @return whether the current request is a foreground request
     */
    public boolean isForgroundRequest();

    /**
     * getBackgroundHandler creates a background thread on demand when none exists.
     */
    public void resetBackgroundAfterFatalCrash();
}
