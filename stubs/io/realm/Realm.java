package io.realm;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantLock;

import io.realm.annotations.PrimaryKey;

/**
 * Stand-in for the Realm database library (which needs Android native code and a bytecode
 * enhancer, so it can't run here). A small object store: the stored objects are one serialized
 * list in a file under the app's files folder. Open instances share that list in memory; each
 * commit writes it to the file, and closing the last open instance drops it, so the next
 * getDefaultInstance reads the file again.
 */
public class Realm implements Closeable {

    private static final ReentrantLock writeLock = new ReentrantLock();
    private static File file;
    private static ArrayList<RealmObject> data;
    private static int openCount;
    private boolean closed;

    /**
     * Sets the file of the given context's files folder; a different folder drops what is held.
     */
    public static synchronized void init(Context context) {
        File f = new File(context.getFilesDir(), "default.realm");
        if (!f.equals(file)) data = null;
        file = f;
    }

    public static synchronized Realm getDefaultInstance() {
        if (file == null) throw new IllegalStateException("Realm.init(Context) was not called");
        openCount++;
        return new Realm();
    }

    @SuppressWarnings("unchecked")
    static synchronized ArrayList<RealmObject> data() {
        if (data == null) {
            data = new ArrayList<>();
            if (file.exists()) {
                try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                    data = (ArrayList<RealmObject>) in.readObject();
                } catch (IOException | ClassNotFoundException e) {
                    throw new IllegalStateException("Realm file unreadable: " + file, e);
                }
            }
        }
        return data;
    }

    /** The value of the named field of o, read through reflection. */
    static Object value(Object o, String field) {
        try {
            Field f = o.getClass().getDeclaredField(field);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("No field '" + field + "' in " + o.getClass().getName(), e);
        }
    }

    /**
     * Nested calls on one thread just take the lock again here, unlike Realm, which throws
     * IllegalStateException when a transaction is already open.
     */
    public void beginTransaction() {
        writeLock.lock();
    }

    public void commitTransaction() {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(data());
        } catch (IOException e) {
            throw new IllegalStateException("Realm file not written: " + file, e);
        } finally {
            writeLock.unlock();
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(clazz);
    }

    /**
     * Stores a copy of the object (with the objects it holds), replacing the stored object of its
     * class with the same @PrimaryKey value; returns the stored copy.
     */
    @SuppressWarnings("unchecked")
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        // No transaction is needed here, unlike Realm, which throws IllegalStateException outside
        // one; the copy returned is a plain object, so changing its fields needs no transaction
        // either, unlike Realm's managed objects.
        E copy;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            new ObjectOutputStream(bytes).writeObject(object);
            copy = (E) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException("Object can't be copied: " + object, e);
        }
        // A class with no @PrimaryKey field is simply added, even twice, unlike Realm, which
        // throws IllegalArgumentException for it.
        for (Field f : object.getClass().getDeclaredFields()) {
            if (!f.isAnnotationPresent(PrimaryKey.class)) continue;
            Object key = value(object, f.getName());
            data().removeIf(o -> o.getClass() == object.getClass() && Objects.equals(value(o, f.getName()), key));
        }
        data().add(copy);
        return copy;
    }

    static synchronized void remove(RealmObject object) {
        data().remove(object);
    }

    @Override
    public void close() {
        synchronized (Realm.class) {
            if (closed) return;
            closed = true;
            if (--openCount == 0) data = null;
        }
    }
}
