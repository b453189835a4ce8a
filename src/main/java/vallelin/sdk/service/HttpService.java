/*
 * Runs HTTP GET requests on a fixed-size pool and reports each outcome to a callback supplied by
 * the caller, on the worker thread. getAsync wraps the URL, timeout and callback in a GetAsyncTask
 * and queues it. The task opens the connection and reads the whole body. On failure it reads the
 * error body and the response code instead, then disconnects before calling back. Exactly one of
 * onTimeout, onError or onComplete is called per request, chosen in that priority order from flags
 * the task sets while it runs.
 */
package vallelin.sdk.service;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import vallelin.sdk.XappAds;
import vallelin.sdk.model.Error;
import vallelin.sdk.util.ExceptionUtil;
import vallelin.sdk.util.IOUtil;
import vallelin.sdk.util.Logger;
import vallelin.sdk.util.XappThreadPoolExecutor;

public class HttpService {
	/**
	 * Thirty seconds in milliseconds, used for both the connect and the read timeout when the
	 * caller gives none.
	 */
	private static int DEFAULT_TIMEOUT = 30 * 1000;
    private XappThreadPoolExecutor executor;

    //Construct this service using the max number of concurrent connections
    public HttpService(int maxThreads) {
    	// Core and maximum size are both maxThreads and the LinkedBlockingQueue has no bound, so
    	// at most maxThreads requests run at once and further ones wait in the queue.
    	executor = new XappThreadPoolExecutor(maxThreads, maxThreads,
        					700L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
    }
	
    /**
     * Make an Asynchronous HTTP Get request with a given default timeout value. Results will be returned to callback<br>
     * <br>
     * 
     * @param url<br>
     *            - The url to get from.
     * @param callback<br>
     *            - The call back to service.
     * 
     */
    public void getAsync(String url, HttpCallback callback) {
        getAsync(url, DEFAULT_TIMEOUT, callback);
    }
	
	/**
	 * Returns at once; the timeout, in milliseconds, bounds connecting and each read separately,
	 * not the whole request.
	 */
	public void getAsync(String url, int timeout, HttpCallback callback) {
		GetAsyncTask task = new GetAsyncTask(url, timeout, callback);
		executor.execute(task);
	}
	
	/**
	 * Callbacks run on the pool thread that made the request, not on the caller's thread.
	 */
	public static interface HttpCallback {
		public void onTimeout();
		
		public void onError(int responseCode, String error);
		
		public void onComplete(byte[] response);
	}
	
	private static class GetAsyncTask implements Runnable {
		/**
		 * Set at most once during run and read by callback; each task serves one request, so they
		 * never need resetting.
		 */
		private boolean timedOut, error;
        static String charset = "UTF-8";
        private HttpCallback callback;
        private String urlString, errorMessage;
        private int responseCode;
        private int timeout;
        
        public GetAsyncTask(String urlString, int timeout, HttpCallback callback) {
        	this.callback = callback;
        	this.urlString = urlString;
        	this.timeout = timeout;
        }
        
        @Override
        public void run() {
        	Logger.i(GetAsyncTask.class.getName(), "**********GetAsyncTaskRunning**********");
        	URL url = null;
        	HttpURLConnection connection = null;
        	byte[] responseData = null;

        	try {

        		url = new URL(urlString);
        		connection = (HttpURLConnection) url.openConnection();

        		connection.setDoInput(true);

        		connection.setDoOutput(false);
        		connection.setRequestProperty("Accept-Charset", charset);
        		connection.setUseCaches(false);
        		connection.setReadTimeout(timeout);
        		connection.setConnectTimeout(timeout);

        		// For an HTTP error status HttpURLConnection throws an IOException here, which
        		// sends control to the error branch where the error body is read.
        		InputStream response = connection.getInputStream();

        		responseData = IOUtil.streamToBytes(response);
                response.close();
        	} catch (SocketTimeoutException e) {
        		// SocketTimeoutException is an IOException, so it is caught before the general
        		// handler to take the onTimeout path; responseData stays null.
        		timedOut = true;
			} catch (Exception e) {			
				Logger.d(HttpService.class.getName(), "e.getMessage: "+e.getMessage() + " toString: " + e.toString());
				
				// A null connection means the failure came before openConnection returned, so
				// there is no response or error body to read.
				if(connection == null){
					ExceptionUtil.logError(GetAsyncTask.class, e);
					XappAds.getInstance().getLogglyService().logE(HttpService.class.getName() + e.getStackTrace(), "117", Error.ERROR_CODE_AD_RESOURCE_LOAD_ERROR, "Advertisement did not load properly. " + e.getMessage());
				} else if (connection.getErrorStream() != null) {
        			try {
        				// The server's error body becomes the message passed to onError; if
        				// reading it fails, the original exception's message is used instead.
        				errorMessage = IOUtil.streamToString(connection.getErrorStream());
        			} catch (Exception ee) {
        				errorMessage = e.getMessage();
        				ExceptionUtil.logError(GetAsyncTask.class, ee);
        				XappAds.getInstance().getLogglyService().logE(HttpService.class.getName() + ee.getStackTrace(), "125", Error.ERROR_CODE_AD_RESOURCE_LOAD_ERROR, "Advertisement did not load properly. " + ee.getMessage());
        			}
        		} else {
        				errorMessage = e.getMessage();
            			
        		}
				try {					
									
					// Read after the body attempt; if the code cannot be got, responseCode keeps
					// its default of 0 and onError receives that.
					responseCode = connection.getResponseCode();
					
				} catch (Exception ee) {
    				ExceptionUtil.logError(GetAsyncTask.class, ee);
    				//Failures for static ad content are not reported
    				if(!String.valueOf(e.getMessage()).contains(DefaultResourceService.getCdnHost()))
    					XappAds.getInstance().getLogglyService().logE(HttpService.class.getName() + ee.getStackTrace(), "137", Error.ERROR_CODE_AD_RESOURCE_LOAD_ERROR, "Advertisement did not load properly. " + ee.getMessage());
    			}
        		
				// Set whether or not the status code was read, so callback reports onError rather
				// than onComplete.
				error = true; 
			} finally {
        		if (connection != null) {
        			connection.disconnect();
        		}
        	}

        	// Runs after finally has disconnected, so no callback sees an open connection.
        	callback(responseData);
        }

        protected void callback(byte[] data) {
        	if (timedOut) {
        		callback.onTimeout();
        	} else if (error) {
        		callback.onError(responseCode, errorMessage);
        	} else {
        		// Reached only when no exception occurred, so data is what IOUtil.streamToBytes
        		// returned for the full body.
        		Logger.i(GetAsyncTask.class.getName(), "InputStream-> payload length: " + data.length);
        		callback.onComplete(data);
        	}
        }
	}

}
