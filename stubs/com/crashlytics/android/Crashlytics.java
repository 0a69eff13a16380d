/*
 * Stand-in for the Crashlytics kit, which no registry serves: it is handed to Fabric.with and
 * sends no crash reports.
 */
package com.crashlytics.android;

public class Crashlytics {
}
