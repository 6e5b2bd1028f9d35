/*
 * STAND-IN for runs and tests on this machine; not the real server. It plays BI Publisher's
 * ExternalReportWSSService (SOAP 1.2, HTTP Basic auth) over an in-memory H2 database in Oracle
 * mode that holds a small sample schema (standin-schema.sql).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.h2.api.ErrorCode;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * getReportParameters lists the parameters of a held report's data model; runReport runs the
 * p_sql parameter, at most p_rows rows, and answers the rows as the RunSQL data model does: a
 * ROWSET of ROW elements, XML-escaped in the RESULT column of DATA_DS/G_1.
 */
final class ReportServiceStandIn implements HttpHandler {

    private static final String SOAP12 = "http://www.w3.org/2003/05/soap-envelope";
    private static final Pattern DATA_MODEL = Pattern.compile("<dataModel\\s+url=\"([^\"]+)\"");
    private static final Pattern PARAMETER = Pattern.compile("<parameter\\s+name=\"([^\"]+)\"");
    /** The Oracle errors that H2's stand for, as a server on an Oracle database words them. */
    private static final Map<Integer, String> ORACLE_ERRORS = Map.of(
            ErrorCode.TABLE_OR_VIEW_NOT_FOUND_1, "ORA-00942: table or view does not exist",
            ErrorCode.TABLE_OR_VIEW_NOT_FOUND_WITH_CANDIDATES_2, "ORA-00942: table or view does not exist",
            ErrorCode.TABLE_OR_VIEW_NOT_FOUND_DATABASE_EMPTY_1, "ORA-00942: table or view does not exist",
            ErrorCode.COLUMN_NOT_FOUND_1, "ORA-00904: invalid identifier",
            ErrorCode.SYNTAX_ERROR_1, "ORA-00900: invalid SQL statement",
            ErrorCode.SYNTAX_ERROR_2, "ORA-00900: invalid SQL statement",
            ErrorCode.DIVISION_BY_ZERO_1, "ORA-01476: divisor is equal to zero");

    private final StandInServer server;
    private final CatalogStandIn catalog;
    private final Connection database;

    ReportServiceStandIn(StandInServer server, CatalogStandIn catalog) throws SQLException {
        this.server = server;
        this.catalog = catalog;
        database = DriverManager.getConnection("jdbc:h2:mem:standin-" + UUID.randomUUID() + ";MODE=Oracle");
        try (Statement statement = database.createStatement()) {
            statement.execute("RUNSCRIPT FROM 'classpath:/standin-schema.sql'");
        }
    }

    void close() {
        try {
            database.close();
        } catch (SQLException e) {
            // The in-memory database goes with the run anyway.
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String[] credentials = StandInServer.basicCredentials(exchange);
        if (credentials == null || !server.authenticates(credentials[0], credentials[1])) {
            exchange.getRequestBody().readAllBytes();
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"xmlpserver\"");
            StandInServer.send(exchange, 401, "text/plain", "");
            return;
        }
        String answer;
        try {
            Element operation = StandInServer.operation(StandInServer.parse(exchange.getRequestBody()));
            String reportPath = StandInServer.text(operation, "reportAbsolutePath");
            String report = catalog.objectText(reportPath);
            if (report == null) {
                throw new IllegalArgumentException("Report not found: " + reportPath);
            }
            Matcher dataModelPath = DATA_MODEL.matcher(report);
            String dataModel = dataModelPath.find() ? catalog.objectText(dataModelPath.group(1)) : null;
            if (dataModel == null) {
                throw new IllegalArgumentException("Data model of " + reportPath + " not found");
            }
            answer = switch (operation.getLocalName()) {
                // In this stub, each parameter gives only its name, scraped from the data model
                // text by a regular expression, unlike the real service, whose items also carry
                // fields such as the data type and default values.
                case "getReportParameters" -> parameters(dataModel);
                // In this stub, runReport executes the p_sql value directly and always answers
                // XML, whatever format the request asks for. The real server runs the report's own
                // data model and renders the requested format. The data model found above serves
                // here only to check that it exists.
                case "runReport" -> runReport(operation);
                default -> throw new IllegalArgumentException("Unknown operation " + operation.getLocalName());
            };
        } catch (Exception e) {
            StandInServer.send(exchange, 500, "application/soap+xml; charset=utf-8", envelope("<env:Fault><env:Code><env:Value>env:Receiver"
                    + "</env:Value></env:Code><env:Reason><env:Text xml:lang=\"en\">" + StandInServer.escape(String.valueOf(e.getMessage()))
                    + "</env:Text></env:Reason></env:Fault>"));
            return;
        }
        StandInServer.send(exchange, 200, "application/soap+xml; charset=utf-8", envelope(answer));
    }

    private static String parameters(String dataModel) {
        StringBuilder items = new StringBuilder();
        Matcher parameter = PARAMETER.matcher(dataModel);
        while (parameter.find()) {
            items.append("<ns2:item><ns2:name>").append(parameter.group(1)).append("</ns2:name></ns2:item>");
        }
        return "<ns2:getReportParametersResponse xmlns:ns2=\"http://xmlns.oracle.com/oxp/service/PublicReportService\">"
                + "<ns2:getReportParametersReturn>" + items + "</ns2:getReportParametersReturn></ns2:getReportParametersResponse>";
    }

    /**
     * Runs p_sql with at most p_rows rows; a SQL error becomes the fault's text, led by its Oracle
     * error where ORACLE_ERRORS knows one.
     */
    private String runReport(Element operation) throws SQLException {
        Map<String, String> parameters = new HashMap<>();
        NodeList names = operation.getElementsByTagNameNS("*", "name");
        for (int i = 0; i < names.getLength(); i++) {
            // Each parameter is an item holding its name and its values (one item here).
            parameters.put(names.item(i).getTextContent(), StandInServer.text((Element) names.item(i).getParentNode(), "values"));
        }
        StringBuilder rowset = new StringBuilder(
                "<?xml version=\"1.0\"?>\n<ROWSET xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\n");
        synchronized (database) {
            try (Statement statement = database.createStatement()) {
                statement.setMaxRows(Integer.parseInt(parameters.getOrDefault("p_rows", "500").trim()));
                try (ResultSet rows = statement.executeQuery(parameters.get("p_sql"))) {
                    ResultSetMetaData columns = rows.getMetaData();
                    while (rows.next()) {
                        rowset.append(" <ROW>\n");
                        for (int i = 1; i <= columns.getColumnCount(); i++) {
                            String tag = columns.getColumnLabel(i);
                            String value = rows.getString(i);
                            rowset.append("  <").append(tag).append(value == null ? " xsi:nil=\"true\"/>"
                                    : ">" + StandInServer.escape(value) + "</" + tag + ">").append('\n');
                        }
                        rowset.append(" </ROW>\n");
                    }
                }
            } catch (SQLException e) {
                // In this stub, a mapped H2 error keeps H2's own message after the Oracle line,
                // and an unmapped one carries no Oracle code at all. On a real server over an
                // Oracle database, the errors are Oracle's own.
                String oracle = ORACLE_ERRORS.get(e.getErrorCode());
                throw oracle == null ? e : new SQLException(oracle + "\n" + e.getMessage(), e);
            }
        }
        rowset.append("</ROWSET>\n");
        String data = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<DATA_DS><G_1><RESULT>"
                + StandInServer.escape(rowset.toString()) + "</RESULT></G_1></DATA_DS>";
        return "<ns2:runReportResponse xmlns:ns2=\"http://xmlns.oracle.com/oxp/service/PublicReportService\"><ns2:runReportReturn>"
                + "<ns2:reportBytes>" + Base64.getEncoder().encodeToString(data.getBytes(StandardCharsets.UTF_8))
                + "</ns2:reportBytes><ns2:reportContentType>text/xml</ns2:reportContentType></ns2:runReportReturn></ns2:runReportResponse>";
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><env:Envelope xmlns:env=\"" + SOAP12 + "\"><env:Body>"
                + body + "</env:Body></env:Envelope>";
    }
}
