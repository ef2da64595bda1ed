// Stand-in for Realm Java 3.x (io.realm): an in-memory object store per configuration name, with
// transactions, queries (RealmQuery) and change streams (RealmResults.asObservable) for the calls
// the app makes. Every Realm instance of one name sees the same objects, on any thread.
package io.realm;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

public class Realm {

    /** The objects of one store, by class, and the classes each commit changed. */
    static class Store {
        final Map<Class<?>, List<Object>> objects = new HashMap<>();
        final Subject<Class<?>, Class<?>> changes = new SerializedSubject<>(PublishSubject.<Class<?>>create());
    }

    private static final Map<String, Store> stores = new HashMap<>();
    private static RealmConfiguration defaultConfiguration = new RealmConfiguration.Builder().build();

    final Store store;
    private boolean closed;
    private boolean inTransaction;
    private final List<Class<?>> touched = new ArrayList<>();

    private Realm(Store store) {
        this.store = store;
    }

    public interface Transaction {
        void execute(Realm realm);
    }

    public static void init(Context context) {
        defaultConfiguration = new RealmConfiguration.Builder().build();
    }

    public static Realm getDefaultInstance() {
        return getInstance(defaultConfiguration);
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        synchronized (stores) {
            Store store = stores.get(configuration.name);
            if (store == null) {
                store = new Store();
                stores.put(configuration.name, store);
            }
            return new Realm(store);
        }
    }

    /** Drops every object of the store; open instances then see an empty store. */
    public static boolean deleteRealm(RealmConfiguration configuration) {
        // Clears the store even while instances of it are still open, unlike Realm, which throws
        // IllegalStateException when asked to delete an open Realm.
        synchronized (stores) {
            Store store = stores.get(configuration.name);
            if (store == null) return false;
            List<Class<?>> classes;
            synchronized (store) {
                classes = new ArrayList<>(store.objects.keySet());
                store.objects.clear();
            }
            for (Class<?> c : classes) store.changes.onNext(c);
            return true;
        }
    }

    public boolean isClosed() {
        return closed;
    }

    public void close() {
        closed = true;
    }

    public boolean isInTransaction() {
        return inTransaction;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(this, clazz);
    }

    public void beginTransaction() {
        checkOpen();
        inTransaction = true;
    }

    public void commitTransaction() {
        inTransaction = false;
        List<Class<?>> changed = new ArrayList<>(touched);
        touched.clear();
        for (Class<?> c : changed) store.changes.onNext(c);
    }

    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
        } finally {
            // Commits even when execute throws, so partial changes stay and are announced, unlike
            // Realm, which cancels the transaction on an exception and then rethrows.
            commitTransaction();
        }
    }

    /**
     * Returns the very object passed in, stored once if no equal one is there yet, unlike Realm,
     * which returns a managed copy.
     */
    public <E extends RealmObject> E copyToRealm(E object) {
        checkWritable();
        synchronized (store) {
            List<Object> list = store.objects.get(object.getClass());
            if (list == null) {
                list = new ArrayList<>();
                store.objects.put(object.getClass(), list);
            }
            if (!list.contains(object)) list.add(object);
        }
        touch(object.getClass());
        return object;
    }

    public <E extends RealmObject> List<E> copyToRealm(Iterable<E> objects) {
        List<E> result = new ArrayList<>();
        for (E e : objects) result.add(copyToRealm(e));
        return result;
    }

    public void delete(Class<? extends RealmObject> clazz) {
        checkWritable();
        synchronized (store) {
            store.objects.remove(clazz);
        }
        touch(clazz);
    }

    void remove(Class<?> clazz, Object object) {
        checkWritable();
        synchronized (store) {
            List<Object> list = store.objects.get(clazz);
            if (list != null) list.remove(object);
        }
        touch(clazz);
    }

    /** A copy of the stored objects of a class, in insertion order. */
    List<Object> snapshot(Class<?> clazz) {
        synchronized (store) {
            List<Object> list = store.objects.get(clazz);
            return list == null ? new ArrayList<>() : new ArrayList<>(list);
        }
    }

    private void touch(Class<?> clazz) {
        if (!touched.contains(clazz)) touched.add(clazz);
    }

    private void checkOpen() {
        if (closed) throw new IllegalStateException("This Realm instance has already been closed");
    }

    private void checkWritable() {
        checkOpen();
        if (!inTransaction) throw new IllegalStateException("Changing Realm data can only be done from inside a transaction");
    }
}
