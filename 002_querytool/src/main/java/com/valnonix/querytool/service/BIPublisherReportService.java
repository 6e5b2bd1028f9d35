/*
 * Runs a SQL query through a remote report service over SOAP and turns the returned report XML
 * into a QueryResult. executeQuery checks its arguments and gets the password from
 * ConnectionService. It strips comments and collapses whitespace outside string literals, then
 * places the report path, row limit and SQL as escaped parameters in a SOAP 1.2 envelope.
 * sendSoapRequest posts that envelope with Basic authentication and returns the response text;
 * executeQuery then cuts out the base64 reportBytes, decodes them and hands the XML to
 * parseQueryResult, which scans RESULT, ROWSET and ROW elements by plain string search. The only
 * field is the injected ConnectionService, and every failure except IllegalArgumentException
 * reaches the caller as a RuntimeException carrying its cause.
 */
package com.valnonix.querytool.service;

import com.valnonix.querytool.model.Connection;
import com.valnonix.querytool.model.QueryResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no per-call state, so one instance can serve many queries; each call builds its own
 * request, HTTP connection and result lists.
 */
public class BIPublisherReportService {

    private static final Logger logger =
            LoggerFactory.getLogger(BIPublisherReportService.class);

    /**
     * Used only to obtain the decrypted password of the connection passed to executeQuery.
     */
    private final ConnectionService connectionService;

    public BIPublisherReportService(ConnectionService connectionService) {
        this.connectionService = connectionService;
    }

    /**
     * Returns every column as text with data type "String". The execution time covers everything
     * from argument checking to the end of parsing, network round trip included.
     */
    public QueryResult executeQuery(Connection connection, String sql, int maxRows) {

        if (connection == null) {
            throw new IllegalArgumentException("Connection cannot be null");
        }

        if (sql == null || sql.trim().isEmpty()) {
            throw new IllegalArgumentException("SQL query cannot be null or empty");
        }

        if (maxRows <= 0) {
            throw new IllegalArgumentException("Max rows must be greater than 0");
        }

        logger.info("Executing query via BI Publisher RunSQL report");
        logger.debug("Fusion URL: {}", connection.getFusionUrl());
        logger.debug("Username: {}", connection.getUsername());
        logger.debug("Max Rows: {}", maxRows);
        logger.debug("SQL Query length: {} characters", sql.length());

        long startTime = System.currentTimeMillis();

        try {
            // ---------- Decrypt password ----------
            String password = connectionService.getDecryptedPassword(connection);

            // An empty password is treated like a failed decryption, because a Basic auth header
            // built from it could not authenticate the user.
            if (password == null || password.isEmpty()) {
                throw new RuntimeException("Failed to decrypt connection password");
            }

            // ---------- Report path ----------
            String reportPath = "/~" + connection.getUsername() + "/MySQLTool/RunSQL.xdo";
            // The path is formed from the connection's username, so the RunSQL report is looked up
            // in that user's own folder. The username is XML-escaped before it goes into the
            // envelope.
            logger.info("Executing report at path: {}", reportPath);

            // ---------- Sanitize & Normalize SQL Query ----------
            // Remove comments (single-line and multi-line)
            // But preserve comments inside string literals
            String sanitizedSql = sql;
            if (sql != null && !sql.trim().isEmpty()) {
                // A small state machine with three flags, at most one of them true at a time. An
                // open comment is checked first, then an open literal, and only outside both are
                // new quotes or comment starts recognised.
                StringBuilder result = new StringBuilder();
                int index = 0;
                boolean inStringLiteral = false;
                boolean inSingleLineComment = false;
                boolean inMultiLineComment = false;

                while (index < sql.length()) {
                    char currentChar = sql.charAt(index);
                    // The '\0' sentinel at the end of input keeps the two-character checks from
                    // matching past the last character.
                    char nextChar = (index + 1 < sql.length()) ? sql.charAt(index + 1) : '\0';

                    // Check for multi-line comment end
                    if (inMultiLineComment) {
                        if (currentChar == '*' && nextChar == '/') {
                            inMultiLineComment = false;
                            index += 2;
                            continue;
                        }
                        index++;
                        continue;
                    }

                    // Check for single-line comment end (end of line)
                    if (inSingleLineComment) {
                        if (currentChar == '\n' || currentChar == '\r') {
                            inSingleLineComment = false;
                            result.append(' '); // Preserve line break as space
                        }
                        index++;
                        continue;
                    }

                    // Check if we're in a string literal
                    if (inStringLiteral) {
                        result.append(currentChar);
                        if (currentChar == '\'') {
                            // Check for escaped single quote (two single quotes in a row)
                            if (nextChar == '\'') {
                                result.append(nextChar);
                                index += 2;
                                continue;
                            }
                            inStringLiteral = false;
                        }
                        index++;
                        continue;
                    }

                    // Not in string literal or comment - check for comment starts or string start
                    if (currentChar == '\'') {
                        inStringLiteral = true;
                        result.append(currentChar);
                        index++;
                        continue;
                    }

                    // Check for multi-line comment start /*
                    if (currentChar == '/' && nextChar == '*') {
                        inMultiLineComment = true;
                        index += 2;
                        continue;
                    }

                    // Check for single-line comment start --
                    if (currentChar == '-' && nextChar == '-') {
                        // Example: "SELECT 1 -- note\nFROM t" keeps "SELECT 1 ", skips " note",
                        // turns the newline into a space and gives "SELECT 1  FROM t"; the
                        // whitespace pass then leaves "SELECT 1 FROM t".
                        inSingleLineComment = true;
                        index += 2;
                        continue;
                    }

                    // Regular character - append it
                    result.append(currentChar);
                    index++;
                }

                // Normalize line breaks to spaces (preserves query validity)
                // Handle \r\n (Windows), \r (old Mac), and \n (Unix/Linux)
                // Replace any sequence of line breaks and surrounding whitespace with a single space.
                // String literals keep their spaces, tabs and line breaks as written.
                String query = result.toString();
                // Collapse each run of whitespace, line breaks included, into a single space
                query = replaceOutsideLiterals(query, "\\s+", " ");
                // Trim leading and trailing whitespace
                sanitizedSql = query.trim();
            }

            // Example: "SELECT  'a  b'\n  FROM t" becomes "SELECT 'a  b' FROM t". Whitespace
            // inside the literal stays as written and each run outside it becomes one space.
            logger.debug("Sanitized SQL Query: {}", sanitizedSql);

            // ---------- Build SOAP Request - SOAP 1.2 ----------
            String soapRequest = String.format(
                    "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
                            "<soapenv:Envelope xmlns:soapenv=\"http://www.w3.org/2003/05/soap-envelope\" " +
                            "xmlns:pub=\"http://xmlns.oracle.com/oxp/service/PublicReportService\">" +
                            "<soapenv:Header/>" +
                            "<soapenv:Body>" +
                            "<pub:runReport>" +
                            "<pub:reportRequest>" +
                            "<pub:reportAbsolutePath>%s</pub:reportAbsolutePath>" +
                            "<pub:attributeFormat>xml</pub:attributeFormat>" +
                            "<pub:sizeOfDataChunkDownload>-1</pub:sizeOfDataChunkDownload>" +
                            "<pub:parameterNameValues>" +
                            "<pub:item>" +
                            "<pub:name>p_rows</pub:name>" +
                            "<pub:values>" +
                            "<pub:item>%s</pub:item>" +
                            "</pub:values>" +
                            "</pub:item>" +
                            "<pub:item>" +
                            "<pub:name>p_sql</pub:name>" +
                            "<pub:values>" +
                            "<pub:item>%s</pub:item>" +
                            "</pub:values>" +
                            "</pub:item>" +
                            "</pub:parameterNameValues>" +
                            "</pub:reportRequest>" +
                            "</pub:runReport>" +
                            "</soapenv:Body>" +
                            "</soapenv:Envelope>",
                    escapeXml(reportPath),
                    maxRows,
                    escapeXml(sanitizedSql)
            );

            // The path and SQL are escaped because they are placed as element text; an unescaped
            // '<' in "a < b" would break the envelope. maxRows is an int, so %s renders plain
            // decimal digits.
            logger.debug("SOAP Request:\n{}", soapRequest);

            // ---------- Send SOAP Request ----------
            String serviceUrl =
                    connection.getFusionUrl().replaceAll("/+$", "")
                            + "/xmlpserver/services/ExternalReportWSSService";

            // Trailing slashes are stripped from the base URL before the service path is appended,
            // so a base ending in "/" or "//" still joins with a single slash.
            logger.info("Sending report execution request to: {}", serviceUrl);
            logger.debug("Selected Report Path: {}", reportPath);

            // Times only the HTTP exchange inside sendSoapRequest; startTime keeps measuring the
            // whole call.
            long triggerStart = System.currentTimeMillis();

            String triggerResponse = sendSoapRequest(
                    serviceUrl,
                    soapRequest,
                    connection.getUsername(),
                    password
            );

            long triggerEnd = System.currentTimeMillis();
            logger.debug("SOAP response time: {} ms",
                    (triggerEnd - triggerStart));

            long mapStart = System.currentTimeMillis();

            logger.debug("Parsing report response");

            // Check for SOAP faults or errors
            if (triggerResponse.contains("soap:Fault") || triggerResponse.contains("faultstring")) {
                // sendSoapRequest throws on any non-2xx status, so a fault reaching this point
                // came with a success code. When no plain <faultstring> element is present, a
                // generic message is used instead.
                String faultString = extractBetween(triggerResponse, "<faultstring>", "</faultstring>");
                if (faultString == null) faultString = "Unknown SOAP fault";
                logger.error("SOAP fault: {}", faultString);
                throw new RuntimeException("Report execution failed: " + faultString);
            }

            // Extract report bytes from response - less strict validation
            String base64Encoded = extractBetween(triggerResponse, ":reportBytes>", "</");

            // Fallback pattern if the first one doesn't work
            if (base64Encoded == null) {
                // The first search matches a namespace-prefixed element such as
                // "<ns2:reportBytes>" and ends at the next closing tag; this fallback covers an
                // unprefixed element.
                base64Encoded = extractBetween(triggerResponse, "<reportBytes>", "</reportBytes>");
            }

            // A response without report bytes is logged with its first 1000 characters at most, so
            // a large body does not flood the log.
            if (base64Encoded == null) {
                logger.error("No reportBytes found in response");
                logger.debug("Response preview: {}",
                        triggerResponse.substring(0, Math.min(1000, triggerResponse.length())));
                throw new RuntimeException("Invalid report response - no data found");
            }

            logger.debug("Extracted Base64 data length: {} characters", base64Encoded.length());

            // ---------- Decode Report Content ----------
            byte[] decodedBytes = Base64.getDecoder().decode(base64Encoded.trim());
            // The basic Base64 decoder is used after trimming only the ends; a malformed payload
            // makes decode throw IllegalArgumentException, which the first catch below rethrows
            // without wrapping.
            String decodedString = new String(decodedBytes, StandardCharsets.UTF_8);

            logger.debug("Decoded XML data length: {} bytes", decodedString.length());
            logger.debug("XML data preview: {}",
                    decodedString.substring(0, Math.min(500, decodedString.length())));

            // ---------- Parse Results ----------
            QueryResult result = parseQueryResult(decodedString, startTime);
            // mapStart to mapEnd covers decoding and parsing, separate from the SOAP round trip.
            long mapEnd = System.currentTimeMillis();
            logger.debug("XML parsing time: {} ms",
                    (mapEnd - mapStart));

            // The reported time comes from parseQueryResult, which measures from startTime, so it
            // includes password lookup and the network exchange.
            logger.info("Query execution completed successfully in {} ms", result.getExecutionTimeMs());

            return result;

        } catch (IllegalArgumentException e) {
            // Argument errors pass through unchanged so callers can tell bad input from execution
            // failures. Any IllegalArgumentException raised inside the try, such as one from
            // URI.create or Base64 decoding, takes this path too.
            throw e;
        } catch (Exception e) {
            // Everything else, including RuntimeExceptions already thrown above, is wrapped once
            // more, so messages read "Query execution failed: " followed by the inner message.
            logger.error("Query execution failed: {}", e.getMessage(), e);
            throw new RuntimeException("Query execution failed: " + e.getMessage(), e);
        }
    }

    /**
     * Posts one SOAP 1.2 message and returns the response body as UTF-8 text. A non-2xx status
     * becomes an IOException with a status-specific hint, except a 500 that carries a readable
     * fault message, which becomes a RuntimeException holding just that message.
     */
    private static String sendSoapRequest(
            String serviceUrl,
            String soapMessage,
            String username,
            String password
    ) throws IOException {

        // URI.create throws IllegalArgumentException for a malformed URL before any connection is
        // opened.
        URL url = URI.create(serviceUrl).toURL();
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();

        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setDoInput(true);
            // 300000 ms is five minutes, for both connecting and waiting on data; long-running
            // queries rely on the read timeout.
            connection.setConnectTimeout(300000); // 5 minute timeout
            connection.setReadTimeout(300000); // 5 minute timeout

            // SOAP 1.2 Content-Type
            connection.setRequestProperty("Content-Type",
                    "application/soap+xml; charset=utf-8");

            // Set SOAPAction header
            connection.setRequestProperty("SOAPAction", "");

            // Basic Auth
            String auth = username + ":" + password;
            // Basic credentials are "username:password" in UTF-8, base64-encoded; a colon in the
            // username would shift the split point on the server.
            String authHeader = "Basic " +
                    Base64.getEncoder().encodeToString(
                            auth.getBytes(StandardCharsets.UTF_8)
                    );
            connection.setRequestProperty("Authorization", authHeader);

            // Write request body
            logger.debug("Sending SOAP request, size: {} bytes", soapMessage.length());
            // try-with-resources closes the output stream after writing, which completes the
            // request body before the status is read.
            try (OutputStream os = connection.getOutputStream()) {
                byte[] requestBytes = soapMessage.getBytes(StandardCharsets.UTF_8);
                os.write(requestBytes, 0, requestBytes.length);
            }

            // Reading the status code sends the request and waits for the response headers, so
            // connect and read timeouts surface from here.
            int responseCode = connection.getResponseCode();
            String responseMessage = connection.getResponseMessage();

            logger.info("SOAP response code: {} - {}", responseCode, responseMessage);

            // Handle error responses explicitly
            if (responseCode < 200 || responseCode >= 300) {
                // A failed request with no error body can still have a null error stream; that
                // case gets its own message.
                InputStream errorStream = connection.getErrorStream();
                if (errorStream == null) {
                    throw new IOException(
                            String.format("No response from server. HTTP %d - %s", responseCode, responseMessage)
                    );
                }

                // Handle GZIP compression if present
                if ("gzip".equalsIgnoreCase(connection.getHeaderField("Content-Encoding"))) {
                    logger.debug("Error response is GZIP compressed, decompressing...");
                    // The Content-Encoding header is checked by hand because gzip bodies arrive
                    // compressed.
                    errorStream = new GZIPInputStream(errorStream);
                }

                // The whole error body is read into memory in 8 KB chunks before any parsing.
                ByteArrayOutputStream errorBaos = new ByteArrayOutputStream();
                byte[] errorBuffer = new byte[8192];
                int errorBytesRead;
                while ((errorBytesRead = errorStream.read(errorBuffer)) != -1) {
                    errorBaos.write(errorBuffer, 0, errorBytesRead);
                }

                String responseText = errorBaos.toString(StandardCharsets.UTF_8.name());
                logger.debug("Error response length: {} bytes", responseText.length());

                if (logger.isDebugEnabled()) {
                    logger.debug("Full error response:\n{}", responseText);
                }

                // Candidate sources are tried in order and the first non-empty one wins: env:Text,
                // any prefixed :Text, faultstring, prefixed :faultstring, then detail.
                String errorMessage = null;

                // Check for SOAP env:Text or ns0:Text in error response
                if (responseText != null && !responseText.isEmpty()) {
                    // Try to extract text from various SOAP fault elements
                    String text = extractBetween(responseText, "<env:Text", "</env:Text>");
                    // Because the start marker omits '>', any attributes are captured. Example:
                    // <env:Text xml:lang="en">Bad SQL</env:Text> yields " xml:lang=\"en\">Bad
                    // SQL", and cutting after '>' leaves "Bad SQL".
                    if (text != null && !text.isEmpty()) {
                        // Remove XML attributes if present
                        int textEndTag = text.indexOf('>');
                        if (textEndTag > 0) {
                            text = text.substring(textEndTag + 1);
                        }
                        errorMessage = text.trim();
                    } else {
                        // Matches any namespace prefix, such as ns0:Text, and ends at the next
                        // closing tag.
                        text = extractBetween(responseText, ":Text", "</");
                        if (text != null && !text.isEmpty()) {
                            // Remove XML attributes if present
                            int textEndTag = text.indexOf('>');
                            if (textEndTag > 0) {
                                text = text.substring(textEndTag + 1);
                            }
                            errorMessage = text.trim();
                        } else {
                            // Try faultstring as fallback
                            String faultstring = extractBetween(responseText, "<faultstring>", "</faultstring>");
                            if (faultstring != null && !faultstring.isEmpty()) {
                                errorMessage = faultstring.trim();
                            } else {
                                // Try any tag with faultstring
                                faultstring = extractBetween(responseText, ":faultstring>", "</");
                                // Catches a faultstring element written with a namespace prefix.
                                if (faultstring != null && !faultstring.isEmpty()) {
                                    errorMessage = faultstring.trim();
                                } else {
                                    // Try detail element
                                    String detail = extractBetween(responseText, "<detail>", "</detail>");
                                    // Last resort: the raw inner text of an unprefixed detail
                                    // element, child markup included.
                                    if (detail != null && !detail.isEmpty()) {
                                        errorMessage = detail.trim();
                                    }
                                }
                            }
                        }
                    }
                }

                // Maps common statuses to a hint for the user. Any status not listed, including
                // other 4xx and 5xx codes, gets the generic text.
                String contextMessage = switch (responseCode) {
                    case 401 -> "Authentication failed. Please check username and password.";
                    case 403 -> "Access forbidden. User may not have permission to access BI Publisher.";
                    case 404 -> "Service not found. Please verify the Fusion URL and BI Publisher service path.";
                    // Throwing here leaves the switch and the method at once. The RuntimeException
                    // is not caught by the IOException-specific handlers below, although finally
                    // still disconnects.
                    case 500 -> {
                        // For 500 errors, if we have a specific error message from the fault, use that as the primary message
                        if (errorMessage != null && !errorMessage.isEmpty()) {
                            // Throw RuntimeException with just the error message
                            throw new RuntimeException(errorMessage);
                        }
                        // A 500 without an extractable message falls back to this generic hint and
                        // the IOException below.
                        yield "Internal server error. Check BI Publisher logs for details.";
                    }
                    case 503 -> "Service unavailable. The server may be down or overloaded.";
                    default -> "HTTP error occurred.";
                };

                // The final message has the form "HTTP 401 - Unauthorized: Authentication
                // failed...", with the server's reason phrase in the middle.
                logger.error("HTTP {} - {}: {}", responseCode, responseMessage, contextMessage);
                throw new IOException(
                        String.format("HTTP %d - %s: %s", responseCode, responseMessage, contextMessage)
                );
            }

            // Success response
            InputStream inputStream = connection.getInputStream();
            // A defensive check so a missing body yields a clear IOException.
            if (inputStream == null) {
                throw new IOException(
                        String.format("No response from server. HTTP %d - %s", responseCode, responseMessage)
                );
            }

            // Handle GZIP compression if present
            String contentEncoding = connection.getHeaderField("Content-Encoding");
            // A success body is decompressed the same way as an error body when the server marks
            // it gzip.
            if ("gzip".equalsIgnoreCase(contentEncoding)) {
                logger.debug("Response is GZIP compressed, decompressing...");
                inputStream = new GZIPInputStream(inputStream);
            }

            // Read response content - use ByteArrayOutputStream to handle binary/compressed data
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The full response is buffered, so memory use grows with the size of the report.
            byte[] buffer = new byte[8192];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                baos.write(buffer, 0, bytesRead);
            }

            // Decoded as UTF-8 to match the request's declared charset.
            String responseText = baos.toString(StandardCharsets.UTF_8.name());
            logger.debug("SOAP response length: {} bytes", responseText.length());

            // The full body is logged only at trace level, since it can be very large.
            if (logger.isTraceEnabled()) {
                logger.trace("Full SOAP Response:\n{}", responseText);
            }

            return responseText;

        } catch (SocketTimeoutException e) {
            // Both connect and read timeouts end up here; the logged figure is the configured
            // limit, not the time actually spent.
            logger.error("Request timed out after {} ms", 300000);
            throw new IOException("Request timed out. The query may be taking too long to execute.", e);
        } catch (UnknownHostException e) {
            // Only DNS failures are translated. Other IOExceptions, such as refused connections,
            // propagate with their own messages.
            logger.error("Unknown host: {}", serviceUrl);
            throw new IOException("Cannot connect to server. Please check the Fusion URL.", e);
        } finally {
            // Runs on success, on IOException and on the 500 RuntimeException alike, releasing the
            // connection every time.
            connection.disconnect();
        }
    }

    /**
     * Expects the report XML to hold an escaped ROWSET document inside a RESULT element. Column
     * names come from the first ROW only, and each row becomes a map from column name to text, or
     * null.
     */
    private static QueryResult parseQueryResult(String xmlData, long startTime) {
        // rows and columns are filled inside the try but read after it, so they are declared
        // outside.
        List<Map<String, String>> rows = new ArrayList<>();
        List<String> columns = new ArrayList<>();

        try {
            // Extract RESULT content
            String resultContent = extractBetween(xmlData, "<RESULT>", "</RESULT>");

            // A report without a RESULT element is treated as a valid empty result rather than an
            // error, with zero columns and zero rows.
            if (resultContent == null) {
                logger.warn("No RESULT tag found in response - treating as empty result set");
                QueryResult emptyResult = new QueryResult(
                        new ArrayList<>(),
                        new ArrayList<>(),
                        new ArrayList<>()
                );
                emptyResult.setExecutionTimeMs(System.currentTimeMillis() - startTime);
                emptyResult.setTotalRowCount(0);
                return emptyResult;
            }

            // Decode XML entities
            String decodedXml = resultContent == null ? "" : unescapeXml(resultContent);

            // The RESULT text arrives XML-escaped, and one unescape pass turns it back into ROWSET
            // markup.
            logger.debug("Decoded RESULT content length: {} bytes", decodedXml.length());
            logger.debug("Decoded content preview: {}", decodedXml.substring(0, Math.min(500, decodedXml.length())));

            // Check if we have a ROWSET
            if (!decodedXml.contains("<ROWSET")) {
                // RESULT present but lacking a ROWSET is an error. The catch below wraps it as
                // "Failed to parse query results: ...", and executeQuery wraps it again.
                logger.error("No ROWSET found in decoded content");
                throw new RuntimeException("Invalid report response - no ROWSET found");
            }

            // Find all ROW elements
            int startIdx = decodedXml.indexOf("<ROW>");
            // Only a bare "<ROW>" open tag is searched for. If either the first open or close tag
            // is missing, the result counts as empty.
            int endIdx = decodedXml.indexOf("</ROW>");

            if (startIdx == -1 || endIdx == -1) {
                logger.warn("No rows found in result set");
                QueryResult emptyResult = new QueryResult(
                        new ArrayList<>(),
                        new ArrayList<>(),
                        new ArrayList<>()
                );
                emptyResult.setExecutionTimeMs(System.currentTimeMillis() - startTime);
                emptyResult.setTotalRowCount(0);
                return emptyResult;
            }

            // Extract column names from first row
            String firstRow = decodedXml.substring(startIdx, endIdx + 6);

            // Walks each tag of the first row up to its "</ROW>", skipping closing tags and the
            // ROW tag, so opening tags of column elements become column names in order.
            int idx = 0;
            while (idx < firstRow.length()) {
                int tagStart = firstRow.indexOf('<', idx);
                // Tags at or after the first "</ROW>" end the scan.
                if (tagStart == -1 || tagStart >= firstRow.indexOf("</ROW>")) break;

                int tagEnd = firstRow.indexOf('>', tagStart);
                if (tagEnd == -1) break;

                // tagContent is the text between '<' and '>', for example "NAME
                // xsi:nil=\"true\"/".
                String tagContent = firstRow.substring(tagStart + 1, tagEnd);

                // Skip closing tags and ROW tag itself
                if (!tagContent.startsWith("/") && !tagContent.equals("ROW")) {
                    // Remove attributes if present
                    String colName = tagContent;
                    // Cutting at the first space drops attributes: "NAME xsi:nil=\"true\"/"
                    // becomes "NAME".
                    int spaceIdx = tagContent.indexOf(' ');
                    if (spaceIdx > 0) {
                        colName = tagContent.substring(0, spaceIdx);
                    }
                    // An empty element such as <COMMENTS/> names its column without the slash.
                    if (colName.endsWith("/")) {
                        colName = colName.substring(0, colName.length() - 1);
                    }

                    // A name seen twice in the first row is kept once, in order of first
                    // appearance.
                    if (!colName.isEmpty() && !columns.contains(colName)) {
                        columns.add(colName);
                        logger.trace("Found column: {}", colName);
                    }
                }

                idx = tagEnd + 1;
            }

            logger.info("Extracted {} column names: {}", columns.size(), columns);

            // An empty first row yields no columns and is an error rather than an empty result.
            if (columns.isEmpty()) {
                logger.error("No columns found in first row");
                throw new RuntimeException("Invalid report response - no columns found");
            }

            //  Extract data rows
            int currentPos = 0;
            // Counts parsed rows for the log message; it always equals rows.size().
            int rowCount = 0;

            // Rows are found one after another from currentPos, which moves past each "</ROW>", so
            // every row is visited once.
            while ((startIdx = decodedXml.indexOf("<ROW>", currentPos)) != -1) {
                endIdx = decodedXml.indexOf("</ROW>", startIdx);
                // A ROW without a closing tag ends parsing; rows already collected are kept.
                if (endIdx == -1) {
                    logger.warn("Unclosed ROW tag found at position {}", startIdx);
                    break;
                }

                // The 6 added to endIdx is the length of "</ROW>", so the slice includes the
                // closing tag.
                String rowXml = decodedXml.substring(startIdx, endIdx + 6);
                // LinkedHashMap keeps the value order equal to the column order.
                Map<String, String> rowData = new LinkedHashMap<>();

                // Extract values for each column using simple string matching
                for (String col : columns) {
                    // Try to find the column element
                    String startTag = "<" + col + " xsi:nil";
                    // An element marked xsi:nil or written as <COL/> maps to null rather than an
                    // empty string. A column missing from a row also maps to null.
                    String simpleTag = "<" + col + "/>";

                    // Check if element is nil or empty
                    if (rowXml.contains(startTag) || rowXml.contains(simpleTag)) {
                        rowData.put(col, null);
                    } else {
                        // Find normal element with content
                        String openTag = "<" + col + ">";
                        String closeTag = "</" + col + ">";

                        // The ROWSET escapes its values once more, so they are unescaped here.
                        String value = extractBetween(rowXml, openTag, closeTag);
                        // Values go through a second unescape. Example: RESULT text
                        // "&lt;V&gt;x&amp;amp;y&lt;/V&gt;" becomes "<V>x&amp;y</V>" after the
                        // first pass, and the value "x&amp;y" then becomes "x&y".
                        rowData.put(col, value != null ? unescapeXml(value.trim()) : null);
                    }
                }

                rows.add(rowData);
                rowCount++;
                // Resuming after this row's close tag keeps the next search from finding the same
                // row again.
                currentPos = endIdx + 6;
            }

            logger.info("Successfully extracted {} rows with {} columns", rowCount, columns.size());

        } catch (Exception e) {
            // Every parsing failure, including the explicit ones above, is wrapped with a message
            // that points to the logs.
            logger.error("Failed to parse XML data", e);
            // Create user-friendly error message
            String userFriendlyMessage = String.format(
                    "Failed to parse query results: %s. Check logs for details.",
                    e.getMessage()
            );
            throw new RuntimeException(userFriendlyMessage, e);
        }

        // Measured from the startTime passed in, so the value covers the whole executeQuery call.
        long executionTime = System.currentTimeMillis() - startTime;

        // Create QueryResult with data types (all String)
        List<String> dataTypes = new ArrayList<>();
        // One "String" per column keeps the type list the same length as the column list.
        for (int i = 0; i < columns.size(); i++) {
            dataTypes.add("String"); // We don't have type info from XML parsing
        }

        // The total row count equals the rows actually parsed; maxRows is only sent to the report
        // and is not applied here.
        QueryResult result = new QueryResult(columns, dataTypes, rows);
        result.setExecutionTimeMs(executionTime);
        result.setTotalRowCount(rows.size());

        return result;
    }

    /**
     * & is replaced first so the entities added by later replacements are not escaped again. For
     * example, "a<b&c" becomes "a&lt;b&amp;c". A null value becomes "".
     */
    static String escapeXml(String value) {
        // Mapping null to "" lets a null value be placed in the envelope without a null check at
        // the call site.
        if (value == null) return "";
        return value
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;");
    }

    /**
     * Reverses escapeXml. &amp; is replaced last, so "&amp;lt;" becomes "&lt;", not "<".
     */
    private static String unescapeXml(String value) {
        // Only these five named entities are handled; numeric references such as "&#39;" pass
        // through unchanged.
        return value
                .replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&quot;", "\"")
                .replace("&apos;", "'")
                .replace("&amp;", "&");
    }

    /**
     * Replaces each match of regex that lies outside the SQL string literals; a literal ('...',
     * with '' inside, or unclosed up to the end) is kept as written.
     */
    private static String replaceOutsideLiterals(String sql, String regex, String replacement) {
        // The literal alternative comes first, so at a quote the whole literal is consumed and
        // kept. quoteReplacement stops '$' or '\' inside a literal from being read as group
        // references. Example: "'it''s'" matches as "'it'" and then "'s'", and both are kept.
        return Pattern.compile("('[^']*'?)|" + regex).matcher(sql).replaceAll(match ->
                match.group(1) != null ? Matcher.quoteReplacement(match.group(1)) : replacement);
    }

    private static String extractBetween(String text, String startTag, String endTag) {
        // Uses the first occurrence of startTag and the first endTag after it. Either one missing
        // gives null, and adjacent tags give "".
        int s = text.indexOf(startTag);
        if (s == -1) return null;
        s += startTag.length();
        int e = text.indexOf(endTag, s);
        if (e == -1) return null;
        return text.substring(s, e);
    }
}
