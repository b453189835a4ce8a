// Stand-in for Nielsen's AppSdk (not served): records every call it is given, in order.
package com.nielsen.app.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppSdk {
    private static final List<String> sCalls = Collections.synchronizedList(new ArrayList<String>());

    private final String mAppInfo;

    private AppSdk(String appInfo) {
        mAppInfo = appInfo;
    }

    public static AppSdk getInstance(Context context, String appInfo, Object notifier) {
        sCalls.add("getInstance " + appInfo);
        return new AppSdk(appInfo);
    }

    /** What the instances were given so far, one "method argument" entry per call. */
    public static List<String> calls() {
        synchronized (sCalls) {
            return new ArrayList<>(sCalls);
        }
    }

    public void play(String channelInfo) {
        sCalls.add("play " + channelInfo);
    }

    public void loadMetadata(String metadata) {
        sCalls.add("loadMetadata " + metadata);
    }

    public void setPlayheadPosition(long position) {
        sCalls.add("setPlayheadPosition " + position);
    }

    public void stop() {
        sCalls.add("stop");
    }
}
