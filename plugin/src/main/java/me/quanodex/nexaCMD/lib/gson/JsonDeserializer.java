/*
 * Custom Gson conversion from a JSON tree into a value, given a context.
 */
package me.quanodex.nexaCMD.lib.gson;

import java.lang.reflect.Type;

public interface JsonDeserializer<T> {
    public T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException;
}
