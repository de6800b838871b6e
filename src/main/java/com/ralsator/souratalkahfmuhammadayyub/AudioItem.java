package com.ralsator.souratalkahfmuhammadayyub;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track or episode of a Playlist. uri is what plays: an asset name relative to the
 * playlist's folder, a local file path, or an http(s) url; it is also the audio cache key.
 * Parcelable only (not Serializable), so putExtra(String, AudioItem) picks the Parcelable form.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track, named by the strings of the *_track_types arrays (see valueOf).
     * PODCAST_FEED names an RSS feed that PlaylistExpander.expand replaces by its episodes.
     */
    public enum TrackType {
        ASSET,
        LOCAL_FILE,
        REMOTE,
        LIVE_STREAM,
        PODCAST_FEED;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /** True for an entry that must be fetched over the network to give its tracks. */
        boolean isExpandable() {
            return this == PODCAST_FEED;
        }

        /** Maps a track-types array entry such as "ASSET" or "podcast_feed". */
        static TrackType fromName(String name) {
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String pubDate;
    /** Length in seconds; 0 when not known. */
    public int durationSeconds;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * A placeholder that is the same track as nothing: it has no uri.
     */
    public static AudioItem empty() {
        return new AudioItem(null, null, null, null);
    }

    /** Null-safe for both arguments; two nulls are not the same track. */
    public static boolean areSameTrack(AudioItem a, AudioItem b) {
        return a != null && a.isSameItem(b);
    }

    /**
     * Same track: the same uri, whatever the other fields say. An item without a uri matches
     * nothing.
     */
    public boolean isSameItem(AudioItem other) {
        return other != null && uri != null && uri.length() > 0 && uri.equals(other.uri);
    }

    /** An http or https url, which the audio cache can download. */
    public boolean isCacheable() {
        if (uri == null) {
            return false;
        }
        String lower = uri.toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /** A web url worth adding to shared text; asset names and local paths are not. */
    public boolean hasShareableLink() {
        return isCacheable();
    }

    public boolean isLocalFile() {
        return type == TrackType.LOCAL_FILE;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * Equal content (every field), stricter than isSameItem. Playlist.matches and
     * Playlist.indexOf use it.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return durationSeconds == other.durationSeconds
                && type == other.type
                && same(uri, other.uri)
                && same(title, other.title)
                && same(description, other.description)
                && same(artist, other.artist)
                && same(album, other.album)
                && same(pubDate, other.pubDate);
    }

    @Override
    public int hashCode() {
        return uri != null ? uri.hashCode() : 0;
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(pubDate);
        dest.writeInt(durationSeconds);
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.pubDate = in.readString();
            item.durationSeconds = in.readInt();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
