// Stand-in for the Facebook SDK's callback manager (facebook-core; remote sign-in service). The
// sign-in stand-in starts no Facebook screen, so there is never a result of its own to take.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    /** True when the result belonged to a Facebook request. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    // Always false; the SDK's manager returns true for results it handles.
                    return false;
                }
            };
        }
    }
}
