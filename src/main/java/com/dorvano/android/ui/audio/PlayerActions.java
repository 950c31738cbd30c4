/*
 * Player control actions named play, next and close.
 */
package com.dorvano.android.ui.audio;

public enum PlayerActions {
	PLAY, NEXT, CLOSE;
}
