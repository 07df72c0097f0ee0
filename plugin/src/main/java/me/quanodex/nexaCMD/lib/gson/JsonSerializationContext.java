/*
 * Lets a custom serializer hand nested objects back to Gson.
 */
package me.quanodex.nexaCMD.lib.gson;

import java.lang.reflect.Type;

public interface JsonSerializationContext {
    public JsonElement serialize(Object src);
    public JsonElement serialize(Object src, Type typeOfSrc);
}
