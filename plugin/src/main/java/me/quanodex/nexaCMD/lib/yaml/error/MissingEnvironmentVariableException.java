/*
 * Exception for an unresolved environment placeholder; it carries no state of its own and passes
 * its message straight to YAMLException.
 */
package me.quanodex.nexaCMD.lib.yaml.error;

/**
 * Indicates a required environment variable placeholder has no value.
 */
public class MissingEnvironmentVariableException extends YAMLException {
    /**
     * Creates a new MissingEnvironmentVariableException instance.
     *
     * @param message the message text
     */
    public MissingEnvironmentVariableException(final String message) {
        super(message);
    }
}
