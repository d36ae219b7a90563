// Stand-in for ActiveAndroid's From clause (com.activeandroid.query), which is not served: the
// body of a Select or Delete, with a where clause whose values are ? arguments.
package com.activeandroid.query;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

import java.util.List;

public final class From {
    private final Class<? extends Model> mType;
    private final boolean mDelete;
    private String mWhere;
    private String[] mArgs;
    private String mOrderBy;

    From(Class<? extends Model> type, boolean delete) {
        mType = type;
        mDelete = delete;
    }

    public From where(String clause, Object... args) {
        mWhere = clause;
        mArgs = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            mArgs[i] = String.valueOf(args[i]);
        }
        return this;
    }

    public From orderBy(String orderBy) {
        mOrderBy = orderBy;
        return this;
    }

    /** The matching rows of a Select; a Delete removes them and returns null. */
    public <T extends Model> List<T> execute() {
        if (mDelete) {
            ActiveAndroid.delete(mType, mWhere, mArgs);
            return null;
        }
        return ActiveAndroid.query(mType, mWhere, mArgs, mOrderBy, null);
    }

    /**
     * On a Delete this stub runs a query; the library deletes and returns null.
     */
    public <T extends Model> T executeSingle() {
        List<T> rows = ActiveAndroid.query(mType, mWhere, mArgs, mOrderBy, "1");
        return rows.isEmpty() ? null : rows.get(0);
    }
}
