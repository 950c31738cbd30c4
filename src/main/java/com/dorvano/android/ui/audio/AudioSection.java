/*
 * Track list sections, stored by name in each track row's section column.
 */
package com.dorvano.android.ui.audio;

public enum AudioSection {
	ALL,
	MAINSTREAM,
	DANCE, 
	DJ_TOOLS, 
	INTROS, 
	THROWBACKS,
	TOP_50_MAINSTREAM,
	TOP_50_DANCE,
	SEARCH;
}
