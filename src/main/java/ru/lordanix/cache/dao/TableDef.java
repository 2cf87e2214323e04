/*
 * Builds a table description from a class's annotations: the @Table name, then one ColumnDef per
 * @Column field with its constraints and primary-key flag. A column also gets a ForeignKeyDef when
 * @ForeignKey is present and an index entry when @Index is present. Returns null when the class
 * lacks @Table, when the name is empty, or when no field is a column.
 */
package ru.lordanix.cache.dao;

import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import ru.lordanix.cache.dao.annotation.Column;
import ru.lordanix.cache.dao.annotation.ForeignKey;
import ru.lordanix.cache.dao.annotation.Index;
import ru.lordanix.cache.dao.annotation.Table;

public class TableDef {
    private static final String TAG = TableDef.class.getSimpleName();
    public String tableName;
    public ColumnDef primaryKeyColumn;
    public List<ColumnDef> columns = new ArrayList<>();
    public List<String> indexes = new ArrayList<>();

    public static TableDef fromClass(Class<?> clazz) {
        if (!clazz.isAnnotationPresent(Table.class)) {
            Log.e(TAG, "Failed to parse annotation for class " + clazz.getSimpleName());
            return null;
        }

        TableDef tableDef = new TableDef();

        Table tableAnnotation = clazz.getAnnotation(Table.class);
        tableDef.tableName = tableAnnotation.name();
        // getFields yields only public fields, including inherited ones, in no guaranteed order,
        // and that order becomes the column order.
        Field[] fields = clazz.getFields();
        for (Field f : fields) {
            if (f.isAnnotationPresent(Column.class)) {
                ColumnDef cd = new ColumnDef();
                Column ca = f.getAnnotation(Column.class);
                cd.name = ca.name();
                cd.type = ca.type();
                cd.notNull = ca.notNull();
                cd.unique = ca.unique();
                cd.field = f;
                tableDef.columns.add(cd);
                if (ca.primaryKey()) {
                    if (tableDef.primaryKeyColumn != null) {
                        // more than one primary key
                    }
                    // If several fields are marked primaryKey, the last one visited becomes
                    // primaryKeyColumn, while each keeps its own primaryKey flag.
                    tableDef.primaryKeyColumn = cd;
                    cd.primaryKey = true;
                }
                if (f.isAnnotationPresent(ForeignKey.class)) {
                    ForeignKey fka = f.getAnnotation(ForeignKey.class);
                    ForeignKeyDef fk = new ForeignKeyDef();
                    fk.foreignTable = fka.tableName();
                    fk.foreignColumn = fka.columnName();
                    cd.foreignKeyDef = fk;
                }
                if (f.isAnnotationPresent(Index.class)) {
                    // Indexes are recorded by column name only.
                    tableDef.indexes.add(cd.name);
                }
            }
        }
        if (!TextUtils.isEmpty(tableDef.tableName) && tableDef.columns.size() > 0) {
            return tableDef;
        }
        return null;
    }
}
