/*
 * Stand-in for Fabric (io.fabric.sdk.android, part of com.crashlytics.sdk.android:crashlytics),
 * which no registry here serves and whose service has shut down: the builder calls MainActivity
 * makes. It starts no kit and sends nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private Fabric() { }

    public static Fabric with(Fabric fabric) {
        return fabric;
    }

    public static class Builder {

        public Builder(Context context) { }

        public Builder kits(Kit... kits) {
            return this;
        }

        public Builder debuggable(boolean enabled) {
            return this;
        }

        public Fabric build() {
            return new Fabric();
        }
    }
}
