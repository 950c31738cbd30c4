/*
 * Immutable pair of a genre name and a numeric id that can be passed between components as a
 * Parcelable.
 */
package com.dorvano.android.model;

import android.os.Parcel;
import android.os.Parcelable;

public class AudioGenre implements Parcelable {

    private final String mGenre;
    private final int mId;

    public AudioGenre(String genre, int id) {
        mGenre = genre;
        mId = id;
    }

    /**
     * Reads the fields in the order writeToParcel writes them, name then id; changing one order
     * without the other mixes up the values.
     */
    public AudioGenre(Parcel in) {
        mGenre = in.readString();
        mId = in.readInt();
    }

    public String getGenre() {
        return mGenre;
    }

    public int getId() {
        return mId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mGenre);
        dest.writeInt(mId);
    }

    public static final Creator<AudioGenre> CREATOR = new Creator<AudioGenre>() {
        @Override
        public AudioGenre createFromParcel(Parcel in) {
            return new AudioGenre(in);
        }

        @Override
        public AudioGenre[] newArray(int size) {
            return new AudioGenre[size];
        }
    };

    /**
     * Returns only the name, so anything that shows this object as text displays the genre.
     */
    @Override
    public String toString() {
        return mGenre;
    }
}
