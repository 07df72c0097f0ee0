/*
 * Abstract base shared by end-of-collection events; it only forwards the start and end marks to
 * Event.
 */
package me.quanodex.nexaCMD.lib.yaml.events;

import me.quanodex.nexaCMD.lib.yaml.error.Mark;

/**
 * Marks the end of a sequence or a mapping.
 */
public abstract class CollectionEndEvent extends Event {

    public CollectionEndEvent(Mark startMark, Mark endMark) {
        super(startMark, endMark);
    }

}
