/*
 * Event object holding one int, given as percent, in buffer.
 */
package com.dorvano.android.ui.audio.event;

public class PlayerBufferingEvent {
    public int buffer;

    public PlayerBufferingEvent(int percent) {
        this.buffer = percent;
    }
}
