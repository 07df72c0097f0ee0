/*
 * Maps a Java field to its JSON name; alternateNames adds no extra names unless it is overridden.
 */
package me.quanodex.nexaCMD.lib.gson;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

public interface FieldNamingStrategy {
    public String translateName(Field f);

    @SuppressWarnings("RedundantModifiers")
    default List<String> alternateNames(Field f) {
        return Collections.emptyList();
    }
}
