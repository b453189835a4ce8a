package com.quavaren.wallaby;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.facebook.Session;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quavaren.wallaby.api.FacebookLifecycleHelper;
import com.quavaren.wallaby.api.Twitter;
import com.quavaren.wallaby.data.Shareable;
import com.quavaren.wallaby.util.ShareUtil;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

@SuppressWarnings("deprecation")
public class MainActivity extends FragmentActivity {
    private static final String TAG = MainActivity.class.getSimpleName();

    private FacebookLifecycleHelper _facebookHelper;
    private ShareUtil _shareUtil;
    private Shareable _station;

    private final Session.StatusCallback _facebookCallback = (session, state, exception) ->
            Log.d(TAG, "Facebook session " + state, exception);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _facebookHelper = new FacebookLifecycleHelper(this, _facebookCallback);
        _facebookHelper.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        JsonObject appSettings = JsonParser.parseReader(new InputStreamReader(
                getResources().openRawResource(R.raw.app_settings), StandardCharsets.UTF_8)).getAsJsonObject();
        final JsonObject station = appSettings.getAsJsonObject("station");
        _station = new Shareable() {
            public String getLink() { return station.get("link").getAsString(); }
            public String getShortMessage() { return station.get("name").getAsString(); }
            public String getFullMessage() { return station.get("description").getAsString(); }
            public String getSubject() { return null; }
        };
        JsonObject twitter = appSettings.getAsJsonObject("twitter");
        _shareUtil = new ShareUtil(this, _facebookHelper, new Twitter(twitter.get("consumer_key").getAsString(),
                twitter.get("consumer_secret").getAsString(), twitter.get("callback_url").getAsString()));

        findViewById(R.id.share).setOnClickListener(v -> _shareUtil.shareItem(_station));
    }

    @Override
    protected void onResume() {
        super.onResume();
        _facebookHelper.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        _facebookHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        _facebookHelper.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        _facebookHelper.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        _facebookHelper.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        _facebookHelper.onDestroy();
        super.onDestroy();
    }
}
