// Stand-in for Cloud Firestore's client (not served here): an in-memory document database for one process. Written from this project's callers.
package com.google.firebase.firestore;

/** The error a failed operation reports, with a code saying why. */
public class FirebaseFirestoreException extends Exception {
    private static final long serialVersionUID = 1L;

    /** The failure kinds this stand-in produces. */
    public enum Code {
        NOT_FOUND
    }

    private final Code code;

    public FirebaseFirestoreException(String detailMessage, Code code) {
        super(detailMessage);
        this.code = code;
    }

    public Code getCode() {
        return code;
    }
}
