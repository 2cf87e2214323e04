/*
 * Holds the table and column that a foreign-key column refers to.
 */
package ru.lordanix.cache.dao;

public class ForeignKeyDef {
    public String foreignTable;
    public String foreignColumn;
}
