/*
 * Stand-in for LitePal's column annotation (org.litepal.annotation.Column); see
 * org.litepal.LitePalApplication.
 */
package org.litepal.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Constraints of a model field's column. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {

    /** No two rows may hold the same value. */
    boolean unique() default false;

    /** The column may hold NULL. */
    boolean nullable() default true;
}
