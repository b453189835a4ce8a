/*
 * Fans SDK lifecycle and ad events out to registered listeners on the Android main thread. Every
 * event goes to two kinds of receiver: a single replaceable interstitial listener and a list that
 * grows through addListener. Each event method posts one runnable per receiver to the main handler
 * from XappAds, with the interstitial callback queued ahead of the list. Callers may therefore
 * report events from any thread and get control back before any callback runs. A reported SDK
 * failure also shuts XappAds down between the two sets of posts.
 */
package vallelin.sdk;

import android.os.Handler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import vallelin.sdk.managers.XappListenerManager;
import vallelin.sdk.model.AdResult;
import vallelin.sdk.model.Error;

public class XappListenerManagerImpl implements XappListenerManager {

    /**
     * Created lazily by getInstance() and shared by every caller after that.
     */
    private static XappListenerManager manager;
    private XappAdsListener interstitialActivityListener;
    /**
     * A copy-on-write list lets listeners be added from any thread, even while an event is being
     * handed out.
     */
    private List<XappAdsListener> listeners = new CopyOnWriteArrayList<XappAdsListener>();


    /**
     * Builds the manager on the first call and returns that same object on every later call.
     */
    public static XappListenerManager getInstance() {
        if (manager == null) {
            manager = new XappListenerManagerImpl();
        }

        return manager;
    }

    public void onXappAdsStarted() {
        // The runnable reads the field again when it runs, so it calls whichever interstitial
        // listener is set at that moment, if one still is.
        if (interstitialActivityListener != null) {

            XappAds.getInstance().getXappThreadManager().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (interstitialActivityListener != null) {
                            interstitialActivityListener.onXappAdsStarted();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        // The for-each walks a snapshot of the copy-on-write list, so a listener added while this
        // loop runs gets later events but not this one. Each listener gets its own runnable,
        // posted in the order the listeners were added.
        for (final XappAdsListener listener : listeners) {
            XappAds.getInstance().getXappThreadManager().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        listener.onXappAdsStarted();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Replaces any earlier interstitial listener. Passing null stops interstitial callbacks,
     * including ones already posted but not yet run, because those read the field when they run.
     */
    public void setInterstitialListener(XappAdsListener interstitialListener) {
        interstitialActivityListener = interstitialListener;

    }

    public void onXappAdsFailed(final Error e) {
        if (interstitialActivityListener != null) {

            XappAds.getInstance().getXappThreadManager().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (interstitialActivityListener != null) {
                        interstitialActivityListener.onXappAdsFailed(e);
                    }
                }
            });
        }
        // The handler is read once here, before XappAds.terminate() runs, and that same handler
        // carries every failure callback to the list listeners.
        Handler mainHandler = XappAds.getInstance().getXappThreadManager().getMainHandler();

        // Shutdown starts after the interstitial callback is queued and before any list listener's
        // callback is queued, so those listeners are posted only after terminate() has returned.
        XappAds.getInstance().terminate();

        for (final XappAdsListener listener : listeners) {

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onXappAdsFailed(e);
                }
            });
        }
    }


    /**
     * The request and error go unchanged to each receiver, interstitial first.
     */
    public void onAdRequestFailed(final AdRequest adRequest, final Error e) {
        if (interstitialActivityListener != null) {
            XappAds.getInstance().getXappThreadManager().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (interstitialActivityListener != null) {
                        interstitialActivityListener.onAdRequestFailed(adRequest, e);
                    }
                }
            });
        }

        for (final XappAdsListener listener : listeners) {
            XappAds.getInstance().getXappThreadManager().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    listener.onAdRequestFailed(adRequest, e);
                }
            });
        }
    }


    /**
     * Like the other event methods, this returns once the posts are queued; the advertisement
     * object itself is shared by every receiver.
     */
    public void onAdRequestCompleted(final Advertisement advertisement) {
        if (interstitialActivityListener != null) {
            XappAds.getInstance().getXappThreadManager().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (interstitialActivityListener != null) {
                        interstitialActivityListener.onAdRequestCompleted(advertisement);
                    }
                }
            });
        }

        for (final XappAdsListener listener : listeners) {
            XappAds.getInstance().getXappThreadManager().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    listener.onAdRequestCompleted(advertisement);
                }
            });
        }
    }

    public void onXappAdsTerminated() {
        if (interstitialActivityListener != null) {
            XappAds.getInstance().getXappThreadManager().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (interstitialActivityListener != null) {
                        interstitialActivityListener.onXappAdsTerminated();
                    }
                }
            });
        }

        for (final XappAdsListener listener : listeners) {
            XappAds.getInstance().getXappThreadManager().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    listener.onXappAdsTerminated();
                }
            });
        }
    }


    public void onAdFailed(final Error error) {
        if (interstitialActivityListener != null) {
            XappAds.getInstance().getXappThreadManager().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (interstitialActivityListener != null) {
                        interstitialActivityListener.onAdFailed(error);
                    }
                }
            });
        }

        for (final XappAdsListener listener : listeners) {
            XappAds.getInstance().getXappThreadManager().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    listener.onAdFailed(error);
                }
            });
        }
    }


    public void onAdStarted(final Advertisement ad) {
        if (interstitialActivityListener != null) {
            XappAds.getInstance().getXappThreadManager().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (interstitialActivityListener != null) {
                        interstitialActivityListener.onAdStarted(ad);
                    }
                }
            });
        }

        for (final XappAdsListener listener : listeners) {
            XappAds.getInstance().getXappThreadManager().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    listener.onAdStarted(ad);
                }
            });
        }
    }


    public void onAdCompleted(final AdResult adResult) {
        // Unlike the other events, this runnable is posted even when no interstitial listener is
        // set. The null check happens only when it runs, so a listener set between posting and
        // running still gets the result.
        XappAds.getInstance().getXappThreadManager().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (interstitialActivityListener != null) {
                    interstitialActivityListener.onAdCompleted(adResult);
                }
            }
        });

        for (final XappAdsListener listener : listeners) {
            XappAds.getInstance().getXappThreadManager().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    listener.onAdCompleted(adResult);
                }
            });
        }
    }


    /**
     * There is no duplicate check, so adding the same listener twice makes it receive each event
     * twice.
     */
    public void addListener(XappAdsListener listener) {
        listeners.add(listener);
    }

    /**
     * Returns the current interstitial listener, or null if none is set.
     */
    @Override
    public XappAdsListener getInterstitialListener() {
        return interstitialActivityListener;
    }

}
