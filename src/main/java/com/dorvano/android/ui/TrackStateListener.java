/*
 * Callbacks for stopping one track or playing a list of tracks.
 */
package com.dorvano.android.ui;

import com.dorvano.android.model.Track;

import java.util.List;

public interface TrackStateListener {
    void stopTrack(Track track);

    void playTracks(List<Track> tracks);
}
