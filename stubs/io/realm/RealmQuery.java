package io.realm;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Stand-in for the Realm library's query (the real library needs Android native code and a
 * bytecode enhancer, so it can't run here): the stored objects of one class, narrowed by field
 * values named by string.
 */
public class RealmQuery<E extends RealmObject> {

    private final ArrayList<E> items = new ArrayList<>();

    RealmQuery(Class<E> clazz) {
        for (RealmObject o : Realm.data()) if (clazz.isInstance(o)) items.add(clazz.cast(o));
    }

    public RealmQuery<E> equalTo(String field, Object value) {
        // An Integer never matches a long field here, unlike Realm's equalTo.
        items.removeIf(o -> !Objects.equals(Realm.value(o, field), value));
        return this;
    }

    public E findFirst() {
        return items.isEmpty() ? null : items.get(0);
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(items);
    }
}
