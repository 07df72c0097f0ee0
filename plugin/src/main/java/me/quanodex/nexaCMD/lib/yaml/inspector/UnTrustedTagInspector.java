/*
 * Tag inspector that rejects every global tag by returning false whatever tag is passed.
 */
package me.quanodex.nexaCMD.lib.yaml.inspector;

import me.quanodex.nexaCMD.lib.yaml.nodes.Tag;

/**
 * A {@link TagInspector} that allows no global tag.
 */
public final class UnTrustedTagInspector implements TagInspector {
    @Override
    public boolean isGlobalTagAllowed(Tag tag) {
        return false;
    }
}
