package com.elrilor.view.mraid;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.elrilor.view.WebViewBase;

/**
 * The ad's JavaScript "mraid" object: mraid.open(url) is a tap on the ad. It clicks the ad view
 * and opens the url in the browser.
 */
public class BaseJSInterface {
	private final Context context;
	private final WebViewBase adView;

	public BaseJSInterface(Context context, WebViewBase adView)
	{
		this.context = context;
		this.adView = adView;
	}

	@JavascriptInterface
	public void open(final String url)
	{
		// JavaScript calls come on a background thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				adView.performClick();
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}
		});
	}
}
