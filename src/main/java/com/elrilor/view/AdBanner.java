/*
 * Downloads an ad's HTML on a background thread, then on the main thread loads it into a
 * JavaScript-enabled web view and tells the listener whether it loaded or failed. When the static
 * adServer is set, it replaces the scheme and authority of the ad URL before each request. A
 * nonzero change interval makes every result, success or failure, schedule the next startLoading,
 * so loading repeats at that interval. Taps on the web view are reported to the listener as
 * clicks.
 */
package com.elrilor.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.elrilor.ad.mobile.sdk.interfaces.AdEventsListener;
import com.elrilor.errors.AdError;
import com.elrilor.view.mraid.BannerJSInterface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A banner: GETs the HTML ad at its URL and shows it in a WebViewBase. Its listener hears loaded,
 * failed and clicked (a tap through the ad's mraid.open) on the main thread.
 */
public class AdBanner extends FrameLayout {
    /** When set (scheme://host:port), the ad server used in place of the one the ad URL names. */
    public static volatile String adServer;

    private final String adUrl;
    private final WebViewBase webView;
    /**
     * Bound to the main looper: network results are posted through it so the web view and listener
     * are touched only on the UI thread, and reloads are scheduled on it too.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * May be null; each callback checks it first.
     */
    private AdEventsListener listener;
    /**
     * Zero by default, which means no reload is scheduled.
     */
    private int adChangeInterval;

    /** The two trailing strings are not used. */
    public AdBanner(Context context, String adUrl, String unused1, String unused2) {
        super(context);
        this.adUrl = adUrl;
        webView = new WebViewBase(context);
        // The page's script sees this object as the global named mraid.
        webView.addJavascriptInterface(new BannerJSInterface(context, webView), "mraid");
        webView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at click time, so one set after construction still hears
                // clicks.
                if (listener != null) {
                    listener.onAdClicked();
                }
            }
        });
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setAdEventsListener(AdEventsListener listener) {
        this.listener = listener;
    }

    /** Seconds until the next ad is loaded; 0 keeps the first. */
    public void setAdChangeInterval(int seconds) {
        adChangeInterval = seconds;
    }

    public void startLoading() {
        final String url = adServer == null ? adUrl : adUrl.replaceFirst("^\\w+://[^/]+", adServer);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // After the try, exactly one of html and error is non-null, because an exception
                // from read leaves html unassigned.
                String html = null;
                AdError error = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    // Any status but 200 counts as failure, other 2xx codes included; a 204 gives
                    // the message "HTTP 204".
                    int code = connection.getResponseCode();
                    if (code == HttpURLConnection.HTTP_OK) {
                        html = read(connection.getInputStream());
                    } else {
                        error = new AdError("HTTP " + code);
                    }
                    connection.disconnect();
                } catch (IOException e) {
                    // The message is the exception's toString, so it carries the exception class
                    // name and its message.
                    error = new AdError(String.valueOf(e));
                }
                final String ad = html;
                final AdError failure = error;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The fetched URL, server override included, is passed on so it becomes
                        // the page's base URL.
                        show(url, ad, failure);
                    }
                });
            }
        }).start();
    }

    private void show(String url, String html, AdError error) {
        if (error == null) {
            // The base URL lets relative links and resources in the ad resolve against the host
            // the HTML came from.
            webView.loadDataWithBaseURL(url, html, "text/html", "UTF-8", null);
        }
        if (listener != null) {
            if (error == null) {
                listener.onAdDidLoad();
            } else {
                listener.onAdFailedToLoad(error);
            }
        }
        // Scheduled after failures as well as successes. With a 30-second interval, startLoading
        // is posted 30,000 ms later; the 1000L multiplier makes the product a long.
        if (adChangeInterval > 0) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startLoading();
                }
            }, adChangeInterval * 1000L);
        }
    }

    /**
     * Reads the whole body into memory and decodes it as UTF-8, whatever charset the server
     * declares.
     */
    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
