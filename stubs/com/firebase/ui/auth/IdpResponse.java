// Stand-in for FirebaseUI Auth's sign-in result (see AuthUI).
package com.firebase.ui.auth;

import android.content.Intent;

public class IdpResponse {
    static final String EXTRA_ERROR_CODE = "com.firebase.ui.auth.ERROR_CODE";
    private final FirebaseUiException error;

    IdpResponse(FirebaseUiException error) {
        this.error = error;
    }

    /** Null when the user backed out of the sign-in screen (no result intent). */
    public static IdpResponse fromResultIntent(Intent data) {
        if (data == null) {
            return null;
        }
        int errorCode = data.getIntExtra(EXTRA_ERROR_CODE, -1);
        return new IdpResponse(errorCode < 0 ? null : new FirebaseUiException(errorCode));
    }

    public FirebaseUiException getError() {
        return error;
    }
}
