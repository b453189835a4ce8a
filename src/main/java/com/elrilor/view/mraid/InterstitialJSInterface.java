package com.elrilor.view.mraid;

import android.content.Context;

import com.elrilor.view.WebViewBase;

/**
 * 
 * Class used by JavaScript in WebView to communicate with an Ad in MRAID format.
 */
public class InterstitialJSInterface extends BaseJSInterface {

	Context context;

	public InterstitialJSInterface(Context context, WebViewBase adView)
	{
		super(context, adView);
		// Keeps its own reference to the same Context handed to the base class.
		this.context = context;
	}
}
