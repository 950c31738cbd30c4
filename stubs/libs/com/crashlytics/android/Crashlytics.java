/*
 * Stand-in for the Crashlytics kit, which no package registry serves. Crash reports go to a
 * remote service that is not rebuilt here, so this kit reports nothing.
 */
package com.crashlytics.android;

public class Crashlytics {
}
