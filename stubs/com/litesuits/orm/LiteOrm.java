// Stand-in for LiteOrm, which no registry here serves: only what this app calls, stored in
// Android's own SQLite. Tables and columns come from @Table, @Column and @PrimaryKey.
package com.litesuits.orm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LiteOrm {
    private final SQLiteDatabase db;
    private final Set<Class<?>> createdTables = new HashSet<>();

    private LiteOrm(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Opens the database of that name in the app's database folder, creating it if absent.
     */
    public static LiteOrm newSingleInstance(Context context, String dbName) {
        return new LiteOrm(context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null));
    }

    /**
     * The database the objects are stored in, for a caller's own transaction around several calls.
     */
    public SQLiteDatabase getWritableDatabase() {
        return db;
    }

    /**
     * Every row of the class's table, as new objects of that class.
     */
    public <T> ArrayList<T> query(Class<T> claxx) {
        ArrayList<T> list = new ArrayList<>();
        Cursor cursor = db.query(table(claxx), null, null, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                T entity = claxx.getDeclaredConstructor().newInstance();
                for (Field field : columns(claxx)) {
                    int index = cursor.getColumnIndexOrThrow(field.getAnnotation(Column.class).value());
                    if (field.getType() == String.class) {
                        field.set(entity, cursor.getString(index));
                    } else if (field.getType() == int.class) {
                        field.setInt(entity, cursor.getInt(index));
                    } else {
                        field.setLong(entity, cursor.getLong(index));
                    }
                }
                list.add(entity);
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        } finally {
            cursor.close();
        }
        return list;
    }

    public long queryCount(Class<?> claxx) {
        return DatabaseUtils.queryNumEntries(db, table(claxx));
    }

    /**
     * Inserts an object not stored yet, or replaces the stored row with its key. The new key is
     * written back into the object. Returns the row id, or -1 on failure.
     */
    public long save(Object entity) {
        long id = db.replace(table(entity.getClass()), null, values(entity));
        setKey(entity, id);
        return id;
    }

    /**
     * Inserts each object in one transaction, writing its key back. Returns the rows inserted.
     */
    public int insert(Collection<?> collection) {
        int count = 0;
        db.beginTransaction();
        try {
            for (Object entity : collection) {
                long id = db.insert(table(entity.getClass()), null, values(entity));
                if (id != -1) {
                    setKey(entity, id);
                    count++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return count;
    }

    /**
     * Deletes the row with the object's key. Returns the rows deleted.
     */
    public int delete(Object entity) {
        Field key = key(entity.getClass());
        try {
            return db.delete(table(entity.getClass()), key.getAnnotation(Column.class).value() + "=?",
                    new String[]{String.valueOf(key.get(entity))});
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    public int deleteAll(Class<?> claxx) {
        // "1" makes SQLite count the deleted rows.
        return db.delete(table(claxx), "1", null);
    }

    /**
     * The table's name, creating the table on first use.
     */
    private synchronized String table(Class<?> claxx) {
        String name = claxx.getAnnotation(Table.class).value();
        if (createdTables.add(claxx)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(name).append(" (");
            List<Field> fields = columns(claxx);
            for (int i = 0; i < fields.size(); i++) {
                Field field = fields.get(i);
                sql.append(i == 0 ? "" : ", ").append(field.getAnnotation(Column.class).value())
                        .append(field.getType() == String.class ? " TEXT" : " INTEGER")
                        .append(field.isAnnotationPresent(PrimaryKey.class) ? " PRIMARY KEY AUTOINCREMENT" : "");
            }
            db.execSQL(sql.append(")").toString());
        }
        return name;
    }

    private static List<Field> columns(Class<?> claxx) {
        List<Field> fields = new ArrayList<>();
        for (Field field : claxx.getDeclaredFields()) {
            if (field.isAnnotationPresent(Column.class)) {
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    private static Field key(Class<?> claxx) {
        for (Field field : columns(claxx)) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                return field;
            }
        }
        throw new IllegalArgumentException(claxx + " has no @PrimaryKey");
    }

    /**
     * Every column's value; the key only once it is assigned, so a new row gets the next one.
     */
    private static ContentValues values(Object entity) {
        ContentValues values = new ContentValues();
        try {
            for (Field field : columns(entity.getClass())) {
                String column = field.getAnnotation(Column.class).value();
                Object value = field.get(entity);
                if (value instanceof Number) {
                    if (!field.isAnnotationPresent(PrimaryKey.class) || ((Number) value).longValue() > 0) {
                        values.put(column, ((Number) value).longValue());
                    }
                } else {
                    values.put(column, (String) value);
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        return values;
    }

    private static void setKey(Object entity, long id) {
        if (id == -1) {
            return;
        }
        Field key = key(entity.getClass());
        try {
            if (key.getType() == int.class) {
                key.setInt(entity, (int) id);
            } else {
                key.setLong(entity, id);
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
