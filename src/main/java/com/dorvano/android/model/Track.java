/*
 * Mutable audio track record holding display metadata, a playable path and a playing flag. It can
 * be sent through a Parcel or built from a content-provider cursor whose columns are read by the
 * contract's fixed indexes. readFromCursor chooses between the full file path and a 30-second
 * preview path derived from it.
 */
package com.dorvano.android.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import com.dorvano.android.provider.DorvaNoContract;

public class Track implements Parcelable {
    private String mTitle;
    private String mArtist;
    private String mGenre;
    private String mPath;
    private int mRating;
    private int mBPM;
    /**
     * Runtime state only: readFromCursor never sets it, so tracks built from a cursor start as not
     * playing.
     */
    private boolean isPlaying;
    private int mId;
    private String mKey;
    private String mLabel;

    public Track(){

    }

    public void setTitle(String mTitle) {
        this.mTitle = mTitle;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setArtist(String mArtist) {
        this.mArtist = mArtist;
    }

    public String getArtist() {
        return mArtist;
    }

    public void setGenre(String mGenre) {
        this.mGenre = mGenre;
    }

    public String getGenre() {
        return mGenre;
    }

    public void setPath(String mPath) {
        this.mPath = mPath;
    }

    public String getPath() {
        return mPath;
    }

    public void setRating(int mRating) {
        this.mRating = mRating;
    }

    public int getRating() {
        return mRating;
    }

    public void setBPM(int mBPM) {
        this.mBPM = mBPM;
    }

    public int getBPM() {
        return mBPM;
    }

    public void setPlaying(boolean isPlaying) {
        this.isPlaying = isPlaying;
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    public void setId(int id) {
        mId = id;
    }

    public int getId() {
        return mId;
    }

    public void setKey(String key) {
        mKey = key;
    }

    public String getKey() {
        return mKey;
    }

    public void setLabel(String label) {
        mLabel = label;
    }

    public String getLabel() {
        return mLabel;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, so any new field must go
     * into both methods at the same position.
     */
    public Track(Parcel in) {
        mTitle = in.readString();
        mArtist = in.readString();
        mGenre = in.readString();
        mPath = in.readString();
        mRating = in.readInt();
        mBPM = in.readInt();
        // The flag is written as 1 or 0, so any positive value reads back as true.
        isPlaying = in.readInt() > 0;
        mId = in.readInt();
        mKey = in.readString();
        mLabel = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mTitle);
        dest.writeString(mArtist);
        dest.writeString(mGenre);
        dest.writeString(mPath);
        dest.writeInt(mRating);
        dest.writeInt(mBPM);
        dest.writeInt(isPlaying ? 1 : 0);
        dest.writeInt(mId);
        dest.writeString(mKey);
        dest.writeString(mLabel);
    }

    public static final Creator<Track> CREATOR = new Creator<Track>() {
        @Override
        public Track createFromParcel(Parcel in) {
            return new Track(in);
        }

        @Override
        public Track[] newArray(int size) {
            return new Track[size];
        }
    };

    /**
     * When fullLength is true the stored path is used as it is; otherwise a preview path is built
     * from that path and the track's nid.
     */
    public static Track readFromCursor(Cursor cursor, boolean fullLength){
        String path;
        String preview_path = cursor.getString(DorvaNoContract.AudioTrack.TRACK_PATH);
        // Example: path "a/files/private/mp32/b/song.mp3" with nid 42 becomes
        // "a/previews/music_30/b/song.mp3", then "a/previews/music_30/b", then
        // "a/previews/music_30/b/preview_42.mp3".
        if (!fullLength) {
            // Build the 30-second preview location from the full track path
            if (preview_path.contains("files/private/mp32/")){
                preview_path = preview_path.replace("files/private/mp32/", "previews/music_30/");
            }
            // Cuts the text from the last slash onward; replace removes every occurrence of that
            // text, and a path with no slash makes substring(-1) throw
            // StringIndexOutOfBoundsException.
            preview_path = preview_path.replace(preview_path.substring(preview_path.lastIndexOf("/")), "");
            path = preview_path + "/preview_" + cursor.getInt(DorvaNoContract.AudioTrack.TRACK_NID) + ".mp3";
        } else {
            path = preview_path;
        }
        Track track = new Track();
        track.setArtist(cursor.getString(DorvaNoContract.AudioTrack.TRACK_ARTIST));
        track.setBPM(cursor.getInt(DorvaNoContract.AudioTrack.TRACK_BPM));
        track.setGenre(cursor.getString(DorvaNoContract.AudioTrack.TRACK_GENRE));
        track.setPath(path);
        track.setRating(cursor.getInt(DorvaNoContract.AudioTrack.TRACK_RATING));
        track.setTitle(cursor.getString(DorvaNoContract.AudioTrack.TRACK_TITLE));
        // The id comes from the same nid column that names the preview file.
        track.setId(cursor.getInt(DorvaNoContract.AudioTrack.TRACK_NID));
        track.setKey(cursor.getString(DorvaNoContract.AudioTrack.TRACK_KEY));
        track.setLabel(cursor.getString(DorvaNoContract.AudioTrack.TRACK_LABEL));

        return track;
    }
}
