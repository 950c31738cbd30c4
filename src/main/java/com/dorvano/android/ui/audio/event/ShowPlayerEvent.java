package com.dorvano.android.ui.audio.event;

/**
 * Carries no data; posting an instance is the whole signal.
 */
public class ShowPlayerEvent {
    public ShowPlayerEvent() {
        // do nothing for now
    }
}
