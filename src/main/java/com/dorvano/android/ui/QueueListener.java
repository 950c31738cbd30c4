package com.dorvano.android.ui;

/**
 * Told by a list adapter when a row's queue button is pressed; each screen acts on one of the two.
 */
public interface QueueListener {
    void addToQueue(int id);

    void removeFromQueue(int id);
}
