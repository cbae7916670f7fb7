// Stand-in for FirebaseUI Auth's error codes (see AuthUI).
package com.firebase.ui.auth;

public final class ErrorCodes {
    public static final int NO_NETWORK = 1;

    private ErrorCodes() {
    }
}
