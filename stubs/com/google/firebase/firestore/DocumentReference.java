/*
 * Stand-in for Cloud Firestore's DocumentReference: set replaces the document's data in memory
 * and answers with a completed Task, so its success listeners run.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class DocumentReference {
    private final CollectionReference collection;
    private final String id;

    DocumentReference(CollectionReference collection, String id) {
        this.collection = collection;
        this.id = id;
    }

    public Task<Void> set(Object data) {
        synchronized (collection.documents) {
            // Only a Map is accepted here; the library also takes plain objects.
            collection.documents.put(id, new HashMap<>((Map<String, Object>) data));
        }
        return Tasks.forResult(null);
    }

    /** The document's data as last set, null when it has none. */
    public Map<String, Object> getData() {
        synchronized (collection.documents) {
            return collection.documents.get(id);
        }
    }
}
