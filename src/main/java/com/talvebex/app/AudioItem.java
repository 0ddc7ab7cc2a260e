/*
 * Immutable, parcelable playlist entry built through Builder, which leaves an unset type as
 * REMOTE_FILE. There are two kinds of sameness. equals compares every field exactly. isSame
 * compares only the type and a trimmed, slash-stripped uri, ignoring case.
 */
package com.talvebex.app;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One playlist entry. The uri is an asset path relative to the playlist folder for ASSET items,
 * and an http(s) URL for remote files and live streams.
 */
public final class AudioItem implements Parcelable {

    public enum Type {
        ASSET, REMOTE_FILE, LIVE_STREAM;

        boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Every field is null and the type is REMOTE_FILE, so it is neither downloadable nor shared.
     */
    private static final AudioItem EMPTY = new Builder().build();

    final String uri;
    final String title;
    final String description;
    final String artist;
    final String album;
    final String year;
    final Type type;

    private AudioItem(Builder builder) {
        uri = builder.uri;
        title = builder.title;
        description = builder.description;
        artist = builder.artist;
        album = builder.album;
        year = builder.year;
        // Because of this default, type is never null, which hashCode and writeToParcel rely on.
        type = builder.type != null ? builder.type : Type.REMOTE_FILE;
    }

    static final class Builder {
        String uri;
        String title;
        String description;
        String artist;
        String album;
        String year;
        Type type;

        AudioItem build() {
            return new AudioItem(this);
        }
    }

    static AudioItem empty() {
        return EMPTY;
    }

    boolean isAsset() {
        return type == Type.ASSET;
    }

    // Assets lie under the playlist folder; without a folder the URI is the asset path.
    String assetPath(String folder) {
        // Folder "music" and uri "a.mp3" give "music/a.mp3"; a null or empty folder gives "a.mp3".
        return folder != null && folder.length() > 0 ? folder + "/" + uri : uri;
    }

    // Only remote files can be saved in the audio cache.
    boolean isDownloadable() {
        return type == Type.REMOTE_FILE && uri != null && uri.length() > 0;
    }

    // Remote items are shared with their address; assets have none worth sharing.
    boolean shouldShareUri() {
        return !isAsset() && uri != null && uri.length() > 0;
    }

    // Trimmed, without a trailing slash, so "http://a/b/" and " http://a/b" compare the same.
    static String normalizeUri(String uri) {
        String normalized = uri.trim();
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    // Both null, or both present with the same type and normalized uri.
    static boolean isSame(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.type == b.type && a.uri != null && b.uri != null
                && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof AudioItem)) {
            return false;
        }
        final AudioItem item = (AudioItem) other;
        return type == item.type && ObjectUtils.equal(uri, item.uri) && ObjectUtils.equal(title, item.title)
                && ObjectUtils.equal(description, item.description) && ObjectUtils.equal(artist, item.artist)
                && ObjectUtils.equal(album, item.album) && ObjectUtils.equal(year, item.year);
    }

    @Override
    public int hashCode() {
        // Uses only uri and type, which equals also compares, so equal items hash alike. Items
        // that differ only in title share a hash.
        return (uri != null ? uri.hashCode() : 0) * 31 + type.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order in CREATOR field by field; type goes last, as
        // its enum name.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            final Builder builder = new Builder();
            builder.uri = in.readString();
            builder.title = in.readString();
            builder.description = in.readString();
            builder.artist = in.readString();
            builder.album = in.readString();
            builder.year = in.readString();
            // valueOf throws IllegalArgumentException for a name not in Type, so renaming a
            // constant breaks reading parcels that carry the old name.
            builder.type = Type.valueOf(in.readString());
            return builder.build();
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
