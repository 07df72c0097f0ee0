/*
 * Gson factory that builds a new object of one fixed type.
 */
package me.quanodex.nexaCMD.lib.gson.internal;

public interface ObjectConstructor<T> {
  public T construct();
}
