/*
 * Allocates a bare object of rawType on each createValue call through
 * sun.misc.Unsafe.allocateInstance, reached by reflection. No constructor or field initializer
 * runs, so every field keeps its default value. type serves only the error message.
 */
package construct;

import factory.ObjectFactory;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Type;

/**
 * Makes instances of a class that has no no-argument constructor, without running any
 * constructor (through the runtime's Unsafe allocator), for JSON mapping.
 */
public final class FallbackConstructor implements ObjectFactory {
    public final Class rawType;
    public final Type type;

    public FallbackConstructor(Class rawType, Type type) {
        this.rawType = rawType;
        this.type = type;
    }

    @Override
    public Object createValue() {
        try {
            // Looked up again on every call, not cached.
            Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
            Field field = unsafeClass.getDeclaredField("theUnsafe");
            field.setAccessible(true);
            Object unsafe = field.get(null);
            Method allocate = unsafeClass.getMethod("allocateInstance", Class.class);
            return allocate.invoke(unsafe, rawType);
        } catch (Exception e) {
            throw new RuntimeException("Unable to create an instance of " + type
                + "; registering an instance creator for it may fix this", e);
        }
    }
}
