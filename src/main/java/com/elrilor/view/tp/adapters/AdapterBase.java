/*
 * Base for ad adapters: it holds the context and the listener that subclasses report to, and
 * offers loadAd and cleanUp as empty hooks for subclasses.
 */
package com.elrilor.view.tp.adapters;

import android.content.Context;

import com.elrilor.view.tp.chain.SDKAdEventsListener;
import com.elrilor.view.tp.chain.parser.ChainItem;

public abstract class AdapterBase {
    protected Context context;
    protected SDKAdEventsListener listener;

    public AdapterBase(Context context, SDKAdEventsListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void loadAd(ChainItem chainItem){}

    public void cleanUp(){}
}
