/*
 * Stand-in for Realm's RealmObject (Realm's native library has no JVM build; see README).
 * Objects handed out by the in-process store are the stored instances themselves.
 */
package io.realm;

public abstract class RealmObject {

    /** Deletes this object from the store that holds it. */
    public void removeFromRealm() {
        Realm.removeEverywhere(this);
    }
}
