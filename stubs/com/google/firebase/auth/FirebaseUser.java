// Stand-in for Firebase Authentication's user (see FirebaseAuth): the signed-in phone number.
package com.google.firebase.auth;

public class FirebaseUser {
    final String phoneNumber;

    FirebaseUser(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
}
