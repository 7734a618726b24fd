/*
 * Stand-in for Realm's RealmList (Realm's native library has no JVM build; see README):
 * a plain list of linked objects.
 */
package io.realm;

import java.util.ArrayList;

public class RealmList<E extends RealmObject> extends ArrayList<E> {
}
