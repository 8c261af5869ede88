// Stand-in for ActiveAndroid (com.activeandroid), which no registry serves: only what this app calls.
package com.activeandroid.query;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.List;

/**
 * The rest of a Select or Delete. Arguments are bound as parameters: a Boolean as 1 or 0, a Model
 * as its id.
 */
public class From<T extends Model> {
    private final Class<T> type;
    private final boolean delete;
    private String where;
    private final List<String> arguments = new ArrayList<>();
    private String orderBy;

    From(Class<T> type, boolean delete) {
        this.type = type;
        this.delete = delete;
    }

    public From<T> where(String clause, Object... args) {
        where = clause;
        for (Object arg : args) {
            if (arg instanceof Boolean) {
                arguments.add((Boolean) arg ? "1" : "0");
            } else if (arg instanceof Model) {
                arguments.add(String.valueOf(((Model) arg).getId()));
            } else {
                arguments.add(String.valueOf(arg));
            }
        }
        return this;
    }

    public From<T> orderBy(String columns) {
        orderBy = columns;
        return this;
    }

    /** The rows found, in order; for a Delete, the rows are removed and the list is empty. */
    public List<T> execute() {
        String table = Model.tableName(type);
        String[] args = arguments.toArray(new String[0]);
        if (delete) {
            ActiveAndroid.getDatabase().delete(table, where, args);
            return new ArrayList<>();
        }
        String sql = "SELECT * FROM " + table + (where == null ? "" : " WHERE " + where)
                + (orderBy == null ? "" : " ORDER BY " + orderBy);
        return Model.load(type, ActiveAndroid.getDatabase().rawQuery(sql, args));
    }

    /** The first row found, or null. */
    @SuppressWarnings("unchecked")
    public <M extends Model> M executeSingle() {
        List<T> rows = execute();
        return rows.isEmpty() ? null : (M) rows.get(0);
    }
}
