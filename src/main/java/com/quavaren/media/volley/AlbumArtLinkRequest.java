package com.quavaren.media.volley;

import android.net.Uri;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.quavaren.media.Song;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * Looks up the album art of a song: GET lookupUrl?artist=..&title=.. answers JSON whose "artwork"
 * is the image link, empty when none is known. The lookup service is set once with
 * setLookupUrl; without it the request fails and the caller falls back to the station image.
 */
public class AlbumArtLinkRequest extends Request<String> {
    private static String __lookupUrl = "";

    private final Song _song;
    private final Response.Listener<String> _listener;

    public AlbumArtLinkRequest(Song song, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.GET, buildUrl(song), errorListener);
        _song = song;
        _listener = listener;
    }

    public static void setLookupUrl(String lookupUrl) {
        __lookupUrl = lookupUrl != null ? lookupUrl : "";
    }

    public Song getSong() {
        return _song;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        try {
            JSONObject reply = new JSONObject(new String(response.data, StandardCharsets.UTF_8));
            return Response.success(reply.optString("artwork", ""), HttpHeaderParser.parseCacheHeaders(response));
        } catch (JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(String albumArtLink) {
        _listener.onResponse(albumArtLink);
    }

    private static String buildUrl(Song song) {
        return Uri.parse(__lookupUrl).buildUpon()
                .appendQueryParameter("artist", song.getArtistName())
                .appendQueryParameter("title", song.getTitle())
                .build().toString();
    }
}
