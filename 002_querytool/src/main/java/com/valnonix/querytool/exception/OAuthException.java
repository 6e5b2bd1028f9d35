/*
 * Checked base exception; catching it also catches the two subclasses here, with or without a
 * cause.
 */
package com.valnonix.querytool.exception;

public class OAuthException extends Exception {
    public OAuthException(String message) {
        super(message);
    }

    public OAuthException(String message, Throwable cause) {
        super(message, cause);
    }
}
