package vallelin.sdk;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import vallelin.sdk.managers.XappThreadManager;
import vallelin.sdk.util.Logger;

/**
 * Routes work either to the main looper or to one background looper thread.
 */
public class XappThreadManagerImpl implements XappThreadManager {
  Handler mainHandler;
  Handler backgroundHandler;
  String TAG = "XappThreadManagerImpl";

  @Override
  public Handler getMainHandler() {

    // Built lazily on the application's main looper, so the application context must already be
    // set.
    if (mainHandler == null) {
      mainHandler = new Handler(XappAds.getInstance().getApplicationContext().getMainLooper());
    }

    return mainHandler;
  }

  @Override
  public Handler getBackgroundHandler() {
    return backgroundHandler;
  }

  @Override
  public void runInBackground(Runnable runnable) {
    Log.d(TAG, "Looper.myLooper: " + Looper.myLooper() + " Background: " + backgroundHandler);
    // Runs inline on the background thread so a task never waits on its own queue. This requires
    // the background thread to have already created its handler.
    if (Looper.myLooper() == backgroundHandler.getLooper()) {
      runnable.run();
    } else {
      backgroundHandler.post(runnable);
    }

  }

  @Override
  public boolean runningInBackground() {
    Logger.d(TAG, "Looper.myLooper(): " + Looper.myLooper() +
        "backgroundHandler: " + backgroundHandler +
        "backgroundHandler.getLooper(): " + backgroundHandler.getLooper());

    return Looper.myLooper() == backgroundHandler.getLooper();
  }

  @Override
  public Thread createBackgroundThread() {

    Thread newThread = new Thread(new Runnable() {
      @Override
      public void run() {
        Looper.prepare();

        // Created after Looper.prepare() so the handler binds to this thread's looper.
        backgroundHandler = new Handler();

        Looper.loop();
      }
    });

    newThread.setUncaughtExceptionHandler(XappAds.getInstance().getExceptionHandler());
    return newThread;
  }

  @Override
  public void resetBackgroundAfterFatalCrash() {
    XappAds.getInstance().resetIsRequestingAd();
    // Starts a fresh looper thread. backgroundHandler points to it only once that thread has run.
    Thread backgroundThread = createBackgroundThread();
    backgroundThread.start();
  }

  @Override
  public boolean isForgroundRequest() {
    return !runningInBackground();
  }
}
