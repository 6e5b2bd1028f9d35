package com.valnonix.querytool.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.valnonix.querytool.model.QueryResult;
import com.valnonix.querytool.util.AuditLogger;

import java.io.FileOutputStream;
import java.io.FileWriter;
import java.nio.file.Path;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service for exporting QueryResult data to various file formats.
 * Supports Excel (.xlsx), CSV (.csv), and JSON (.json) formats.
 */
public class ExportService {
    
    private static final Logger logger = LoggerFactory.getLogger(ExportService.class);
    
    private final ObjectMapper objectMapper;
    
    public ExportService() {
        this.objectMapper = new ObjectMapper();
        this.objectMapper.enable(SerializationFeature.INDENT_OUTPUT);
    }
    
    /**
     * Export QueryResult to CSV format.
     * 
     * @param result The query result to export
     * @param filePath The destination file path
     * @param username The username performing the export (for audit logging)
     */
    @SneakyThrows
    public void exportToCSV(QueryResult result, Path filePath, String username) {
        logger.info("Exporting to CSV: {}", filePath);
        
        // An existing file at this path is overwritten.
        try (FileWriter writer = new FileWriter(filePath.toFile())) {
            // Write header, its names escaped as the values below are
            writer.write(result.getColumnNames().stream()
                    .map(ExportService::escapeCsv)
                    .collect(Collectors.joining(",")));
            writer.write("\n");
            
            // Write data rows
            for (Map<String, Object> row : result.getRows()) {
                StringBuilder line = new StringBuilder();
                for (int i = 0; i < result.getColumnNames().size(); i++) {
                    String columnName = result.getColumnNames().get(i);
                    Object value = row.get(columnName);
                    
                    if (i > 0) {
                        line.append(",");
                    }
                    
                    // Handle null values and escape special characters
                    if (value != null) {
                        line.append(escapeCsv(value.toString()));
                    }
                }
                writer.write(line.toString());
                writer.write("\n");
            }
        }
        
        // Log the export event
        AuditLogger.logDataExport(username, "CSV", result.getTotalRowCount(), filePath.toString());
        logger.info("CSV export completed: {} rows", result.getTotalRowCount());
    }
    
    /**
     * Quotes a field containing commas, quotes, or newlines, doubling its quotes; others stay as
     * they are.
     */
    private static String escapeCsv(String field) {
        if (field.contains(",") || field.contains("\"") || field.contains("\n")) {
            return "\"" + field.replace("\"", "\"\"") + "\"";
        }
        return field;
    }
    
    /**
     * Export QueryResult to Excel format.
     * 
     * @param result The query result to export
     * @param filePath The destination file path
     * @param username The username performing the export (for audit logging)
     */
    @SneakyThrows
    public void exportToExcel(QueryResult result, Path filePath, String username) {
        logger.info("Exporting to Excel: {}", filePath);
        
        try (Workbook workbook = new XSSFWorkbook()) {
            Sheet sheet = workbook.createSheet("Query Results");
            
            // Create header style
            CellStyle headerStyle = workbook.createCellStyle();
            Font headerFont = workbook.createFont();
            headerFont.setBold(true);
            headerStyle.setFont(headerFont);
            headerStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
            headerStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            
            // Write header row
            Row headerRow = sheet.createRow(0);
            for (int i = 0; i < result.getColumnNames().size(); i++) {
                Cell cell = headerRow.createCell(i);
                cell.setCellValue(result.getColumnNames().get(i));
                cell.setCellStyle(headerStyle);
            }
            
            // Write data rows
            int rowNum = 1;
            for (Map<String, Object> data : result.getRows()) {
                Row row = sheet.createRow(rowNum++);
                for (int i = 0; i < result.getColumnNames().size(); i++) {
                    String columnName = result.getColumnNames().get(i);
                    Object value = data.get(columnName);
                    Cell cell = row.createCell(i);

                    if (value != null) {
                        // Handle numeric values
                        if (value instanceof Number) {
                            // Numbers are stored as double, so longs above 2^53 lose precision;
                            // 9007199254740993 becomes 9007199254740992.
                            cell.setCellValue(((Number) value).doubleValue());
                        } else {
                            cell.setCellValue(value.toString());
                        }
                    }
                }
            }
            
            // Auto-size columns for readability
            for (int i = 0; i < result.getColumnNames().size(); i++) {
                // Sizing runs after all rows exist so widths cover every value. Its cost grows
                // with the row count.
                sheet.autoSizeColumn(i);
            }
            
            // Write to file
            try (FileOutputStream outputStream = new FileOutputStream(filePath.toFile())) {
                workbook.write(outputStream);
            }
        }
        
        // Log the export event
        AuditLogger.logDataExport(username, "Excel", result.getTotalRowCount(), filePath.toString());
        logger.info("Excel export completed: {} rows", result.getTotalRowCount());
    }
    
    /**
     * Export QueryResult to JSON format.
     * 
     * @param result The query result to export
     * @param filePath The destination file path
     * @param username The username performing the export (for audit logging)
     */
    @SneakyThrows
    public void exportToJSON(QueryResult result, Path filePath, String username) {
        logger.info("Exporting to JSON: {}", filePath);
        
        // Convert to a wrapper structure for JSON export
        var jsonData = Map.of("Data", result.getRows());
        
        objectMapper.writeValue(filePath.toFile(), jsonData);
        
        // Log the export event
        AuditLogger.logDataExport(username, "JSON", result.getTotalRowCount(), filePath.toString());
        logger.info("JSON export completed: {} rows", result.getTotalRowCount());
    }
}
