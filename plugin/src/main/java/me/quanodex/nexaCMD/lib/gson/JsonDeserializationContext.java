/*
 * Lets a custom deserializer hand nested JSON back to Gson.
 */
package me.quanodex.nexaCMD.lib.gson;

import java.lang.reflect.Type;

public interface JsonDeserializationContext {
    public <T> T deserialize(JsonElement json, Type typeOfT) throws JsonParseException;
}
