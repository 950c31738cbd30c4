package com.dorvano.android.ui.audio.event;

/**
 * Carries no data; posting an instance is the whole signal.
 */
public class PlayerStateChangedEvent {
    public PlayerStateChangedEvent() {
        // do nothing for now
    }
}
