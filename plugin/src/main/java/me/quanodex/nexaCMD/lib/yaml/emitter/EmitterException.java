/*
 * Signals a failure while emitting, passing only its message on to the YAMLException base class.
 */
package me.quanodex.nexaCMD.lib.yaml.emitter;

import me.quanodex.nexaCMD.lib.yaml.error.YAMLException;

/**
 * Emitter error.
 */
public class EmitterException extends YAMLException {

    private static final long serialVersionUID = -8280070025452995908L;

    public EmitterException(String msg) {
        super(msg);
    }

}
