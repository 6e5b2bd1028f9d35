/*
 * Writes one small QueryResult to CSV, Excel and JSON files in a JUnit temporary directory, then
 * reads each file back. The shared result has two rows. The first holds a name with a comma,
 * double quotes and a newline, plus a numeric salary. The second has a null salary. Together they
 * check each format's quoting, number typing and handling of nulls. The "Dev" argument is passed
 * to every export, but no test asserts its effect.
 */
package com.valnonix.querytool.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valnonix.querytool.model.QueryResult;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * CSV, Excel and JSON exports of a query result.
 */
class ExportServiceTest {

    /**
     * Injected by JUnit, which gives each test its own directory.
     */
    @TempDir
    Path dir;

    private final ExportService service = new ExportService();

    /**
     * LinkedHashMap keeps the column order NAME then SALARY, which the CSV and Excel checks depend
     * on.
     */
    private static QueryResult result() {
        List<Map<String, Object>> rows = new ArrayList<>();
        Map<String, Object> first = new LinkedHashMap<>();
        first.put("NAME", "Smith, \"Jo\"\nJr");
        first.put("SALARY", 1200);
        rows.add(first);
        Map<String, Object> second = new LinkedHashMap<>();
        second.put("NAME", "Lee");
        second.put("SALARY", null);
        rows.add(second);
        QueryResult result = new QueryResult(List.of("NAME", "SALARY"), List.of("String", "Number"), rows);
        // The total row count is set separately from the row list.
        result.setTotalRowCount(2);
        return result;
    }

    @Test
    void csvQuotesSpecialValuesAndLeavesNullsEmpty() throws Exception {
        Path file = dir.resolve("out.csv");
        service.exportToCSV(result(), file, "Dev");

        // Worked example: the first name is wrapped in quotes with each inner quote doubled,
        // giving "Smith, ""Jo"" then a newline and Jr". 1200 is written as it is, the null salary
        // leaves nothing after the comma, and every line ends with \n.
        assertEquals("NAME,SALARY\n\"Smith, \"\"Jo\"\"\nJr\",1200\nLee,\n", Files.readString(file));
    }

    @Test
    void excelWritesHeaderAndNumbersAsNumbers() throws Exception {
        Path file = dir.resolve("out.xlsx");
        service.exportToExcel(result(), file, "Dev");

        try (XSSFWorkbook workbook = new XSSFWorkbook(new FileInputStream(file.toFile()))) {
            Sheet sheet = workbook.getSheetAt(0);
            assertEquals("NAME", sheet.getRow(0).getCell(0).getStringCellValue());
            assertEquals("SALARY", sheet.getRow(0).getCell(1).getStringCellValue());
            Row row = sheet.getRow(1);
            // The integer 1200 becomes a numeric cell that reads back as 1200.0, not as text.
            assertEquals(CellType.NUMERIC, row.getCell(1).getCellType());
            assertEquals(1200.0, row.getCell(1).getNumericCellValue());
            // The null salary in the second data row becomes a blank cell.
            assertEquals(CellType.BLANK, sheet.getRow(2).getCell(1).getCellType());
        }
    }

    @Test
    void jsonWrapsRowsInData() throws Exception {
        Path file = dir.resolve("out.json");
        service.exportToJSON(result(), file, "Dev");

        // The rows sit in an array under the top-level "Data" key.
        JsonNode data = new ObjectMapper().readTree(file.toFile()).get("Data");
        assertEquals(2, data.size());
        assertEquals(1200, data.get(0).get("SALARY").asInt());
        assertEquals("Lee", data.get(1).get("NAME").asText());
        // A null is written as JSON null, not left out and not written as an empty string.
        assertEquals(true, data.get(1).get("SALARY").isNull());
    }
}
