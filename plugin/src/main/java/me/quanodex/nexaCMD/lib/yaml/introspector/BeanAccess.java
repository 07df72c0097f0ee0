/*
 * Selects one of three access modes: DEFAULT, FIELD or PROPERTY.
 */
package me.quanodex.nexaCMD.lib.yaml.introspector;

public enum BeanAccess {

    DEFAULT,

    FIELD,

    PROPERTY,

}
