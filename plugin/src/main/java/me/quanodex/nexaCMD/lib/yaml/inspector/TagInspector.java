package me.quanodex.nexaCMD.lib.yaml.inspector;

import me.quanodex.nexaCMD.lib.yaml.nodes.Tag;

/**
 * inspect tag
 */
public interface TagInspector {
    /**
     * Verify that the provided tag is appropriate within the provided context
     *
     * @param tag the tag to inspect
     * @return a boolean
     */
    boolean isGlobalTagAllowed(Tag tag);
}
