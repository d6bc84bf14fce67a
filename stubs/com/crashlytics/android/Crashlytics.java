// Stand-in for Crashlytics (a crash reporting service, not rebuilt): a kit handed to Fabric.with.
package com.crashlytics.android;

public class Crashlytics {
}
