package com.dorvano.android;

import de.greenrobot.event.EventBus;

/**
 * The app's one event bus, shared by every screen, fragment, service and request.
 */
public class BusProvider {

    public static EventBus getBus() {
        return EventBus.getDefault();
    }
}
