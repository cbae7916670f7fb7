// Stand-in for Firebase Authentication (a sign-in service, not rebuilt here): it only keeps who is signed in,
// for this process. The sign-in itself is the stand-in screen com.firebase.ui.auth.PhoneSignInActivity.
package com.google.firebase.auth;

public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return instance;
    }

    /** The signed-in user, or null when signed out. */
    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }

    /** Called by the sign-in stand-in once a phone number is signed in. */
    public void signInWithPhoneNumber(String phoneNumber) {
        currentUser = new FirebaseUser(phoneNumber);
    }
}
