/*
 * Each public method formats one timestamped, pipe-separated line for a kind of event and hands it
 * to writeAuditEntry. writeAuditEntry appends the line to audit.log in a hidden folder under the
 * user's home directory and echoes it to the SLF4J logger. The static initializer creates that
 * folder once, when the class loads. Write failures are only logged, so no caller ever receives an
 * exception from a write.
 */
package com.valnonix.querytool.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Audit logger for security events
 */
public class AuditLogger {
    private static final Logger logger = LoggerFactory.getLogger(AuditLogger.class);
    /**
     * Local time to the second with no zone, so entries written in the same second carry the same
     * timestamp.
     */
    private static final DateTimeFormatter timestampFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final Path auditLogPath = Paths.get(System.getProperty("user.home"), ".fusionquerytool", "audit.log");
    
    static {
        try {
            // StandardOpenOption.CREATE makes only the file and not its folder, so if this fails,
            // every later write throws and is logged as an error.
            Files.createDirectories(auditLogPath.getParent());
        } catch (IOException e) {
            logger.error("Failed to create audit log directory", e);
        }
    }
    
    /**
     * Logs a connection attempt
     */
    public static void logConnectionAttempt(String connectionName, String user, boolean success) {
        String entry = String.format("[%s] CONNECTION_ATTEMPT | Connection: %s | User: %s | Success: %s",
            LocalDateTime.now().format(timestampFormatter),
            connectionName,
            user,
            success);
        writeAuditEntry(entry);
    }
    
    /**
     * Logs a query execution
     */
    public static void logQueryExecution(String connectionName, String query, boolean success, long executionTimeMs) {
        // Collapsing whitespace runs keeps each entry on one line, for example "SELECT *\n  FROM
        // t" becomes "SELECT * FROM t"; a null query throws NullPointerException here.
        String sanitizedQuery = query.replaceAll("\\s+", " ").trim();
        if (sanitizedQuery.length() > 200) {
            // 197 characters plus "..." gives exactly 200, so a 250-character query is stored as
            // its first 197 characters and the marker.
            sanitizedQuery = sanitizedQuery.substring(0, 197) + "...";
        }
        
        String entry = String.format("[%s] QUERY_EXECUTION | Connection: %s | Query: %s | Success: %s | Time: %dms",
            LocalDateTime.now().format(timestampFormatter),
            connectionName,
            sanitizedQuery,
            success,
            executionTimeMs);
        writeAuditEntry(entry);
    }
    
    /**
     * Logs a data export
     */
    public static void logDataExport(String connectionName, String format, int rowCount, String filePath) {
        String entry = String.format("[%s] DATA_EXPORT | Connection: %s | Format: %s | Rows: %d | File: %s",
            LocalDateTime.now().format(timestampFormatter),
            connectionName,
            format,
            rowCount,
            filePath);
        writeAuditEntry(entry);
    }
    
    /**
     * Logs a security validation failure
     */
    public static void logSecurityViolation(String connectionName, String query, String reason) {
        // Only the whitespace is collapsed here, so the full query length is kept.
        String sanitizedQuery = query.replaceAll("\\s+", " ").trim();
        String entry = String.format("[%s] SECURITY_VIOLATION | Connection: %s | Query: %s | Reason: %s",
            LocalDateTime.now().format(timestampFormatter),
            connectionName,
            sanitizedQuery,
            reason);
        writeAuditEntry(entry);
        // The entry also reaches the logger at info inside writeAuditEntry, so it appears there at
        // both levels.
        logger.warn(entry);
    }
    
    /**
     * Writes an audit entry to the audit log file
     */
    private static void writeAuditEntry(String entry) {
        try {
            // CREATE with APPEND makes the file on first use and otherwise adds to its end; with
            // no charset given, the text is written as UTF-8.
            Files.writeString(
                auditLogPath,
                entry + System.lineSeparator(),
                StandardOpenOption.CREATE,
                StandardOpenOption.APPEND
            );
            // Reached only after the file write succeeds.
            logger.info(entry);
        } catch (IOException e) {
            logger.error("Failed to write to audit log", e);
        }
    }
    
    /**
     * Gets the path to the audit log file
     */
    public static Path getAuditLogPath() {
        return auditLogPath;
    }
}
