// Stand-in for Realm Java 3.x (io.realm): a query over one class of the in-memory store; equalTo
// compares the named field (read by reflection) with the value.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class RealmQuery<E extends RealmObject> {
    private final Realm realm;
    private final Class<E> clazz;
    private final List<String> fields = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    private RealmQuery<E> add(String field, Object value) {
        fields.add(field);
        values.add(value);
        return this;
    }

    public RealmQuery<E> equalTo(String field, String value) {
        return add(field, value);
    }

    public RealmQuery<E> equalTo(String field, Long value) {
        return add(field, value);
    }

    public RealmQuery<E> equalTo(String field, Integer value) {
        return add(field, value);
    }

    public RealmQuery<E> equalTo(String field, Boolean value) {
        return add(field, value);
    }

    /** Runs the query now. */
    @SuppressWarnings("unchecked")
    List<E> run() {
        List<E> result = new ArrayList<>();
        for (Object o : realm.snapshot(clazz)) {
            boolean match = true;
            for (int i = 0; i < fields.size() && match; i++) {
                Object v = read(o, fields.get(i));
                Object want = values.get(i);
                if (v instanceof Number && want instanceof Number) {
                    match = ((Number) v).longValue() == ((Number) want).longValue();
                } else {
                    match = v == null ? want == null : v.equals(want);
                }
            }
            if (match) result.add((E) o);
        }
        return result;
    }

    private static Object read(Object o, String name) {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        // An unknown field fails only here, when an object is tested, so a query on an empty class
        // never fails; Realm throws IllegalArgumentException already when the query is built.
        throw new IllegalArgumentException("Field not found: " + name);
    }

    public long count() {
        return run().size();
    }

    public E findFirst() {
        List<E> result = run();
        return result.isEmpty() ? null : result.get(0);
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(realm, this, run());
    }

    /** The store answers at once, so the results come back already loaded. */
    public RealmResults<E> findAllAsync() {
        return findAll();
    }

    Class<E> getQueryClass() {
        return clazz;
    }
}
