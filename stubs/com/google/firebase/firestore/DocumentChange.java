// Stand-in for Cloud Firestore's client (not served here): an in-memory document database for one process. Written from this project's callers.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * One step that turns a listener's previous result into its new one. Applied in list order:
 * ADDED inserts at newIndex, REMOVED removes at oldIndex, MODIFIED replaces in place when the
 * indexes are equal, else removes at oldIndex and inserts at newIndex.
 */
public class DocumentChange {

    public enum Type {
        ADDED,
        MODIFIED,
        REMOVED
    }

    private final Type type;
    private final QueryDocumentSnapshot document;
    private final int oldIndex;
    private final int newIndex;

    private DocumentChange(Type type, QueryDocumentSnapshot document, int oldIndex, int newIndex) {
        this.type = type;
        this.document = document;
        this.oldIndex = oldIndex;
        this.newIndex = newIndex;
    }

    public Type getType() {
        return type;
    }

    public QueryDocumentSnapshot getDocument() {
        return document;
    }

    public int getOldIndex() {
        return oldIndex;
    }

    public int getNewIndex() {
        return newIndex;
    }

    /** The changes from before to after; empty exactly when both hold the same documents, data and order. */
    static List<DocumentChange> between(List<QueryDocumentSnapshot> before, List<QueryDocumentSnapshot> after) {
        List<DocumentChange> changes = new ArrayList<>();
        Set<String> afterIds = new HashSet<>();
        for (QueryDocumentSnapshot document : after) {
            afterIds.add(document.getId());
        }
        // The list as the receiver holds it after each change so far.
        List<QueryDocumentSnapshot> current = new ArrayList<>(before);
        for (QueryDocumentSnapshot document : before) {
            if (!afterIds.contains(document.getId())) {
                int index = indexOf(current, document.getId());
                current.remove(index);
                changes.add(new DocumentChange(Type.REMOVED, document, index, -1));
            }
        }
        for (int i = 0; i < after.size(); i++) {
            QueryDocumentSnapshot document = after.get(i);
            int index = indexOf(current, document.getId());
            if (index < 0) {
                current.add(i, document);
                changes.add(new DocumentChange(Type.ADDED, document, -1, i));
            } else if (index != i || !current.get(index).sameAs(document)) {
                current.remove(index);
                current.add(i, document);
                changes.add(new DocumentChange(Type.MODIFIED, document, index, i));
            }
        }
        return changes;
    }

    private static int indexOf(List<QueryDocumentSnapshot> documents, String id) {
        for (int i = 0; i < documents.size(); i++) {
            if (documents.get(i).getId().equals(id)) {
                return i;
            }
        }
        return -1;
    }
}
