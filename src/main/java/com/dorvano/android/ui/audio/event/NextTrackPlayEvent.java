/*
 * Plain event object carrying one int track id set by its constructor.
 */
package com.dorvano.android.ui.audio.event;

public class NextTrackPlayEvent {
    public int trackId;

    public NextTrackPlayEvent(int id) {
        trackId = id;
    }
}
