/*
 * Streams audio to a speech server over one chunked HTTP POST and reads the JSON reply. setUp
 * prepares the connection and headers. writeChunk sends each chunk, but while no connection exists
 * it holds the bytes in memory and sends them first once one does, so early audio keeps its order.
 * getResponse then completes the request and returns the body, and getFromObject pulls one field
 * from the top recognition result. cleanUp drops the connection and buffer so the next session
 * starts empty.
 */
package vallelin.xvrclientandroid;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XVRNetworkUtils {

    private String TAG = "XvrNetworkUtils";
    private HashMap<String, String> parameters = new HashMap<String, String>();
    private URLConnection connection;
    private OutputStream outputStream;
    private int chunkStreamingSize;
    private ByteArrayBuffer preLoadBuffer;
    private boolean needToHandlePreBuffer = false;

    /**
     * openConnection only creates the connection object; nothing is sent until writeChunk first
     * calls getOutputStream. The URL must be http or https, because the connection is cast to
     * HttpURLConnection.
     */
    public void setUp(String postToUrl,
                      String requestKey,
                      String compression,
                      String xappServerAddress,
                      String user_audio_route,
                      String audio_route,
                      String phrases,
                      int chunkStreamSize) throws MalformedURLException, IOException {

        parameters = new HashMap<String, String>();
        parameters.put("accept", "application/json");
        parameters.put("api-version", "2");
        parameters.put("Auth-Token", "YOUR_AUTH_TOKEN");
        parameters.put("Content-Type", "audio");
        parameters.put("Compression", compression);
        parameters.put("User-RequestKey", requestKey);
        parameters.put("Audio-Route", audio_route);
        parameters.put("User-AdSegment", "BaseAudio");
        parameters.put("User-Audio-Route-Name", user_audio_route);
        if(xappServerAddress != null) {
            // Every occurrence of either scheme prefix is removed, leaving the host part as the
            // header value.
            String parsedServerHost = xappServerAddress.replace("https://", "").replace("http://", "");
            parameters.put("User-AdServer", parsedServerHost);
        }
        // Always sent as 16000; no argument changes it.
        parameters.put("Sample-Rate", "16000");
        if(phrases != null) {
            parameters.put("Phrases", phrases);
        }
        connection = new URL(postToUrl).openConnection();
        connection.setDoOutput(true);
        connection.setDoInput(true);

        for(String key : parameters.keySet()) {
            connection.setRequestProperty(key, parameters.get(key));
        }

        this.chunkStreamingSize = chunkStreamSize;
        ((HttpURLConnection)connection).setChunkedStreamingMode(this.chunkStreamingSize);

        // Cleared so that the first writeChunk after setUp fetches the stream of this new
        // connection.
        outputStream = null;
    }

    public void cleanUp() {
        connection = null;
        parameters = null;
        if (preLoadBuffer != null) {
            preLoadBuffer.clear();
        }
        preLoadBuffer = null;
        needToHandlePreBuffer = false;
    }

    /**
     * Writes a chunk to the open connection, or buffers it until the connection is set up
     * @param chunk
     * @throws IOException
     */
    public void writeChunk(byte[] chunk) throws IOException {
        // Before setUp, or after cleanUp, the connection is null, so chunks accumulate in
        // preLoadBuffer.
        if(connection == null) {
            preBufferBytes(chunk);
            needToHandlePreBuffer = true;
        }
        else {
            if (outputStream == null) {
                outputStream = connection.getOutputStream();
            }
            // Buffered bytes go out ahead of the current chunk, which keeps capture order.
            if (needToHandlePreBuffer)
                handlePreBuffer();

            outputStream.write(chunk);
            outputStream.flush();
        }
    }

    private void handlePreBuffer() {
        try {
            outputStream.write(preLoadBuffer.toByteArray());
            outputStream.flush();
            preLoadBuffer.clear();
            preLoadBuffer = null;
            needToHandlePreBuffer = false;
        }
        catch (IOException e) {
            // A failed write is only logged; the flag stays set, so the next writeChunk tries to
            // send the buffer again.
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    private void preBufferBytes(byte[] buffer) {
        if (preLoadBuffer == null) {
            // Initial capacity is the streaming chunk size; the buffer grows on append.
            preLoadBuffer = new ByteArrayBuffer(chunkStreamingSize);
        }
        preLoadBuffer.append(buffer, 0, buffer.length);
    }

    /**
     * Throws an IO exception if the connection is null
     * @return the response body
     * @throws IOException
     */
    public String getResponse() throws IOException {
        if(connection == null) {
            throw new IOException("Failed to receive results, connection was null");
        }
        ((HttpURLConnection)connection).getResponseCode();
        // Asking for the response code ends the upload and sends the request; getInputStream
        // throws an IOException for an error status.
        InputStream is = ((HttpURLConnection)connection).getInputStream();
        BufferedReader rd = new BufferedReader(new InputStreamReader(is));
        String line;
        StringBuffer response = new StringBuffer();
        // Lines are joined without their line breaks, which JSON parsing does not need.
        while((line = rd.readLine()) != null) {
            response.append(line);
        }

        return response.toString();
    }

    /**
     * Returns the desired item
     * @param jsonObj
     * @param nbestItem
     * @return the item of the top result, or an empty string
     */
    public static String getFromObject(JSONObject jsonObj, String nbestItem) throws JSONException {
        String returnValue = "";

        // Expects a recognition object holding an nbest array. A missing key throws JSONException,
        // while an empty recognition object or an empty nbest list returns the empty string.
        JSONObject recognition = jsonObj.getJSONObject("recognition");
        if(recognition.length() > 0) {
            JSONArray nbestList = recognition.getJSONArray("nbest");
            if(nbestList.length() > 0) {

                JSONObject nbest = nbestList.getJSONObject(0);//Always grab top result
                returnValue = nbest.getString(nbestItem);
            }
        }
        return returnValue;
    }
}
