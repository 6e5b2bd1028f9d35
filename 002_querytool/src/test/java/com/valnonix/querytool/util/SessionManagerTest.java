/*
 * Checks that two query tabs, each with a title, SQL text and connection name, come back from
 * SessionManager unchanged and in order after a save and a load, along with the index of the
 * active tab.
 */
package com.valnonix.querytool.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Saved query tabs and their connections.
 */
class SessionManagerTest {

    @Test
    void tabsSurviveSaveAndLoad() {
        SessionManager.TabSession first = new SessionManager.TabSession("Tab 1", "SELECT 1 FROM DUAL");
        first.setConnectionName("Dev");
        // The line break in this SQL checks that text spanning several lines survives the round
        // trip.
        SessionManager.TabSession second = new SessionManager.TabSession("Report", "SELECT *\nFROM emp");
        second.setConnectionName("Prod");

        SessionManager.saveSession(List.of(first, second), 1);
        SessionManager.SessionData loaded = SessionManager.loadSession();

        // Index 1 names the second tab, so this holds only if the saved order is kept.
        assertEquals(1, loaded.getActiveTabIndex());
        assertEquals(2, loaded.getTabs().size());
        assertEquals("Tab 1", loaded.getTabs().get(0).getTitle());
        assertEquals("SELECT 1 FROM DUAL", loaded.getTabs().get(0).getSqlContent());
        assertEquals("Dev", loaded.getTabs().get(0).getConnectionName());
        assertEquals("Report", loaded.getTabs().get(1).getTitle());
        assertEquals("SELECT *\nFROM emp", loaded.getTabs().get(1).getSqlContent());
        assertEquals("Prod", loaded.getTabs().get(1).getConnectionName());
    }
}
