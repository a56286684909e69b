/*
 * Stand-in for Fabric (io.fabric.sdk.android, part of com.crashlytics.sdk.android:crashlytics),
 * which no registry here serves and whose service has shut down: a kit that Fabric starts.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
