/*
 * Keeps an ordered, duplicate-free set of items under a string key, with a flag saying whether
 * more pages exist and an expiry fixed five minutes after the object was created. Items can be
 * added at either end; clear empties them and sets the flag back to true, but it does not reset
 * the creation time.
 */
package com.telsanex.foodreporter.datas.beans;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class CacheResult<T> {
    public String key;
    public boolean hasMoreItems = true;
    private long creationDate = System.currentTimeMillis();

    public Set<T> items = new LinkedHashSet<T>();


    public boolean isExpired() {
        return System.currentTimeMillis() - creationDate > TimeUnit.MINUTES.toMillis(5);
    }

    /**
     * Builds a new set that starts with results, so these come first. An item already cached that
     * appears again takes its new, earlier position.
     */
    public void prepend(List<T> results) {
        LinkedHashSet<T> newResults = new LinkedHashSet<T>(results);
        newResults.addAll(items);
        items.clear();
        items.addAll(newResults);
    }

    public void append(List<T> results) {
        items.addAll(results);
    }

    public void append(T item) {
        items.add(item);
    }

    public void clear() {
        items.clear();
        hasMoreItems = true;
    }

    @Override
    public boolean equals(Object o) {
        // Two results with the same key are equal, whatever items they hold.
        if (o instanceof CacheResult) {
            return key.equals(((CacheResult)o).key);
        }
        return super.equals(o);
    }

}
