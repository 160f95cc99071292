/*
 * Converts through text: a non-null source is turned into its toString form and parsed by one
 * shared Gson instance.
 */
package json;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * Reads JSON into a typed object. The source is either JSON text or an already parsed
 * org.json value, whose text form is read again.
 */
public abstract class JsonBridge {
    private static final Gson GSON = new Gson();

    public static Object fromJson(Object json, Type type) {
        // A null source returns null without parsing.
        if (json == null) {
            return null;
        }
        // Relies on toString producing JSON text, as org.json values do.
        return GSON.fromJson(json.toString(), type);
    }
}
