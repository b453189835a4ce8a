/*
 * Sends error and diagnostic entries to a remote Loggly endpoint as URL-encoded form posts, and
 * also records each error on the current ad result. Callers may add extra fields with addToPost,
 * or a level through logE, logD, logI or logW. A log overload then appends its own fields,
 * snapshots the shared list into a GetAsyncTask, queues it and clears the list. On the pool, the
 * task adds device, session and ad context fields and posts. After a failure it retries while the
 * log host answers, or otherwise waits for a connectivity broadcast, counting down from three
 * attempts.
 */
package vallelin.sdk.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

import vallelin.sdk.XappAds;
import vallelin.sdk.util.Logger;
import vallelin.sdk.util.XappThreadPoolExecutor;

/**
 * Posts log entries as form fields to a Loggly URL on a shared pool. The static post list is
 * shared by every instance; calls append an entry's fields to it, and each log call hands them to
 * its own task and empties the list.
 */
public class LogglyService {


	private static XappThreadPoolExecutor executor;

	/**
	 * Read on every log call; when false, entries only update the ad result and are never queued.
	 */
	private static boolean remoteLoggingEnabled = true;
	private static int DEFAULT_TIMEOUT = 30 * 1000;
	private String TAG = LogglyService.class.getName();
	/**
	 * Static, so pending fields added through any instance land in the next entry logged by any
	 * instance; each log call clears it.
	 */
	private static List<NameValuePair> post = new ArrayList<NameValuePair>();
	/**
	 * Level used when an entry carries no Log_Level field; it then also picks the URL suffix.
	 */
	private static String logLevel = "DEBUG";
	/**
	 * Base endpoint; postData appends a comma and the level, and the connectivity probe resolves
	 * the host root from it.
	 */
	private static String logglyUrlString = "https://logs-01.loggly.com/inputs/YOUR_LOGGLY_TOKEN/tag/Android";
	/**
	 * Value posted for both ad fields when no current ad name is known.
	 */
	private static String NONE = "<NONE>";

	//Construct this service using the max number of concurrent connections
	public LogglyService(int maxThreads) {
		// The executor is static, so each construction replaces the pool used by every instance
		// and by the connectivity receivers; tasks already queued stay on the old pool.
		executor = new XappThreadPoolExecutor(maxThreads, maxThreads,
				500L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
	}

	/**
	 * Fields added here ride along with the next log call only, since that call clears the list
	 * after copying it.
	 */
	public synchronized void addToPost(String key, String value){
		post.add(new BasicNameValuePair(key, value));
	}

	public void log(String error, String line, int errorCode, String message){
		log(DEFAULT_TIMEOUT, error, line, errorCode, message);
	}

	/**
	 * Uses the error's tag and code, with its full stack trace string as the message.
	 */
	public void log(vallelin.sdk.model.Error e) {
		log(DEFAULT_TIMEOUT, e.getTag(), e.getCode(), Log.getStackTraceString(e));
	}
	
	/**
	 * Setting the error on the current ad result comes first and is best effort: any exception
	 * from that chain is logged and swallowed, and remote logging still proceeds.
	 */
	public synchronized void log(int timeout, String error, String line, int errorCode, String message){
		try{
			//notify who ever is listening 
			XappAds.getInstance().getAdDirector().getAdDirectorContext().getCurrentAdResult().setErrorCode(errorCode);
			XappAds.getInstance().getAdDirector().getAdDirectorContext().getCurrentAdResult().setErrorMessage(message);
		}catch(Exception e){
			Logger.d(TAG, "Failed to log error: "+errorCode+message);
		}
		// In unit tests, or with remote logging off, nothing is queued, but the ad result still
		// gets the error.
		if(remoteLoggingEnabled && !XappAds.getInstance().getXappStateManager().isUnitTest()){
			post.add(new BasicNameValuePair("Message", message));
			post.add(new BasicNameValuePair("Error", error));
			post.add(new BasicNameValuePair("Line", line));
			post.add(new BasicNameValuePair("ErrorCode", String.valueOf(errorCode)));
			// The task gets a copy because the shared list is cleared right after, while the task
			// may run later on another thread.
			GetAsyncTask task = new GetAsyncTask(timeout, new ArrayList<NameValuePair>(post));
			executor.execute(task);
		}
		// Cleared even when nothing was queued, so a level or extra field never leaks into a later
		// entry.
		post.clear();
	}

	/**
	 * Same flow as the other overload, but posts Tag instead of Error and Line; log(Error) comes
	 * through here.
	 */
	public synchronized void log(int timeout, String tag, int errorCode, String message){
		try{
			//notify who ever is listening 
			XappAds.getInstance().getAdDirector().getAdDirectorContext().getCurrentAdResult().setErrorCode(errorCode);
			XappAds.getInstance().getAdDirector().getAdDirectorContext().getCurrentAdResult().setErrorMessage(message);
		}catch(Exception e){
			Logger.d(TAG, "Failed to log error: "+errorCode+message);
		}
		if(remoteLoggingEnabled && !XappAds.getInstance().getXappStateManager().isUnitTest()){
			post.add(new BasicNameValuePair("Tag", tag));
			post.add(new BasicNameValuePair("Message", message));
			post.add(new BasicNameValuePair("ErrorCode", String.valueOf(errorCode)));
			GetAsyncTask task = new GetAsyncTask(timeout, new ArrayList<NameValuePair>(post));

			executor.execute(task);
		}
		post.clear();
	}

	public synchronized void logE(String className, String line, int errorCode, String message) {
		// The level pair is added before delegating so it is in the copy the delegate makes; the
		// delegate is synchronized on the same instance, which Java's reentrant locks allow.
		post.add(new BasicNameValuePair("Log_Level", "ERROR"));
		log(DEFAULT_TIMEOUT, className, line, errorCode, message);
	}

	/**
	 * Same as logE but with level DEBUG; logI and logW differ only in the level value.
	 */
	public synchronized void logD(String error, String line, int errorCode, String message) {
		post.add(new BasicNameValuePair("Log_Level", "DEBUG"));
		log(DEFAULT_TIMEOUT, error, line, errorCode, message);
	}

	public synchronized void logI(String error, String line, int errorCode, String message) {
		post.add(new BasicNameValuePair("Log_Level", "INFO"));
		log(DEFAULT_TIMEOUT, error, line, errorCode, message);
	}

	public synchronized void logW(String error, String line, int errorCode, String message) {
		post.add(new BasicNameValuePair("Log_Level", "WARN"));
		log(DEFAULT_TIMEOUT, error, line, errorCode, message);
	}

	/**
	 * A new formatter on each call avoids sharing a SimpleDateFormat, which is not thread-safe,
	 * across pool threads; output is UTC with milliseconds.
	 */
	private static String dateAndTime() {
		//ISO 8601 Date: yyyy-MM-dd'T'HH:mm:ss.SSS'Z'
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		return df.format(new Date());
	}

	/**
	 * Changes the timeout that later log calls pass to their tasks; entries already queued keep
	 * theirs.
	 */
	public static void setDEFAULT_TIMEOUT(int timeout) {
		DEFAULT_TIMEOUT = timeout;
	}

	public static void setDefaultLogLevel(String logLevel) {
		LogglyService.logLevel = logLevel;
	}

	/**
	 * Changes both the post target and the probed host for tasks that run afterwards, since both
	 * read it when used.
	 */
	public static void setLogglyUrlString(String logglyUrlString) {
		LogglyService.logglyUrlString = logglyUrlString;
	}

	public static boolean isRemoteLoggingEnabled() {
		return remoteLoggingEnabled;
	}

	public static void setRemoteLoggingEnabled(boolean remoteLoggingEnabled) {
		LogglyService.remoteLoggingEnabled = remoteLoggingEnabled;
	}

	/**
	 * One task per entry; its flags, retry count and receiver belong to the instance, so
	 * concurrent entries retry independently.
	 */
	private static class GetAsyncTask implements Runnable {
		private static String TAG = LogglyService.class.getName();


		private boolean timedOut, error;
		static String charset = "UTF-8";
		private String errorMessage;
		private int responseCode;
		private int timeout;
		/**
		 * Each task keeps its own count; its run sets it to 3.
		 */
		private int retry = 3;
		/**
		 * Fields captured at log time; postData copies it on each attempt and never changes it.
		 */
		private final List<NameValuePair> entry;

		public GetAsyncTask(int timeout, List<NameValuePair> entry) {
			this.timeout = timeout;
			this.entry = entry;
		}

		@Override
		public void run() {
			Logger.i(GetAsyncTask.class.getName(), "**********GetAsyncTaskRunning**********");
			// Resetting here gives a fresh budget of attempts each time the task is run.
			retry = 3;
			postData();
		}

		/**
		 * True only when a context exists and the system reports an active network; it does not
		 * show whether that network reaches the log host.
		 */
		private static boolean isNetworkAvailable(){
			boolean available = false;
			if(XappAds.getInstance().getApplicationContext() != null){
				ConnectivityManager connectivityManager = (ConnectivityManager)  XappAds.getInstance().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
				Logger.d(TAG, "network available: "+(activeNetworkInfo != null));
				available = activeNetworkInfo!=null;
			}
			return available;
		}

		public static boolean hasActiveInternetConnection() {
			if (isNetworkAvailable()) {
				try {
					// Probe of the log host with a 1.5 second connect timeout; only a 200 counts as
					// connected, and any IOException yields false.
					HttpURLConnection urlc = (HttpURLConnection) new URL(new URL(logglyUrlString), "/").openConnection();
					urlc.setRequestProperty("User-Agent", "Test");
					urlc.setRequestProperty("Connection", "close");
					urlc.setConnectTimeout(1500); 
					urlc.connect();
					return (urlc.getResponseCode() == 200);
				} catch (IOException e) {
					Logger.e(TAG, "Error checking internet connection: " + e.toString());
				}
			} else {
				Logger.d(TAG, "No network available!");
			}
			return false;
		}
		
		/**
		 * Every attempt spends one retry, success included. With retry at 3, a first failure
		 * leaves 2 and retries, a second leaves 1 and retries, and a third reaches 0 and stops, so
		 * one run makes three attempts unless a broadcast wait intervenes.
		 */
		protected void callback(String data) {
			--retry;
			
			if(retry <= 0){
				Logger.d(TAG, "Posting to loggly failed, no more retry attempts.");
			}else if (timedOut) {
				Logger.d(TAG, "Posting to loggly timed out. "+ data);
				
				// When the log host does not answer, the resend is deferred to the connectivity
				// receiver instead of spending attempts while offline.
				if(!hasActiveInternetConnection()){
					registerConnectionListener();
				}else {
					Logger.d(TAG, "Posting to loggly failed, trying again: "+retry);
					postData();
				}
			} else if (error) {
				Logger.d(TAG, "Posting to loggly failed. "+ error + " data: "+data);
				
				if(!hasActiveInternetConnection()){
					registerConnectionListener();
				}else{
					Logger.d(TAG, "Posting to loggly failed, trying again: "+retry);
					postData();
				}
			} else {
				Logger.i(GetAsyncTask.class.getName(), "InputStream-> payload length: " + data);
			}
		}
		
		public void postData(){
			// This attempt's form: the task's own entry, to which fresh context fields are added.
			List<NameValuePair> post = new ArrayList<NameValuePair>(entry);
			// Each attempt starts clear of the last one's failure.
			timedOut = error = false;
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost;
			String level = null;
			// Keeps the last Log_Level in the entry; for example, an entry from logE carries
			// ERROR, so the post goes to the base URL plus ",ERROR".
			for (NameValuePair pair : post) {
				if (pair.getName().equals("Log_Level")) {
					level = pair.getValue();
				}
			}
			if(level != null){
				httppost = new HttpPost(logglyUrlString + ","+ level);
			}else{
				// Without a level, the default is used in the URL and also added as a field, so
				// the server always receives one.
				httppost = new HttpPost(logglyUrlString + ","+ logLevel);	
				post.add(new BasicNameValuePair("Log_Level", logLevel));
			}

			String responseString = "";
			try { 
				// Each attempt appends a fresh set of context fields to its own copy of the entry.
				post.add(new BasicNameValuePair("DateTime", dateAndTime()));
				post.add(new BasicNameValuePair("environment", "plugin"));

				// Each link is null-checked, so a missing director, ad or ad name posts the NONE
				// value for both ad fields.
				if(XappAds.getInstance().getAdDirector() != null && XappAds.getInstance().getAdDirector().currentAd() != null && XappAds.getInstance().getAdDirector().currentAd().getAdName() != null){
					post.add(new BasicNameValuePair("adRequestName", XappAds.getInstance().getAdDirector().currentAd().getAdName()));
					post.add(new BasicNameValuePair("requestKey", XappAds.getInstance().getAdDirector().currentAd().getRequestKey()));
				}else{
					post.add(new BasicNameValuePair("adRequestName", NONE));
					post.add(new BasicNameValuePair("requestKey", NONE));
				}
				post.add(new BasicNameValuePair("connection", XappAds.getInstance().getDeviceInformation().getConnectionType(XappAds.getInstance().getApplicationContext())));
				post.add(new BasicNameValuePair("audioRoute", XappAds.getInstance().getDeviceInformation().getAudioRouteDeviceName()));
				post.add(new BasicNameValuePair("serverURL", XappAds.getInstance().getXappStateManager().getAdsServerHost()));
				post.add(new BasicNameValuePair("carrier", XappAds.getInstance().getDeviceInformation().getCarrier(XappAds.getInstance().getApplicationContext())));
				post.add(new BasicNameValuePair("deviceName", android.os.Build.MODEL));
				post.add(new BasicNameValuePair("deviceType", android.os.Build.DEVICE));
				post.add(new BasicNameValuePair("android", String.valueOf(android.os.Build.VERSION.SDK_INT)));
				post.add(new BasicNameValuePair("deviceID",XappAds.getInstance().getDeviceInformation().getIdentifier(XappAds.getInstance().getApplicationContext())));
				post.add(new BasicNameValuePair("platform", "Android"));
				post.add(new BasicNameValuePair("appKey", XappAds.getInstance().getXappSessionManager().getApplicationKey()));
				post.add(new BasicNameValuePair("apiKey", XappAds.getInstance().getXappSessionManager().getApiKey()));
				post.add(new BasicNameValuePair("sessionKey", XappAds.getInstance().getXappSessionManager().getSessionKey()));
				post.add(new BasicNameValuePair("appName", XappAds.getInstance().getApplicationContext().getPackageName()));
				post.add(new BasicNameValuePair("version", XappAds.getInstance().getXappStateManager().getVersion()));

				httppost.setEntity(new UrlEncodedFormEntity(post));
				// Any response, whatever its status, counts as success here; only exceptions mark
				// the attempt as failed.
				HttpResponse response = httpclient.execute(httppost);					
				responseString = response.toString();
			} catch (ClientProtocolException e) {
				Logger.d(TAG, "ClientProtocolException: "+e.getMessage() + e.getLocalizedMessage() + e.getStackTrace().toString() );
				error = true; 
				errorMessage = e.getMessage() + e.getLocalizedMessage();
				// 1, 2 and 3 are local markers for the exception kind, not HTTP statuses; they
				// only end up in the logged response string.
				responseCode = 1;
				responseString = responseString + "ClientProtocolException: " + errorMessage +" " + responseCode; 
			} catch (SocketTimeoutException e) {
				Logger.d(TAG, "SocketTimeoutException: "+ e.getMessage() + e.getLocalizedMessage() + e.getStackTrace().toString() );
				// Caught before IOException, its superclass, so timeouts set timedOut; error is
				// set too.
				timedOut = true; 
				error = true; 
				errorMessage = e.getMessage() + e.getLocalizedMessage();
				responseCode = 3;
				responseString = responseString + "SocketTimeoutException: " + errorMessage +" " + responseCode;
			} catch (IOException e) {
				Logger.d(TAG, "IOException: "+ e.getMessage() + e.getLocalizedMessage() + e.getStackTrace().toString() );
				error = true; 
				errorMessage = e.getMessage() + e.getLocalizedMessage();
				responseCode = 2;
				responseString = responseString + "IOException: " + errorMessage +" " + responseCode; 
			}catch (Exception e){
				Logger.d(TAG, "SocketTimeoutException: "+ e.getMessage() + e.getLocalizedMessage() + e.getStackTrace().toString() );
				// Catches runtime failures, such as a null from one of the context lookups, so the
				// attempt still reports back through callback.
				error = true; 
				errorMessage = e.getMessage() + e.getLocalizedMessage();
				responseCode = 2;
				responseString = responseString + "Exception: " + errorMessage +" " + responseCode;
			}

			callback(responseString);
		}
		
		/**
		 * Without an application context nothing is registered and the entry is not resent;
		 * otherwise the receiver stays registered until a broadcast finds the host reachable.
		 */
		private void registerConnectionListener(){
			Logger.d(TAG, "Waiting for connection to send logs: " + retry);
			if(XappAds.getInstance().getApplicationContext() != null)
				XappAds.getInstance().getApplicationContext().registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}
		
		/**
		 * onReceive runs on the main thread, so the probe and post are moved onto the pool. The
		 * receiver is unregistered before posting so later broadcasts do not start further sends.
		 * The exception from unregistering is ignored in case the receiver was already removed.
		 */
		private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
		    @Override
		    public void onReceive(Context context, Intent intent) {
		        Logger.d(TAG,"Intent: "+intent.getAction());
		        
		        executor.execute(new Runnable(){
		        	@Override
		        	public void run(){
		        		if(hasActiveInternetConnection()){
		        			Logger.d(TAG, "Reestablished network connection, attempting to resend log messages. " + retry);
		        			try{
		        				XappAds.getInstance().getApplicationContext().unregisterReceiver(connectivityReceiver);
		        			}catch (Exception e){}
		        			postData();
		        		}
		        	}
		        });
		    }
		};	
	}
}
