/*
 * Accepts events one at a time; emitting may fail with IOException.
 */
package me.quanodex.nexaCMD.lib.yaml.emitter;

import java.io.IOException;

import me.quanodex.nexaCMD.lib.yaml.events.Event;

public interface Emitable {
    void emit(Event event) throws IOException;
}
