package com.valnonix.querytool.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.valnonix.querytool.model.Connection;

import org.junit.jupiter.api.Test;

/**
 * executeQuery's preconditions, checked before any request is sent.
 */
class BIPublisherReportServiceTest {

    @Test
    void badArgumentsFailBeforeAnyNetworkCall() {
        BIPublisherReportService service = new BIPublisherReportService(new ConnectionService());
        // No URL: a request would fail with something other than IllegalArgumentException.
        Connection conn = new Connection("Dev", null, "alice", "c2VjcmV0");

        assertEquals("Connection cannot be null",
                assertThrows(IllegalArgumentException.class, () -> service.executeQuery(null, "SELECT 1", 10)).getMessage());
        assertEquals("SQL query cannot be null or empty",
                assertThrows(IllegalArgumentException.class, () -> service.executeQuery(conn, "  ", 10)).getMessage());
        assertEquals("Max rows must be greater than 0",
                assertThrows(IllegalArgumentException.class, () -> service.executeQuery(conn, "SELECT 1", 0)).getMessage());
    }
}
