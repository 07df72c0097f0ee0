/*
 * Gson TypeAdapter that exposes the adapter it hands serialization off to.
 */
package me.quanodex.nexaCMD.lib.gson.internal.bind;

import me.quanodex.nexaCMD.lib.gson.TypeAdapter;

public abstract class SerializationDelegatingTypeAdapter<T> extends TypeAdapter<T> {
    public abstract TypeAdapter<T> getSerializationDelegate();
}
