/*
 * Event object carrying a list of selected tracks and a separate int count named overall.
 */
package com.dorvano.android.ui.audio.event;

import com.dorvano.android.model.Track;

import java.util.List;

public class TracksSelectedEvent {
    public List<Track> tracks;
    public int         overall;

    public TracksSelectedEvent(List<Track> tracks, int overall) {
        this.tracks = tracks;
        this.overall = overall;
    }
}
