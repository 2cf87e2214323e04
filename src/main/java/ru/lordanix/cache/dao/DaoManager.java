/*
 * Creates a reflection-backed DaoImpl for an annotated class, cast to the caller's Dao type.
 */
package ru.lordanix.cache.dao;

import android.database.sqlite.SQLiteDatabase;

public class DaoManager {
    public static <D extends Dao<T>, T> D createDao(Class<T> clazz, SQLiteDatabase db) {
        return (D) new DaoImpl<>(clazz, db);
    }
}
