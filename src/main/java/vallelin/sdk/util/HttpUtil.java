/*
 * Performs blocking HTTP GET and POST requests through HttpURLConnection and runs GETs in the
 * background through a shared executor. Both public request methods go through doRequest.
 * doRequest checks the URL, picks timeouts from keywords in the URL, writes any POST body and
 * reads the response bytes. Failures surface as thrown Error objects built by Error.handle.
 * getAndSaveFileAsynchronously chains an async GET into a temporary file under the app's files
 * directory and reports the File or the Error through an ICallback. serialize turns objects into
 * JSON with the mapper from JsonUtil.
 */
package vallelin.sdk.util;

import android.webkit.URLUtil;

import com.wordnik.client.JsonUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import vallelin.sdk.XappAds;
import vallelin.sdk.callbacks.ICallback;
import vallelin.sdk.model.Error;

public class HttpUtil {

    public interface HttpCallback {
        void onComplete(byte[] data);

        void onError(int errorCode, String message);

        void onTimeout();
    }

    private static String CHARSET = "UTF-8";
    private static String DEFAULT_CONTENT_TYPE = "application/json";
    private static int CONNECTION_TIMEOUT = 20 * 1000;
    private static int READ_TIMEOUT = 15 * 1000;
    private static int DEFAULT_TIMEOUT = 30 * 1000;
    private static XappThreadPoolExecutor executor;

    static {
        // Created once when the class loads and shared by every getAsync call; the
        // LinkedBlockingQueue has no capacity bound.
        executor = new XappThreadPoolExecutor(5, 5, 700L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
    }


    public static void getAndSaveFileAsynchronously(final String url, final ICallback<File> callback) {
        HttpUtil.HttpCallback httpCallback = new HttpCallback() {
            @Override
            public void onComplete(byte[] data) {
                // When writing the file throws, the exception leaves onComplete inside getAsync's
                // try block and is caught there, so this same callback then gets onError.
                callback.onComplete(writeNetworkResultToFile(url, data));
            }

            @Override
            public void onError(int errorCode, String message) {
                callback.onError(Error.handle(errorCode, message));
            }

            @Override
            public void onTimeout() {
                Error.handle(Error.ERROR_CODE_AD_RESOURCE_LOAD_ERROR, "Ad resource load timed out due to bad network. Failed to load resource due to TIMEOUT. " + url);
            }
        };

        // Every download through this path passes DEFAULT_TIMEOUT, 30 seconds.
        getAsync(url, DEFAULT_TIMEOUT, httpCallback);
    }

    public static void getAsync(final String url, final int timeout, final HttpCallback callback) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs get on an executor thread with no content type. Any exception,
                    // including an Error thrown by doRequest, becomes onError with the
                    // resource-load code.
                    byte[] result = get(url, null);
                    callback.onComplete(result);
                } catch (Exception e) {
                    callback.onError(Error.ERROR_CODE_AD_RESOURCE_LOAD_ERROR, "Advertisement did not load properly. " + e.toString());
                }
            }
        };

        executor.execute(task);
    }

    private static File writeNetworkResultToFile(String url, byte[] data) {
        File file;
        try {
            file = createNewFile();
            // The stream is closed in the finally block even when the write fails; an IOException
            // from creating, writing or closing becomes a thrown Error.
            FileOutputStream fs = new FileOutputStream(file);
            try {
                fs.write(data);
            } finally {
                fs.close();
            }

        } catch (IOException ee) {
            throw Error.handle(Error.ERROR_CODE_AD_RESOURCE_LOAD_ERROR, "Ad audio resource failed on prepare to play. IOException: " + ee.getMessage());
        }
        return file;
    }

    /**
     * Method using the context to create a new
     * file for a received network file on the device.
     *
     * @return the new file on the device
     * @throws java.io.IOException
     */
    public static File createNewFile() throws IOException {

        // File.createTempFile adds its own unique digits, so the UUID prefix and the .xapp suffix
        // only shape the name.
        return File.createTempFile(UUID.randomUUID().toString(), ".xapp", XappAds.getInstance().getApplicationContext().getFilesDir());
    }


    public static String post(String url, String body) {
        // A null body is rejected before any connection is opened.
        if (body == null) {
            throw new IllegalArgumentException("Body arguement must not be null.");
        }
        String s = null;
        try {
            // The POST response bytes, including an error body for a 4xx or 5xx status, are
            // decoded as UTF-8.
            s = new String(doRequest(url, DEFAULT_CONTENT_TYPE, body, true), CHARSET);
        } catch (UnsupportedEncodingException ee) {
        }
        return s;
    }

    public static byte[] get(String url, String contentType) {
        return doRequest(url, contentType, null, false);
    }

    private static byte[] doRequest(String url, String contentType, String body, boolean post) {

        // An invalid URL never opens a connection and is reported as a network error.
        if (isValidUrl(url)) {
            byte[] answer = null;
            HttpURLConnection connection = null;
            try {
                URL serverUrl = new URL(url);
                connection = (HttpURLConnection) serverUrl.openConnection();
                connection.setDoOutput(post);
                connection.setRequestProperty("Accept-Charset", CHARSET);
                if (contentType != null) {
                    connection.setRequestProperty("Content-Type", contentType);
                }
                connection.setDoInput(true);
                connection.setUseCaches(false);
                // Timeouts are chosen by substring in order. A URL containing both keywords takes
                // the initialize timeouts. A URL with neither gets 20 s to connect and 15 s to
                // read.
                if (url.contains("initialize")) {
                    connection.setConnectTimeout(XappAds.getInstance().getXappStateManager().getXappStartTimeout());
                    connection.setReadTimeout(XappAds.getInstance().getXappStateManager().getXappStartTimeout());
                } else if (url.contains("ad_request")) {
                    connection.setConnectTimeout(XappAds.getInstance().getXappStateManager().getAdRequestTimeout());
                    connection.setReadTimeout(XappAds.getInstance().getXappStateManager().getAdRequestTimeout());
                } else {
                    connection.setConnectTimeout(CONNECTION_TIMEOUT);
                    connection.setReadTimeout(READ_TIMEOUT);

                }

                OutputStream output = null;
                // Writing the body sends the request. The output stream is closed in finally, and
                // a failure while closing is ignored.
                if (post && body != null) {
                    try {
                        output = connection.getOutputStream();
                        output.write(body.getBytes(CHARSET));
                    } finally {
                        if (output != null) {
                            try {
                                output.close();
                            } catch (IOException e) {
                                /* silently ignored */
                            }
                        }
                    }
                }
                // Yields -1 when no status can be read, which falls outside the 400 to 599 range
                // and takes the normal input stream.
                int responseCode = getResponseCode(connection);
                InputStream is;

                // For 4xx and 5xx responses, 3006 is reported. A GET of a file fails with it; a
                // POST reads the error body and returns it for the REST call to read.
                if (responseCode >= 400 && responseCode <= 599) {
                    Error error = Error.handle(Error.ERROR_CODE_AD_REQUEST_NETWORK_ERROR, "Error code in server response: " + responseCode);
                    if (!post) {
                        throw error;
                    }
                    is = connection.getErrorStream();
                } else {
                    is = connection.getInputStream();
                }
                answer = IOUtil.streamToBytes(is);
                is.close();
            } catch (MalformedURLException exception) {
                // The message carries only the status code. It is -1 when the failure came from
                // new URL before a connection existed, because getResponseCode catches the
                // resulting exception.
                String message = handleError(exception, connection);
                throw Error.handle(Error.ERROR_CODE_AD_REQUEST_INVALID_REQUEST, exception, "Failure reason unknown. " + message);
            } catch (IOException exception) {
                String message = handleError(exception, connection);
                throw Error.handle(Error.ERROR_CODE_AD_REQUEST_INVALID_REQUEST, exception, "Failure reason unknown. " + message);
            } finally {
                if (connection != null) {
                    // The connection is disconnected on every path, including after the Error
                    // thrown for a failed GET.
                    connection.disconnect();
                }
            }
            return answer;
        } else {
            throw Error.handle(Error.ERROR_CODE_AD_REQUEST_NETWORK_ERROR, "Network error on the current request. Invalid URL in doRequest. " + url);
        }
    }

    private static String handleError(Exception e, HttpURLConnection connection) {
        return "ResponseCode: " + getResponseCode(connection);
    }

    public static String serialize(Object obj) {
        try {
            // A null object serializes to null rather than to the JSON text null.
            return obj != null ? JsonUtil.getJsonMapper().writeValueAsString(obj) : null;
        } catch (Exception e) {
            throw Error.handle(Error.ERROR_CODE_AD_REQUEST, "Failure reason unknown. " + e.getMessage());
        }
    }

    private static int getResponseCode(HttpURLConnection connection) {
        int response = -1;
        try {

            // Any exception, including one from a null connection, is swallowed and leaves the -1
            // default.
            response = connection.getResponseCode();
        } catch (Exception e) {
            /* silently ignored */
        }
        return response;
    }

    public static boolean isValidUrl(String url) {
        // Delegates to Android's URLUtil, which checks the scheme of the string.
        return URLUtil.isValidUrl(url);

    }
}
