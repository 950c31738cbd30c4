package com.dorvano.android.ui.event;

/**
 * Indicates that all list badges (Like station genres, queue, etc. need to be drawn again)
 */
public class RedrawBadgesEvent {
}
