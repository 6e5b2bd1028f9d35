/*
 * Keeps an in-memory list of saved connections, each holding a name, URL, username and encrypted
 * password. The list is loaded once from a JSON file under the user's home directory when the
 * service is built, and the whole list is rewritten after each successful add, update or delete.
 * Passwords are encrypted through CredentialEncryption on the way in and decrypted only when asked
 * for or when a connection is tested. Testing posts a fixed SOAP request with Basic authentication
 * to a fixed path under the connection's URL and maps the HTTP status to a TestResult. Every test
 * that gets past the required-field check is recorded through AuditLogger.
 */
package com.valnonix.querytool.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.valnonix.querytool.model.Connection;
import com.valnonix.querytool.util.AuditLogger;
import com.valnonix.querytool.util.CredentialEncryption;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service for managing Fusion connections and credentials.
 * Handles connection CRUD operations and credential persistence.
 */
public class ConnectionService {
    
    private static final Logger logger = LoggerFactory.getLogger(ConnectionService.class);
    
    /**
     * The path is static, so every instance of this service reads and writes the same file.
     */
    private static final Path connectionsFile = 
        Paths.get(System.getProperty("user.home"), ".fusionquerytool", "connections.json");
    
    /**
     * One mapper serves both loading and saving; indented output keeps the saved file readable by
     * hand.
     */
    private final ObjectMapper mapper = new ObjectMapper();
    /**
     * This is the working copy every method reads and changes. saveConnections writes all of it,
     * never a single entry, and loadConnections replaces it outright.
     */
    private List<Connection> connections;
    
    public ConnectionService() {
        // The module has to be registered before loadConnections runs, because reading goes
        // through this same mapper.
        mapper.registerModule(new JavaTimeModule());
        mapper.enable(SerializationFeature.INDENT_OUTPUT);
        // Starting from an empty list means a missing file leaves zero connections rather than a
        // null list.
        this.connections = new ArrayList<>();
        loadConnections();
    }
    
    /**
     * Load connections from the JSON file.
     */
    private void loadConnections() {
        try {
            if (Files.exists(connectionsFile)) {
                // On any read or parse failure the catch keeps a copy of the file and leaves an
                // empty list, which the next save writes over the file.
                Connection[] loadedConnections = mapper.readValue(connectionsFile.toFile(), Connection[].class);
                // The result is copied into an ArrayList because Arrays.asList returns a
                // fixed-size list, which would throw on the add and remove calls made later.
                this.connections = new ArrayList<>(Arrays.asList(loadedConnections));
                logger.info("Loaded {} connections", connections.size());
            } else {
                logger.info("No existing connections file found");
            }
        } catch (IOException e) {
            logger.error("Failed to load connections", e);
            this.connections = new ArrayList<>();
            try {
                // The backup sits beside the original, and REPLACE_EXISTING means a later
                // unreadable file overwrites an earlier backup, so only the latest one is kept.
                Path copy = connectionsFile.resolveSibling("connections.json.bak");
                Files.copy(connectionsFile, copy, StandardCopyOption.REPLACE_EXISTING);
                logger.warn("The unreadable connections file is kept as {}", copy);
            } catch (IOException copyFailure) {
                logger.error("Failed to keep a copy of the unreadable connections file", copyFailure);
            }
        }
    }
    
    /**
     * Save connections to the JSON file.
     */
    private void saveConnections() {
        try {
            // This creates the folder on the first save and does nothing when it already exists.
            Files.createDirectories(connectionsFile.getParent());
            mapper.writeValue(connectionsFile.toFile(), connections);
            logger.info("Saved {} connections", connections.size());
        } catch (IOException e) {
            logger.error("Failed to save connections", e);
            // IOException is wrapped in an unchecked exception so callers need not declare it;
            // addConnection catches this RuntimeException to undo its add.
            throw new RuntimeException("Failed to save connections: " + e.getMessage(), e);
        }
    }
    
    /**
     * Get all connections.
     */
    public List<Connection> getAllConnections() {
        // The list is copied so callers cannot add or remove entries behind the service's back.
        // The Connection objects are shared, though, so changing one alters the stored entry, and
        // the next save writes that change.
        return new ArrayList<>(connections);
    }
    
    /**
     * Add a new connection.
     * 
     * @param name Connection friendly name
     * @param fusionUrl Fusion instance URL
     * @param username Username for authentication
     * @param password Password (will be encrypted)
     */
    public void addConnection(String name, String fusionUrl, String username, String password) {
        // Validate inputs
        if (name == null || name.trim().isEmpty()) {
            // Each text check trims first, so a name of only spaces counts as empty, and the
            // stored values are the trimmed forms.
            throw new IllegalArgumentException("Connection name cannot be empty");
        }
        if (fusionUrl == null || fusionUrl.trim().isEmpty()) {
            throw new IllegalArgumentException("Fusion URL cannot be empty");
        }
        if (!fusionUrl.trim().toLowerCase().startsWith("https://")) {
            throw new IllegalArgumentException("Fusion URL must start with https:// for security");
        }
        if (username == null || username.trim().isEmpty()) {
            throw new IllegalArgumentException("Username cannot be empty");
        }
        // The password is neither trimmed nor checked for blanks, so "  " is accepted and
        // encrypted exactly as given.
        if (password == null || password.isEmpty()) {
            throw new IllegalArgumentException("Password cannot be empty");
        }
        
        // Check for duplicate names
        if (connections.stream().anyMatch(c -> c.getName().equalsIgnoreCase(name.trim()))) {
            // Names are compared case-insensitively after trimming: with "Prod" already saved, a
            // new " prod" trims to "prod", matches, and is rejected.
            throw new IllegalArgumentException("A connection with the name '" + name.trim() + "' already exists");
        }
        
        // Encrypt password and create connection
        String encryptedPassword = CredentialEncryption.encrypt(password);
        // Only the encrypted form goes into the Connection; the plain password is not kept on the
        // object.
        Connection connection = new Connection(
            name.trim(),
            fusionUrl.trim(),
            username.trim(),
            encryptedPassword
        );
        
        // The entry is added before saving and taken out again if the save throws, so a retry
        // with the same name is not rejected as a duplicate.
        connections.add(connection);
        try {
            saveConnections();
        } catch (RuntimeException e) {
            connections.remove(connection);
            // The save failure is rethrown after the rollback, so the caller still sees why the
            // add did not happen.
            throw e;
        }
        logger.info("Added new connection: {}", name.trim());
    }
    
    /**
     * Update an existing connection.
     * 
     * @param id Connection ID
     * @param name New connection name
     * @param fusionUrl New Fusion URL
     * @param username New username
     * @param password New password (will be encrypted)
     */
    public void updateConnection(String id, String name, String fusionUrl, String username, String password) {
        // The lookup comes before validation, so an unknown id is reported even when the other
        // arguments are invalid too.
        Connection connection = findConnectionById(id);
        if (connection == null) {
            throw new IllegalArgumentException("Connection with ID '" + id + "' not found");
        }
        
        // Validate inputs
        if (name == null || name.trim().isEmpty()) {
            throw new IllegalArgumentException("Connection name cannot be empty");
        }
        if (fusionUrl == null || fusionUrl.trim().isEmpty()) {
            throw new IllegalArgumentException("Fusion URL cannot be empty");
        }
        // These are the same rules as in addConnection, except that the password may be null or
        // empty here.
        if (!fusionUrl.trim().toLowerCase().startsWith("https://")) {
            throw new IllegalArgumentException("Fusion URL must start with https:// for security");
        }
        if (username == null || username.trim().isEmpty()) {
            throw new IllegalArgumentException("Username cannot be empty");
        }
        
        // Check for duplicate names (excluding current connection)
        if (connections.stream()
                .filter(c -> !c.getId().equals(id))
                .anyMatch(c -> c.getName().equalsIgnoreCase(name.trim()))) {
            // Leaving out the connection's own id lets it keep its name or change only its case;
            // for example, renaming "prod" to "Prod" passes.
            throw new IllegalArgumentException("A connection with the name '" + name.trim() + "' already exists");
        }
        
        // Update connection details
        connection.setName(name.trim());
        connection.setFusionUrl(fusionUrl.trim());
        connection.setUsername(username.trim());
        
        // Only update password if new one is provided
        if (password != null && !password.isEmpty()) {
            // A null or empty password leaves the stored encrypted password untouched, so an edit
            // form can leave the field blank.
            connection.setEncryptedPassword(CredentialEncryption.encrypt(password));
        }
        
        saveConnections();
        logger.info("Updated connection: {}", name.trim());
    }
    
    /**
     * Delete a connection.
     * 
     * @param id Connection ID
     */
    public void deleteConnection(String id) {
        // An unknown id is a silent no-op: nothing is removed or saved, and no exception is
        // thrown.
        Connection connection = findConnectionById(id);
        if (connection != null) {
            connections.remove(connection);
            saveConnections();
            logger.info("Deleted connection: {}", connection.getName());
        }
    }
    
    /**
     * Find a connection by ID.
     * 
     * @param id Connection ID
     * @return Connection or null if not found
     */
    public Connection findConnectionById(String id) {
        // This is a linear scan that returns the first match. Id matching is case-sensitive,
        // unlike the name checks, and a miss gives null, so callers must check for it.
        return connections.stream()
            .filter(c -> c.getId().equals(id))
            .findFirst()
            .orElse(null);
    }
    
    /**
     * Get decrypted password for a connection.
     * 
     * @param connection Connection
     * @return Decrypted password
     */
    public String getDecryptedPassword(Connection connection) {
        // Decryption runs on every call; the service never caches the plain password.
        return CredentialEncryption.decrypt(connection.getEncryptedPassword());
    }
    
    /**
     * Test connection by sending an authenticated SOAP request.
     * 
     * @param connection Connection to test
     * @return TestResult with success status and message
     */
    public TestResult testConnection(Connection connection) {
        // This runs outside the try below, so an exception from decryption reaches the caller
        // instead of becoming a failed TestResult.
        String decryptedPassword = getDecryptedPassword(connection);
        if (connection.getFusionUrl() == null || connection.getFusionUrl().isEmpty() ||
            connection.getUsername() == null || connection.getUsername().isEmpty() ||
            decryptedPassword == null || decryptedPassword.isEmpty()) {
            // This early return makes no network call and writes no audit entry.
            return new TestResult(false, "Connection failed: Missing required fields");
        }
        
        try {
            logger.info("Testing connection with ACTUAL SOAP call (not just WSDL check)");
            logger.debug("URL: {}", connection.getFusionUrl());
            logger.debug("Username: {}", connection.getUsername());
            
            // Make an ACTUAL SOAP request with authentication
            // This proves credentials are valid, not just that the endpoint exists
            String serviceUrl = connection.getFusionUrl() + "/xmlpserver/services/ExternalReportWSSService";
            
            // Simple SOAP request to test authentication
            String soapRequest = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
                "<soapenv:Envelope xmlns:soapenv=\"http://www.w3.org/2003/05/soap-envelope\" " +
                "xmlns:pub=\"http://xmlns.oracle.com/oxp/service/PublicReportService\">" +
                "<soapenv:Header/>" +
                "<soapenv:Body>" +
                "<pub:getReportParameters>" +
                "<pub:reportRequest>" +
                "<pub:reportAbsolutePath>/Custom/Test</pub:reportAbsolutePath>" +
                "</pub:reportRequest>" +
                "</pub:getReportParameters>" +
                "</soapenv:Body>" +
                "</soapenv:Envelope>";
            
            // Going through URI first means a URL with illegal characters throws
            // URISyntaxException, which the last catch turns into a failed result.
            java.net.URL url = new java.net.URI(serviceUrl).toURL();
            // Opening the connection sends nothing yet; the network is first touched when the
            // output stream is requested below.
            HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
            
            try {
                httpConn.setRequestMethod("POST");
                httpConn.setDoOutput(true);
                httpConn.setDoInput(true);
                // Both limits are 30,000 ms. Running past either one throws
                // SocketTimeoutException, which has its own catch below.
                httpConn.setConnectTimeout(30000);
                httpConn.setReadTimeout(30000);
                
                // SOAP 1.2 headers
                httpConn.setRequestProperty("Content-Type", "application/soap+xml; charset=utf-8");
                httpConn.setRequestProperty("SOAPAction", "");
                
                // Add Basic Auth header
                String auth = connection.getUsername() + ":" + decryptedPassword;
                // For example, username "a" and password "b" become "a:b", which encodes to
                // "YTpi", and the header sent is "Basic YTpi".
                String encodedAuth = java.util.Base64.getEncoder()
                    .encodeToString(auth.getBytes(java.nio.charset.StandardCharsets.UTF_8));
                httpConn.setRequestProperty("Authorization", "Basic " + encodedAuth);
                
                logger.debug("Sending SOAP request to validate authentication...");
                
                // Send SOAP request
                try (OutputStream os = httpConn.getOutputStream()) {
                    byte[] input = soapRequest.getBytes(java.nio.charset.StandardCharsets.UTF_8);
                    os.write(input, 0, input.length);
                }
                
                // This blocks until the response arrives or the read timeout expires. A 4xx or 5xx
                // status is returned as a number here, not thrown.
                int responseCode = httpConn.getResponseCode();
                logger.debug("SOAP response code: {}", responseCode);
                
                boolean success;
                String message;
                
                if (responseCode == 200 || responseCode == 500) {
                    // 200 = success, 500 = SOAP fault but auth was successful
                    // Either way, credentials are valid!
                    success = true;
                    message = "Connection tested successfully";
                    logger.info("✓ Connection test SUCCESSFUL - credentials are VALID");
                } else if (responseCode == 401) {
                    success = false;
                    message = "Authentication failed. Please check username and password.";
                    logger.warn("✗ Connection test FAILED - HTTP 401 (INVALID credentials)");
                } else if (responseCode == 404) {
                    success = false;
                    message = "BI Publisher service not found. Please verify the Fusion URL.";
                    logger.error("✗ Connection test FAILED - HTTP 404 (Service not found)");
                } else {
                    success = false;
                    message = "Connection test failed with HTTP " + responseCode;
                    logger.error("✗ Connection test FAILED - HTTP {}", responseCode);
                }
                
                // Exactly one audit entry is written per response received, before the finally
                // block disconnects.
                AuditLogger.logConnectionAttempt(connection.getName(), connection.getUsername(), success);
                return new TestResult(success, message);
                
            } finally {
                // This runs on both the return path and the exception path, so the connection is
                // released before any catch below handles the error.
                httpConn.disconnect();
            }
            
        } catch (java.net.UnknownHostException e) {
            String message = "Cannot connect to server. Please check the Fusion URL.";
            logger.error("✗ Connection test FAILED - Unknown host");
            AuditLogger.logConnectionAttempt(connection.getName(), connection.getUsername(), false);
            return new TestResult(false, message);
        } catch (java.net.SocketTimeoutException e) {
            String message = "Connection timed out. The server may be slow or unreachable.";
            logger.error("✗ Connection test FAILED - Timeout");
            AuditLogger.logConnectionAttempt(connection.getName(), connection.getUsername(), false);
            return new TestResult(false, message);
        } catch (Exception e) {
            logger.error("✗ Connection test FAILED - Exception: {}", e.getMessage(), e);
            AuditLogger.logConnectionAttempt(connection.getName(), connection.getUsername(), false);
            return new TestResult(false, "Connection test failed: " + e.getMessage());
        }
    }
    
    /**
     * Result of testing a connection.
     */
    public static class TestResult {
        /**
         * The fields are final and set only by the constructor, so a result cannot change after
         * testConnection returns it.
         */
        private final boolean success;
        private final String message;
        
        public TestResult(boolean success, String message) {
            this.success = success;
            this.message = message;
        }
        
        public boolean isSuccess() {
            return success;
        }
        
        public String getMessage() {
            return message;
        }
    }
}
