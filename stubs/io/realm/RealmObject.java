package io.realm;

import java.io.Serializable;

/**
 * Stand-in for the Realm library's RealmObject (the real library needs Android native code and a
 * bytecode enhancer, so it can't run here): the base of stored classes, serialized into the
 * store's file (see Realm).
 */
public abstract class RealmObject implements Serializable {

    /** Removes this stored object; call it inside a transaction. */
    public final void deleteFromRealm() {
        // No transaction is checked and an unstored object is ignored, where Realm throws.
        Realm.remove(this);
    }
}
