/*
 * Event object carrying a single int progress value set at construction.
 */
package com.dorvano.android.ui.audio.event;

public class PlayerProgressEvent {
    public int progress;

    public PlayerProgressEvent(int progress) {
        this.progress = progress;
    }
}
