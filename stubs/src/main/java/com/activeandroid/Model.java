// Stand-in for ActiveAndroid's Model (com.activeandroid), which is not served: a row of the table
// named by the subclass's @Table, with one column per @Column field and the key column "Id".
package com.activeandroid;

public abstract class Model {
    Long mId;

    public final Long getId() {
        return mId;
    }

    /** Inserts the row, or updates it once it has an id; returns the id. */
    public Long save() {
        return ActiveAndroid.save(this);
    }

    public void delete() {
        ActiveAndroid.delete(this);
    }

    @Override
    public String toString() {
        return ActiveAndroid.tableName(getClass()) + "@" + mId;
    }
}
