/*
 * Exposes one volatile shared INSTANCE through which internal code asks a JsonReader to read the
 * pending name as a value.
 */
package me.quanodex.nexaCMD.lib.gson.internal;

import java.io.IOException;

import me.quanodex.nexaCMD.lib.gson.stream.JsonReader;

public abstract class JsonReaderInternalAccess {
    public static volatile JsonReaderInternalAccess INSTANCE;


    public abstract void promoteNameToValue(JsonReader reader) throws IOException;
}
