// Stand-in for Cloud Firestore's client (not served here): an in-memory document database for one process. Written from this project's callers.
package com.google.firebase.firestore;

/** Whether a listener also hears metadata-only changes. This in-memory database has none, so both behave alike. */
public enum MetadataChanges {
    EXCLUDE,
    INCLUDE
}
