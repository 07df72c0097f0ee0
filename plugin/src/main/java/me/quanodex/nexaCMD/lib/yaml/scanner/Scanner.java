/*
 * Token stream contract: callers test the upcoming token's type with checkToken, look at it with
 * peekToken and consume it with getToken.
 */
package me.quanodex.nexaCMD.lib.yaml.scanner;

import me.quanodex.nexaCMD.lib.yaml.tokens.Token;

/**
 * This interface represents an input stream of {@link Token Token}s.
 */
public interface Scanner {
    /**
     * Check whether the next token is one of the given types.
     *
     * @param choices token IDs
     * @return <code>true</code> if the next token is one of the given types.
     */
    boolean checkToken(Token.ID... choices);

    /**
     * Single-ID convenience that wraps the choice in a one-element array so the call reaches the
     * varargs overload.
     */
    default boolean checkToken(Token.ID choice) {
        return checkToken(new Token.ID[]{choice});
    }

    /**
     * Return the next token, but do not delete it from the stream.
     *
     * @return The token that will be returned on the next call to
     * {@link #getToken()}
     */
    Token peekToken();

    /**
     * Return the next token, removing it from the stream.
     *
     * @return The obtained token
     */
    Token getToken();

    void resetDocumentIndex();
}
