/*
 * Declares the persistence operations for one entity class: loading rows as objects, either the
 * whole table or filtered with SQL clauses, plus saving, deleting and updating. Selection strings
 * take ? placeholders, and selectionArgs fill them in order.
 */
package ru.lordanix.cache.dao;

import android.support.annotation.NonNull;

import java.util.List;

public interface Dao<T> {
    List<T> load();

    List<T> loadWhere(String selection, String[] selectionArgs, String groupBy, String having, String orderBy);

    List<T> loadWhere(String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit);

    List<T> rawQuery(String query, String[] selectionArgs);

    void save(List<T> obj);

    void save(@NonNull T obj);

    void removeAll();

    void removeWhere(String selection, String[] selectionArgs);

    void update(@NonNull String selection, String[] selectionArgs, @NonNull T obj);
}
