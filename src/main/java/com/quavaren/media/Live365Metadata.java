/*
 * Holds one now-playing report for a Live365 station, together with the Volley request that
 * fetches and parses it. getMetadataUrl turns a stream link into the metadata URL on the same
 * host. Live365MetadataRequest GETs that URL without caching, parses the JSON into an immutable
 * Live365Metadata, and delivers it to its listener. The refresh value tells the caller how many
 * seconds to wait before the next request.
 */
package com.quavaren.media;

import android.net.Uri;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * What a Live365 station plays now, and how many seconds to wait before asking again. A station's
 * stream link ends in its handle; its metadata is JSON at /metadata/<handle>.json on the same host.
 */
public class Live365Metadata {
    /**
     * Used when the reply has no refresh value that can be read as an int.
     */
    static final int DEFAULT_REFRESH = 30;

    private final String _artist;
    private final String _title;
    private final String _albumArtLink;
    private final int _refresh;

    public Live365Metadata(String artist, String title, String albumArtLink, int refresh) {
        _artist = artist;
        _title = title;
        _albumArtLink = albumArtLink;
        _refresh = refresh;
    }

    public static String getMetadataUrl(String streamLink) {
        Uri stream = Uri.parse(streamLink);
        // Keeps the scheme and host and drops the query and fragment: a path of /stations/abc with
        // a query becomes /metadata/abc.json. A link with no path segments yields
        // /metadata/null.json.
        return stream.buildUpon().encodedPath("/metadata/" + stream.getLastPathSegment() + ".json")
                .clearQuery().fragment(null).build().toString();
    }

    public String getArtist() {
        return _artist;
    }

    public String getTitle() {
        return _title;
    }

    public String getAlbumArtLink() {
        return _albumArtLink;
    }

    /** Seconds until the next poll. */
    public int getRefresh() {
        return _refresh;
    }

    public static class Live365MetadataRequest extends Request<Live365Metadata> {
        private final Response.Listener<Live365Metadata> _listener;

        public Live365MetadataRequest(String url, Response.Listener<Live365Metadata> listener,
                                      Response.ErrorListener errorListener) {
            super(Method.GET, url, errorListener);
            _listener = listener;
            // Caching is off, so each poll reaches the server and gets the current track.
            setShouldCache(false);
        }

        @Override
        protected Response<Live365Metadata> parseNetworkResponse(NetworkResponse response) {
            try {
                // The body is decoded as UTF-8 regardless of headers. A missing artist or title
                // throws a JSONException and becomes a ParseError, while a missing or empty
                // albumArt becomes a null link.
                JSONObject reply = new JSONObject(new String(response.data, StandardCharsets.UTF_8));
                String art = reply.optString("albumArt", "");
                return Response.success(new Live365Metadata(reply.getString("artist"), reply.getString("title"),
                        art.isEmpty() ? null : art, reply.optInt("refresh", DEFAULT_REFRESH)), null);
            } catch (JSONException e) {
                // The failure goes to the errorListener given to the constructor.
                return Response.error(new ParseError(e));
            }
        }

        @Override
        protected void deliverResponse(Live365Metadata metadata) {
            _listener.onResponse(metadata);
        }
    }
}
