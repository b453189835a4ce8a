/*
 * Offers a list dialog of ways to share a Shareable and runs the chosen one: Facebook, Twitter,
 * email, SMS, or opening its link in a browser. The option labels come from the share_options
 * string array, read once in the constructor. The dialog's selected index is mapped to a private
 * share method, so the array's order must match the switch cases. Facebook and Twitter sharing do
 * nothing when their helper was passed as null, and every path works through the activity given to
 * the constructor.
 */
package com.quavaren.wallaby.util;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;
import com.quavaren.wallaby.R;
import com.quavaren.wallaby.api.FacebookLifecycleHelper;
import com.quavaren.wallaby.api.Twitter;
import com.quavaren.wallaby.data.Shareable;
import com.jacobsmedia.view.AlertDialogFragment;
import com.jacobsmedia.view.ListDialogFragment;
import com.jacobsmedia.view.TwitterShareActivity;

public class ShareUtil {
    private static final String TAG = ShareUtil.class.getSimpleName();

    public interface CustomShareHandler {
        public void onShareItem(Shareable item);
    }

	private final FragmentActivity _activity;
	private final FacebookLifecycleHelper _facebookHelper;
	private final Twitter _twitter;
	private final String[] _shareOptions;

	public ShareUtil(FragmentActivity activity, FacebookLifecycleHelper facebookHelper, Twitter twitter){
		 _activity = activity;
		 _facebookHelper = facebookHelper;
		 _twitter = twitter;
		 _shareOptions = activity.getResources().getStringArray(R.array.share_options);
	}

	/**
	 * Indices 0 to 4 map to Facebook, Twitter, email, text and browser in that order. An index
	 * without a case does nothing.
	 */
	public void shareItem(final Shareable item){
		ListDialogFragment list = ListDialogFragment.newInstance(0, _shareOptions, true);
		list.setListDialogFragmentListener(new ListDialogFragment.ListDialogFragmentListener() {
			@Override
			public void onListItemSelected(ListDialogFragment dialog, int index) {
				switch (index) {
					case 0:
						doShareByFacebook(item);
						break;
					case 1:
						doShareByTwitter(item);
						break;
					case 2:
						doShareByEmail(item);
						break;
					case 3:
						doShareByText(item);
						break;
					case 4:
						openInBrowser(item.getLink());
						break;
				}
			}
		});
		list.show(_activity.getSupportFragmentManager(), "list");
	}

    /**
     * The custom label goes first, so each built-in option moves down by one: Facebook becomes
     * index 1 and the browser index 5. A null handler makes the custom choice do nothing.
     */
    public void shareItem(final Shareable item, String customShareOption, final CustomShareHandler customShareHandler){
        String[] shareOptions = new String[_shareOptions.length+1];
        shareOptions[0] = customShareOption;
        System.arraycopy(_shareOptions, 0, shareOptions, 1, _shareOptions.length);
        ListDialogFragment list = ListDialogFragment.newInstance(0, shareOptions, true);
        list.setListDialogFragmentListener(new ListDialogFragment.ListDialogFragmentListener() {
            @Override
            public void onListItemSelected(ListDialogFragment dialog, int index) {
                switch (index) {
                    case 0:
                        if (customShareHandler != null){
                            customShareHandler.onShareItem(item);
                        }
                        break;
                    case 1:
                        doShareByFacebook(item);
                        break;
                    case 2:
                        doShareByTwitter(item);
                        break;
                    case 3:
                        doShareByEmail(item);
                        break;
                    case 4:
                        doShareByText(item);
                        break;
                    case 5:
                        openInBrowser(item.getLink());
                        break;
                }
            }
        });
        list.show(_activity.getSupportFragmentManager(), "list");
    }

	/**
	 * Needs both the helper and an active session; if either is missing, nothing happens.
	 */
	private void doShareByFacebook(final Shareable item){
		if (_facebookHelper != null){
			Session facebookSession = Session.getActiveSession();
			if (facebookSession != null){
				//Try opening dialog first; if that doesn't work, open session if appropriate
                if (FacebookDialog.canPresentShareDialog(_activity, FacebookDialog.ShareDialogFeature.SHARE_DIALOG)){
                    FacebookDialog.ShareDialogBuilder dialogBuilder = new FacebookDialog.ShareDialogBuilder(_activity)
                            .setLink(item.getLink())
                            .setName(item.getShortMessage())
                            .setCaption("")
                            .setDescription(_activity.getString(R.string.share_facebook_subject_format, _activity.getString(R.string.app_name), item.getFullMessage()));
                    FacebookDialog shareDialog = dialogBuilder.build();
                    _facebookHelper.trackPendingDialogCall(shareDialog.present());
                } else if (facebookSession.isOpened()){
					Log.w(TAG, "Cannot present Facebook share dialog.");
					Bundle params = new Bundle(5);
					params.putString("link", item.getLink());
					params.putString("source", item.getLink());
					params.putString("name", item.getShortMessage());
                    params.putString("caption", "");
                    params.putString("description", _activity.getString(R.string.share_facebook_subject_format, _activity.getString(R.string.app_name), item.getFullMessage()));
					WebDialog webDialog = new WebDialog.FeedDialogBuilder(_activity, facebookSession, params).build();
					webDialog.show();
				} else {
					// A closed session cannot be opened again, so the helper supplies a new one
					// before openForRead.
					if (facebookSession.isClosed()){
						facebookSession = _facebookHelper.startNewSession();
					}
					facebookSession.openForRead(new Session.OpenRequest(_activity)
							.setCallback(new Session.StatusCallback() {
								@Override
								public void call(final Session session, SessionState state, Exception exception) {
									// Once the session opens, the callback removes itself and
									// calls doShareByFacebook again, which now takes one of the
									// dialog branches. It also removes itself on an error, so it
									// does not run again after either outcome. Other states leave
									// it registered.
									if (state.isOpened()){
										session.removeCallback(this);
										doShareByFacebook(item);
									} else if (exception != null){
										Log.e(TAG, "Exception opening Facebook session: "+exception.getMessage(), exception);
										session.removeCallback(this);
									}
								}
							}));
				}
			}
		}
	}

	private void doShareByTwitter(final Shareable item){
		if (_twitter != null){
			Intent twitterIntent = new Intent(_activity, TwitterShareActivity.class);
			// The tweet is built from the format resource using the app name, the short message
			// and the link. The Twitter credentials travel with it as extras for
			// TwitterShareActivity.
			String tweet = _activity.getString(R.string.share_twitter_message_format, _activity.getString(R.string.app_name), item.getShortMessage(), item.getLink());
			twitterIntent.putExtra("message", tweet);
			twitterIntent.putExtra("_consumerKey", _twitter.getConsumerKey());
			twitterIntent.putExtra("_consumerSecret", _twitter.getConsumerSecret());
			twitterIntent.putExtra("callbackUrl", _twitter.getCallbackUrl());
			_activity.startActivity(twitterIntent);
		}
	}

	private void doShareByEmail(final Shareable item){
		Intent emailIntent = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:"));
		emailIntent.setType("text/html");
		String subject = item.getSubject();
		// Items without their own subject get one formatted with the app name.
		if (subject == null){
			subject = _activity.getString(R.string.share_email_subject_format, _activity.getString(R.string.app_name));
		}
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		String message = _activity.getString(R.string.share_email_message_format, item.getFullMessage(), item.getLink());
		// The formatted message is HTML, so it is passed as styled text rather than as raw markup.
		emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(message));
		// A chooser lets the user pick the mail app each time.
		_activity.startActivity(Intent.createChooser(emailIntent, _activity.getString(R.string.share_choose_email)));
	}

	private void doShareByText(final Shareable item){
		Intent smsIntent = new Intent(Intent.ACTION_SEND, Uri.parse("smsto:"));
		smsIntent.setType("text/plain");
		String message = item.getFullMessage()+" - "+item.getLink();
		smsIntent.putExtra(Intent.EXTRA_TEXT, message);
		// Checking for a handler first avoids ActivityNotFoundException on devices that cannot
		// send texts; those devices get an alert instead.
		if (smsIntent.resolveActivity(_activity.getPackageManager()) != null){
			_activity.startActivity(smsIntent);
		} else {
			AlertDialogFragment alert = AlertDialogFragment.newInstance(R.string.share_sms_not_available, false);
			alert.show(_activity.getSupportFragmentManager(), "alert");
		}
	}

	private void openInBrowser(String link){
		// A null or empty link is ignored without any message.
		if (!TextUtils.isEmpty(link)){
			Intent linkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
			if (linkIntent.resolveActivity(_activity.getPackageManager()) != null){
				_activity.startActivity(linkIntent);
			} else {
				AlertDialogFragment alert = AlertDialogFragment.newInstance(R.string.feature_web_link_no_activity, false);
				alert.show(_activity.getSupportFragmentManager(), "alert");
			}
		}
	}
}
