/*
 * Empty marker event type with no fields or behavior of its own.
 */
package com.dorvano.android.ui.audio.event;

public class QueuesIconClickedEvent {

}
