package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

/**
 * Stand-in for Cloud Firestore's DocumentReference: writes one document of the in-process store
 * and names its sub-collections. Writes apply at once; the real Task calls its listeners on the
 * main thread.
 */
public class DocumentReference {

    private final String collectionPath;
    private final String id;

    DocumentReference(String collectionPath, String id) {
        this.collectionPath = collectionPath;
        this.id = id;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this.collectionPath + "/" + id + "/" + collectionPath);
    }

    /** Replaces the whole document. */
    public Task<Void> set(Map<String, Object> data) {
        synchronized (FirebaseFirestore.store) {
            FirebaseFirestore.documents(collectionPath).put(id, FirebaseFirestore.storedCopy(data));
        }
        return Tasks.forResult(null);
    }

    /** Changes the given fields; fails, as the service does, when the document does not exist. */
    public Task<Void> update(Map<String, Object> data) {
        synchronized (FirebaseFirestore.store) {
            Map<String, Object> doc = FirebaseFirestore.documents(collectionPath).get(id);
            if (doc == null)
                return Tasks.forException(new IllegalStateException("NOT_FOUND: no document " + collectionPath + "/" + id));
            // Keys are stored as they stand, so a dotted key such as "a.b" becomes one top-level
            // field, unlike Firestore, which updates b inside map a.
            doc.putAll(FirebaseFirestore.storedCopy(data));
        }
        return Tasks.forResult(null);
    }
}
