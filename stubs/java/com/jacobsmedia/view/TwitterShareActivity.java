// Stand-in for com.jacobsmedia.view.TwitterShareActivity (outside code, not served): shows the tweet it would post; posts nothing.
package com.jacobsmedia.view;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class TwitterShareActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView tweet = new TextView(this);
        tweet.setPadding(32, 32, 32, 32);
        tweet.setText(getIntent().getStringExtra("message"));
        setContentView(tweet);
        setTitle("Tweet");
    }
}
