/*
 * Lowercase constants that distinguish scalar, sequence, mapping and anchor nodes.
 */
package me.quanodex.nexaCMD.lib.yaml.nodes;

/**
 * Node identifier
 */
public enum NodeId {
    scalar,
    sequence,
    mapping,
    anchor,
}
