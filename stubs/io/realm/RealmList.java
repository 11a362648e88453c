package io.realm;

import java.util.ArrayList;

/**
 * Stand-in for the Realm library's RealmList (the real library needs Android native code and a
 * bytecode enhancer, so it can't run here): a list field of a stored object.
 */
public class RealmList<E> extends ArrayList<E> {

    /** A copy sorted by the named field; this list stays as it is. */
    public RealmResults<E> sort(String field, Sort order) {
        // Any list sorts here; Realm throws for a list that is not stored.
        return new RealmResults<>(this).sort(field, order);
    }
}
