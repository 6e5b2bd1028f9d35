/*
 * Tests BIPublisherCatalogService against one StandInServer, which is started once for the class
 * and stopped after all tests. Each Connection stores its password encrypted with
 * CredentialEncryption, and every catalog call is also given the plain password. The first test
 * runs one cycle whose steps depend on each other. uploadObject puts a folder holding a report in
 * the user's home, and the report is downloaded as an archive string and uploaded into another
 * user's folder. That copy is read back and deleted, and a second delete must then throw. The
 * second test checks that a refused login reports the expected message text.
 */
package com.valnonix.querytool.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valnonix.querytool.model.CatalogObject;
import com.valnonix.querytool.model.Connection;
import com.valnonix.querytool.util.CredentialEncryption;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

/**
 * The catalog calls of Connect and the migrator against the stand-in BI Publisher server.
 */
class BIPublisherCatalogServiceTest {

    /**
     * Static so the single server from startStandIn serves every test and stopStandIn can stop it.
     */
    private static StandInServer standIn;
    private final BIPublisherCatalogService catalog = new BIPublisherCatalogService();

    @BeforeAll
    static void startStandIn() throws Exception {
        standIn = StandInServer.start(0);
    }

    @AfterAll
    static void stopStandIn() {
        standIn.stop();
    }

    /**
     * The user name is also the connection name, and the URL is read from the running server.
     */
    private static Connection connection(String user, String password) {
        return new Connection(user, standIn.url(), user, CredentialEncryption.encrypt(password));
    }

    /**
     * Turns a listing into absolute paths so a whole folder can be checked with one assertEquals;
     * for example, an emptied folder equals List.of().
     */
    private List<String> names(Connection conn, String password, String folder) {
        return catalog.getFolderContents(conn, password, folder).stream()
                .map(CatalogObject::getAbsolutePath).collect(Collectors.toList());
    }

    @Test
    void uploadListMigrateAndDelete() {
        Connection source = connection("casey.brown", "Welcome1");
        Connection target = connection("sam.lee", "Secret22");
        catalog.uploadObject(source, "Welcome1");

        List<CatalogObject> home = catalog.getFolderContents(source, "Welcome1", "/~casey.brown");
        assertEquals("MySQLTool", home.get(0).getName());
        assertTrue(home.get(0).isFolder());
        // The report is taken from index 1 of the uploaded folder's listing, so the test depends
        // on the order in which the server lists it.
        CatalogObject report = catalog.getFolderContents(source, "Welcome1", "/~casey.brown/MySQLTool").get(1);
        assertEquals("/~casey.brown/MySQLTool/RunSQL.xdo", report.getAbsolutePath());
        assertEquals("Report", report.getTypeName());

        // The migrator's migrate: download from the source, upload as xdoz into the target's folder.
        String archive = catalog.downloadObjectByPath(source, "Welcome1", report.getAbsolutePath());
        // The target path is built from the report's name, giving /~sam.lee/Copies/RunSQL.xdo, the
        // same path that is read back on the next line.
        catalog.uploadObjectByPath(target, "Secret22", "/~sam.lee/Copies/" + report.getName(), "xdoz", archive);
        assertEquals(archive, catalog.downloadObjectByPath(target, "Secret22", "/~sam.lee/Copies/RunSQL.xdo"));

        catalog.deleteObject(target, "Secret22", "/~sam.lee/Copies/RunSQL.xdo");
        assertEquals(List.of(), names(target, "Secret22", "/~sam.lee/Copies"));
        // The object was removed by the delete just before, so repeating that delete must throw a
        // RuntimeException.
        assertThrows(RuntimeException.class, () -> catalog.deleteObject(target, "Secret22", "/~sam.lee/Copies/RunSQL.xdo"));
    }

    @Test
    void wrongPasswordFailsWithTheMessageTheMigratorKnows() {
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> names(connection("casey.brown", "nope"), "nope", "/~casey.brown"));
        // The match ignores case, and the full message is passed as the failure text so a mismatch
        // shows what the server said.
        assertTrue(e.getMessage().toLowerCase().contains("invalid username or password"), e.getMessage());
    }
}
