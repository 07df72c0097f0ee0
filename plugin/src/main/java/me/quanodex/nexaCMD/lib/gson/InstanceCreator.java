/*
 * Gson callback that builds an instance of the requested type.
 */
package me.quanodex.nexaCMD.lib.gson;

import java.lang.reflect.Type;

public interface InstanceCreator<T> {


    public T createInstance(Type type);
}
