/*
 * Gson hook that lets callers skip chosen fields or whole classes.
 */
package me.quanodex.nexaCMD.lib.gson;

public interface ExclusionStrategy {


    public boolean shouldSkipField(FieldAttributes f);


    public boolean shouldSkipClass(Class<?> clazz);
}
