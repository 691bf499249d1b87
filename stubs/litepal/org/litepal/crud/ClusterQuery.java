/*
 * Stand-in for LitePal's query builder (org.litepal.crud.ClusterQuery); see
 * org.litepal.crud.DataSupport.
 */
package org.litepal.crud;

import java.util.List;

/** A query under construction: where clause with its values, then order, then find. */
public class ClusterQuery {

    private final String[] mConditions;
    private String mOrderBy;

    ClusterQuery(String[] conditions) {
        mConditions = conditions;
    }

    /** Orders the rows, e.g. "fsid asc". */
    public ClusterQuery order(String column) {
        mOrderBy = column;
        return this;
    }

    /** Every matching object. */
    public <T> List<T> find(Class<T> modelClass) {
        return DataSupport.query(modelClass, mConditions, mOrderBy, null, false);
    }

    /** The first matching object or null; with isEager its linked models are loaded too. */
    public <T> T findFirst(Class<T> modelClass, boolean isEager) {
        List<T> list = DataSupport.query(modelClass, mConditions, mOrderBy, "1", isEager);
        return list.isEmpty() ? null : list.get(0);
    }
}
