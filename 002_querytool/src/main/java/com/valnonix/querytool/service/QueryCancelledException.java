package com.valnonix.querytool.service;

/**
 * Thrown when a query is cancelled by the user.
 */
public class QueryCancelledException extends RuntimeException {

    /**
     * Unchecked, so checkCancelled() can throw it through code that declares no exceptions.
     */
    public QueryCancelledException(String message) {
        super(message);
    }
}
