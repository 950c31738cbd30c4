/*
 * Event object bundling an artist and a title string, an int position and the Track they describe,
 * all stored as passed.
 */
package com.dorvano.android.ui.audio.event;

import com.dorvano.android.model.Track;

public class TrackInfoUpdateEvent {

    public String artist;
    public String title;
    public int    trackPosition;
    public Track  track;

    public TrackInfoUpdateEvent(String artist, String title, int trackPosition, Track track) {
        this.artist = artist;
        this.title = title;
        this.trackPosition = trackPosition;
        this.track = track;
    }
}
