package ru.lordanix.cache.dao.annotation;

/**
 * Column type codes: 0 int, 1 float, 2 double, 3 string, 4 boolean, 5 long, 6 date.
 */
public class ColumnType {
    private static final String[] NAMES = {"int", "float", "double", "string", "boolean", "long", "date"};

    public static String getTypeName(int type) {
        return type >= 0 && type < NAMES.length ? NAMES[type] : "unknown(" + type + ")";
    }
}
