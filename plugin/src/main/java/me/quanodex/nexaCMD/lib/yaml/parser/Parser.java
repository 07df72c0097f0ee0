/*
 * Pull-style event source where getEvent advances past the next event, while peekEvent and
 * checkEvent only inspect it.
 */
package me.quanodex.nexaCMD.lib.yaml.parser;

import me.quanodex.nexaCMD.lib.yaml.events.Event;

public interface Parser {
    /**
     * Check the type of the next event.
     */
    boolean checkEvent(Event.ID choice);

    /**
     * Get the next event.
     */
    Event peekEvent();

    /**
     * Get the next event and proceed further.
     */
    Event getEvent();
}
