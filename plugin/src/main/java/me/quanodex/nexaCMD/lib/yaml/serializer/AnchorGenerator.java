package me.quanodex.nexaCMD.lib.yaml.serializer;

import me.quanodex.nexaCMD.lib.yaml.nodes.Node;

/**
 * Generates anchors for nodes.
 */
public interface AnchorGenerator {
    /**
     * Generates the next anchor.
     *
     * @return the next anchor to use
     */
    String nextAnchor(Node node);
}
