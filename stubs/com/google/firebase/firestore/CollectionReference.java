/*
 * Stand-in for Cloud Firestore's CollectionReference: the collection's documents, in memory.
 */
package com.google.firebase.firestore;

import java.util.HashMap;
import java.util.Map;

public class CollectionReference {
    private final String path;
    final Map<String, Map<String, Object>> documents = new HashMap<>();

    CollectionReference(String path) {
        this.path = path;
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(this, documentPath);
    }
}
