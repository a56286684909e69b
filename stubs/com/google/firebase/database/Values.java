/*
 * Part of the stand-in for Firebase Realtime Database (com.google.firebase:firebase-database), which
 * no registry here serves: turns what is written into tree values (maps, strings, numbers, booleans),
 * objects by their public fields, and tree values back into objects of a class by its public fields.
 */
package com.google.firebase.database;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.TreeMap;

class Values {

    private Values() { }

    static Object toTree(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Float || value instanceof Double) return ((Number) value).doubleValue();
        if (value instanceof Number) return ((Number) value).longValue();
        if (value instanceof Character) return value.toString();
        Map<String, Object> node = new TreeMap<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = toTree(entry.getValue());
                if (child != null) node.put(String.valueOf(entry.getKey()), child);
            }
        } else {
            // Only public instance fields are written; Firebase also reads an object's public
            // getters, which this stub ignores.
            for (Field field : value.getClass().getFields()) {
                if (Modifier.isStatic(field.getModifiers())) continue;
                try {
                    Object child = toTree(field.get(value));
                    if (child != null) node.put(field.getName(), child);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return node.isEmpty() ? null : node;
    }

    static Object copy(Object value) {
        if (!(value instanceof Map)) return value;
        Map<String, Object> copy = new TreeMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
            copy.put(String.valueOf(entry.getKey()), copy(entry.getValue()));
        }
        return copy;
    }

    @SuppressWarnings("unchecked")
    static <T> T fromTree(Object value, Class<T> type) {
        if (value == null) return null;
        if (type == Object.class) return (T) copy(value);
        // A number or boolean becomes its text here, where Firebase throws when asked for a String
        // from a value that is not one.
        if (type == String.class) return (T) (value instanceof Map ? null : String.valueOf(value));
        if (type == Boolean.class || type == boolean.class) return (T) value;
        if (value instanceof Number) {
            Number number = (Number) value;
            // A long beyond the int range wraps silently here, where Firebase throws for a value
            // out of 32-bit range.
            if (type == Integer.class || type == int.class) return (T) Integer.valueOf(number.intValue());
            if (type == Long.class || type == long.class) return (T) Long.valueOf(number.longValue());
            if (type == Double.class || type == double.class) return (T) Double.valueOf(number.doubleValue());
            if (type == Float.class || type == float.class) return (T) Float.valueOf(number.floatValue());
        }
        if (!(value instanceof Map)) {
            // Failed conversions throw IllegalArgumentException here, not Firebase's
            // DatabaseException.
            throw new IllegalArgumentException("Cannot convert " + value + " to " + type.getName());
        }
        try {
            T object = type.getDeclaredConstructor().newInstance();
            for (Field field : type.getFields()) {
                if (Modifier.isStatic(field.getModifiers())) continue;
                Object child = ((Map<?, ?>) value).get(field.getName());
                if (child != null) field.set(object, fromTree(child, field.getType()));
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Class " + type.getName() + " needs a public no-argument constructor", e);
        }
    }
}
