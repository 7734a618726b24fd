/*
 * Stand-in for Realm's RealmQuery (Realm's native library has no JVM build; see README).
 * Conditions are checked against field values read by reflection; a dotted name such as
 * "user.id" follows the linked object.
 */
package io.realm;

import java.util.ArrayList;
import java.util.List;

public class RealmQuery<E extends RealmObject> {

    private interface Condition {
        boolean matches(Object value);
    }

    private final Realm realm;
    private final Class<E> clazz;
    private final List<String> fields = new ArrayList<>();
    private final List<Condition> conditions = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    private RealmQuery<E> add(String field, Condition condition) {
        fields.add(field);
        conditions.add(condition);
        return this;
    }

    public RealmQuery<E> equalTo(String field, final String value) {
        return add(field, v -> value == null ? v == null : value.equals(v));
    }

    public RealmQuery<E> equalTo(String field, final boolean value) {
        return add(field, v -> v instanceof Boolean && (Boolean) v == value);
    }

    public RealmQuery<E> lessThan(String field, final long value) {
        return add(field, v -> v instanceof Number && ((Number) v).longValue() < value);
    }

    /**
     * Returns a snapshot fixed at this call, unlike Realm's live results, which follow later
     * writes. An unknown field name fails only here, with IllegalArgumentException from
     * Realm.read, not when the condition is added.
     */
    public RealmResults<E> findAll() {
        List<E> found = new ArrayList<>();
        for (E object : realm.all(clazz)) {
            if (matches(object)) {
                found.add(object);
            }
        }
        return new RealmResults<>(realm, found);
    }

    public E findFirst() {
        for (E object : realm.all(clazz)) {
            if (matches(object)) {
                return object;
            }
        }
        return null;
    }

    public long count() {
        return findAll().size();
    }

    private boolean matches(Object object) {
        for (int i = 0; i < fields.size(); i++) {
            Object value = object;
            for (String name : fields.get(i).split("\\.")) {
                value = value == null ? null : Realm.read(value, name);
            }
            if (!conditions.get(i).matches(value)) {
                return false;
            }
        }
        return true;
    }
}
