// Stand-in for Cloud Firestore's client (not served here): an in-memory document database for one process. Written from this project's callers.
package com.google.firebase.firestore;

/** Handle of a live listener. After remove() the listener is never called again. */
public interface ListenerRegistration {
    void remove();
}
