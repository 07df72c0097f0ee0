/*
 * Keeps editor sessions in memory, keyed by random URL-safe tokens, with every method synchronized
 * on the instance. Each session has an owner, a name and an expiry read from an injectable clock,
 * and expired entries are dropped lazily by create and get.
 */
package me.quanodex.nexaCMD.web;

import java.security.SecureRandom;
import java.time.Clock;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public final class Sessions {
    public record Session(String owner, String name, Instant expiresAt) {}
    private final Map<String, Session> sessions = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final Clock clock;

    public Sessions() { this(Clock.systemUTC()); }
    public Sessions(Clock clock) { this.clock = clock; }

    public synchronized String create(String owner, String name, int minutes, int max) {
        sessions.values().removeIf(s -> !s.expiresAt().isAfter(clock.instant()));
        // Any earlier session of the same owner is dropped before the limit check, so each owner
        // holds at most one session.
        sessions.values().removeIf(s -> s.owner().equals(owner));
        if (sessions.size() >= max) throw new IllegalStateException("Too many editor sessions. Use /nexacmd revoke.");
        // 32 random bytes encode to a 43-character unpadded base64url token.
        byte[] bytes = new byte[32]; random.nextBytes(bytes);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        // minutes * 60L widens to long before multiplying, which avoids int overflow for large
        // minute values.
        sessions.put(token, new Session(owner, name, clock.instant().plusSeconds(minutes * 60L)));
        return token;
    }

    public synchronized Session get(String token) {
        Session s = sessions.get(token);
        // Expiry is exclusive: at exactly expiresAt the session is removed and null is returned.
        if (s != null && !s.expiresAt().isAfter(clock.instant())) { sessions.remove(token); return null; }
        return s;
    }

    public synchronized boolean isActive(Session session) {
        // The session counts only if this exact instance is still stored; an equal record that is
        // a different object does not match.
        return session != null && session.expiresAt().isAfter(clock.instant()) && sessions.values().stream().anyMatch(current -> current == session);
    }

    public synchronized void revoke(String token) { sessions.remove(token); }
    public synchronized void revokeOwner(String owner) { sessions.values().removeIf(s -> s.owner().equals(owner)); }
    public synchronized void clear() { sessions.clear(); }
}
