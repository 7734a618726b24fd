/*
 * Stand-in for Realm's RealmResults (Realm's native library has no JVM build; see README):
 * the objects a query found; clear() deletes them from the store, as Realm's does.
 */
package io.realm;

import java.util.ArrayList;
import java.util.Collection;

public class RealmResults<E extends RealmObject> extends ArrayList<E> {

    private final Realm realm;

    RealmResults(Realm realm, Collection<E> found) {
        super(found);
        this.realm = realm;
    }

    @Override
    public void clear() {
        for (E object : this) {
            realm.remove(object);
        }
        super.clear();
    }
}
