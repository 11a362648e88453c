package com.google.firebase.firestore;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Cloud Firestore's FirebaseFirestore: an in-process database that lives as long as
 * the process. Each collection, sub-collections included, is kept under its path
 * ("coll" or "coll/doc/sub") as document id to field map.
 */
public class FirebaseFirestore {

    private static final FirebaseFirestore instance = new FirebaseFirestore();
    static final Map<String, Map<String, Map<String, Object>>> store = new HashMap<>();

    public static FirebaseFirestore getInstance() {
        return instance;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(collectionPath);
    }

    /** The documents of one collection; call with the store locked. */
    static Map<String, Map<String, Object>> documents(String collectionPath) {
        Map<String, Map<String, Object>> docs = store.get(collectionPath);
        if (docs == null) {
            docs = new LinkedHashMap<>();
            store.put(collectionPath, docs);
        }
        return docs;
    }

    /** Like the service, hands whole numbers back as Long. */
    static Object stored(Object value) {
        // Float stays Float and nested maps and lists go unconverted here, unlike Firestore, which
        // hands back Double and converts nested values too.
        if (value instanceof Integer || value instanceof Short || value instanceof Byte)
            return ((Number) value).longValue();
        return value;
    }

    static Map<String, Object> storedCopy(Map<String, Object> data) {
        Map<String, Object> copy = new HashMap<>();
        for (Map.Entry<String, Object> e : data.entrySet())
            copy.put(e.getKey(), stored(e.getValue()));
        return copy;
    }
}
