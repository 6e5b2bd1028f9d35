/*
 * Tests ConnectionService storage and its connection check. Before each test, emptyStore deletes
 * connections.json under the user's home directory and builds a new service, so the constructor
 * sees only what exists at that moment. Several tests build a second ConnectionService to prove
 * that a change reached the file and was not only kept in memory. The last test calls
 * testConnection against a StandInServer and reads the success flag and message of each
 * TestResult.
 */
package com.valnonix.querytool.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valnonix.querytool.model.Connection;
import com.valnonix.querytool.util.CredentialEncryption;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

/**
 * Saved connections: validation, update, delete and persistence in connections.json, and the
 * connection test against the stand-in BI Publisher server.
 */
class ConnectionServiceTest {

    /**
     * The same store file under the user's home directory that the service uses, so running these
     * tests deletes and rewrites whatever connections are saved there.
     */
    private static final Path FILE = Paths.get(System.getProperty("user.home"), ".fusionquerytool", "connections.json");

    private static StandInServer standIn;
    private ConnectionService service;

    @BeforeAll
    static void startStandIn() throws Exception {
        standIn = StandInServer.start(0);
    }

    @AfterAll
    static void stopStandIn() {
        standIn.stop();
    }

    @BeforeEach
    void emptyStore() throws Exception {
        // Deleted before the service is built so that the new service starts with no saved
        // connections.
        Files.deleteIfExists(FILE);
        service = new ConnectionService();
    }

    @Test
    void addRefusesBadInput() {
        // The one valid connection; the duplicate check further down needs it to exist.
        service.addConnection("Dev", "https://dev.example", "alice", "secret");

        assertThrows(IllegalArgumentException.class,
                () -> service.addConnection("  ", "https://x.example", "alice", "secret"));
        IllegalArgumentException http = assertThrows(IllegalArgumentException.class,
                () -> service.addConnection("Test", "http://x.example", "alice", "secret"));
        assertTrue(http.getMessage().contains("https://"));
        // Names are compared ignoring case, so "dEV" clashes with the existing "Dev".
        IllegalArgumentException duplicate = assertThrows(IllegalArgumentException.class,
                () -> service.addConnection("dEV", "https://x.example", "bob", "secret"));
        assertTrue(duplicate.getMessage().contains("already exists"));
        // None of the refused calls added an entry.
        assertEquals(1, service.getAllConnections().size());
    }

    @Test
    void savedConnectionsSurviveANewService() throws Exception {
        service.addConnection("Dev", "https://dev.example", "alice", "s3cret!");
        Connection saved = service.getAllConnections().get(0);

        // A fresh service reads back from the file what the first service saved, including id and
        // creation time.
        Connection loaded = new ConnectionService().getAllConnections().get(0);

        assertEquals(saved.getId(), loaded.getId());
        assertEquals(saved.getCreatedAt(), loaded.getCreatedAt());
        assertEquals("Dev", loaded.getName());
        assertEquals("https://dev.example", loaded.getFusionUrl());
        assertEquals("alice", loaded.getUsername());
        // The password is stored encrypted, and getDecryptedPassword returns the original text.
        assertEquals("s3cret!", service.getDecryptedPassword(loaded));

        // A file that can't be read, as after a partial write, is kept before a save replaces it.
        Files.deleteIfExists(FILE.resolveSibling("connections.json.bak"));
        // Truncated JSON, which the next service cannot parse.
        Files.writeString(FILE, "[ {\n  \"name\" : \"Dev\",");
        new ConnectionService().addConnection("Prod", "https://prod.example", "bob", "secret");
        // The unreadable text is found byte for byte in the connections.json.bak sibling after the
        // save.
        assertEquals("[ {\n  \"name\" : \"Dev\",", Files.readString(FILE.resolveSibling("connections.json.bak")));
    }

    @Test
    void updateKeepsPasswordWhenBlankAndDeleteRemoves() {
        service.addConnection("Dev", "https://dev.example", "alice", "secret");
        String id = service.getAllConnections().get(0).getId();

        // A null password and then an empty one both leave the stored password as "secret".
        service.updateConnection(id, "Prod", "https://prod.example", "bob", null);
        service.updateConnection(id, "Prod", "https://prod.example", "bob", "");

        // Read through a new service so the check covers what was written to the file.
        Connection updated = new ConnectionService().findConnectionById(id);
        assertEquals("Prod", updated.getName());
        assertEquals("bob", updated.getUsername());
        assertEquals("secret", service.getDecryptedPassword(updated));

        service.deleteConnection(id);
        assertNull(service.findConnectionById(id));
        // The delete is saved too, leaving the file with no connections.
        assertTrue(new ConnectionService().getAllConnections().isEmpty());
    }

    @Test
    void testConnectionChecksTheCredentialsWithTheServer() {
        // Three connections that differ only in credentials: correct, wrong password, and empty
        // user name.
        Connection good = new Connection("Dev", standIn.url(), "casey.brown", CredentialEncryption.encrypt("Welcome1"));
        Connection wrong = new Connection("Dev", standIn.url(), "casey.brown", CredentialEncryption.encrypt("nope"));
        Connection noUser = new Connection("Dev", standIn.url(), "", CredentialEncryption.encrypt("Welcome1"));

        ConnectionService.TestResult ok = service.testConnection(good);
        assertTrue(ok.isSuccess(), ok.getMessage());
        ConnectionService.TestResult refused = service.testConnection(wrong);
        assertFalse(refused.isSuccess());
        // A refused login gives a false success flag and a message beginning "Authentication
        // failed".
        assertTrue(refused.getMessage().startsWith("Authentication failed"), refused.getMessage());
        // An empty user name counts as a missing required field and produces this exact message.
        assertEquals("Connection failed: Missing required fields", service.testConnection(noUser).getMessage());
    }
}
