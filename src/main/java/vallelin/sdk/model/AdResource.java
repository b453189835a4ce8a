/*
 * Base ad resource that fetches a URL's bytes into memory. load checks for the background thread,
 * rebuilds a URL that URLUtil rejects, then asks the shared HttpService for the bytes. Success
 * stores the bytes and records the elapsed time; errors and timeouts reach the callback as load
 * errors. loaded() tests only whether data is set, and subclasses such as the audio resource
 * override load and loaded.
 */
package vallelin.sdk.model;

import android.webkit.URLUtil;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import vallelin.sdk.XappAds;
import vallelin.sdk.callbacks.ICallback;
import vallelin.sdk.service.HttpService;
import vallelin.sdk.util.Logger;

public class AdResource {
  protected static final String TAG = AdResource.class.getName();
  /**
   * Thirty seconds, in milliseconds.
   */
  public static final int DEFAULT_LOAD_TIMEOUT = 30 * 1000;

  /**
   * Null until a load succeeds.
   */
  protected Long loadTime;
  protected String urlString;
  private byte[] data;

  public AdResource(String urlString) {
    this.urlString = urlString;
  }

  /**
   * Attempts to load the resource data from the provided URL.
   * 
   * @param callback Callback that receives true once the data is loaded.
   */
  public AdResource load(final int timeout, final ICallback<Boolean> callback) {
    throwIfNotOnBackground();
    final long startTime = System.currentTimeMillis();
    // On success urlString itself is replaced by the quoted form, so later isResourceIdentical
    // calls compare against the rebuilt URL.
    if(!URLUtil.isValidUrl(urlString)) {
    	try {
    		URL url = new URL(urlString);
    		
    		URI uri = new URI(url.getProtocol(), url.getUserInfo(),
    		                        url.getHost(), url.getPort(),
    		                        url.getPath(), url.getQuery(), url.getRef());
    		urlString = uri.toString();
    	} catch (MalformedURLException e) {
    		Error.handle(Error.ERROR_CODE_AD_RESOURCE_LOAD_ERROR, "MalformedURLException: " + e.getMessage()).call(callback);
    		// On a bad URL the method returns null rather than this.
    		return null;
    	} catch (URISyntaxException e) {
    		Error.handle(Error.ERROR_CODE_AD_RESOURCE_LOAD_ERROR, "URISyntaxException: " + e.getMessage()).call(callback);
    		return null;
    	}
    }
    Logger.d(TAG, "Loading ad image: " + fileName());
    XappAds.getInstance().getHttpService().getAsync(urlString, timeout, new HttpService.HttpCallback() {

      @Override
      public void onComplete(byte[] result) {
        // Data is stored before the callback, so loaded() is already true inside it; loadTime is
        // set only after the callback returns.
        data = result;
        callback.onComplete(true);
        loadTime = (System.currentTimeMillis() - startTime);
        Logger.i(TAG, "Done loading Ad Image: " + loadTime);
      }

      @Override
      public void onError(int responseCode, String description) {
        Error.handle(Error.ERROR_CODE_AD_RESOURCE_LOAD_ERROR, "ERROR loading adImage: " + responseCode + "  "
            + description).call(callback);
      }

      @Override
      public void onTimeout() {
        Error.handle(Error.ERROR_CODE_AD_RESOURCE_LOAD_ERROR, "TIMED_OUT").call(callback);
      }
    });

    return this;
  }
  
  /**
   * Exact, case-sensitive string comparison; a null argument gives false.
   */
  public boolean isResourceIdentical(String url) {
	  if (url == null) {
		  return false;
	  }
	  return urlString.equals(url);
  }

  public boolean loaded() {
    return data != null;
  }

  public Long getLoadTimeInMillis() {
    return loadTime;
  }

  public static boolean ready() {
	  return false;
  }

  public String fileName() {
    int i = this.getUrlString().lastIndexOf("/");
    return this.getUrlString().substring(i + 1);
  }

  /***************************************************************************
   * Getters/Setters
   ***************************************************************************/

  public String getUrlString() {
    return urlString;
  }

  public void setUrlString(String urlString) {
    this.urlString = urlString;
  }

  public byte[] getData() {
    return data;
  }

  public void setData(byte[] data) {
    this.data = data;
  }
  
  /**
   * Throws IllegalThreadStateException unless the library's thread manager reports a background
   * thread; both load implementations call it first.
   */
  public void throwIfNotOnBackground() {
    if (!XappAds.getInstance().getXappThreadManager().runningInBackground()) {
      throw new IllegalThreadStateException(
          "Audio work requested off background thread.  This indicates illegal entry into the XappAds library.");
    }
  }
}
