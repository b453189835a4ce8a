package vallelin.sdk.inappbrowser;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import vallelin.sdk.XappAds;

/**
 * An Activity object used to display a web page using Android's {@link android.webkit.WebView}.
 *
 * This activity shows a web page whose URL is passed in via an intent extra, and adds a top level bar
 * with a close button and a button to open the webpage in the default browser.
 *
 * The URL is passed as an extra under the {@link #URL_KEY} key.
 */
public class WebViewActivity extends Activity {
    /** The intent extras key used to pass in the URL to display */
    public static String URL_KEY = "NAVIGATION_URL";

    WebView mWebView;
    String currentUrl;
    String url;

    private int defaultIconSize;

    /**
     * This Activity requires a URL to be passed in as an extra of the requesting Intent. If this does
     * not happen {@link vallelin.sdk.model.Error#handle} is called, and the Activity will finish().
     *
     * @param bundle
     */
    @Override
    protected void onCreate (Bundle bundle) {
        super.onCreate(bundle);

        // Must run before setContentView, otherwise the window feature request throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Must be set before getCustomActionBar, because both buttons and their drawables are
        // sized from it.
        defaultIconSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, XappAds.getInstance().getApplicationContext().getResources().getDisplayMetrics());
        // This also assigns mWebView, which loadUrl below depends on.
        View webView = getCustomActionBar();
        Bundle extras = getIntent().getExtras();
        setContentView(webView);
        // Missing extras and a missing key both leave url null and take the error path.
        url = extras != null ? extras.getString(URL_KEY) : null;

        if (url != null) {
            mWebView.loadUrl(url);
        } else {
            // No page is loaded; the activity finishes right after reporting the error.
            vallelin.sdk.model.Error.handle(3000, "Failed to load url as the provided url was null");
            this.finish();
        }
    }

    @Override
    protected void onDestroy() {
        mWebView.destroy();
        super.onDestroy();
    }

    /**
     * Returns the tree of Views holding the title bar and the WebView this Activity will display
     */
    private View getCustomActionBar() {
        LinearLayout layout = getMainLayout();
        mWebView = getWebView();
        View addressBar = getAddressBar();
        View shadow = getShadowView();
        // Add order sets the vertical order: bar, then shadow line, then WebView.
        layout.addView(addressBar);
        layout.addView(shadow);
        layout.addView(mWebView);
        return layout;
    }

    /**
     * Returns an {@link android.widget.ImageButton} object used to close the current activity
     */
    private ImageButton getCloseButton() {
        ImageButton close = new ImageButton(this);
        // Twice as wide as tall, so CloseDrawable can draw its chevron and the app icon side by
        // side.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(defaultIconSize * 2, defaultIconSize);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        close.setLayoutParams(params);
        close.setBackgroundDrawable(new CloseDrawable(defaultIconSize));
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebViewActivity.this.finish();
            }
        });
        return close;
    }

    /**
     * Returns an {@link android.widget.ImageButton} object used to open the current URL inside an external application
     */
    private ImageButton getBrowserButton() {
        ImageButton openInBrowser = new ImageButton(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(defaultIconSize, defaultIconSize);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        openInBrowser.setLayoutParams(params);
        openInBrowser.setBackgroundDrawable(new OpenInBrowserDrawable(defaultIconSize));
        openInBrowser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no app to open the page, the page stays open here.
                try {
                    startActivity(getIntentForExternalBrowser());
                } catch (ActivityNotFoundException e) {
                    return;
                }
                // This activity finishes once the external view intent has been started.
                WebViewActivity.this.finish();
            }
        });
        return openInBrowser;
    }

    /**
     * Returns an {@link android.content.Intent} object used to open a URL in an external application
     */
    private Intent getIntentForExternalBrowser() {
        Intent i;
        // currentUrl is null until the first page finishes loading, so the initially requested url
        // is used until then.
        if (currentUrl != null) {
            i = new Intent(Intent.ACTION_VIEW, Uri.parse(currentUrl));
        } else {
            i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        }
        return i;
    }

    /**
     * Returns the title bar that will display the two main buttons on this Activity
     */
    private ViewGroup getAddressBar() {
        ImageButton close = getCloseButton();
        ImageButton openInBrowser = getBrowserButton();
        RelativeLayout addressBar = new RelativeLayout(this);
        RelativeLayout.LayoutParams addressParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        addressBar.setLayoutParams(addressParams);
        addressBar.addView(close);
        addressBar.addView(openInBrowser);
        return addressBar;
    }

    /**
     * Returns the thin dark line shown below the title bar
     */
    private View getShadowView() {
        View v = new View(this);
        v.setLayoutParams (new ViewGroup.LayoutParams (
                ViewGroup.LayoutParams.MATCH_PARENT,
                2 ));
        v.setBackgroundResource(android.R.color.background_dark);
        return v;
    }

    /**
     * Returns the WebView object used by this Activity
     */
    private WebView getWebView() {
        WebView webView = new WebView(this);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        // Together with overview mode, pages are zoomed out to fit the screen width.
        webSettings.setUseWideViewPort(true);
        webView.setWebViewClient(new XappWebViewClient());
        // The weight lets the WebView take the height left under the bar and shadow line.
        webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.9F));
        return webView;
    }

    /**
     * Returns the main LinearLayout that will act as the container ViewGroup object for the webView
     */
    private LinearLayout getMainLayout() {
        LinearLayout layout = new LinearLayout(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(params);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /**
     * Keeps the URL of the last finished page so that it can be opened in an external browser
     */
    private class XappWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            // Runs for every finished page, including followed links and redirects, so the
            // external button opens the latest page.
            WebViewActivity.this.currentUrl = url;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The default returns false, so links load inside this WebView rather than in another
            // app.
            return super.shouldOverrideUrlLoading(view, url);
        }
    }
}
