// Stand-in for the Facebook SDK's CallbackManager (com.facebook.android:facebook-core): the host activity
// forwards its activity results to it, and it hands each to the flow registered for that request code.
package com.facebook;

import android.content.Intent;
import com.facebook.internal.CallbackManagerImpl;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}
