package com.valnonix.querytool.service;

import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Context for managing and cancelling an active query's network connection.
 */
public class QueryContext {
    private static final Logger LOGGER = LoggerFactory.getLogger(QueryContext.class);

    private final AtomicReference<HttpURLConnection> activeConnection = new AtomicReference<>();
    private volatile boolean cancelled = false;

    /**
     * Sets the active connection for this query.
     */
    public void setConnection(HttpURLConnection connection) {
        // Store the connection before reading the flag. cancel() does the reverse, so whichever
        // runs second sees the other's write, and the connection is always disconnected, possibly
        // twice.
        activeConnection.set(connection);
        // Double check in case it was cancelled before connection was set
        if (cancelled && connection != null) {
            disconnectQuietly(connection);
        }
    }

    /**
     * Cancels the query and forcefully disconnects the network socket.
     */
    public void cancel() {
        // Set before reading the connection, so a connection registered at the same moment is
        // caught by setConnection's check.
        cancelled = true;
        HttpURLConnection conn = activeConnection.get();
        if (conn != null) {
            LOGGER.info("Cancelling active query and disconnecting network socket...");
            disconnectQuietly(conn);
        }
    }

    /**
     * Checks if the query has been cancelled.
     */
    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Throws a QueryCancelledException if cancelled.
     */
    public void checkCancelled() {
        if (cancelled) {
            throw new QueryCancelledException("Query was cancelled by the user.");
        }
    }

    /**
     * Failures are only logged at debug level, so cancel() never throws while disconnecting.
     */
    private static void disconnectQuietly(HttpURLConnection conn) {
        try {
            conn.disconnect();
        } catch (Exception e) {
            LOGGER.debug("Exception while disconnecting connection: {}", e.getMessage());
        }
    }
}
