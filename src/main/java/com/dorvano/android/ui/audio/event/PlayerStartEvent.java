/*
 * Event object pairing a track list with an int position, both stored as given by the constructor.
 */
package com.dorvano.android.ui.audio.event;

import com.dorvano.android.model.Track;

import java.util.List;

public class PlayerStartEvent {

    public List<Track> tracks;
    public int trackPosition;

    public PlayerStartEvent(List<Track> tracks, int trackPosition) {
        this.tracks = tracks;
        this.trackPosition = trackPosition;
    }
}
