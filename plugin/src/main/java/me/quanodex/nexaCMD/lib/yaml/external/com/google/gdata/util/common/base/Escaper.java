package me.quanodex.nexaCMD.lib.yaml.external.com.google.gdata.util.common.base;

/**
 * An object that converts literal text into a format safe for inclusion in a
 * particular context.
 */
public interface Escaper {

    /**
     * Returns the escaped form of a given literal string.
     */
    String escape(String string);

    /**
     * Returns an {@code Appendable} instance which escapes all text appended to
     * it before passing the resulting text to an underlying {@code Appendable}.
     */
    Appendable escape(Appendable appendable);

}
