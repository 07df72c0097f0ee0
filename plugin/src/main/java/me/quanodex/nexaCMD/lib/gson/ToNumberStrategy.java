/*
 * Strategy that decides which Number type Gson reads from JSON.
 */
package me.quanodex.nexaCMD.lib.gson;

import java.io.IOException;

import me.quanodex.nexaCMD.lib.gson.stream.JsonReader;

public interface ToNumberStrategy {
    public Number readNumber(JsonReader in) throws IOException;
}
