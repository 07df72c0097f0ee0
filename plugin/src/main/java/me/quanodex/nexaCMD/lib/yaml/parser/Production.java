/*
 * Package-private step that yields the next Event when called.
 */
package me.quanodex.nexaCMD.lib.yaml.parser;

import me.quanodex.nexaCMD.lib.yaml.events.Event;

interface Production {
    Event produce();
}
