// Stand-in for Cloud Firestore's client (not served here): an in-memory document database for one process. Written from this project's callers.
package com.google.firebase.firestore;

/** The reads and writes of one FirebaseFirestore.runTransaction call; its writes apply together when the function returns. */
public class Transaction {

    public interface Function<TResult> {
        TResult apply(Transaction transaction) throws FirebaseFirestoreException;
    }

    private final WriteBatch writes;

    Transaction(WriteBatch writes) {
        this.writes = writes;
    }

    /** The document as it is now. */
    public DocumentSnapshot get(DocumentReference documentRef) throws FirebaseFirestoreException {
        return documentRef.snapshot();
    }

    /** Queues replacing the document with the fields of data (a Map or a bean). */
    public Transaction set(DocumentReference documentRef, Object data) {
        writes.set(documentRef, data);
        return this;
    }
}
