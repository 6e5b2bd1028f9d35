package com.valnonix.querytool.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Result of one query: column names in order, their data types, and one map per row from column
 * name to value (null for a SQL NULL).
 */
public class QueryResult {

    private final List<String> columnNames;
    private final List<String> dataTypes;
    private final List<Map<String, Object>> rows = new ArrayList<>();
    private long executionTimeMs;
    private int totalRowCount;

    /**
     * Copies each row into a map of objects, keeping column order and null values, so rows built
     * with string values can be read by the editor and the exports.
     */
    public QueryResult(List<String> columnNames, List<String> dataTypes, List<? extends Map<String, ?>> rows) {
        this.columnNames = columnNames;
        this.dataTypes = dataTypes;
        for (Map<String, ?> row : rows) {
            this.rows.add(new LinkedHashMap<>(row));
        }
    }

    public List<String> getColumnNames() { return columnNames; }

    public List<Map<String, Object>> getRows() { return rows; }

    public long getExecutionTimeMs() { return executionTimeMs; }
    public void setExecutionTimeMs(long executionTimeMs) { this.executionTimeMs = executionTimeMs; }

    public int getTotalRowCount() { return totalRowCount; }
    public void setTotalRowCount(int totalRowCount) { this.totalRowCount = totalRowCount; }
}
