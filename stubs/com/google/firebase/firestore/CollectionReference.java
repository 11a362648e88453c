package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Map;

/**
 * Stand-in for Cloud Firestore's CollectionReference: a query over the whole collection that
 * also names its documents and adds new ones under a random 20-character id.
 */
public class CollectionReference extends Query {

    private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom random = new SecureRandom();

    CollectionReference(String path) {
        super(path, new ArrayList<Object[]>(), null, null);
    }

    /**
     * The stub takes documentPath as one id and checks nothing, unlike Firestore, which accepts a
     * slash-separated path and throws on null.
     */
    public DocumentReference document(String documentPath) {
        return new DocumentReference(path, documentPath);
    }

    public Task<DocumentReference> add(Map<String, Object> data) {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 20; i++) id.append(ID_CHARS.charAt(random.nextInt(ID_CHARS.length())));
        DocumentReference doc = document(id.toString());
        doc.set(data);
        return Tasks.forResult(doc);
    }
}
