/*
 * Holds the bundled Gson version string; the private constructor blocks instantiation.
 */
package me.quanodex.nexaCMD.lib.gson.internal;

public final class GsonBuildConfig {
  public static final String VERSION = "2.13.2";
  
  private GsonBuildConfig() {}
}
