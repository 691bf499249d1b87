/*
 * Stand-in for LitePal's model base class (org.litepal.crud.DataSupport), which no registry
 * serves. Small working replacement: models are stored in, queried from, updated and deleted in a
 * real SQLite table (see Table and org.litepal.LitePalApplication). Values always travel as
 * parameters.
 */
package org.litepal.crud;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Base of every stored model. Conditions are given as LitePal does: the first string is the
 * where clause with ? for each value, the strings after it are the values.
 */
public class DataSupport {

    private static final String TAG = "LitePal";
    static final Object LOCK = new Object();

    /** Row id of this object's row; 0 while it is not stored. */
    long baseObjId;

    /** Starts a query with a where clause and its values. */
    public static ClusterQuery where(String... conditions) {
        return new ClusterQuery(conditions);
    }

    /** Every stored object of the class, in row order. */
    public static <T> List<T> findAll(Class<T> modelClass) {
        return query(modelClass, null, null, null, false);
    }

    /** Sets the given columns in every row that meets the conditions; returns how many rows. */
    public static int updateAll(Class<?> modelClass, ContentValues values, String... conditions) {
        synchronized (LOCK) {
            Table t = Table.of(modelClass);
            return t.ready().update(t.name, values, clause(conditions), args(conditions));
        }
    }

    /** Deletes every row that meets the conditions (all rows when none are given). */
    public static int deleteAll(Class<?> modelClass, String... conditions) {
        synchronized (LOCK) {
            Table t = Table.of(modelClass);
            return t.ready().delete(t.name, clause(conditions), args(conditions));
        }
    }

    /**
     * Stores this object: a new row the first time, its own row after that. The models in its
     * List fields are stored too and linked to it. False when the row breaks a constraint.
     */
    public boolean save() {
        synchronized (LOCK) {
            SQLiteDatabase db = Table.of(getClass()).ready();
            db.beginTransaction();
            try {
                store(null);
                db.setTransactionSuccessful();
                return true;
            } catch (Exception e) {
                Log.e(TAG, "save " + getClass().getSimpleName() + " failed", e);
                return false;
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Writes this object over the rows that meet the conditions, or stores it as a new row when
     * none does.
     */
    public boolean saveOrUpdate(String... conditions) {
        synchronized (LOCK) {
            if (conditions == null || conditions.length == 0) {
                return save();
            }
            SQLiteDatabase db = Table.of(getClass()).ready();
            db.beginTransaction();
            try {
                store(conditions);
                db.setTransactionSuccessful();
                return true;
            } catch (Exception e) {
                Log.e(TAG, "saveOrUpdate " + getClass().getSimpleName() + " failed", e);
                return false;
            } finally {
                db.endTransaction();
            }
        }
    }

    /** Deletes this object's row; the rows that pointed at it stay, unlinked. Returns rows deleted. */
    public int delete() {
        synchronized (LOCK) {
            if (!isSaved()) {
                return 0;
            }
            Table t = Table.of(getClass());
            SQLiteDatabase db = t.ready();
            String[] id = { String.valueOf(baseObjId) };
            int n = db.delete(t.name, "id = ?", id);
            for (Field f : t.toMany) {
                Table child = Table.of(Table.modelOf(f));
                child.addForeignKey(getClass());
                ContentValues unlink = new ContentValues();
                unlink.putNull(Table.foreignKey(getClass()));
                db.update(child.name, unlink, "\"" + Table.foreignKey(getClass()) + "\" = ?", id);
            }
            baseObjId = 0;
            try {
                t.setId(this, 0);
            } catch (IllegalAccessException e) {
                Log.e(TAG, "delete", e);
            }
            return n;
        }
    }

    /** Whether this object has a row. */
    public boolean isSaved() {
        return baseObjId > 0;
    }

    /** The id of this object's row; 0 while it has none. */
    public long getBaseObjId() {
        return baseObjId;
    }

    /** Writes the row (updating the rows that meet the conditions, if given) and its links. */
    private void store(String[] conditions) throws Exception {
        Table t = Table.of(getClass());
        SQLiteDatabase db = t.ready();
        ContentValues v = t.values(this);
        long id = 0;
        if (conditions != null) {
            Cursor c = db.query(t.name, new String[] { "id" }, clause(conditions), args(conditions), null, null, "id");
            try {
                if (c.moveToFirst()) {
                    id = c.getLong(0);
                }
            } finally {
                c.close();
            }
            if (id > 0) {
                db.update(t.name, v, clause(conditions), args(conditions));
            }
        } else if (isSaved()) {
            id = baseObjId;
            db.update(t.name, v, "id = ?", new String[] { String.valueOf(id) });
        }
        if (id == 0) {
            id = db.insertOrThrow(t.name, null, v);
        }
        baseObjId = id;
        t.setId(this, id);
        for (Field f : t.toMany) {
            List<?> list = (List<?>) f.get(this);
            if (list == null) {
                continue;
            }
            Table child = Table.of(Table.modelOf(f));
            child.addForeignKey(getClass());
            for (Object o : list) {
                DataSupport m = (DataSupport) o;
                if (m == null) {
                    continue;
                }
                if (!m.isSaved()) {
                    m.store(null);
                }
                ContentValues link = new ContentValues();
                link.put(Table.foreignKey(getClass()), id);
                db.update(child.name, link, "id = ?", new String[] { String.valueOf(m.baseObjId) });
            }
        }
    }

    /** Runs a query; with eager, the linked models of each result are loaded as well. */
    static <T> List<T> query(Class<T> modelClass, String[] conditions, String orderBy, String limit, boolean eager) {
        synchronized (LOCK) {
            Table t = Table.of(modelClass);
            SQLiteDatabase db = t.ready();
            List<T> result = new ArrayList<T>();
            Cursor c = db.query(t.name, null, clause(conditions), args(conditions), null, null, orderBy, limit);
            try {
                while (c.moveToNext()) {
                    Object model = t.read(c);
                    if (eager) {
                        loadLinks(t, (DataSupport) model, c);
                    }
                    result.add(modelClass.cast(model));
                }
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException("cannot read " + modelClass.getName(), e);
            } finally {
                c.close();
            }
            return result;
        }
    }

    /** Fills the List fields and model fields of one result from the linked tables. */
    private static void loadLinks(Table t, DataSupport model, Cursor row) throws Exception {
        String[] id = { String.valueOf(model.baseObjId) };
        for (Field f : t.toMany) {
            Class<?> childType = Table.modelOf(f);
            Table child = Table.of(childType);
            child.addForeignKey(t.type);
            List<Object> list = new ArrayList<Object>();
            Cursor c = child.ready().query(child.name, null, "\"" + Table.foreignKey(t.type) + "\" = ?", id,
                    null, null, "id");
            try {
                while (c.moveToNext()) {
                    list.add(child.read(c));
                }
            } finally {
                c.close();
            }
            f.set(model, list);
        }
        for (Field f : t.toOne) {
            int i = row.getColumnIndex(Table.foreignKey(f.getType()));
            if (i < 0 || row.isNull(i)) {
                continue;
            }
            Table other = Table.of(f.getType());
            Cursor c = other.ready().query(other.name, null, "id = ?", new String[] { row.getString(i) },
                    null, null, null);
            try {
                if (c.moveToFirst()) {
                    f.set(model, other.read(c));
                }
            } finally {
                c.close();
            }
        }
    }

    static String clause(String[] conditions) {
        return conditions == null || conditions.length == 0 ? null : conditions[0];
    }

    static String[] args(String[] conditions) {
        return conditions == null || conditions.length < 2 ? null
                : Arrays.copyOfRange(conditions, 1, conditions.length);
    }
}
