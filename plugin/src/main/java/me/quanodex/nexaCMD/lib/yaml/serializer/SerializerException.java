/*
 * Signals a serialization failure and forwards its message to YAMLException; the fixed
 * serialVersionUID keeps the serialized form stable.
 */
package me.quanodex.nexaCMD.lib.yaml.serializer;

import me.quanodex.nexaCMD.lib.yaml.error.YAMLException;

/**
 * Produces exception during the serialization phase.
 */
public class SerializerException extends YAMLException {

    private static final long serialVersionUID = 2632638197498912433L;

    public SerializerException(String message) {
        super(message);
    }
}
