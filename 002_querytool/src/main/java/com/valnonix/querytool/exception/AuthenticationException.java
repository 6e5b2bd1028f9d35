/*
 * Checked OAuthException subtype carrying only a message, without an underlying cause.
 */
package com.valnonix.querytool.exception;

public class AuthenticationException extends OAuthException {
    public AuthenticationException(String message) {
        super(message);
    }
}
