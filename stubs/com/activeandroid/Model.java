// Stand-in for ActiveAndroid (com.activeandroid), which no registry serves: only what this app calls.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A row of the table that the subclass's @Table names, one column per @Column field, keyed by
 * "Id". Boolean and Integer fields are stored as numbers, a Model field as the row's id. While an
 * object lives, loading its row again gives that same object.
 */
public abstract class Model {
    private static final Map<Class<?>, List<Field>> COLUMNS = new HashMap<>();
    private static final Map<String, WeakReference<Model>> LOADED = new HashMap<>();

    private Long id;

    static synchronized void reset() {
        COLUMNS.clear();
        LOADED.clear();
    }

    public final Long getId() {
        return id;
    }

    /**
     * ActiveAndroid's save returns the row id as a Long, but this stub's save returns nothing.
     */
    public final void save() {
        ContentValues values = new ContentValues();
        try {
            for (Field field : columns(getClass())) {
                String name = field.getAnnotation(Column.class).name();
                Object value = field.get(this);
                if (value == null) {
                    values.putNull(name);
                } else if (value instanceof Model) {
                    values.put(name, ((Model) value).getId());
                } else if (value instanceof Boolean) {
                    values.put(name, (Boolean) value ? 1 : 0);
                } else if (value instanceof Number) {
                    // Each remaining number is stored as a long, so a Float or Double loses its
                    // fraction here, whereas ActiveAndroid keeps such fields as REAL values.
                    values.put(name, ((Number) value).longValue());
                } else {
                    values.put(name, value.toString());
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        if (id == null) {
            id = ActiveAndroid.getDatabase().insertOrThrow(tableName(getClass()), null, values);
            synchronized (Model.class) {
                LOADED.put(key(getClass(), id), new WeakReference<>(this));
            }
        } else {
            ActiveAndroid.getDatabase().update(tableName(getClass()), values, "Id = ?", new String[] {id.toString()});
        }
    }

    public final void delete() {
        ActiveAndroid.getDatabase().delete(tableName(getClass()), "Id = ?", new String[] {String.valueOf(id)});
        synchronized (Model.class) {
            LOADED.remove(key(getClass(), id));
        }
    }

    protected <T extends Model> List<T> getMany(Class<T> type, String foreignKey) {
        return new Select().from(type).where(foreignKey + " = ?", getId()).execute();
    }

    public static String tableName(Class<?> type) {
        columns(type);
        return type.getAnnotation(Table.class).name();
    }

    /** Builds the models of the rows that the cursor holds, reusing those already loaded. */
    public static <T extends Model> List<T> load(Class<T> type, Cursor cursor) {
        List<T> models = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                models.add(load(type, cursor.getLong(cursor.getColumnIndexOrThrow("Id")), cursor));
            }
        } finally {
            cursor.close();
        }
        return models;
    }

    private static <T extends Model> T load(Class<T> type, long rowId, Cursor cursor) {
        synchronized (Model.class) {
            WeakReference<Model> loaded = LOADED.get(key(type, rowId));
            if (loaded != null && loaded.get() != null) {
                return type.cast(loaded.get());
            }
        }
        try {
            T model = type.getDeclaredConstructor().newInstance();
            ((Model) model).id = rowId;
            synchronized (Model.class) {
                LOADED.put(key(type, rowId), new WeakReference<Model>(model));
            }
            for (Field field : columns(type)) {
                int index = cursor.getColumnIndexOrThrow(field.getAnnotation(Column.class).name());
                field.set(model, cursor.isNull(index) ? null : read(field.getType(), cursor, index));
            }
            return model;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object read(Class<?> type, Cursor cursor, int index) {
        if (type == Boolean.class) {
            return cursor.getInt(index) != 0;
        } else if (type == Integer.class) {
            return cursor.getInt(index);
        } else if (Model.class.isAssignableFrom(type)) {
            return new Select().from(type.asSubclass(Model.class)).where("Id = ?", cursor.getLong(index)).executeSingle();
        }
        return cursor.getString(index);
    }

    /** The @Column fields of a model class; its table is made on first use. */
    private static synchronized List<Field> columns(Class<?> type) {
        List<Field> fields = COLUMNS.get(type);
        if (fields == null) {
            fields = new ArrayList<>();
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                    .append(type.getAnnotation(Table.class).name())
                    .append(" (Id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field field : type.getDeclaredFields()) {
                Column column = field.getAnnotation(Column.class);
                if (column != null) {
                    field.setAccessible(true);
                    fields.add(field);
                    boolean text = field.getType() == String.class;
                    sql.append(", ").append(column.name()).append(text ? " TEXT" : " INTEGER");
                }
            }
            // ActiveAndroid creates the tables of all model classes when its database is first
            // created, not one class at a time on first use as this stub does.
            ActiveAndroid.getDatabase().execSQL(sql.append(")").toString());
            COLUMNS.put(type, fields);
        }
        return fields;
    }

    private static String key(Class<?> type, long rowId) {
        return type.getName() + "#" + rowId;
    }
}
