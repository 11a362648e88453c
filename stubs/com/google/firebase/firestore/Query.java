package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Cloud Firestore's Query: equality filters and one ordering over a collection of
 * the in-process store. get() reads at once; the real Task calls its listeners on the main thread.
 */
public class Query {

    public enum Direction { ASCENDING, DESCENDING }

    final String path;
    private final List<Object[]> filters;
    private final String orderField;
    private final Direction direction;

    Query(String path, List<Object[]> filters, String orderField, Direction direction) {
        this.path = path;
        this.filters = filters;
        this.orderField = orderField;
        this.direction = direction;
    }

    public Query whereEqualTo(String field, Object value) {
        List<Object[]> f = new ArrayList<>(filters);
        f.add(new Object[]{field, FirebaseFirestore.stored(value)});
        return new Query(path, f, orderField, direction);
    }

    public Query orderBy(String field, Direction direction) {
        return new Query(path, filters, field, direction);
    }

    @SuppressWarnings("unchecked")
    public Task<QuerySnapshot> get() {
        List<DocumentSnapshot> found = new ArrayList<>();
        synchronized (FirebaseFirestore.store) {
            // Without orderBy, results come in insertion order here; Firestore orders them by
            // document id.
            for (Map.Entry<String, Map<String, Object>> doc : FirebaseFirestore.documents(path).entrySet()) {
                boolean match = orderField == null || doc.getValue().get(orderField) != null;
                for (Object[] f : filters)
                    match &= f[1] != null && f[1].equals(doc.getValue().get((String) f[0]));
                if (match) found.add(new DocumentSnapshot(doc.getKey(), doc.getValue()));
            }
        }
        if (orderField != null) {
            Collections.sort(found, (a, b) -> ((Comparable<Object>) a.getData().get(orderField)).compareTo(b.getData().get(orderField)));
            if (direction == Direction.DESCENDING) Collections.reverse(found);
        }
        return Tasks.forResult(new QuerySnapshot(found));
    }
}
