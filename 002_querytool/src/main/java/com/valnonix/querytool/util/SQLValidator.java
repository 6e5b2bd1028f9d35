package com.valnonix.querytool.util;

import java.util.regex.Pattern;

/**
 * Validates SQL queries to ensure only SELECT statements are executed
 */
public class SQLValidator {
    
    // Forbidden SQL keywords that should never appear in SELECT-only queries
    private static final Pattern[] FORBIDDEN_PATTERNS = {
        // INTO covers SELECT ... INTO, which writes its rows into a table or variables
        Pattern.compile("\\b(INSERT|UPDATE|DELETE|MERGE|INTO|DROP|ALTER|CREATE|TRUNCATE|GRANT|REVOKE)\\b", Pattern.CASE_INSENSITIVE),
        Pattern.compile("\\bEXEC(UTE)?\\b", Pattern.CASE_INSENSITIVE),
        Pattern.compile("\\bCALL\\b", Pattern.CASE_INSENSITIVE),
        Pattern.compile("--;", Pattern.CASE_INSENSITIVE),
        Pattern.compile("/\\*.*\\*/", Pattern.CASE_INSENSITIVE), // Block comments
    };

    /** A second statement after a ';', looked for once the string literals are blanked out */
    private static final Pattern SECOND_STATEMENT = Pattern.compile(";\\s*\\S");
    
    public static class ValidationResult {
        private final boolean valid;
        private final String message;
        
        public ValidationResult(boolean valid, String message) {
            this.valid = valid;
            this.message = message;
        }
        
        public boolean isValid() {
            return valid;
        }
        
        public String getMessage() {
            return message;
        }
    }
    
    /**
     * Validates that a query contains only SELECT operations
     */
    public static ValidationResult validate(String query) {
        if (query == null || query.trim().isEmpty()) {
            return new ValidationResult(false, "Query cannot be empty");
        }
        
        String trimmedQuery = query.trim();
        
        // Check for forbidden patterns
        for (Pattern pattern : FORBIDDEN_PATTERNS) {
            if (pattern.matcher(trimmedQuery).find()) {
                return new ValidationResult(false, 
                    "Query contains forbidden operation. Only SELECT queries are allowed.");
            }
        }
        
        // Chained statements are refused whatever their keyword; a ';' inside a literal is no break
        if (SECOND_STATEMENT.matcher(trimmedQuery.replaceAll("'[^']*'", "''")).find()) {
            return new ValidationResult(false, 
                "Query contains forbidden operation. Only SELECT queries are allowed.");
        }
        
        // Must start with SELECT or WITH (for CTEs)
        String upperQuery = trimmedQuery.replaceAll("^\\s*--.*\\n", "").trim().toUpperCase();
        if (!upperQuery.startsWith("SELECT") && !upperQuery.startsWith("WITH")) {
            return new ValidationResult(false, 
                "Query must start with SELECT or WITH (Common Table Expression)");
        }
        
        return new ValidationResult(true, "Query is valid");
    }
}
