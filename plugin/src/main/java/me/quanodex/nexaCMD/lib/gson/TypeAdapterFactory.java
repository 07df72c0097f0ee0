/*
 * Supplies Gson with a TypeAdapter for a requested type token.
 */
package me.quanodex.nexaCMD.lib.gson;

import me.quanodex.nexaCMD.lib.gson.reflect.TypeToken;

public interface TypeAdapterFactory {
      public abstract <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type);
}
