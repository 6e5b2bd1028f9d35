/*
 * Stores the editor's open tabs, active tab index and theme flag as indented JSON in session.json
 * under a hidden folder in the user's home directory. saveSession(list, index) first reads the
 * stored file to carry over the theme flag, then writes the whole file through
 * saveSession(SessionData). loadSession returns null both when no file exists and when it cannot
 * be read or parsed, so callers must handle null. I/O failures in every method are logged, not
 * thrown.
 */
package com.valnonix.querytool.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages session persistence for restoring query tabs on application restart
 */
public class SessionManager {
    private static final Logger logger = LoggerFactory.getLogger(SessionManager.class);
    /**
     * Jackson reads and writes the nested classes through their getters and setters.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper()
        .enable(SerializationFeature.INDENT_OUTPUT);
    private static final Path sessionFilePath = Paths.get(System.getProperty("user.home"), 
        ".fusionquerytool", "session.json");
    
    /**
     * Session data structure
     */
    public static class SessionData {
        /**
         * These defaults apply when the JSON lacks the key: an empty tab list, index 0 and, for
         * darkTheme, false.
         */
        private List<TabSession> tabs = new ArrayList<>();
        private int activeTabIndex = 0;
        private boolean darkTheme;
        
        /**
         * Returns the held list itself, so changes to it change this session.
         */
        public List<TabSession> getTabs() {
            return tabs;
        }
        
        public void setTabs(List<TabSession> tabs) {
            this.tabs = tabs;
        }
        
        public int getActiveTabIndex() {
            return activeTabIndex;
        }
        
        public void setActiveTabIndex(int activeTabIndex) {
            this.activeTabIndex = activeTabIndex;
        }
        
        public boolean isDarkTheme() {
            return darkTheme;
        }
        
        public void setDarkTheme(boolean darkTheme) {
            this.darkTheme = darkTheme;
        }
    }
    
    /**
     * Individual tab session data
     */
    public static class TabSession {
        private String title;
        private String sqlContent;
        private String connectionName;
        
        /**
         * Jackson needs this no-argument constructor to build each tab when reading.
         */
        public TabSession() {}
        
        /**
         * connectionName stays null until it is set.
         */
        public TabSession(String title, String sqlContent) {
            this.title = title;
            this.sqlContent = sqlContent;
        }
        
        public String getTitle() {
            return title;
        }
        
        public void setTitle(String title) {
            this.title = title;
        }
        
        public String getSqlContent() {
            return sqlContent;
        }
        
        public void setSqlContent(String sqlContent) {
            this.sqlContent = sqlContent;
        }
        
        public String getConnectionName() {
            return connectionName;
        }
        
        public void setConnectionName(String connectionName) {
            this.connectionName = connectionName;
        }
    }
    
    /**
     * Saves the current session to disk, keeping the stored theme choice
     */
    public static void saveSession(List<TabSession> tabs, int activeTabIndex) {
        SessionData sessionData = new SessionData();
        sessionData.setTabs(tabs);
        sessionData.setActiveTabIndex(activeTabIndex);
        // The file is read and parsed again on every save. If it is missing or unreadable, stored
        // is null and the theme becomes false. If it holds darkTheme true, the new file keeps
        // true.
        SessionData stored = loadSession();
        sessionData.setDarkTheme(stored != null && stored.isDarkTheme());
        saveSession(sessionData);
    }
    
    /**
     * Saves the given session, theme choice included, to disk
     */
    public static void saveSession(SessionData sessionData) {
        try {
            // Ensures the folder exists before the write, in case nothing else has created it yet.
            Files.createDirectories(sessionFilePath.getParent());
            // Replaces the whole file rather than merging with it.
            objectMapper.writeValue(sessionFilePath.toFile(), sessionData);
            // A null tab list would throw NullPointerException here, and the IOException handler
            // does not catch it.
            logger.info("Session saved successfully: {} tabs", sessionData.getTabs().size());
        } catch (IOException e) {
            logger.error("Failed to save session", e);
        }
    }
    
    /**
     * Loads the previous session from disk
     */
    public static SessionData loadSession() {
        try {
            if (!Files.exists(sessionFilePath)) {
                logger.info("No previous session found");
                return null;
            }
            
            // Jackson's parse and mapping errors, such as an unknown JSON key, are IOExceptions,
            // so they end in the null return below.
            SessionData sessionData = objectMapper.readValue(sessionFilePath.toFile(), SessionData.class);
            logger.info("Session loaded successfully: {} tabs", sessionData.getTabs().size());
            return sessionData;
        } catch (IOException e) {
            logger.error("Failed to load session", e);
            return null;
        }
    }
    
    /**
     * Clears the saved session
     */
    public static void clearSession() {
        try {
            // When no file exists, nothing is deleted and nothing is logged.
            if (Files.exists(sessionFilePath)) {
                Files.delete(sessionFilePath);
                logger.info("Session cleared successfully");
            }
        } catch (IOException e) {
            logger.error("Failed to clear session", e);
        }
    }
}
