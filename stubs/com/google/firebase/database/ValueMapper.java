/*
 * Part of the stand-in for the Firebase Realtime Database client (com.google.firebase.database),
 * which no registry here serves. Converts values both ways, as the real client's class mapper
 * does: what the app writes (maps, lists, beans through their public getters and fields, enums,
 * numbers, strings, booleans) into tree nodes, tree nodes into plain values (HashMap, ArrayList,
 * Long, Double, String, Boolean), and plain values into the class a caller asks for.
 *
 * A tree node is null (absent), a Long, Double, String or Boolean leaf, or an unmodifiable map
 * sorted in the database's key order with at least one child. Nodes are never changed once made.
 */
package com.google.firebase.database;

import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class ValueMapper {

    private ValueMapper() {
    }

    /** Keys that are 32-bit integers come first, by value; then the other keys as strings. */
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer ia = tryParseInt(a);
            Integer ib = tryParseInt(b);
            if (ia != null && ib != null) {
                return Integer.compare(ia, ib);
            }
            if (ia != null) {
                return -1;
            }
            if (ib != null) {
                return 1;
            }
            return a.compareTo(b);
        }
    };

    static Integer tryParseInt(String s) {
        if (s.isEmpty() || s.length() > 11) {
            return null;
        }
        try {
            int v = Integer.parseInt(s);
            return Integer.toString(v).equals(s) ? v : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Throws unless the key can name a child: not empty, none of / . # $ [ ] or control characters. */
    static void validateKey(String key) {
        boolean bad = key.isEmpty();
        for (int i = 0; i < key.length() && !bad; i++) {
            char c = key.charAt(i);
            bad = c == '/' || c == '.' || c == '#' || c == '$' || c == '[' || c == ']' || c < 32 || c == 127;
        }
        if (bad) {
            throw new DatabaseException("Invalid key: " + key
                    + ". Keys must not contain '/', '.', '#', '$', '[', or ']'");
        }
    }

    // ---- written values to nodes ----

    static Object toNode(Object o) {
        if (o == null) {
            return null;
        }
        if (o instanceof String || o instanceof Boolean) {
            return o;
        }
        if (o instanceof Integer || o instanceof Long) {
            return ((Number) o).longValue();
        }
        if (o instanceof Double || o instanceof Float) {
            double d = ((Number) o).doubleValue();
            // Whole numbers are stored as Long, as the database hands them back.
            if (d == Math.rint(d) && Math.abs(d) <= 9007199254740992d) {
                return (long) d;
            }
            return d;
        }
        if (o instanceof Number) {
            throw new DatabaseException("Numbers of type " + o.getClass().getSimpleName()
                    + " are not supported, please use an int, long, float or double");
        }
        if (o instanceof Character) {
            throw new DatabaseException("Characters are not supported, please use Strings");
        }
        if (o instanceof Enum) {
            return ((Enum<?>) o).name();
        }
        if (o instanceof Map) {
            TreeMap<String, Object> children = new TreeMap<>(KEY_ORDER);
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                if (!(e.getKey() instanceof String)) {
                    throw new DatabaseException("Maps with non-string keys are not supported");
                }
                String key = (String) e.getKey();
                validateKey(key);
                Object child = toNode(e.getValue());
                if (child != null) {
                    children.put(key, child);
                }
            }
            return children.isEmpty() ? null : Collections.unmodifiableSortedMap(children);
        }
        if (o instanceof List) {
            TreeMap<String, Object> children = new TreeMap<>(KEY_ORDER);
            int i = 0;
            for (Object item : (List<?>) o) {
                Object child = toNode(item);
                if (child != null) {
                    children.put(Integer.toString(i), child);
                }
                i++;
            }
            return children.isEmpty() ? null : Collections.unmodifiableSortedMap(children);
        }
        if (o instanceof Collection) {
            throw new DatabaseException("Serializing Collections is not supported, please use Lists instead");
        }
        if (o.getClass().isArray()) {
            throw new DatabaseException("Serializing Arrays is not supported, please use Lists instead");
        }
        return toNode(beanToMap(o));
    }

    private static Map<String, Object> beanToMap(Object bean) {
        Class<?> c = bean.getClass();
        Map<String, Object> out = new HashMap<>();
        boolean found = false;
        for (Method m : c.getMethods()) {
            String name = m.getName();
            String property;
            if (name.startsWith("get") && name.length() > 3) {
                property = name.substring(3);
            } else if (name.startsWith("is") && name.length() > 2) {
                property = name.substring(2);
            } else {
                continue;
            }
            if (Modifier.isStatic(m.getModifiers()) || m.getParameterTypes().length != 0
                    || m.getReturnType() == void.class || m.getDeclaringClass() == Object.class
                    || m.isBridge() || m.isSynthetic()) {
                continue;
            }
            found = true;
            // The property name comes from the getter's name alone; unlike the library's class
            // mapper, annotations such as @Exclude and @PropertyName are not read here.
            out.put(decapitalize(property), invoke(m, bean));
        }
        for (Field f : c.getFields()) {
            int mod = f.getModifiers();
            if (Modifier.isStatic(mod) || Modifier.isTransient(mod)) {
                continue;
            }
            found = true;
            if (!out.containsKey(f.getName())) {
                try {
                    out.put(f.getName(), f.get(bean));
                } catch (IllegalAccessException e) {
                    throw new DatabaseException("Cannot read field " + f.getName() + " of " + c.getName(), e);
                }
            }
        }
        if (!found) {
            throw new DatabaseException("No properties to serialize found on class " + c.getName());
        }
        return out;
    }

    /** getURL gives "url", getName "name": the leading upper-case letters become lower-case. */
    private static String decapitalize(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length && Character.isUpperCase(chars[i]); i++) {
            chars[i] = Character.toLowerCase(chars[i]);
        }
        return new String(chars);
    }

    private static Object invoke(Method m, Object target, Object... args) {
        try {
            try {
                m.setAccessible(true);
            } catch (RuntimeException ignored) {
                // a public method of a public class needs no access change
            }
            return m.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw new DatabaseException("Exception in " + m.getName() + " of "
                    + target.getClass().getName() + ": " + e.getCause(), e.getCause());
        } catch (IllegalAccessException e) {
            throw new DatabaseException("Cannot call " + m.getName() + " of " + target.getClass().getName(), e);
        }
    }

    // ---- nodes ----

    /** The node at path below node, or null. */
    static Object nodeAt(Object node, List<String> path) {
        for (String segment : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(segment);
        }
        return node;
    }

    /** A copy of node with value (a node, null deletes) at path from index i; empty maps are pruned. */
    static Object setAt(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) {
            return value;
        }
        String segment = path.get(i);
        Map<?, ?> children = node instanceof Map ? (Map<?, ?>) node : Collections.emptyMap();
        Object child = children.get(segment);
        Object newChild = setAt(child, path, i + 1, value);
        if (newChild == child) {
            return node;
        }
        TreeMap<String, Object> copy = new TreeMap<>(KEY_ORDER);
        for (Map.Entry<?, ?> e : children.entrySet()) {
            copy.put((String) e.getKey(), e.getValue());
        }
        if (newChild == null) {
            copy.remove(segment);
        } else {
            copy.put(segment, newChild);
        }
        return copy.isEmpty() ? null : Collections.unmodifiableSortedMap(copy);
    }

    /**
     * A fresh plain value: maps whose keys are all integers 0.. with fewer than half missing come
     * back as ArrayList (null where a key is missing), other maps as HashMap.
     */
    static Object toPlain(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        Map<?, ?> map = (Map<?, ?>) node;
        boolean allIntegerKeys = true;
        int maxKey = -1;
        for (Object key : map.keySet()) {
            Integer k = tryParseInt((String) key);
            if (k == null || k < 0) {
                allIntegerKeys = false;
                break;
            }
            maxKey = Math.max(maxKey, k);
        }
        if (allIntegerKeys && maxKey < 2 * map.size()) {
            ArrayList<Object> list = new ArrayList<>(maxKey + 1);
            for (int i = 0; i <= maxKey; i++) {
                list.add(toPlain(map.get(Integer.toString(i))));
            }
            return list;
        }
        HashMap<String, Object> out = new HashMap<>();
        for (Map.Entry<?, ?> e : map.entrySet()) {
            out.put((String) e.getKey(), toPlain(e.getValue()));
        }
        return out;
    }

    // ---- plain values to classes ----

    @SuppressWarnings("unchecked")
    static <T> T convert(Object plain, Class<T> type) {
        return (T) convert(plain, (Type) type);
    }

    private static Object convert(Object o, Type type) {
        if (o == null) {
            return null;
        }
        if (type instanceof ParameterizedType) {
            ParameterizedType p = (ParameterizedType) type;
            Class<?> raw = (Class<?>) p.getRawType();
            Type[] args = p.getActualTypeArguments();
            if (List.class.isAssignableFrom(raw)) {
                if (!(o instanceof List)) {
                    throw new DatabaseException("Expected a List while deserializing, but got a " + o.getClass());
                }
                ArrayList<Object> out = new ArrayList<>();
                for (Object item : (List<?>) o) {
                    out.add(convert(item, args[0]));
                }
                return out;
            }
            if (Map.class.isAssignableFrom(raw)) {
                if (!(o instanceof Map)) {
                    throw new DatabaseException("Expected a Map while deserializing, but got a " + o.getClass());
                }
                if (args[0] != String.class && args[0] != Object.class) {
                    throw new DatabaseException("Only Maps with string keys are supported, but found Map with key type " + args[0]);
                }
                HashMap<String, Object> out = new HashMap<>();
                for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                    out.put((String) e.getKey(), convert(e.getValue(), args[1]));
                }
                return out;
            }
            return convert(o, raw);
        }
        if (type instanceof WildcardType) {
            return convert(o, ((WildcardType) type).getUpperBounds()[0]);
        }
        if (type instanceof TypeVariable) {
            return o;
        }
        if (type instanceof GenericArrayType) {
            throw new DatabaseException("Converting to Arrays is not supported, please use Lists instead");
        }
        Class<?> c = (Class<?>) type;
        if (c == Object.class) {
            return o;
        }
        if (c == String.class) {
            if (o instanceof String) {
                return o;
            }
            throw new DatabaseException("Failed to convert value of type " + o.getClass().getName() + " to String");
        }
        if (c == Boolean.class || c == boolean.class) {
            if (o instanceof Boolean) {
                return o;
            }
            throw new DatabaseException("Failed to convert value of type " + o.getClass().getName() + " to boolean");
        }
        if (c == Integer.class || c == int.class) {
            return toInt(o);
        }
        if (c == Long.class || c == long.class) {
            return toLong(o);
        }
        if (c == Double.class || c == double.class) {
            return toDouble(o);
        }
        if (c == Float.class || c == float.class) {
            return toDouble(o).floatValue();
        }
        if (c.isEnum()) {
            if (!(o instanceof String)) {
                throw new DatabaseException("Expected a String while deserializing to enum " + c + " but got a " + o.getClass());
            }
            for (Object constant : c.getEnumConstants()) {
                if (((Enum<?>) constant).name().equals(o)) {
                    return constant;
                }
            }
            throw new DatabaseException("Could not find enum value of " + c.getName() + " for value \"" + o + "\"");
        }
        if (c.isPrimitive() || Number.class.isAssignableFrom(c) || c == Character.class) {
            throw new DatabaseException("Deserializing values to " + c.getSimpleName() + " is not supported");
        }
        if (List.class.isAssignableFrom(c)) {
            if (o instanceof List) {
                return o;
            }
            throw new DatabaseException("Expected a List while deserializing, but got a " + o.getClass());
        }
        if (Map.class.isAssignableFrom(c)) {
            if (o instanceof Map) {
                return o;
            }
            throw new DatabaseException("Expected a Map while deserializing, but got a " + o.getClass());
        }
        if (Collection.class.isAssignableFrom(c)) {
            throw new DatabaseException("Converting to Collections is not supported, please use Lists instead");
        }
        if (c.isArray()) {
            throw new DatabaseException("Converting to Arrays is not supported, please use Lists instead");
        }
        return toBean(o, c);
    }

    private static Integer toInt(Object o) {
        if (o instanceof Integer) {
            return (Integer) o;
        }
        if (o instanceof Long || o instanceof Double) {
            double d = ((Number) o).doubleValue();
            if (d >= Integer.MIN_VALUE && d <= Integer.MAX_VALUE) {
                return ((Number) o).intValue();
            }
            throw new DatabaseException("Numeric value out of 32-bit integer range: " + d
                    + ". Did you mean to use a long or double instead of an int?");
        }
        throw new DatabaseException("Failed to convert a value of type " + o.getClass().getName() + " to int");
    }

    private static Long toLong(Object o) {
        if (o instanceof Integer || o instanceof Long) {
            return ((Number) o).longValue();
        }
        if (o instanceof Double) {
            double d = (Double) o;
            if (d >= Long.MIN_VALUE && d <= Long.MAX_VALUE) {
                return (long) d;
            }
            throw new DatabaseException("Numeric value out of 64-bit long range: " + d
                    + ". Did you mean to use a double instead of a long?");
        }
        throw new DatabaseException("Failed to convert a value of type " + o.getClass().getName() + " to long");
    }

    private static Double toDouble(Object o) {
        if (o instanceof Double) {
            return (Double) o;
        }
        if (o instanceof Integer || o instanceof Long) {
            long l = ((Number) o).longValue();
            double d = (double) l;
            if ((long) d == l) {
                return d;
            }
            throw new DatabaseException("Loss of precision while converting number to double: " + o
                    + ". Did you mean to use a 64-bit long instead?");
        }
        throw new DatabaseException("Failed to convert a value of type " + o.getClass().getName() + " to double");
    }

    /** A new bean filled from the map through its public setters (setX) or public fields. */
    private static Object toBean(Object o, Class<?> c) {
        if (!(o instanceof Map)) {
            throw new DatabaseException("Can't convert object of type " + o.getClass().getName()
                    + " to type " + c.getName());
        }
        Object bean;
        try {
            Constructor<?> constructor = c.getDeclaredConstructor();
            constructor.setAccessible(true);
            bean = constructor.newInstance();
        } catch (NoSuchMethodException e) {
            throw new DatabaseException("Class " + c.getName() + " does not define a no-argument constructor.");
        } catch (InvocationTargetException e) {
            throw new DatabaseException("Exception in the constructor of " + c.getName(), e.getCause());
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new DatabaseException("Cannot create " + c.getName() + ": " + e, e);
        }
        Map<String, Method> setters = new HashMap<>();
        for (Method m : c.getMethods()) {
            String name = m.getName();
            if (name.startsWith("set") && name.length() > 3 && m.getParameterTypes().length == 1
                    && !Modifier.isStatic(m.getModifiers()) && !m.isBridge() && !m.isSynthetic()) {
                // Setters are matched by name alone; @PropertyName and @Exclude are not honored
                // here, unlike the library.
                String property = decapitalize(name.substring(3));
                if (!setters.containsKey(property)) {
                    setters.put(property, m);
                }
            }
        }
        for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
            String property = (String) e.getKey();
            Method setter = setters.get(property);
            if (setter != null) {
                invoke(setter, bean, convert(e.getValue(), setter.getGenericParameterTypes()[0]));
                continue;
            }
            Field field = publicField(c, property);
            if (field != null) {
                try {
                    field.set(bean, convert(e.getValue(), field.getGenericType()));
                } catch (IllegalAccessException ex) {
                    throw new DatabaseException("Cannot set field " + property + " of " + c.getName(), ex);
                }
            } else {
                // An unknown key is always just logged here, even on a class marked
                // @ThrowOnExtraProperties, where the library throws, or @IgnoreExtraProperties,
                // where it stays silent.
                Log.w("ClassMapper", "No setter/field for " + property + " found on class " + c.getName());
            }
        }
        return bean;
    }

    private static Field publicField(Class<?> c, String name) {
        try {
            Field f = c.getField(name);
            int mod = f.getModifiers();
            return Modifier.isStatic(mod) || Modifier.isFinal(mod) || Modifier.isTransient(mod) ? null : f;
        } catch (NoSuchFieldException e) {
            return null;
        }
    }
}
