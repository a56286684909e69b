/*
 * Stand-in for Facebook Login (com.facebook.android:facebook-login), which cannot run here: it needs
 * the Facebook SDK initialised with an app id and Facebook's servers. Hands an activity result to
 * the callback registered for its request code.
 */
package com.facebook;

import android.content.Intent;

import com.facebook.internal.CallbackManagerImpl;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {

        private Factory() { }

        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}
