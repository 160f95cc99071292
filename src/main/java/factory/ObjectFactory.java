/*
 * Implementations fix the type at construction; createValue takes no arguments.
 */
package factory;

/**
 * Creates a new, empty instance of one type (the role of Gson's ObjectConstructor).
 */
public interface ObjectFactory {
    Object createValue();
}
