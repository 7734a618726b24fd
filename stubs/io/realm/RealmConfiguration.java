/*
 * Stand-in for Realm's RealmConfiguration (Realm's native library has no JVM build; see README).
 * Each configuration names one in-process store.
 */
package io.realm;

import android.content.Context;

public class RealmConfiguration {

    final String name;

    private RealmConfiguration(String name) {
        this.name = name;
    }

    public static class Builder {
        private final String name;

        public Builder(Context context) {
            this.name = context.getPackageName() + "/default.realm";
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(name);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RealmConfiguration && ((RealmConfiguration) o).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
