/*
 * Converts one data object into its Node form.
 */
package me.quanodex.nexaCMD.lib.yaml.representer;

import me.quanodex.nexaCMD.lib.yaml.nodes.Node;

public interface Represent {
    Node representData(Object data);
}
