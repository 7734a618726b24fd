/*
 * Stand-in for Realm's @PrimaryKey (Realm's native library has no JVM build; see README).
 * Marks the field that keys a RealmObject in the in-process store.
 */
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
}
