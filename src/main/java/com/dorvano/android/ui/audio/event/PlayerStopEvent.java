package com.dorvano.android.ui.audio.event;

/**
 * Carries no data; posting an instance is the whole signal.
 */
public class PlayerStopEvent {
    public PlayerStopEvent() {
        // do nothing for now
    }
}
