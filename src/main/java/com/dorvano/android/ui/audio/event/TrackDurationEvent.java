/*
 * Event object carrying a single int duration value set at construction.
 */
package com.dorvano.android.ui.audio.event;

public class TrackDurationEvent {
    public int duration;

    public TrackDurationEvent(int duration) {
        this.duration = duration;
    }
}
