package io.realm;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Stand-in for the Realm library's query results (the real library needs Android native code and a
 * bytecode enhancer, so it can't run here): a list of stored objects.
 */
public class RealmResults<E> extends ArrayList<E> {

    /**
     * Add and remove work here, unlike Realm's RealmResults, which throws
     * UnsupportedOperationException.
     */
    public RealmResults(Collection<E> items) {
        super(items);
    }

    /** A copy sorted by the named field; this list stays as it is. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public RealmResults<E> sort(String field, Sort order) {
        RealmResults<E> sorted = new RealmResults<>(this);
        int sign = order == Sort.ASCENDING ? 1 : -1;
        sorted.sort((a, b) -> sign * ((Comparable) Realm.value(a, field)).compareTo(Realm.value(b, field)));
        return sorted;
    }
}
