// Stand-in for Cloud Firestore's client (not served here): an in-memory document database for one process. Written from this project's callers.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Several document writes applied together by commit(), with one round of listener notifications. */
public class WriteBatch {
    private final FirebaseFirestore firestore;
    private final List<DocumentReference> documents = new ArrayList<>();
    private final List<Map<String, Object>> contents = new ArrayList<>();

    WriteBatch(FirebaseFirestore firestore) {
        this.firestore = firestore;
    }

    /** Queues replacing the document with the fields of data (a Map or a bean). */
    public WriteBatch set(DocumentReference documentRef, Object data) {
        documents.add(documentRef);
        contents.add(Mapper.toFields(data));
        return this;
    }

    public Task<Void> commit() {
        for (int i = 0; i < documents.size(); i++) {
            documents.get(i).store(contents.get(i));
        }
        firestore.notifyWatches();
        return FirebaseFirestore.later(null, null);
    }
}
