/*
 * Defines what the relay needs to answer editor requests for a session: check authorization,
 * report state, save a policy, and optionally run queries. Conflict marks a rejected save, which
 * the relay turns into HTTP 409.
 */
package me.quanodex.nexaCMD.web;

import me.quanodex.nexaCMD.lib.gson.JsonObject;
import me.quanodex.nexaCMD.model.Policy;

public interface EditorBridge {
    boolean authorized(Sessions.Session session) throws Exception;
    Object state(Sessions.Session session) throws Exception;
    Object save(Policy policy, Sessions.Session session) throws Exception;
    default Object query(JsonObject input, Sessions.Session session) throws Exception {
        throw new IllegalArgumentException("Update NexaCMD to use this feature.");
    }

    final class Conflict extends RuntimeException {
        public Conflict(String message) { super(message); }
    }
}
