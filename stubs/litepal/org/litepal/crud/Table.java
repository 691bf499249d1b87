/*
 * Stand-in for LitePal (org.litepal): the table of one model class; see
 * org.litepal.LitePalApplication.
 */
package org.litepal.crud;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.litepal.LitePalApplication;
import org.litepal.annotation.Column;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Maps a model class to its table: the table is the class's simple name in lower case, with an
 * "id" primary key and one column per field of a simple type (text, number, boolean, date). A
 * List field of other models is a one-to-many link and a field of another model a many-to-one
 * link; both are kept as a "<owner>_id" column in the other side's table.
 */
final class Table {

    private static final Map<Class<?>, Table> sTables = new HashMap<Class<?>, Table>();

    final Class<?> type;
    final String name;
    /** Simple-type fields, stored one column each. */
    final List<Field> columns = new ArrayList<Field>();
    /** A field named id, which mirrors the primary key. */
    Field idField;
    /** List fields of other models (their rows point back at this one). */
    final List<Field> toMany = new ArrayList<Field>();
    /** Fields of another model (this row points at it). */
    final List<Field> toOne = new ArrayList<Field>();

    private Table(Class<?> type) {
        this.type = type;
        this.name = type.getSimpleName().toLowerCase(Locale.US);
        for (Class<?> c = type; c != null && c != DataSupport.class && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int mod = f.getModifiers();
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic()) {
                    continue;
                }
                f.setAccessible(true);
                Class<?> ft = f.getType();
                if ("id".equalsIgnoreCase(f.getName()) && (ft == int.class || ft == long.class
                        || ft == Integer.class || ft == Long.class)) {
                    idField = f;
                } else if (sqlType(ft) != null) {
                    columns.add(f);
                } else if (DataSupport.class.isAssignableFrom(ft)) {
                    toOne.add(f);
                } else if (List.class.isAssignableFrom(ft) && modelOf(f) != null) {
                    toMany.add(f);
                }
            }
        }
    }

    static synchronized Table of(Class<?> type) {
        Table t = sTables.get(type);
        if (t == null) {
            t = new Table(type);
            sTables.put(type, t);
        }
        return t;
    }

    /** The model class of a List field's elements, or null when they are no model. */
    static Class<?> modelOf(Field listField) {
        Type g = listField.getGenericType();
        if (g instanceof ParameterizedType) {
            Type[] args = ((ParameterizedType) g).getActualTypeArguments();
            if (args.length == 1 && args[0] instanceof Class
                    && DataSupport.class.isAssignableFrom((Class<?>) args[0])) {
                return (Class<?>) args[0];
            }
        }
        return null;
    }

    static String sqlType(Class<?> t) {
        if (t == String.class || t == char.class || t == Character.class) {
            return "TEXT";
        } else if (t == int.class || t == Integer.class || t == long.class || t == Long.class
                || t == short.class || t == Short.class || t == byte.class || t == Byte.class
                || t == boolean.class || t == Boolean.class || t == Date.class) {
            return "INTEGER";
        } else if (t == float.class || t == Float.class || t == double.class || t == Double.class) {
            return "REAL";
        }
        return null;
    }

    /** The column that points from this table's rows at a row of the owner table. */
    static String foreignKey(Class<?> owner) {
        return of(owner).name + "_id";
    }

    /** The database, with this table made and holding every column it needs. */
    SQLiteDatabase ready() {
        SQLiteDatabase db = LitePalApplication.getDatabase();
        Set<String> ready = LitePalApplication.readyTables();
        if (ready.contains(name)) {
            return db;
        }
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"").append(name)
                .append("\" (\"id\" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field f : columns) {
            sql.append(", \"").append(f.getName()).append("\" ").append(sqlType(f.getType()));
            Column c = f.getAnnotation(Column.class);
            if (c != null && c.unique()) {
                sql.append(" UNIQUE");
            }
            if (c != null && !c.nullable()) {
                sql.append(" NOT NULL");
            }
        }
        sql.append(")");
        db.execSQL(sql.toString());
        // a table made by an older model class gets the columns added since
        Set<String> have = existingColumns(db);
        for (Field f : columns) {
            addColumn(db, have, f.getName(), sqlType(f.getType()));
        }
        for (Field f : toOne) {
            addColumn(db, have, foreignKey(f.getType()), "INTEGER");
        }
        ready.add(name);
        return db;
    }

    /** Adds the column pointing at the owner's rows, when it is missing. */
    void addForeignKey(Class<?> owner) {
        SQLiteDatabase db = ready();
        addColumn(db, existingColumns(db), foreignKey(owner), "INTEGER");
    }

    private Set<String> existingColumns(SQLiteDatabase db) {
        Set<String> have = new HashSet<String>();
        Cursor c = db.rawQuery("PRAGMA table_info(\"" + name + "\")", null);
        try {
            while (c.moveToNext()) {
                have.add(c.getString(c.getColumnIndexOrThrow("name")).toLowerCase(Locale.US));
            }
        } finally {
            c.close();
        }
        return have;
    }

    private void addColumn(SQLiteDatabase db, Set<String> have, String column, String sqlType) {
        if (have.add(column.toLowerCase(Locale.US))) {
            db.execSQL("ALTER TABLE \"" + name + "\" ADD COLUMN \"" + column + "\" " + sqlType);
        }
    }

    /** The column values of a model object. */
    ContentValues values(Object model) throws IllegalAccessException {
        ContentValues v = new ContentValues();
        for (Field f : columns) {
            Object o = f.get(model);
            String k = f.getName();
            if (o == null) {
                v.putNull(k);
            } else if (o instanceof String) {
                v.put(k, (String) o);
            } else if (o instanceof Character) {
                v.put(k, o.toString());
            } else if (o instanceof Boolean) {
                v.put(k, ((Boolean) o) ? 1 : 0);
            } else if (o instanceof Date) {
                v.put(k, ((Date) o).getTime());
            } else if (o instanceof Double || o instanceof Float) {
                v.put(k, ((Number) o).doubleValue());
            } else {
                v.put(k, ((Number) o).longValue());
            }
        }
        for (Field f : toOne) {
            DataSupport other = (DataSupport) f.get(model);
            if (other != null && other.isSaved()) {
                v.put(foreignKey(f.getType()), other.getBaseObjId());
            }
        }
        return v;
    }

    /** A new model object holding the cursor's current row. */
    Object read(Cursor c) throws Exception {
        Object model = newInstance();
        for (Field f : columns) {
            int i = c.getColumnIndex(f.getName());
            if (i < 0 || c.isNull(i)) {
                continue;
            }
            Class<?> t = f.getType();
            if (t == String.class) {
                f.set(model, c.getString(i));
            } else if (t == char.class || t == Character.class) {
                String s = c.getString(i);
                if (s.length() > 0) {
                    f.set(model, s.charAt(0));
                }
            } else if (t == int.class || t == Integer.class) {
                f.set(model, c.getInt(i));
            } else if (t == long.class || t == Long.class) {
                f.set(model, c.getLong(i));
            } else if (t == short.class || t == Short.class) {
                f.set(model, c.getShort(i));
            } else if (t == byte.class || t == Byte.class) {
                f.set(model, (byte) c.getInt(i));
            } else if (t == boolean.class || t == Boolean.class) {
                f.set(model, c.getInt(i) != 0);
            } else if (t == float.class || t == Float.class) {
                f.set(model, c.getFloat(i));
            } else if (t == double.class || t == Double.class) {
                f.set(model, c.getDouble(i));
            } else if (t == Date.class) {
                f.set(model, new Date(c.getLong(i)));
            }
        }
        long id = c.getLong(c.getColumnIndexOrThrow("id"));
        ((DataSupport) model).baseObjId = id;
        setId(model, id);
        return model;
    }

    void setId(Object model, long id) throws IllegalAccessException {
        if (idField == null) {
            return;
        }
        Class<?> t = idField.getType();
        if (t == int.class || t == Integer.class) {
            idField.set(model, (int) id);
        } else {
            idField.set(model, id);
        }
    }

    /** Makes an object with its no-argument constructor, else the shortest one, given defaults. */
    private Object newInstance() throws Exception {
        Constructor<?> best = null;
        for (Constructor<?> k : type.getDeclaredConstructors()) {
            if (best == null || k.getParameterTypes().length < best.getParameterTypes().length) {
                best = k;
            }
        }
        best.setAccessible(true);
        Class<?>[] p = best.getParameterTypes();
        Object[] args = new Object[p.length];
        for (int i = 0; i < p.length; i++) {
            args[i] = defaultOf(p[i]);
        }
        return best.newInstance(args);
    }

    private static Object defaultOf(Class<?> t) {
        if (!t.isPrimitive()) {
            return null;
        } else if (t == boolean.class) {
            return false;
        } else if (t == char.class) {
            return '\0';
        } else if (t == long.class) {
            return 0L;
        } else if (t == float.class) {
            return 0f;
        } else if (t == double.class) {
            return 0d;
        } else if (t == byte.class) {
            return (byte) 0;
        } else if (t == short.class) {
            return (short) 0;
        }
        return 0;
    }
}
