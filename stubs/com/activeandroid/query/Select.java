// Stand-in for ActiveAndroid (com.activeandroid), which no registry serves: only what this app calls.
package com.activeandroid.query;

import com.activeandroid.Model;

/** Starts a query for the rows of a model class: new Select().from(Type.class)... */
public class Select {
    public <T extends Model> From<T> from(Class<T> type) {
        return new From<>(type, false);
    }
}
