/*
 * Custom Gson conversion from a value into a JSON tree.
 */
package me.quanodex.nexaCMD.lib.gson;

import java.lang.reflect.Type;

public interface JsonSerializer<T> {
    public JsonElement serialize(T src, Type typeOfSrc, JsonSerializationContext context);
}
