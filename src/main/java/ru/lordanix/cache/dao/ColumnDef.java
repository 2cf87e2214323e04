/*
 * Describes one mapped column: its SQL name, type code, constraint flags, backing field and
 * foreign key.
 */
package ru.lordanix.cache.dao;

import java.lang.reflect.Field;

public class ColumnDef {
    public String name;
    public int type;
    public boolean notNull;
    public boolean unique;
    public boolean primaryKey;
    public Field field;
    public ForeignKeyDef foreignKeyDef;

}
