/*
 * Maps instances of an annotated class to rows of one SQLite table by reflection, using the column
 * list that TableDef builds from the class's annotations. A read runs a query and resolves each
 * mapped column's cursor index once. It then creates one object per row and copies each column
 * into its field through setObjectField. A write goes the other way: getObjectField copies each
 * field into ContentValues, which are then inserted or used to update matching rows. Both
 * directions share the same numeric type codes, so a value is read back with the conversion it was
 * stored with.
 */
package ru.lordanix.cache.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.lordanix.cache.dao.annotation.ColumnType;
import ru.lordanix.cache.dao.annotation.Table;

public class DaoImpl<T> implements Dao<T> {

    private static final String TAG = DaoImpl.class.getSimpleName();

    /**
     * Entity class whose no-argument constructor creates each loaded object.
     */
    private Class<T> clazz;

    private SQLiteDatabase db;

    /**
     * Table name, columns and primary key, parsed once in the constructor and shared by every read
     * and write.
     */
    private TableDef tableDef;

    private boolean isValid;

    /**
     * If the annotation is missing, the constructor returns early and leaves clazz, db and
     * tableDef null and isValid false.
     */
    public DaoImpl(@NonNull Class<T> clazz, @NonNull SQLiteDatabase db) {
        if (!clazz.isAnnotationPresent(Table.class)) {
            Log.e(TAG, "Failed to parse annotation for class " + clazz.getSimpleName());
            return;
        }
        this.clazz = clazz;
        this.db = db;
        tableDef = TableDef.fromClass(clazz);
        isValid = tableDef != null;
    }

    /**
     * Returns null when the class cannot be instantiated, for example when it has no accessible
     * no-argument constructor; loadFromCursor treats that as a failure of the whole load.
     */
    private T createNewInstance() {
        try {
            return clazz.newInstance();
        } catch (InstantiationException e) {
            Log.e(TAG, "Failed to instantiate class " + clazz.getSimpleName());
        } catch (IllegalAccessException e) {
            Log.e(TAG, "Failed to instantiate class " + clazz.getSimpleName());
        }
        return null;
    }

    // Type codes: 0 int, 1 float, 2 double, 3 string, 4 boolean, 5 long, 6 date
    private boolean getObjectField(ContentValues cv, T obj, ColumnDef cd) {
        // Copies one field into cv under the column name. Returns false on an unknown type code or
        // an inaccessible field, which makes save and update stop without writing. A primary key
        // of 0 is left out, so the insert carries no id value, and a null string is left out as
        // well. Booleans become 1 or 0, and a Date becomes its epoch milliseconds, with a missing
        // date stored as 0.
        boolean result = true;
        try {
            if (cd.type == 0) {
                int v = cd.field.getInt(obj);
                if (cd.primaryKey && v == 0) {
                    // skip primary key with zero id
                } else {
                    cv.put(cd.name, v);
                }
            } else if (cd.type == 5) {
                long v = cd.field.getLong(obj);
                if (cd.primaryKey && v == 0) {
                    // skip primary key with zero id
                } else {
                    cv.put(cd.name, v);
                }
            } else if (cd.type == 1) {
                float v = cd.field.getFloat(obj);
                cv.put(cd.name, v);
            } else if (cd.type == 2) {
                double v = cd.field.getDouble(obj);
                cv.put(cd.name, v);
            } else if (cd.type == 3) {
                String v = (String) cd.field.get(obj);
                if (v != null) {
                    cv.put(cd.name, v);
                }
            } else if (cd.type == 4) {
                boolean v = cd.field.getBoolean(obj);
                cv.put(cd.name, v ? 1 : 0);
            } else if (cd.type == 6) {
                Object v = cd.field.get(obj);
                if (v != null && v instanceof Date) {
                    Date date = (Date) v;
                    cv.put(cd.name, date.getTime());
                } else {
                    cv.put(cd.name, 0L);
                }
            } else {
                Log.e(TAG, "Unknown type found " + ColumnType.getTypeName(cd.type));
                result = false;
            }
        } catch (IllegalAccessException e) {
            Log.e(TAG, "Failed to get field value from class " + clazz.getSimpleName());
            result = false;
        }
        return result;
    }

    /**
     * Reverse of getObjectField: reads the column at its pre-resolved cursor index and converts it
     * to the field's type, so any nonzero integer becomes true and a long becomes a Date in
     * milliseconds. Returns false on an unknown type code or an inaccessible field.
     */
    private boolean setObjectField(Cursor c, int columnCursorIndex, T obj,
                                   ColumnDef cd) {
        boolean result = true;
        // NULL columns leave the field at its default value
        if (c.isNull(columnCursorIndex)) {
            return true;
        }
        try {
            if (cd.type == 0) {
                int v = c.getInt(columnCursorIndex);
                cd.field.setInt(obj, v);
            } else if (cd.type == 5) {
                long v = c.getLong(columnCursorIndex);
                cd.field.setLong(obj, v);
            } else if (cd.type == 1) {
                float v = c.getFloat(columnCursorIndex);
                cd.field.setFloat(obj, v);
            } else if (cd.type == 2) {
                double v = c.getDouble(columnCursorIndex);
                cd.field.setDouble(obj, v);
            } else if (cd.type == 3) {
                if (!c.isNull(columnCursorIndex)) {
                    String v = c.getString(columnCursorIndex);
                    cd.field.set(obj, v);
                } else {
                    cd.field.set(obj, null);
                }
            } else if (cd.type == 4) {
                int v = c.getInt(columnCursorIndex);
                cd.field.setBoolean(obj, v != 0);
            } else if (cd.type == 6) {
                long v = c.getLong(columnCursorIndex);
                cd.field.set(obj, new Date(v));
            } else {
                Log.e(TAG, "Unknown type found " + ColumnType.getTypeName(cd.type));
                result = false;
            }
        } catch (IllegalAccessException e) {
            Log.e(TAG, "Failed to set field value in class " + clazz.getSimpleName());
            result = false;
        }

        return result;
    }

    /**
     * Queries every column of the table with no filter or ordering. Returns null when the DAO is
     * invalid, the cursor is null or mapping fails, and an empty list when the table has no rows;
     * the cursor is closed after mapping.
     */
    @Override
    public List<T> load() {
        if (!isValid) {
            return null;
        }

        List<T> result = null;
        Cursor c = db.query(tableDef.tableName, null, null, null, null, null, null);
        if (c != null) {
            result = loadFromCursor(c);
            c.close();
        }
        return result;
    }

    /**
     * Same as load, but passes the SQL clauses straight to SQLiteDatabase.query, which leaves out
     * any clause that is null.
     */
    @Override
    public List<T> loadWhere(String selection, String[] selectionArgs, String groupBy, String having,
                             String orderBy) {
        if (!isValid) {
            return null;
        }

        List<T> result = null;
        Cursor c = db.query(tableDef.tableName, null, selection, selectionArgs, groupBy, having, orderBy);
        if (c != null) {
            result = loadFromCursor(c);
            c.close();
        }
        return result;
    }

    /**
     * Adds a LIMIT clause, such as "10", or "20,10" for ten rows after skipping twenty.
     */
    @Override
    public List<T> loadWhere(String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        if (!isValid) {
            return null;
        }

        List<T> result = null;
        Cursor c = db.query(tableDef.tableName, null, selection, selectionArgs, groupBy, having, orderBy, limit);
        if (c != null) {
            result = loadFromCursor(c);
            c.close();
        }
        return result;
    }

    /**
     * The raw SQL must return a column for every mapped column name, or loadFromCursor fails and
     * this returns null; extra columns are ignored.
     */
    @Override
    public List<T> rawQuery(String query, String[] args) {
        if (!isValid) {
            return null;
        }

        List<T> result = null;
        Cursor c = db.rawQuery(query, args);
        if (c != null) {
            result = loadFromCursor(c);
            c.close();
        }
        return result;
    }

    /**
     * Resolves each mapped column's cursor index once before the row loop, so rows are filled by
     * position rather than by repeated name lookups. Any failure discards the rows read so far and
     * returns null instead of a partial list: a missing column, an object that cannot be created,
     * or a field that cannot be set.
     */
    private List<T> loadFromCursor(@NonNull Cursor c) {
        List<T> result = new ArrayList<>();
        // columnCursorIndex[i] belongs to tableDef.columns.get(i), so both loops must walk the
        // list in the same order.
        int[] columnCursorIndex = new int[tableDef.columns.size()];
        try {
            for (int i = 0; i < tableDef.columns.size(); i++) {
                ColumnDef cd = tableDef.columns.get(i);
                columnCursorIndex[i] = c.getColumnIndexOrThrow(cd.name);
            }
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Failed to resolve column indexes");
            return null;
        }

        // moveToNext starts from before the first row, so the cursor must not have been moved
        // before this call.
        while (c.moveToNext()) {
            T obj = createNewInstance();
            if (obj == null) {
                result = null;
                break;
            }
            boolean status = true;
            for (int i = 0; i < tableDef.columns.size(); i++) {
                ColumnDef cd = tableDef.columns.get(i);
                status = setObjectField(c, columnCursorIndex[i], obj, cd);
                if (!status) {
                    break;
                }
            }
            if (!status) {
                result = null;
                break;
            }
            result.add(obj);
        }
        return result;
    }

    @Override
    public void save(List<T> list) {
        if (list == null || list.isEmpty()) {
            return;
        }
        for (T t : list) {
            save(t);
        }
    }

    @Override
    public void save(@NonNull T obj) {
        // If any field cannot be converted, the method returns before the insert, so nothing is
        // written and the object is unchanged.
        ContentValues cv = new ContentValues();
        for (ColumnDef cd : tableDef.columns) {
            boolean status = getObjectField(cv, obj, cd);
            if (!status) {
                return;
            }
        }
        // insert returns the new row id, or -1 when the insert fails.
        long id = db.insert(tableDef.tableName, null, cv);
        try {
            // Writes the returned id back into a long or int primary-key field only when that
            // field still holds 0, narrowing it to int for int keys. For example, an object saved
            // with id 0 that lands in row 7 ends up with id 7. Keys of other types are not written
            // back.
            if (tableDef.primaryKeyColumn != null) {
                if (tableDef.primaryKeyColumn.type == 5) {
                    long oldValue = tableDef.primaryKeyColumn.field.getLong(obj);
                    if (oldValue == 0) {
                        tableDef.primaryKeyColumn.field.setLong(obj, id);
                    }
                } else if (tableDef.primaryKeyColumn.type == 0) {
                    int oldValue = tableDef.primaryKeyColumn.field.getInt(obj);
                    if (oldValue == 0) {
                        tableDef.primaryKeyColumn.field.setInt(obj, (int) id);
                    }
                }
            }
        } catch (IllegalAccessException e) {
            Log.e(TAG, "Failed to update object id field");
        }
    }

    /**
     * Deletes every row of the table; the table itself stays.
     */
    @Override
    public void removeAll() {
        db.delete(tableDef.tableName, null, null);
    }

    /**
     * Deletes the rows matching the selection; a null selection deletes every row.
     */
    @Override
    public void removeWhere(String selection, String[] selectionArgs) {
        db.delete(tableDef.tableName, selection, selectionArgs);
    }

    /**
     * Overwrites the matched rows with every converted field of obj. Because getObjectField leaves
     * out a zero primary key and null strings, those columns keep their stored values. Nothing is
     * written if any field fails to convert.
     */
    @Override
    public void update(@NonNull String selection, String[] selectionArgs, @NonNull T obj) {
        ContentValues cv = new ContentValues();
        for (ColumnDef cd : tableDef.columns) {
            boolean status = getObjectField(cv, obj, cd);
            if (!status) {
                return;
            }
        }

        db.update(tableDef.tableName, cv, selection, selectionArgs);
    }
}
