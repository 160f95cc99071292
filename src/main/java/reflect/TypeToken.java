/*
 * Pairs a type with its raw class, resolving a wildcard first so both fields agree: a token for ?
 * extends Number stores Number and Number.class.
 */
package reflect;

import types.TypeResolver;

import java.lang.reflect.Type;

/**
 * A type as JSON mapping sees it: the full (possibly generic) type and its raw class.
 */
public final class TypeToken {
    public final Type type;
    public final Class rawType;

    public TypeToken(Type type) {
        this.type = TypeResolver.resolve(type);
        this.rawType = TypeResolver.rawType(this.type);
    }
}
