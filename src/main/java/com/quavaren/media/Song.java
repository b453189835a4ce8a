/*
 * Holds one song entry and carries it between components as a Parcelable. createFromMetadata
 * splits a raw now-playing string into artist and title. The public constructor sets no info link;
 * setInfoLink can add one later, and setImageLink can change the image. Artist and title are never
 * null, which getByLine relies on. writeToParcel and CREATOR must write and read the six fields in
 * the same order.
 */
package com.quavaren.media;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A song heard on a station: artist, title, album art and info links, and the station it played
 * on.
 */
public class Song implements Parcelable {
    private final String _artistName;
    private final String _title;
    private String _imageLink;
    private String _infoLink;
    private final int _streamId;
    private final String _streamName;

    /**
     * The info link starts out null.
     */
    public Song(String artistName, String title, String imageLink, int streamId, String streamName) {
        this(artistName, title, imageLink, null, streamId, streamName);
    }

    private Song(String artistName, String title, String imageLink, String infoLink, int streamId,
                 String streamName) {
        // Null becomes "", so getByLine and comparisons of by-lines never see null.
        _artistName = artistName != null ? artistName : "";
        _title = title != null ? title : "";
        _imageLink = imageLink;
        _infoLink = infoLink;
        _streamId = streamId;
        _streamName = streamName;
    }

    /**
     * Splits stream metadata such as "Artist - Title" at the first delimiter. Text without the
     * delimiter is all title.
     */
    public static Song createFromMetadata(String metadata, int streamId, String streamName,
                                          String delimiter, boolean artistFirst) {
        // Only the first delimiter splits. For "A - B - C" with " - " and artistFirst true, at is
        // 2, the artist is "A" and the title is "B - C". With artistFirst false the halves swap. A
        // null or empty delimiter makes the whole text the title.
        int at = delimiter == null || delimiter.isEmpty() ? -1 : metadata.indexOf(delimiter);
        if (at < 0) {
            return new Song("", metadata.trim(), null, streamId, streamName);
        }
        String first = metadata.substring(0, at).trim();
        String second = metadata.substring(at + delimiter.length()).trim();
        return artistFirst ? new Song(first, second, null, streamId, streamName)
                : new Song(second, first, null, streamId, streamName);
    }

    public String getArtistName() {
        return _artistName;
    }

    public String getTitle() {
        return _title;
    }

    public String getByLine() {
        // Gives "Artist - Title", or the title alone when the artist is empty; SongManager
        // compares these strings to spot repeats.
        return _artistName.isEmpty() ? _title : _artistName + " - " + _title;
    }

    public String getImageLink() {
        return _imageLink;
    }

    public void setImageLink(String imageLink) {
        _imageLink = imageLink;
    }

    public String getInfoLink() {
        return _infoLink;
    }

    public void setInfoLink(String infoLink) {
        _infoLink = infoLink;
    }

    public String getStreamName() {
        return _streamName;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_artistName);
        dest.writeString(_title);
        dest.writeString(_imageLink);
        dest.writeString(_infoLink);
        dest.writeInt(_streamId);
        dest.writeString(_streamName);
    }

    public static final Creator<Song> CREATOR = new Creator<Song>() {
        @Override
        public Song createFromParcel(Parcel in) {
            // The read order matches the write order and the private constructor's parameters,
            // which also turn null artist or title into "".
            return new Song(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readInt(), in.readString());
        }

        @Override
        public Song[] newArray(int size) {
            return new Song[size];
        }
    };
}
