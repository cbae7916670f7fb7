// Stand-in for Cloud Firestore's client (not served here): an in-memory document database for one process. Written from this project's callers.
package com.google.firebase.firestore;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Converts between app values and stored field values, and compares stored values.
 * Stored values are: null, String, Boolean, Long, Double, Date, GeoPoint, List and Map of these.
 */
final class Mapper {

    private Mapper() {
    }

    /** The fields to store for a document written with data (a Map or a bean). */
    static Map<String, Object> toFields(Object data) {
        Object stored = data == null ? null : toStored(data);
        if (!(stored instanceof Map)) {
            throw new IllegalArgumentException("Document data must be a Map or a bean, not " + data);
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> fields = (Map<String, Object>) stored;
        return fields;
    }

    /** A fresh stored copy of value; beans become maps of their getters' values. */
    static Object toStored(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean || value instanceof GeoPoint) {
            return value;
        }
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        // A Date is stored as a Date here, whereas Firestore stores it as a Timestamp, so a raw
        // field read back is a Date rather than a Timestamp.
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put(String.valueOf(entry.getKey()), toStored(entry.getValue()));
            }
            return map;
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object item : (Collection<?>) value) {
                list.add(toStored(item));
            }
            return list;
        }
        // Beans are read only through their public getters here, so public fields and the @Exclude
        // and @PropertyName annotations are ignored, while Firestore also serializes public fields
        // and honors those annotations. A bean with no properties becomes an empty map here, where
        // Firestore throws.
        Map<String, Object> fields = new TreeMap<>();
        for (Method method : value.getClass().getMethods()) {
            String property = getterProperty(method);
            if (property != null) {
                fields.put(property, toStored(invoke(method, value)));
            }
        }
        return fields;
    }

    /** A new bean of the given class: no-argument constructor, then a setter call per known field. */
    static <T> T toObject(Map<String, Object> fields, Class<T> type) {
        T bean;
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            bean = constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not create " + type.getName() + " with a no-argument constructor", e);
        }
        Map<String, Method> setters = new HashMap<>();
        // Only setters are filled here, while Firestore's mapper also fills public fields and
        // follows @PropertyName names.
        for (Method method : type.getMethods()) {
            String name = method.getName();
            if (!Modifier.isStatic(method.getModifiers()) && !method.isBridge() && method.getParameterCount() == 1
                    && name.startsWith("set") && name.length() > 3) {
                setters.putIfAbsent(decapitalize(name.substring(3)), method);
            }
        }
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            Method setter = setters.get(field.getKey());
            // A stored field with no matching setter is skipped silently here, whereas Firestore
            // logs a warning, or throws when the class is annotated with @ThrowOnExtraProperties.
            if (setter == null) {
                continue;
            }
            Object value = fromStored(field.getValue(), setter.getGenericParameterTypes()[0]);
            if (value != null) {
                invoke(setter, bean, value);
            } else if (!setter.getParameterTypes()[0].isPrimitive()) {
                try {
                    invoke(setter, bean, (Object) null);
                } catch (RuntimeException e) {
                    // A setter that refuses null (a Kotlin non-null property) keeps its default.
                }
            }
        }
        return bean;
    }

    /** A stored value converted to the given (possibly generic) type, always a fresh object. */
    private static Object fromStored(Object value, Type type) {
        Class<?> raw = rawClass(type);
        if (value == null) {
            return null;
        }
        if (raw == int.class || raw == Integer.class) {
            return number(value, raw).intValue();
        }
        if (raw == long.class || raw == Long.class) {
            return number(value, raw).longValue();
        }
        if (raw == double.class || raw == Double.class) {
            return number(value, raw).doubleValue();
        }
        if (raw == float.class || raw == Float.class) {
            return number(value, raw).floatValue();
        }
        if (raw == boolean.class && value instanceof Boolean) {
            return value;
        }
        if (value instanceof Date && raw.isAssignableFrom(Date.class)) {
            return new Date(((Date) value).getTime());
        }
        if (value instanceof List && raw.isAssignableFrom(ArrayList.class)) {
            Type elementType = typeArgument(type, 0);
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) {
                list.add(fromStored(item, elementType));
            }
            return list;
        }
        if (value instanceof Map && raw.isAssignableFrom(LinkedHashMap.class)) {
            Type valueType = typeArgument(type, 1);
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put(String.valueOf(entry.getKey()), fromStored(entry.getValue(), valueType));
            }
            return map;
        }
        if (value instanceof Map && !raw.isPrimitive() && !raw.isInterface() && !raw.isArray()) {
            @SuppressWarnings("unchecked")
            Map<String, Object> fields = (Map<String, Object>) value;
            return toObject(fields, raw);
        }
        if (raw.isInstance(value)) {
            return value;
        }
        throw new RuntimeException("Could not convert value of type " + value.getClass().getName()
                + " to " + type.getTypeName());
    }

    /** Order of stored values: null, booleans, numbers, dates, strings, geopoints, then lists and maps unordered. */
    static int compare(Object first, Object second) {
        int firstRank = rank(first);
        int secondRank = rank(second);
        if (firstRank != secondRank) {
            return Integer.compare(firstRank, secondRank);
        }
        switch (firstRank) {
            case 1:
                return Boolean.compare((Boolean) first, (Boolean) second);
            case 2:
                return compareNumbers((Number) first, (Number) second);
            case 3:
                return ((Date) first).compareTo((Date) second);
            case 4:
                return ((String) first).compareTo((String) second);
            case 5:
                GeoPoint a = (GeoPoint) first;
                GeoPoint b = (GeoPoint) second;
                int byLatitude = Double.compare(a.getLatitude(), b.getLatitude());
                return byLatitude != 0 ? byLatitude : Double.compare(a.getLongitude(), b.getLongitude());
            // Two lists or two maps compare equal here, whereas Firestore orders arrays element by
            // element and maps by their entries.
            default:
                return 0;
        }
    }

    /** Whether a range filter can compare the two: both booleans, numbers, dates or strings. */
    static boolean comparable(Object first, Object second) {
        int rank = rank(first);
        return rank >= 1 && rank <= 4 && rank == rank(second);
    }

    /** Equality of stored values, with numbers equal by value (a Long and a Double may match). */
    static boolean same(Object first, Object second) {
        if (first instanceof Number && second instanceof Number) {
            return compareNumbers((Number) first, (Number) second) == 0;
        }
        return Objects.equals(first, second);
    }

    static boolean containsSame(List<?> list, Object value) {
        for (Object item : list) {
            if (same(item, value)) {
                return true;
            }
        }
        return false;
    }

    private static int rank(Object value) {
        if (value == null) {
            return 0;
        } else if (value instanceof Boolean) {
            return 1;
        } else if (value instanceof Number) {
            return 2;
        } else if (value instanceof Date) {
            return 3;
        } else if (value instanceof String) {
            return 4;
        } else if (value instanceof GeoPoint) {
            return 5;
        } else if (value instanceof List) {
            return 6;
        } else if (value instanceof Map) {
            return 7;
        }
        return 8;
    }

    private static int compareNumbers(Number first, Number second) {
        if (first instanceof Long && second instanceof Long) {
            return Long.compare(first.longValue(), second.longValue());
        }
        // Double.compare puts NaN above every other number, so NaN sorts last here, while
        // Firestore sorts NaN before all other numbers.
        return Double.compare(first.doubleValue(), second.doubleValue());
    }

    private static Number number(Object value, Class<?> target) {
        if (!(value instanceof Number)) {
            throw new RuntimeException("Could not convert value of type " + value.getClass().getName()
                    + " to " + target.getName());
        }
        return (Number) value;
    }

    /** The property a public getter (getX, or isX returning boolean) reads, or null for other methods. */
    private static String getterProperty(Method method) {
        if (Modifier.isStatic(method.getModifiers()) || method.isBridge() || method.getParameterCount() != 0
                || method.getReturnType() == void.class || method.getDeclaringClass() == Object.class) {
            return null;
        }
        String name = method.getName();
        if (name.startsWith("get") && name.length() > 3) {
            return decapitalize(name.substring(3));
        }
        Class<?> type = method.getReturnType();
        if (name.startsWith("is") && name.length() > 2 && (type == boolean.class || type == Boolean.class)) {
            return decapitalize(name.substring(2));
        }
        return null;
    }

    private static String decapitalize(String name) {
        return Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }

    private static Object invoke(Method method, Object target, Object... arguments) {
        try {
            method.setAccessible(true);
            return method.invoke(target, arguments);
        } catch (InvocationTargetException e) {
            throw new RuntimeException("Calling " + method + " failed", e.getCause());
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Could not call " + method, e);
        }
    }

    private static Class<?> rawClass(Type type) {
        if (type instanceof Class) {
            return (Class<?>) type;
        } else if (type instanceof ParameterizedType) {
            return rawClass(((ParameterizedType) type).getRawType());
        } else if (type instanceof WildcardType) {
            return rawClass(((WildcardType) type).getUpperBounds()[0]);
        } else if (type instanceof TypeVariable) {
            return rawClass(((TypeVariable<?>) type).getBounds()[0]);
        }
        return Object.class;
    }

    private static Type typeArgument(Type type, int index) {
        if (type instanceof ParameterizedType) {
            Type[] arguments = ((ParameterizedType) type).getActualTypeArguments();
            if (index < arguments.length) {
                return arguments[index];
            }
        }
        return Object.class;
    }
}
