// Stand-in for Cloud Firestore's client (not served here): an in-memory document database for one process. Written from this project's callers.
package com.google.firebase.firestore;

import androidx.annotation.Nullable;

/** Receives snapshots from a live listener. The error is always null here. */
public interface EventListener<T> {
    void onEvent(@Nullable T value, @Nullable FirebaseFirestoreException error);
}
