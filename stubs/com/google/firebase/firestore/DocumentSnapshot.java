// Stand-in for Cloud Firestore's client (not served here): an in-memory document database for one process. Written from this project's callers.
package com.google.firebase.firestore;

import java.util.Map;
import java.util.Objects;

/** One document as it was when read: its id and fields, or no fields if it did not exist. */
public class DocumentSnapshot {
    private final String id;
    /** The stored fields (never modified in place), or null when the document does not exist. */
    final Map<String, Object> data;

    DocumentSnapshot(String id, Map<String, Object> data) {
        this.id = id;
        this.data = data;
    }

    public String getId() {
        return id;
    }

    public boolean exists() {
        return data != null;
    }

    /** A new bean of the given class filled from the fields, or null if the document does not exist. */
    public <T> T toObject(Class<T> valueType) {
        return data == null ? null : Mapper.toObject(data, valueType);
    }

    boolean sameAs(DocumentSnapshot other) {
        return id.equals(other.id) && Objects.equals(data, other.data);
    }
}
