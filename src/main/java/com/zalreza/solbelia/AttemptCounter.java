/*
 * Guards against stale answers by stamping each request with the counter value and checking that
 * stamp again when the answer arrives. Both methods synchronize on the instance, so a check never
 * interleaves with a bump.
 */
package com.zalreza.solbelia;

/**
 * Ties account requests to the session they were sent in. Each session has a generation
 * number, raised when the session is cleared and when a login starts; an answer only counts for
 * the session whose generation and token it was sent with.
 */
public final class AttemptCounter {
    public long generation;

    /** The generation a new request belongs to; a login request starts a new one. */
    public synchronized long epochFor(boolean isLogin) {
        if (isLogin) generation += 1L;
        return generation;
    }

    /**
     * True while the session that sent a request is still the current one: its generation has
     * not moved on, and a request sent with a token was sent with the current token.
     */
    public synchronized boolean claim(String authHeader, String currentToken, long epoch) {
        // A request stamped before a later login or clear carries an older epoch and is refused,
        // whatever its token.
        if (epoch != generation) return false;
        // A missing or empty header means the request carried no token, so only the epoch decides.
        return authHeader == null || authHeader.isEmpty() || matches(authHeader, currentToken);
    }

    /** True if the Authorization value carries {@code token}, with or without "Bearer ". */
    public static boolean matches(String authHeader, String token) {
        if (authHeader == null || token == null || token.isEmpty()) return false;
        // Example: "Bearer abc" and "abc" both match token "abc"; a null or empty token never
        // matches.
        String value = authHeader.startsWith("Bearer ")
            ? authHeader.substring("Bearer ".length()) : authHeader;
        return value.equals(token);
    }
}
