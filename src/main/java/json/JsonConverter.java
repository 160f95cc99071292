/*
 * Recursively converts a value graph into plain JSON-ready values, one normalize call per node.
 * The order of the checks decides the result: enums first, then simple types, arrays, collections
 * and maps, and finally reflection over fields up the class chain. Nested values go through the
 * same steps, so a list of objects becomes a list of maps.
 */
package json;

import app.util2.CommonUtils;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns an object into the plain values a JSON writer takes: simple values stay, enums become
 * their names, arrays and collections become lists, maps keep string keys, and any other object
 * becomes a map of its non-static, non-transient fields.
 */
public abstract class JsonConverter {

    public static Object normalize(Object value) {
        if (value == null) {
            return null;
        }
        Class<?> type = value.getClass();
        // The enum test comes before the simple-type test, so an enum constant always becomes its
        // name.
        if (type.isEnum()) {
            return ((Enum<?>) value).name();
        }
        if (CommonUtils.isSimpleType(type)) {
            return value;
        }
        // Primitive arrays work too, through java.lang.reflect.Array; for example, int[]{1, 2}
        // becomes a list of the boxed Integers 1 and 2.
        if (type.isArray()) {
            List<Object> list = new ArrayList<>();
            int length = Array.getLength(value);
            for (int i = 0; i < length; i++) {
                list.add(normalize(Array.get(value, i)));
            }
            return list;
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object item : (Collection<?>) value) {
                list.add(normalize(item));
            }
            return list;
        }
        // Created before the Map test and reused by the field walk below when value is not a Map.
        Map<String, Object> map = new LinkedHashMap<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // Keys go through String.valueOf, so a null key becomes "null", and keys 1 and "1"
                // land on the same entry, the later one winning.
                map.put(String.valueOf(entry.getKey()), normalize(entry.getValue()));
            }
            return map;
        }
        // Walks from the runtime class up to Object, so subclass fields are read first and a
        // same-named superclass field is skipped by the containsKey test.
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                // Synthetic fields, such as an inner class's reference to its outer instance, are
                // left out.
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()
                        || map.containsKey(field.getName())) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    map.put(field.getName(), normalize(field.get(value)));
                } catch (Exception e) {
                    // A field that cannot be read is left out.
                }
            }
        }
        return map;
    }
}
