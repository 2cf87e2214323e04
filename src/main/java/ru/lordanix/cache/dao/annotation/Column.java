package ru.lordanix.cache.dao.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A table column; type is a code of {@link ColumnType}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
    String name();

    int type();

    boolean primaryKey() default false;

    boolean notNull() default false;

    boolean unique() default false;
}
