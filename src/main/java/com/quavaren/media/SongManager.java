package com.quavaren.media;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Recently played songs per station, newest first. Stations are keyed by stream ID, or by stream
 * name when they have no ID.
 */
public class SongManager {
    private static final int MAX_SONGS = 25;

    private static SongManager __instance;

    private final Map<Object, LinkedList<Song>> _playlists = new HashMap<>();

    private SongManager() {
    }

    public static synchronized SongManager getInstance(Context context) {
        if (__instance == null) {
            __instance = new SongManager();
        }
        return __instance;
    }

    public void addToPlaylist(int streamId, Song song) {
        add(streamId, song);
    }

    public void addToPlaylist(String streamName, Song song) {
        add(streamName, song);
    }

    public List<Song> getPlaylist(int streamId) {
        return get(streamId);
    }

    private synchronized void add(Object key, Song song) {
        LinkedList<Song> songs = _playlists.get(key);
        if (songs == null) {
            songs = new LinkedList<>();
            _playlists.put(key, songs);
        }
        // The same song reported again is not listed twice in a row.
        Song last = songs.peekFirst();
        if (last != null && last.getByLine().equals(song.getByLine())) {
            songs.removeFirst();
        }
        songs.addFirst(song);
        while (songs.size() > MAX_SONGS) {
            songs.removeLast();
        }
    }

    private synchronized List<Song> get(Object key) {
        LinkedList<Song> songs = _playlists.get(key);
        return songs != null ? new ArrayList<>(songs) : new ArrayList<Song>();
    }
}
