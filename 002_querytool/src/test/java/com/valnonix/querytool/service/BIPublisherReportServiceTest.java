/*
 * Runs BIPublisherReportService.executeQuery against a StandInServer. The query test depends on
 * call order. A query made before BIPublisherCatalogService.uploadObject must fail, and the same
 * query only succeeds after the upload, so the upload cannot move ahead of the first assertion.
 * After that it checks upper-case column names, the row total, null cells, the row cap, comment
 * removal, string literals and how a server error is passed through. The second test checks that
 * invalid arguments throw IllegalArgumentException with fixed messages.
 */
package com.valnonix.querytool.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valnonix.querytool.model.Connection;
import com.valnonix.querytool.model.QueryResult;
import com.valnonix.querytool.util.CredentialEncryption;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

/**
 * Queries through the RunSQL report on the stand-in BI Publisher server, after Connect has
 * uploaded it, and executeQuery's preconditions.
 */
class BIPublisherReportServiceTest {

    private static StandInServer standIn;
    /**
     * Built once in startStandIn with an encrypted password and shared by both tests.
     */
    private static Connection conn;
    /**
     * The report service gets its own ConnectionService instance.
     */
    private final BIPublisherReportService service = new BIPublisherReportService(new ConnectionService());

    @BeforeAll
    static void startStandIn() throws Exception {
        standIn = StandInServer.start(0);
        conn = new Connection("Dev", standIn.url(), "casey.brown", CredentialEncryption.encrypt("Welcome1"));
    }

    @AfterAll
    static void stopStandIn() {
        standIn.stop();
    }

    @Test
    void queryRunsAfterConnectUploadsRunSQL() {
        String sql = "SELECT employee_id, first_name, manager_id FROM employees ORDER BY employee_id";
        // uploadObject has not run yet for this user, so this first query must throw.
        assertThrows(RuntimeException.class, () -> service.executeQuery(conn, sql, 10));

        new BIPublisherCatalogService().uploadObject(conn, "Welcome1");
        QueryResult result = service.executeQuery(conn, sql, 10);

        assertEquals(List.of("EMPLOYEE_ID", "FIRST_NAME", "MANAGER_ID"), result.getColumnNames());
        // Five rows in total with a cap of 10; with the same query and a cap of 2, only two rows
        // come back.
        assertEquals(5, result.getTotalRowCount());
        assertEquals("Maria", result.getRows().get(0).get("FIRST_NAME"));
        // A null column value in the first row comes back as null, not as an empty string.
        assertNull(result.getRows().get(0).get("MANAGER_ID"));
        assertEquals("100", result.getRows().get(1).get("MANAGER_ID"));
        assertEquals(2, service.executeQuery(conn, sql, 2).getRows().size());

        // Line breaks become spaces, so the line comment must be gone before the SQL is sent.
        QueryResult commented = service.executeQuery(conn,
                "SELECT first_name -- who\nFROM employees /* the boss */ WHERE employee_id = 100", 10);
        assertEquals("Maria", commented.getRows().get(0).get("FIRST_NAME"));
        // Only whitespace outside literals is collapsed, and values come back unescaped.
        QueryResult literal = service.executeQuery(conn, "SELECT 'Tom  &\n<Jerry>'  AS pair FROM dual", 10);
        // The two inner spaces, the newline and the characters &, < and > all survive unchanged
        // inside the quoted value.
        assertEquals("Tom  &\n<Jerry>", literal.getRows().get(0).get("PAIR"));

        RuntimeException bad = assertThrows(RuntimeException.class,
                () -> service.executeQuery(conn, "SELECT * FROM no_such_table", 10));
        // The server's error text, including its embedded line break, is carried whole in the
        // exception message.
        assertTrue(bad.getMessage().contains("ORA-00942: table or view does not exist\nTable \"NO_SUCH_TABLE\" not found"), bad.getMessage());
    }

    @Test
    void badArgumentsFailBeforeAnyNetworkCall() {
        // No URL: a request would fail with something other than IllegalArgumentException.
        Connection noUrl = new Connection("Dev", null, "alice", "c2VjcmV0");

        assertEquals("Connection cannot be null",
                assertThrows(IllegalArgumentException.class, () -> service.executeQuery(null, "SELECT 1", 10)).getMessage());
        // A string of only spaces counts as empty.
        assertEquals("SQL query cannot be null or empty",
                assertThrows(IllegalArgumentException.class, () -> service.executeQuery(noUrl, "  ", 10)).getMessage());
        // Zero is refused, since the rule is that the cap must be greater than 0.
        assertEquals("Max rows must be greater than 0",
                assertThrows(IllegalArgumentException.class, () -> service.executeQuery(noUrl, "SELECT 1", 0)).getMessage());
    }
}
