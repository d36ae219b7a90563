// Stand-in for ActiveAndroid (com.activeandroid), the small ORM the app's db models are built on;
// the library is not served. Only what the app calls: initialize(Context), Model's save, delete
// and getId, @Table/@Column, and the Select/Delete queries. Over the platform SQLite: a model's
// table is created from its @Table and @Column fields on first use, values go in as ? arguments,
// and rows loaded again for the same id return the same object within the process.
package com.activeandroid;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ActiveAndroid {
    private static SQLiteOpenHelper sHelper;
    private static final Set<Class<?>> sCreated = new HashSet<>();
    private static final Map<String, Model> sCache = new HashMap<>();

    private ActiveAndroid() {
    }

    public static synchronized void initialize(Context context) {
        // The name and version are fixed and both hooks are empty, unlike ActiveAndroid, which
        // reads them from the manifest's AA_DB_NAME and AA_DB_VERSION, creates every model's table
        // in onCreate and runs migration scripts on upgrade; here each table is made on a model's
        // first use, and an existing table never gains new columns.
        sHelper = new SQLiteOpenHelper(context.getApplicationContext(), "Application.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        sCreated.clear();
        sCache.clear();
    }

    static String tableName(Class<?> type) {
        return type.getAnnotation(Table.class).name();
    }

    private static List<Field> columns(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = type; c != Model.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.isAnnotationPresent(Column.class)) {
                    f.setAccessible(true);
                    fields.add(f);
                }
            }
        }
        return fields;
    }

    private static String sqlType(Class<?> t) {
        if (t == int.class || t == Integer.class || t == long.class || t == Long.class || t == boolean.class
                || t == Boolean.class || t == short.class || t == Short.class || t == byte.class || t == Byte.class) {
            return "INTEGER";
        }
        return t == float.class || t == Float.class || t == double.class || t == Double.class ? "REAL" : "TEXT";
    }

    /** The database, with the model's table created on its first use. */
    private static SQLiteDatabase db(Class<?> type) {
        SQLiteDatabase db = sHelper.getWritableDatabase();
        if (sCreated.add(type)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + tableName(type)
                    + " (Id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field f : columns(type)) {
                sql.append(", ").append(f.getAnnotation(Column.class).name()).append(' ').append(sqlType(f.getType()));
            }
            db.execSQL(sql.append(')').toString());
        }
        return db;
    }

    static synchronized Long save(Model model) {
        Class<?> type = model.getClass();
        ContentValues values = new ContentValues();
        try {
            for (Field f : columns(type)) {
                String name = f.getAnnotation(Column.class).name();
                Object v = f.get(model);
                if (v == null) {
                    values.putNull(name);
                } else if (v instanceof Boolean) {
                    values.put(name, (Boolean) v ? 1 : 0);
                } else if (v instanceof Float || v instanceof Double) {
                    values.put(name, ((Number) v).doubleValue());
                } else if (v instanceof Number) {
                    values.put(name, ((Number) v).longValue());
                } else {
                    // Any other type is stored as its toString() text and read back only into
                    // String fields, unlike ActiveAndroid, whose type serializers convert values
                    // such as dates and which stores a related model as its id.
                    values.put(name, v.toString());
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        SQLiteDatabase db = db(type);
        if (model.mId == null) {
            model.mId = db.insert(tableName(type), null, values);
            sCache.put(type.getName() + "@" + model.mId, model);
        } else {
            db.update(tableName(type), values, "Id = ?", new String[]{model.mId.toString()});
        }
        return model.mId;
    }

    static synchronized void delete(Model model) {
        db(model.getClass()).delete(tableName(model.getClass()), "Id = ?", new String[]{String.valueOf(model.mId)});
        sCache.remove(model.getClass().getName() + "@" + model.mId);
    }

    /** Runs a query for {@code com.activeandroid.query.From}; limit may be null. */
    @SuppressWarnings("unchecked")
    public static synchronized <T extends Model> List<T> query(Class<? extends Model> type, String where,
            String[] args, String orderBy, String limit) {
        List<T> result = new ArrayList<>();
        Cursor cursor = db(type).query(tableName(type), null, where, args, null, null, orderBy, limit);
        try {
            List<Field> fields = columns(type);
            while (cursor.moveToNext()) {
                long id = cursor.getLong(cursor.getColumnIndex("Id"));
                Model model = sCache.get(type.getName() + "@" + id);
                if (model == null) {
                    model = type.getDeclaredConstructor().newInstance();
                    model.mId = id;
                    sCache.put(type.getName() + "@" + id, model);
                }
                for (Field f : fields) {
                    int i = cursor.getColumnIndex(f.getAnnotation(Column.class).name());
                    Class<?> t = f.getType();
                    if (i < 0 || cursor.isNull(i)) {
                        if (!t.isPrimitive()) {
                            f.set(model, null);
                        }
                    } else if (t == int.class || t == Integer.class) {
                        f.set(model, cursor.getInt(i));
                    } else if (t == long.class || t == Long.class) {
                        f.set(model, cursor.getLong(i));
                    } else if (t == boolean.class || t == Boolean.class) {
                        f.set(model, cursor.getInt(i) != 0);
                    } else if (t == short.class || t == Short.class) {
                        f.set(model, cursor.getShort(i));
                    } else if (t == byte.class || t == Byte.class) {
                        f.set(model, (byte) cursor.getInt(i));
                    } else if (t == float.class || t == Float.class) {
                        f.set(model, cursor.getFloat(i));
                    } else if (t == double.class || t == Double.class) {
                        f.set(model, cursor.getDouble(i));
                    } else {
                        f.set(model, cursor.getString(i));
                    }
                }
                result.add((T) model);
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        } finally {
            cursor.close();
        }
        return result;
    }

    /** Runs a delete for {@code com.activeandroid.query.From}; a null where deletes every row. */
    public static synchronized void delete(Class<? extends Model> type, String where, String[] args) {
        db(type).delete(tableName(type), where, args);
    }
}
