/*
 * Normalises reflection types for mapping: resolve replaces a wildcard with its first upper bound,
 * repeating for nested wildcards, and rawType maps any type to a class, recursing through generic
 * arrays and wildcards.
 */
package types;

import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;

/**
 * Reduces reflection types to what JSON mapping needs.
 */
public final class TypeResolver {
    private TypeResolver() {
    }

    /** A wildcard becomes its upper bound; other types stay as they are. */
    public static Type resolve(Type type) {
        if (type instanceof WildcardType) {
            Type[] upper = ((WildcardType) type).getUpperBounds();
            // Java reports Object as the upper bound of both ? and ? super T, so both become
            // Object, while ? extends Number becomes Number.
            return upper.length == 0 ? Object.class : resolve(upper[0]);
        }
        return type;
    }

    /** The class behind a type: Object for a type variable. */
    public static Class rawType(Type type) {
        if (type instanceof Class) return (Class) type;
        if (type instanceof ParameterizedType) return (Class) ((ParameterizedType) type).getRawType();
        if (type instanceof GenericArrayType) {
            Class component = rawType(((GenericArrayType) type).getGenericComponentType());
            // An empty array of the raw component is created only to get its class, so
            // List<String>[] gives List[].class.
            return java.lang.reflect.Array.newInstance(component, 0).getClass();
        }
        if (type instanceof WildcardType) return rawType(resolve(type));
        // A type variable maps to Object whatever its bounds: T extends Number gives Object, not
        // Number.
        if (type instanceof TypeVariable) return Object.class;
        throw new IllegalArgumentException("Unexpected type " + type);
    }
}
