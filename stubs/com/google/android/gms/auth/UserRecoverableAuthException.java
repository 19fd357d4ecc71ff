/* Stand-in for Google Play services auth's UserRecoverableAuthException (plain stand-in): an auth
 * error that the user can fix in the activity the intent starts. */
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {
    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent;
    }
}
