/*
 * Checked OAuthException subtype whose one constructor always takes a message and cause.
 */
package com.valnonix.querytool.exception;

public class ConnectivityException extends OAuthException {
    public ConnectivityException(String message, Throwable cause) {
        super(message, cause);
    }
}
