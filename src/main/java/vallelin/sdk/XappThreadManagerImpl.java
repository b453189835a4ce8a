/*
 * Gives the SDK a main-thread handler and one background looper thread for its work.
 * createBackgroundThread() builds a thread whose start() waits until that thread has made its
 * Handler. runInBackground() and runningInBackground() compare the current looper with that
 * handler's looper, so the thread must already be started before either is called.
 */
package vallelin.sdk;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.CountDownLatch;

import vallelin.sdk.managers.XappThreadManager;
import vallelin.sdk.util.Logger;

public class XappThreadManagerImpl implements XappThreadManager {
  Handler mainHandler;
  volatile Handler backgroundHandler;
  String TAG = "XappThreadManagerImpl";

  @Override
  public Handler getMainHandler() {

    if (mainHandler == null) {
      // Built on first use from the application context's main looper, so the context must be set
      // before anything is posted.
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
    // On the background looper already, the runnable runs at once on the caller's stack; otherwise
    // it is queued and runs later on that thread.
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
    final CountDownLatch handlerReady = new CountDownLatch(1);

    Thread newThread = new Thread(new Runnable() {
      @Override
      public void run() {
        Looper.prepare();

        // new Handler() binds to the looper this thread prepared just above.
        backgroundHandler = new Handler();
        handlerReady.countDown();

        Looper.loop();
      }
    }) {
      // start() returns once the handler exists, so work can be posted right after it.
      @Override
      public synchronized void start() {
        super.start();
        try {
          handlerReady.await();
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
      }
    };

    // Uncaught exceptions on the looper thread go to the SDK's exception handler.
    newThread.setUncaughtExceptionHandler(XappAds.getInstance().getExceptionHandler());
    return newThread;
  }

  @Override
  public void resetBackgroundAfterFatalCrash() {
    XappAds.getInstance().resetIsRequestingAd();
    // Starts a fresh looper thread; backgroundHandler points to it once start() returns.
    Thread backgroundThread = createBackgroundThread();
    backgroundThread.start();
  }

  @Override
  public boolean isForgroundRequest() {
    return !runningInBackground();
  }
}
