// Replacement for the Firebase Realtime Database, which no registry here serves: the value at one path of the JSON
// tree, with getValue for Boolean, Integer and String and for a class with public fields and a no-argument constructor.
package com.google.firebase.database;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class DataSnapshot {

    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value == JSONObject.NULL ? null : value;
    }

    public String getKey() {
        return key;
    }

    /**
     * A name with slashes is one key here; in the Firebase SDK child also accepts a relative path
     * such as a/b.
     */
    public DataSnapshot child(String name) {
        return new DataSnapshot(name, value instanceof JSONObject ? ((JSONObject) value).opt(name) : null);
    }

    public Iterable<DataSnapshot> getChildren() {
        List<String> names = new ArrayList<>();
        if (value instanceof JSONObject)
            for (Iterator<String> it = ((JSONObject) value).keys(); it.hasNext(); ) names.add(it.next());
        Collections.sort(names);
        List<DataSnapshot> children = new ArrayList<>();
        for (String name : names) children.add(child(name));
        return children;
    }

    public <T> T getValue(Class<T> type) {
        if (value == null) return null;
        if (type == Integer.class) return type.cast(((Number) value).intValue());
        if (type == Boolean.class || type == String.class) return type.cast(value);
        try {
            T object = type.newInstance();
            // Only public fields are filled; the Firebase SDK also maps through getters and
            // setters.
            for (Field field : type.getFields()) {
                if (Modifier.isStatic(field.getModifiers()) || !((JSONObject) value).has(field.getName())) continue;
                Class<?> fieldType = field.getType() == int.class ? Integer.class
                        : field.getType() == boolean.class ? Boolean.class : field.getType();
                field.set(object, child(field.getName()).getValue(fieldType));
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Can't convert the value at " + key + " to " + type.getName(), e);
        }
    }
}
