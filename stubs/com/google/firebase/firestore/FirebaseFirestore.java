// Stand-in for Cloud Firestore's client (not served here): an in-memory document database for one process. Written from this project's callers.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * The process-wide database: collections (by name) of documents (by id), each a map of fields,
 * plus the live listeners watching them. Writes apply at once; task results and listener
 * snapshots are posted to the main looper, so they arrive only when that looper runs.
 */
public class FirebaseFirestore {
    /** The singleton. Tests set it back to null (by reflection) to start from an empty database. */
    private static FirebaseFirestore instance;

    private final Map<String, TreeMap<String, Map<String, Object>>> collections = new HashMap<>();
    private final List<Watch> watches = new ArrayList<>();

    private FirebaseFirestore() {
    }

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) {
            instance = new FirebaseFirestore();
        }
        return instance;
    }

    /** Settings change nothing in memory. */
    public void setFirestoreSettings(FirebaseFirestoreSettings settings) {
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    public WriteBatch batch() {
        return new WriteBatch(this);
    }

    /**
     * Runs the function on the main looper and then applies its writes together, so nothing can write between
     * its reads and its writes; it never has to run again. The task fails with whatever the function throws.
     */
    public <TResult> Task<TResult> runTransaction(Transaction.Function<TResult> updateFunction) {
        TaskCompletionSource<TResult> source = new TaskCompletionSource<>();
        post(() -> {
            WriteBatch writes = batch();
            try {
                TResult result = updateFunction.apply(new Transaction(writes));
                writes.commit();
                source.setResult(result);
            } catch (Exception e) {
                source.setException(e);
            }
        });
        return source.getTask();
    }

    /** The stored fields of one document, or null when it does not exist. Never modified in place. */
    Map<String, Object> read(String collection, String id) {
        TreeMap<String, Map<String, Object>> documents = collections.get(collection);
        return documents == null ? null : documents.get(id);
    }

    /** All documents of a collection, by id ascending. */
    SortedMap<String, Map<String, Object>> readAll(String collection) {
        TreeMap<String, Map<String, Object>> documents = collections.get(collection);
        return documents == null ? Collections.emptySortedMap() : documents;
    }

    /** Replaces one document's fields. Callers call notifyWatches() once their whole write is done. */
    void write(String collection, String id, Map<String, Object> fields) {
        collections.computeIfAbsent(collection, name -> new TreeMap<>()).put(id, fields);
    }

    void notifyWatches() {
        for (Watch watch : new ArrayList<>(watches)) {
            watch.refresh();
        }
    }

    ListenerRegistration listen(Watch watch) {
        watch.owner = this;
        watches.add(watch);
        watch.refresh();
        return watch;
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** A task that succeeds with result, or fails with error when that is not null, on the main looper. */
    static <T> Task<T> later(T result, Exception error) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        post(() -> {
            if (error != null) {
                source.setException(error);
            } else {
                source.setResult(result);
            }
        });
        return source.getTask();
    }

    /** A live listener: refresh() looks at the data and posts a snapshot when what it watches changed. */
    abstract static class Watch implements ListenerRegistration {
        private FirebaseFirestore owner;
        private boolean removed;

        abstract void refresh();

        void deliver(Runnable delivery) {
            post(() -> {
                if (!removed) {
                    delivery.run();
                }
            });
        }

        @Override
        public void remove() {
            removed = true;
            if (owner != null) {
                owner.watches.remove(this);
            }
        }
    }
}
