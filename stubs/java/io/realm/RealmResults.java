// Stand-in for Realm Java 3.x (io.realm): the result list of a query. asObservable() emits it and
// then the query's fresh results after every committed transaction that changed its class.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.functions.Func1;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {
    private final Realm realm;
    private final RealmQuery<E> query;
    private final List<E> items;

    RealmResults(Realm realm, RealmQuery<E> query, List<E> items) {
        this.realm = realm;
        this.query = query;
        this.items = new ArrayList<>(items);
    }

    @Override
    public E get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }

    public boolean isLoaded() {
        return true;
    }

    public boolean load() {
        return true;
    }

    public boolean isValid() {
        return !realm.isClosed();
    }

    public E first() {
        return items.get(0);
    }

    /** Removes the listed objects from the store (inside a transaction). */
    public boolean deleteAllFromRealm() {
        for (E e : items) realm.remove(query.getQueryClass(), e);
        boolean any = !items.isEmpty();
        items.clear();
        return any;
    }

    public Observable<RealmResults<E>> asObservable() {
        final Class<E> clazz = query.getQueryClass();
        return realm.store.changes
                .filter(new Func1<Class<?>, Boolean>() {
                    @Override
                    public Boolean call(Class<?> c) {
                        return c == clazz && !realm.isClosed();
                    }
                })
                .map(new Func1<Class<?>, RealmResults<E>>() {
                    @Override
                    public RealmResults<E> call(Class<?> c) {
                        return new RealmResults<>(realm, query, query.run());
                    }
                })
                .startWith(this);
    }
}
