/*
 * Gson parsing strictness levels, running from LENIENT through LEGACY_STRICT to STRICT.
 */
package me.quanodex.nexaCMD.lib.gson;

public enum Strictness {
    LENIENT, LEGACY_STRICT, STRICT
}
