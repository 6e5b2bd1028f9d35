package com.valnonix.querytool.util;

import java.util.regex.Pattern;

/**
 * Security filter for sanitizing sensitive information in logs and error messages.
 * 
 * Redacts values of key/value pairs whose key looks like a password, secret,
 * token, key or authorization entry.
 * 
 * Usage: Apply this filter before logging any user-controlled or sensitive data
 */
public class LoggingSecurityFilter {
    
    /**
     * Pattern to match sensitive key/value pairs in strings. The key may be quoted, as in JSON, and
     * a quoted value is matched up to its closing quote.
     */
    private static final Pattern SENSITIVE_PATTERN = 
        Pattern.compile("(password|pwd|passwd|secret|token|key|apikey|api_key|auth|authorization)[\"']?\\s*[:=]\\s*(\"[^\"]*\"|'[^']*'|[^\\s,;\"']+)", 
                       Pattern.CASE_INSENSITIVE);
    
    /**
     * Sanitizes a string by redacting sensitive information.
     * 
     * @param input The input string to sanitize
     * @return Sanitized string with sensitive info redacted
     */
    public static String sanitize(String input) {
        if (input == null) {
            return null;
        }
        return SENSITIVE_PATTERN.matcher(input).replaceAll("$1=***REDACTED***");
    }
    
    /**
     * Checks if a string contains potentially sensitive information.
     * 
     * @param input The input string to check
     * @return true if sensitive data patterns are detected
     */
    public static boolean containsSensitiveData(String input) {
        if (input == null) {
            return false;
        }
        return SENSITIVE_PATTERN.matcher(input).find();
    }
    
    /**
     * Sanitizes an exception message and its chain.
     * Removes sensitive information from nested exceptions.
     * 
     * @param e The exception to sanitize
     * @return Sanitized exception message
     */
    public static String sanitizeException(Throwable e) {
        if (e == null) {
            return null;
        }
        
        StringBuilder sb = new StringBuilder();
        sb.append(sanitize(e.getMessage()));
        
        Throwable cause = e.getCause();
        while (cause != null) {
            sb.append(" | Caused by: ").append(sanitize(cause.getMessage()));
            cause = cause.getCause();
        }
        
        return sb.toString();
    }
    
    private LoggingSecurityFilter() {
        throw new UnsupportedOperationException("Utility class cannot be instantiated");
    }
}
