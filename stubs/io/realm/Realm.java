/*
 * Stand-in for Realm (io.realm): Realm's native library has no JVM build, so this is a small
 * in-process object store (see README). Every instance of one configuration shares one store;
 * objects are kept by their @PrimaryKey and handed out as the stored instances themselves.
 * Transactions only mark where the app writes: changes take effect at once and a cancelled
 * transaction is not rolled back.
 */
package io.realm;

import android.content.Context;

import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Realm {

    private static final Map<RealmConfiguration, Map<Class<?>, Map<Object, RealmObject>>> STORES = new HashMap<>();
    private static RealmConfiguration defaultConfiguration;

    private final Map<Class<?>, Map<Object, RealmObject>> store;

    /**
     * Each call builds a new instance over the shared store, whereas Realm hands out one cached,
     * reference-counted instance per thread and configuration.
     */
    private Realm(RealmConfiguration configuration) {
        synchronized (STORES) {
            Map<Class<?>, Map<Object, RealmObject>> existing = STORES.get(configuration);
            if (existing == null) {
                existing = new HashMap<>();
                STORES.put(configuration, existing);
            }
            store = existing;
        }
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        if (defaultConfiguration == null) {
            throw new NullPointerException("No default RealmConfiguration was found");
        }
        return new Realm(defaultConfiguration);
    }

    public static Realm getInstance(Context context) {
        return new Realm(new RealmConfiguration.Builder(context).build());
    }

    /**
     * Instances that are still open keep working on the dropped store here, whereas Realm throws
     * IllegalStateException while any instance of the configuration is open.
     */
    public static boolean deleteRealm(RealmConfiguration configuration) {
        synchronized (STORES) {
            return STORES.remove(configuration) != null;
        }
    }

    /**
     * Writes made outside a transaction succeed in this stub, whereas Realm throws
     * IllegalStateException for them.
     */
    public void beginTransaction() {
    }

    public void commitTransaction() {
    }

    public void cancelTransaction() {
    }

    /** Closes this instance; the store stays with its configuration for the other instances. */
    public void close() {
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    public <E extends RealmObject> E createOrUpdateObjectFromJson(Class<E> clazz, String json) {
        try {
            return createOrUpdateObjectFromJson(clazz, new JSONObject(json));
        } catch (JSONException e) {
            throw new RuntimeException("Could not create JSON object from string", e);
        }
    }

    /** Fills the object with the JSON values whose keys are field names; unknown keys are ignored. */
    public <E extends RealmObject> E createOrUpdateObjectFromJson(Class<E> clazz, JSONObject json) {
        // If the class has no @PrimaryKey field, or the JSON lacks the key, this builds a new
        // object that is never stored. Realm instead throws IllegalArgumentException for a class
        // without a primary key.
        synchronized (store) {
            try {
                Field key = primaryKey(clazz);
                Object id = key == null || !json.has(key.getName()) ? null : convert(key, json.get(key.getName()));
                E object = id == null ? null : clazz.cast(table(clazz).get(id));
                if (object == null) {
                    object = clazz.getDeclaredConstructor().newInstance();
                }
                for (Field field : fields(clazz)) {
                    if (json.has(field.getName()) && !(json.isNull(field.getName()) && field.getType().isPrimitive())) {
                        field.set(object, convert(field, json.get(field.getName())));
                    }
                }
                if (id != null) {
                    table(clazz).put(id, object);
                }
                return object;
            } catch (ReflectiveOperationException | JSONException e) {
                throw new RuntimeException("Could not fill " + clazz.getSimpleName() + " from " + json, e);
            }
        }
    }

    /** Stores the object under its primary key; a stored object with that key takes its values. */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        // If the class has no @PrimaryKey field, this throws NullPointerException, where Realm
        // throws IllegalArgumentException. A new object is stored and returned as the caller's own
        // instance, where Realm returns a managed copy.
        synchronized (store) {
            Class<?> clazz = object.getClass();
            Object id = read(object, primaryKey(clazz).getName());
            RealmObject stored = table(clazz).get(id);
            if (stored != null && stored != object) {
                try {
                    for (Field field : fields(clazz)) {
                        field.set(stored, field.get(object));
                    }
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
                @SuppressWarnings("unchecked") E result = (E) stored;
                return result;
            }
            table(clazz).put(id, object);
            return object;
        }
    }

    <E extends RealmObject> List<E> all(Class<E> clazz) {
        synchronized (store) {
            List<E> objects = new ArrayList<>();
            for (RealmObject object : table(clazz).values()) {
                objects.add(clazz.cast(object));
            }
            return objects;
        }
    }

    void remove(RealmObject object) {
        synchronized (store) {
            table(object.getClass()).values().remove(object);
        }
    }

    static void removeEverywhere(RealmObject object) {
        synchronized (STORES) {
            for (Map<Class<?>, Map<Object, RealmObject>> each : STORES.values()) {
                synchronized (each) {
                    Map<Object, RealmObject> table = each.get(object.getClass());
                    if (table != null) {
                        table.values().remove(object);
                    }
                }
            }
        }
    }

    private Map<Object, RealmObject> table(Class<?> clazz) {
        Map<Object, RealmObject> table = store.get(clazz);
        if (table == null) {
            table = new LinkedHashMap<>();
            store.put(clazz, table);
        }
        return table;
    }

    static Object read(Object object, String name) {
        for (Field field : fields(object.getClass())) {
            if (field.getName().equals(name)) {
                try {
                    return field.get(object);
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        throw new IllegalArgumentException("Field '" + name + "' not found in " + object.getClass().getSimpleName());
    }

    private static List<Field> fields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = clazz; c != null && c != RealmObject.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    private static Field primaryKey(Class<?> clazz) {
        for (Field field : fields(clazz)) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                return field;
            }
        }
        return null;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Object convert(Field field, Object value) throws JSONException {
        Class<?> type = field.getType();
        if (value == JSONObject.NULL) {
            return null;
        }
        if (type == String.class) {
            return value.toString();
        }
        if (type == int.class || type == Integer.class) {
            return value instanceof Number ? ((Number) value).intValue() : (int) Double.parseDouble(value.toString());
        }
        if (type == long.class || type == Long.class) {
            return value instanceof Number ? ((Number) value).longValue() : (long) Double.parseDouble(value.toString());
        }
        if (type == double.class || type == Double.class) {
            return value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(value.toString());
        }
        if (type == float.class || type == Float.class) {
            return value instanceof Number ? ((Number) value).floatValue() : Float.parseFloat(value.toString());
        }
        if (type == boolean.class || type == Boolean.class) {
            return value instanceof Boolean ? value : "true".equals(value.toString()) || "1".equals(value.toString());
        }
        if (RealmObject.class.isAssignableFrom(type)) {
            return createOrUpdateObjectFromJson((Class) type, (JSONObject) value);
        }
        if (type == RealmList.class) {
            Class elementType = (Class) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
            RealmList list = new RealmList();
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                list.add(createOrUpdateObjectFromJson(elementType, array.getJSONObject(i)));
            }
            return list;
        }
        return value;
    }
}
