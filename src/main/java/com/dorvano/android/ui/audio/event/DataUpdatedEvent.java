package com.dorvano.android.ui.audio.event;

/**
 * Carries no data; posting an instance is the whole signal.
 */
public class DataUpdatedEvent {

    public DataUpdatedEvent(){
        // do nothing for now
    }
}
