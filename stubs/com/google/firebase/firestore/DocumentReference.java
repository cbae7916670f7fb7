// Stand-in for Cloud Firestore's client (not served here): an in-memory document database for one process. Written from this project's callers.
package com.google.firebase.firestore;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Addresses one document, which may or may not exist. */
public class DocumentReference {
    private final FirebaseFirestore firestore;
    private final String collection;
    private final String id;

    DocumentReference(FirebaseFirestore firestore, String collection, String id) {
        this.firestore = firestore;
        this.collection = collection;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public Task<DocumentSnapshot> get() {
        return FirebaseFirestore.later(snapshot(), null);
    }

    /** Replaces the whole document with the fields of data (a Map or a bean). */
    public Task<Void> set(Object data) {
        store(Mapper.toFields(data));
        firestore.notifyWatches();
        return FirebaseFirestore.later(null, null);
    }

    /** Merges the given top-level fields. Fails with NOT_FOUND, changing nothing, if the document is missing. */
    public Task<Void> update(Map<String, Object> fields) {
        Map<String, Object> current = firestore.read(collection, id);
        if (current == null) {
            return FirebaseFirestore.later(null, new FirebaseFirestoreException(
                    "No document to update: " + collection + "/" + id, FirebaseFirestoreException.Code.NOT_FOUND));
        }
        Map<String, Object> merged = new LinkedHashMap<>(current);
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            // Each key is stored as one top-level field name, so a dotted key such as "a.b"
            // becomes a field with that name; Cloud Firestore reads update keys as field paths and
            // would change field b inside map a.
            merged.put(field.getKey(), Mapper.toStored(field.getValue()));
        }
        store(merged);
        firestore.notifyWatches();
        return FirebaseFirestore.later(null, null);
    }

    public Task<Void> update(String field, Object value) {
        return update(Collections.singletonMap(field, value));
    }

    /** Hears the document now and after every write that changes its data or existence. */
    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        return firestore.listen(new FirebaseFirestore.Watch() {
            private DocumentSnapshot last;

            @Override
            void refresh() {
                DocumentSnapshot now = snapshot();
                if (last != null && last.sameAs(now)) {
                    return;
                }
                last = now;
                deliver(() -> listener.onEvent(now, null));
            }
        });
    }

    /** Like addSnapshotListener(listener), removed automatically when the activity stops. */
    public ListenerRegistration addSnapshotListener(Activity activity, EventListener<DocumentSnapshot> listener) {
        ListenerRegistration registration = addSnapshotListener(listener);
        Application application = activity.getApplication();
        if (application != null) {
            application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityStopped(Activity stopped) {
                    if (stopped == activity) {
                        registration.remove();
                        application.unregisterActivityLifecycleCallbacks(this);
                    }
                }

                @Override
                public void onActivityCreated(Activity created, Bundle savedInstanceState) {
                }

                @Override
                public void onActivityStarted(Activity started) {
                }

                @Override
                public void onActivityResumed(Activity resumed) {
                }

                @Override
                public void onActivityPaused(Activity paused) {
                }

                @Override
                public void onActivitySaveInstanceState(Activity saving, Bundle outState) {
                }

                @Override
                public void onActivityDestroyed(Activity destroyed) {
                }
            });
        }
        return registration;
    }

    void store(Map<String, Object> fields) {
        firestore.write(collection, id, fields);
    }

    DocumentSnapshot snapshot() {
        return new DocumentSnapshot(id, firestore.read(collection, id));
    }
}
