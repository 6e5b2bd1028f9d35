package com.valnonix.querytool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.testfx.matcher.control.LabeledMatchers.hasText;

import com.valnonix.querytool.model.CatalogObject;
import com.valnonix.querytool.model.Connection;
import com.valnonix.querytool.service.BIPublisherCatalogService;
import com.valnonix.querytool.service.ConnectionService;
import com.valnonix.querytool.service.LicenseService;

import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.DataFormat;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.stage.Popup;
import javafx.stage.PopupWindow;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.fxmisc.richtext.CodeArea;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.service.query.NodeQuery;
import org.testfx.util.NodeQueryUtils;
import org.testfx.util.WaitForAsyncUtils;

import standin.StandInServer;

/**
 * The program's windows as FusionQueryToolApp opens them, driven as a user would under Xvfb
 * against the stand-in servers. Each test starts with no licence, so the licence dialog blocks
 * start() in showAndWait while the test drives it.
 */
class FusionStudioUITest extends FxRobot {

    private static final Path LICENCE = Paths.get("C:\\ProgramData\\FusionStudio\\license.dat");
    private static final Path HOME = Paths.get(System.getProperty("user.home"), ".fusionquerytool");

    private static final Map<String, String> PASSWORDS = Map.of("casey.brown", "Welcome1", "sam.lee", "Secret22");

    private static StandInServer standIn;
    private static Stage stage;

    @BeforeAll
    static void startStandIn() throws Exception {
        standIn = StandInServer.start(0);
        System.setProperty("licensing.url", standIn.url());
        stage = FxToolkit.registerPrimaryStage();
        for (String user : PASSWORDS.keySet()) {
            Connection account = new Connection();
            account.setFusionUrl(standIn.url());
            account.setUsername(user);
            new BIPublisherCatalogService().uploadObject(account, PASSWORDS.get(user));
        }
    }

    @AfterAll
    static void stopStandIn() {
        System.clearProperty("licensing.url");
        standIn.stop();
    }

    @BeforeEach
    void firstStart() throws Exception {
        Files.deleteIfExists(LICENCE);
        Files.deleteIfExists(HOME.resolve("connections.json"));
        Files.deleteIfExists(HOME.resolve("session.json"));
        Files.deleteIfExists(HOME.resolve("audit.log"));
        Platform.runLater(() -> new FusionQueryToolApp().start(stage));
        waitForVisible("#btnStartTrial");
    }

    @AfterEach
    void closeWindows() throws Exception {
        FxToolkit.cleanupStages();
        // A dialog left open returns from its showAndWait only now; the next start waits for that.
        WaitForAsyncUtils.waitForFxEvents();
    }

    @Test
    void firstStartOffersTheTrialThenOpensTheMainWindow() throws Exception {
        assertEquals("Start your Free Trial:", label("#lblStatusHeader").getText());

        clickOn("#txtLicenseKey").write("FS-1234-5678");
        clickOn("#btnActivate");
        assertEquals("License Key and Domain Name are both required.", label("#lblError").getText());

        clickOn("#txtDomain").write("example.com");
        clickOn("#btnActivate");
        waitUntil(() -> "Invalid license key. Please check and try again.".equals(label("#lblError").getText()));

        startTrial();
        assertEquals("Free Trial Active", label("#lblTrialStatus").getText());

        interact(() -> stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST)));
        assertTrue(Files.exists(HOME.resolve("session.json")));

        // A later start finds the saved trial and opens the main window without the dialog.
        interact(() -> new FusionQueryToolApp().start(stage));
        assertFalse(lookup("#btnStartTrial").tryQuery().isPresent());
        assertEquals("Free Trial Active", label("#lblTrialStatus").getText());
    }

    @Test
    void connectionManagerTestsConnectsUpdatesAndDeletes() throws Exception {
        startTrial();
        clickOn("File").clickOn(menuItem("New Connection..."));
        clickOn("#btnTest");
        closeAlert("Please fill in all required fields including password before testing");

        clickOn("#txtName").write("Stand-in");
        clickOn("#txtUrl").write(standIn.url());
        clickOn("#txtUsername").write("casey.brown");
        clickOn("#txtPassword").write("Welcome1");
        clickOn("#btnTest");
        closeAlert("Connection tested successfully");
        assertFalse(lookup("#btnConnect").queryButton().isDisabled());

        clickOn("#btnConnect");
        closeAlert("Connection established and saved successfully");
        TableView<Connection> table = lookup("#connectionTable").queryTableView();
        Connection saved = table.getItems().get(0);
        assertEquals("Stand-in", saved.getName());
        List<String> uploaded = new BIPublisherCatalogService()
                .getFolderContents(saved, "Welcome1", "/~casey.brown/MySQLTool").stream()
                .map(CatalogObject::getAbsolutePath).collect(Collectors.toList());
        assertTrue(uploaded.contains("/~casey.brown/MySQLTool/RunSQL.xdo"), uploaded.toString());

        clickOn(lookup(".table-row-cell").nth(0).<Node>query());
        clickOn("#txtName").push(KeyCode.CONTROL, KeyCode.A).write("Renamed");
        clickOn("Update");
        closeAlert("Connection updated successfully");
        assertEquals("Renamed", table.getItems().get(0).getName());
        assertEquals(List.of("Renamed", standIn.url(), "casey.brown"), lookup(".table-row-cell").nth(0)
                .lookup(".table-cell").queryAllAs(TableCell.class).stream().limit(3).map(TableCell::getText)
                .collect(Collectors.toList()));
        clickOn("#btnClose");
        assertEquals(List.of("Renamed"), selectorNames());
        assertEquals(List.of("Tab 1"), tabTitles());

        clickOn("#btnNewConnection");
        clickOn(lookup(".table-row-cell").nth(0).<Node>query());
        clickOn("#btnDelete");
        waitForVisible(".dialog-pane .button");
        clickOn(lookup(".dialog-pane .button").match(hasText("Delete")).<Node>query());
        closeAlert("Connection deleted successfully");
        assertTrue(lookup("#connectionTable").queryTableView().getItems().isEmpty());
        clickOn("#btnClose");
        assertEquals(List.of(), selectorNames());
        assertEquals(List.of(), tabTitles());
        assertTrue(lookup("#welcomeScreen").query().isVisible());
    }

    @Test
    void helpAboutOpensItsDialog() throws Exception {
        startTrial();
        clickOn("Help").clickOn(menuItem("About"));
        waitForVisible("Version 1.0");
        // No viewer for .rtf here, so the program stays responsive and reports the failure.
        clickOn("Terms & Conditions");
        waitForVisible("Error Opening Terms");
        DialogPane alert = lookup(".dialog-pane")
                .match((DialogPane pane) -> "Error Opening Terms".equals(pane.getHeaderText())).query();
        assertTrue(alert.getContentText().startsWith("Could not open the Terms & Conditions"), alert.getContentText());
        clickOn(from(alert).lookup(".button").<Node>query());
        waitUntil(() -> !lookup("Error Opening Terms").tryQuery().isPresent());
        refocus();
        clickOn("OK");
        waitUntil(() -> !lookup("Version 1.0").tryQuery().isPresent());
    }

    @Test
    void newQueryOpensNumberedTabsForEachConnection() throws Exception {
        startTrialWith("casey.brown", "sam.lee");
        select("casey.brown");
        assertEquals(List.of("Tab 1"), tabTitles());
        clickOn("#btnNewQuery");
        clickOn("Edit").clickOn(menuItem("New Query"));
        clickOn("#queryTabPane").push(KeyCode.CONTROL, KeyCode.N);
        assertEquals(List.of("Tab 1", "Tab 2", "Tab 3", "Tab 4"), tabTitles());

        select("sam.lee");
        assertEquals(List.of("Tab 1"), tabTitles());
        select("casey.brown");
        assertEquals(List.of("Tab 1", "Tab 2", "Tab 3", "Tab 4"), tabTitles());
        assertEquals("Tab 4", tabPane().getSelectionModel().getSelectedItem().getText());
    }

    /** Also the rule that picks the statement at the caret, or the selection, among several. */
    @Test
    void executeRunsTheStatementAtTheCaretAndCountsItOnTheTrial() throws Exception {
        startTrialWith("casey.brown");
        select("casey.brown");
        String first = "SELECT FIRST_NAME, 'a;b' AS X FROM EMPLOYEES WHERE EMPLOYEE_ID = 100;";
        setSql(first + " -- not; a statement\nSELECT DEPARTMENT_NAME FROM DEPARTMENTS");
        interact(() -> editor().moveTo(first.length() + 30));
        clickOn(inTab("#btnExecute"));
        waitForResult();
        assertEquals(List.of("S.No", "DEPARTMENT_NAME"), columnTitles());
        assertEquals("3 rows", inTab("#lblRowCount", Label.class).getText());
        assertTrue(inTab("#lblExecutionTime", Label.class).getText().matches("\\d+ ms"));

        clickOn(editor());
        interact(() -> editor().moveTo(first.length()));
        push(KeyCode.CONTROL, KeyCode.ENTER);
        waitForResult();
        assertEquals(List.of("S.No", "FIRST_NAME", "X"), columnTitles());
        assertEquals(List.of("Maria", "a;b"), List.of(cell(0, 1), cell(0, 2)));

        interact(() -> editor().selectRange(0, first.indexOf(" WHERE")));
        clickOn(inTab("#btnExecute"));
        waitForResult();
        assertEquals("5 rows", inTab("#lblRowCount", Label.class).getText());
        assertEquals(3, queriesCounted());
    }

    /** Also the binding rules: quotes doubled, a blank value as NULL, names in literals left alone. */
    @Test
    void parametersAreAskedForAndBound() throws Exception {
        startTrialWith("casey.brown");
        select("casey.brown");
        setSql("SELECT LAST_NAME FROM EMPLOYEES WHERE DEPARTMENT_ID = :dept ORDER BY EMPLOYEE_ID");
        clickOn(inTab("#btnExecute"));
        answerParameters(List.of("dept:"), "20");
        waitForResult();
        assertEquals(List.of("Khan", "Baker"), column(1));

        clickOn(inTab("#btnExecute"));
        answerParameters(List.of("dept:"), "");
        waitForResult();
        assertEquals("5 rows", inTab("#lblRowCount", Label.class).getText());

        setSql("SELECT :who AS WHO, ':skip' AS LIT FROM DUAL");
        clickOn(inTab("#btnExecute"));
        answerParameters(List.of("who:"), "O'Brien");
        waitForResult();
        assertEquals(List.of("O'Brien", ":skip"), List.of(cell(0, 1), cell(0, 2)));
    }

    /** Also the parse of each kind of failure into the message the error panel shows. */
    @Test
    void failuresShowTheErrorPanelAndMaxRowsIsChecked() throws Exception {
        ConnectionService connections = new ConnectionService();
        connections.addConnection("locked", standIn.url(), "casey.brown", "wrong");
        connections.addConnection("offline", "https://localhost:1", "casey.brown", "Welcome1");
        startTrialWith("casey.brown");
        select("casey.brown");
        runSql("SELECT FIRST_NAME, SALARY FROM EMPLOYEES");
        assertEquals("Error: Oracle Database Error:\n\nORA-00942: table or view does not exist",
                runForError("SELECT * FROM NO_SUCH_TABLE"));
        assertFalse(results().isVisible());
        assertTrue(results().getItems().isEmpty());
        assertEquals(List.of("0 rows", "0 ms", true), List.of(inTab("#lblRowCount", Label.class).getText(),
                inTab("#lblExecutionTime", Label.class).getText(), inTab("#btnExport").isDisabled()));
        assertEquals("Error: There is an error in your SQL query.", runForError("SELECT CAST('x' AS NUMBER) FROM DUAL"));

        runSql("SELECT * FROM EMPLOYEES WHERE 1 = 0");
        assertEquals("No data found.", inTab("#lblErrorDisplay", Label.class).getText());

        clickOn(inTab("#txtMaxRows")).push(KeyCode.CONTROL, KeyCode.A).write("0");
        clickOn(inTab("#btnExecute"));
        closeAlert("Max Rows must be a positive number");
        clickOn(inTab("#txtMaxRows")).push(KeyCode.CONTROL, KeyCode.A).write("ten");
        clickOn(inTab("#btnExecute"));
        closeAlert("Please enter a valid number for Max Rows");
        clickOn(inTab("#txtMaxRows")).push(KeyCode.CONTROL, KeyCode.A).write("2");
        runSql("SELECT * FROM EMPLOYEES");
        assertEquals("2 rows", inTab("#lblRowCount", Label.class).getText());

        select("locked");
        assertTrue(runForError("SELECT 1 FROM DUAL").startsWith("Error: Authentication failed."));
        select("offline");
        assertTrue(runForError("SELECT 1 FROM DUAL").startsWith("Error: Unable to connect to Oracle Fusion Cloud."));
    }

    @Test
    void resultsFilterSortFindCopyAndPasteBack() throws Exception {
        startTrialWith("casey.brown");
        select("casey.brown");
        runSql("SELECT FIRST_NAME, SALARY FROM EMPLOYEES ORDER BY EMPLOYEE_ID");

        clickOn(inTab("#txtFilter")).write("a");
        waitUntil(() -> "Showing 3 of 5 rows".equals(inTab("#lblFilterStatus", Label.class).getText()));
        assertEquals(List.of("Maria", "Aisha", "Priya"), column(1));
        clickOn(inTab("#btnClearFilter"));
        waitUntil(() -> column(1).size() == 5);

        clickOn(sortArrow(2, 1));
        assertEquals(List.of("Maria", "John", "Aisha", "Priya", "Tom"), column(1));
        clickOn(sortArrow(2, 0));
        assertEquals("Tom", cell(0, 1));

        ComboBox<?> findColumn = inTab("#cmbFindColumn", ComboBox.class);
        clickOn(findColumn.getEditor()).write("sal");
        waitUntil(() -> findColumn.getItems().equals(List.of("SALARY")));
        clickOn(lookup(".list-cell").match(hasText("SALARY")).<Node>query());
        Node salaryHeader = results().getColumns().get(2).getGraphic();
        waitUntil(() -> salaryHeader.getStyleClass().contains("column-highlight"));

        rightClickOn(lookup(".table-cell").match(hasText("John")).<Node>query()).clickOn(menuItem("Copy Cell"));
        assertEquals("John", clipboard());
        rightClickOn(lookup(".table-cell").match(hasText("John")).<Node>query()).clickOn(menuItem("Copy Row"));
        assertEquals("John\t9000", clipboard());
        rightClickOn(lookup(".table-cell").match(hasText("John")).<Node>query()).clickOn(menuItem("Copy Column"));
        assertEquals("FIRST_NAME\nTom\nPriya\nAisha\nJohn\nMaria", clipboard());

        interact(() -> editor().moveTo(editor().getLength()));
        doubleClickOn(lookup(".table-cell").match(hasText("Aisha")).<Node>query());
        assertTrue(editor().getText().endsWith("EMPLOYEE_IDAisha"), editor().getText());
    }

    @Test
    void exportWritesEachFormatAndAnAuditEntry() throws Exception {
        startTrialWith("casey.brown");
        select("casey.brown");
        runSql("SELECT FIRST_NAME, SALARY FROM EMPLOYEES ORDER BY EMPLOYEE_ID");
        Path folder = Files.createTempDirectory("fsexport");
        for (String format : List.of("CSV", "Excel", "JSON")) {
            clickOn(inTab("#btnExport")).clickOn(format);
            pasteInFileDialog(folder + "/out." + format.toLowerCase());
            closeAlert("Data exported to " + format + " successfully");
        }
        assertTrue(Files.readString(folder.resolve("out.csv")).startsWith("FIRST_NAME,SALARY\nMaria,15000\n"));
        try (XSSFWorkbook book = new XSSFWorkbook(folder.resolve("out.excel").toFile())) {
            assertEquals("Priya", book.getSheetAt(0).getRow(5).getCell(0).getStringCellValue());
        }
        assertTrue(Files.readString(folder.resolve("out.json")).contains("\"FIRST_NAME\" : \"Aisha\""));
        List<String> audit = Files.readAllLines(HOME.resolve("audit.log"));
        assertEquals(3, audit.size());
        assertTrue(audit.get(2).endsWith("DATA_EXPORT | Connection: casey.brown | Format: JSON | Rows: 5 | File: "
                + folder.resolve("out.json")), audit.get(2));
    }

    @Test
    void saveSaveAsOpenAndClear() throws Exception {
        startTrialWith("casey.brown");
        select("casey.brown");
        Path folder = Files.createTempDirectory("fssql");
        setSql("SELECT 1 FROM DUAL");
        assertEquals(List.of("*Tab 1"), tabTitles());
        clickOn(inTab("#btnSave"));
        pasteInFileDialog(folder + "/first.sql");
        waitUntil(() -> tabTitles().equals(List.of("first")));
        assertEquals("SELECT 1 FROM DUAL", Files.readString(folder.resolve("first.sql")));

        interact(() -> editor().appendText(" UNION SELECT 2 FROM DUAL"));
        assertEquals(List.of("*first"), tabTitles());
        clickOn("File").clickOn(menuItem("Save"));
        assertEquals(List.of("first"), tabTitles());
        assertEquals("SELECT 1 FROM DUAL UNION SELECT 2 FROM DUAL", Files.readString(folder.resolve("first.sql")));

        clickOn("File").clickOn(menuItem("Save As..."));
        pasteInFileDialog(folder + "/second.sql");
        waitUntil(() -> tabTitles().equals(List.of("second")));

        clickOn("#btnNewQuery");
        clickOn("File").clickOn(menuItem("Open SQL..."));
        pasteInFileDialog(folder + "/first.sql");
        waitUntil(() -> tabTitles().equals(List.of("second", "first")));
        assertEquals("SELECT 1 FROM DUAL UNION SELECT 2 FROM DUAL", editor().getText());
        // A file that can't be read (a socket) leaves the tab's file and name as they were.
        Path unreadable = folder.resolve("socket.sql");
        try (ServerSocketChannel socket = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
            socket.bind(UnixDomainSocketAddress.of(unreadable));
            clickOn("File").clickOn(menuItem("Open SQL..."));
            pasteInFileDialog(unreadable.toString());
        }
        waitUntil(() -> inTab("#lblErrorDisplay", Label.class).getText().contains("Failed to open query"));
        assertEquals(List.of("second", "first"), tabTitles());

        runSql(editor().getText());
        clickOn(inTab("#btnClear"));
        assertEquals("", editor().getText());
        assertEquals("0 rows", inTab("#lblRowCount", Label.class).getText());
        assertTrue(results().getColumns().isEmpty());
        assertEquals(List.of("second", "first"), tabTitles());
    }

    @Test
    void findReplaceFormatZoomAndAutocomplete() throws Exception {
        startTrialWith("casey.brown");
        select("casey.brown");
        setSql("SELECT ID FROM T WHERE ID = 1 AND IDX = 2");
        clickOn(editor()).push(KeyCode.CONTROL, KeyCode.F);
        assertTrue(inTab("#searchPanel", Node.class).isVisible());
        write("id");
        waitUntil(() -> "1 of 3".equals(inTab("#lblSearchCount", Label.class).getText()));
        clickOn(inTab("#btnWholeWord"));
        assertEquals("1 of 2", inTab("#lblSearchCount", Label.class).getText());
        clickOn(editor()).push(KeyCode.F3);
        assertEquals("2 of 2", inTab("#lblSearchCount", Label.class).getText());
        push(KeyCode.F3);
        assertEquals("1 of 2", inTab("#lblSearchCount", Label.class).getText());
        assertEquals("Search wrapped to top", label("#statusLabel").getText());

        push(KeyCode.CONTROL, KeyCode.H);
        assertTrue(inTab("#replaceRow", Node.class).isVisible());
        write("KEY");
        clickOn(lookup(".button").match(hasText("Replace")).<Node>query());
        assertEquals("SELECT KEY FROM T WHERE ID = 1 AND IDX = 2", editor().getText());
        waitUntil(() -> "1 of 1".equals(inTab("#lblSearchCount", Label.class).getText()));
        clickOn(lookup(".button").match(hasText("Replace All")).<Node>query());
        assertEquals("SELECT KEY FROM T WHERE KEY = 1 AND IDX = 2", editor().getText());
        // After a Replace, the next match is the one that followed the replaced one.
        interact(() -> editor().replaceText("id id id "));
        waitUntil(() -> "1 of 3".equals(inTab("#lblSearchCount", Label.class).getText()));
        clickOn(lookup(".button").match(hasText("Replace")).<Node>query());
        waitUntil(() -> "1 of 2".equals(inTab("#lblSearchCount", Label.class).getText()));
        clickOn(lookup(".button").match(hasText("Replace")).<Node>query());
        assertEquals("KEY KEY id ", editor().getText());
        push(KeyCode.ESCAPE);
        assertFalse(inTab("#searchPanel", Node.class).isVisible());

        setSql("select first_name,salary from employees where salary>8000");
        clickOn(inTab("#btnFormat"));
        assertEquals("select\n  first_name,\n  salary\nfrom\n  employees\nwhere\n  salary > 8000", editor().getText());

        clickOn(inTab("#btnZoomIn"));
        assertEquals("-fx-font-size: 15px;", editor().getStyle());
        clickOn(inTab("#btnZoomOut")).clickOn(inTab("#btnZoomOut"));
        assertEquals("-fx-font-size: 11px;", editor().getStyle());
        clickOn(inTab("#btnZoomReset"));
        assertEquals("-fx-font-size: 13px;", editor().getStyle());

        setSql("");
        write("sel");
        waitUntil(() -> suggestions().contains("SELECT"));
        push(KeyCode.ENTER);
        assertEquals("SELECT", editor().getText());
        // Accepting opens no second popup, so the next Enter starts a line.
        push(KeyCode.ENTER);
        assertEquals("SELECT\n", editor().getText());
        write(" ");
        push(KeyCode.CONTROL, KeyCode.SPACE);
        waitUntil(() -> suggestions().equals(List.of("SELECT", "FROM", "WHERE", "AND", "OR", "NOT", "IN", "LIKE", "BETWEEN", "ORDER")));
    }

    @Test
    void tabMenuRenamesClosesOthersAndCloses() throws Exception {
        startTrialWith("casey.brown");
        select("casey.brown");
        clickOn("#btnNewQuery").clickOn("#btnNewQuery");
        rightClickOn(tabHeader("Tab 2")).clickOn(menuItem("Rename"));
        push(KeyCode.CONTROL, KeyCode.A).write("Orders").push(KeyCode.ENTER);
        refocus();
        assertEquals(List.of("Tab 1", "Orders", "Tab 3"), tabTitles());
        rightClickOn(tabHeader("Orders")).clickOn(menuItem("Close Others"));
        assertEquals(List.of("Orders"), tabTitles());
        rightClickOn(tabHeader("Orders")).clickOn(menuItem("Close"));
        assertEquals(List.of(), tabTitles());
        clickOn("#btnNewQuery");
        assertEquals(List.of("Tab 1"), tabTitles());
    }

    @Test
    void exitSavesTheSessionAndTheNextStartRestoresIt() throws Exception {
        startTrialWith("casey.brown", "sam.lee");
        select("casey.brown");
        setSql("SELECT 1 FROM DUAL");
        clickOn("#btnNewQuery");
        setSql("SELECT 2 FROM DUAL");
        select("sam.lee");
        setSql("SELECT 3 FROM DUAL");
        clickOn("File").clickOn(menuItem("Exit"));
        assertFalse(stage.isShowing());

        interact(() -> new FusionQueryToolApp().start(stage));
        select("casey.brown");
        assertEquals(List.of("Tab 1", "Tab 2"), tabTitles());
        assertEquals(List.of("SELECT 1 FROM DUAL", "SELECT 2 FROM DUAL"), tabSql());
        select("sam.lee");
        assertEquals(List.of("Tab 1"), tabTitles());
        assertEquals(List.of("SELECT 3 FROM DUAL"), tabSql());
    }

    @Test
    void theTrialsLastQueryDisablesExecute() throws Exception {
        startTrialWith("casey.brown");
        LicenseService trial = new LicenseService();
        trial.loadLicense();
        for (int query = 1; query < 1500; query++) {
            trial.incrementQueryCount();
        }
        interact(() -> new FusionQueryToolApp().start(stage));
        select("casey.brown");
        runSql("SELECT 1 FROM DUAL");
        assertEquals(1500, queriesCounted());
        // The licence dialog offers activation; closing it leaves the trial expired.
        waitForVisible("#btnActivate");
        Window licence = lookup("#btnActivate").query().getScene().getWindow();
        interact(() -> licence.fireEvent(new WindowEvent(licence, WindowEvent.WINDOW_CLOSE_REQUEST)));
        assertFalse(licence.isShowing());
        assertEquals("Trial Expired – Activate License to Continue", label("#lblTrialStatus").getText());
        assertTrue(inTab("#btnExecute", Button.class).isDisabled());
        clickOn(editor()).push(KeyCode.CONTROL, KeyCode.ENTER);
        assertEquals(1500, queriesCounted());
    }

    private void startTrial() throws Exception {
        clickOn("#btnStartTrial");
        waitForVisible("#lblTrialStatus");
    }

    /** Waits for the alert, checks its text and presses its OK button. */
    private void closeAlert(String expected) throws Exception {
        waitForVisible(".dialog-pane .button");
        DialogPane pane = lookup(".dialog-pane").query();
        assertTrue(pane.getContentText().contains(expected), pane.getContentText());
        clickOn(lookup(".dialog-pane .button").<Node>query());
        waitUntil(() -> !lookup(".dialog-pane").tryQuery().isPresent());
        refocus();
    }

    /** Saves a connection for each stand-in user, named after it, then starts the trial. */
    private void startTrialWith(String... users) throws Exception {
        ConnectionService connections = new ConnectionService();
        for (String user : users) {
            connections.addConnection(user, standIn.url(), user, PASSWORDS.get(user));
        }
        startTrial();
    }

    private void select(String connection) {
        clickOn("#cmbGlobalConnection").clickOn(lookup(".list-cell").match(hasText(connection)).<Node>query());
    }

    /**
     * Looks the query up on the FX thread. A lookup from the test's thread walks child lists that the
     * FX thread may be changing at that moment, such as the editor's text while it is highlighted.
     */
    @Override
    public NodeQuery lookup(String query) {
        return onFx(() -> super.lookup(query));
    }

    private TabPane tabPane() {
        return lookup("#queryTabPane").queryAs(TabPane.class);
    }

    private List<String> tabTitles() {
        return tabPane().getTabs().stream().map(Tab::getText).collect(Collectors.toList());
    }

    private List<String> tabSql() {
        return onFx(() -> tabPane().getTabs().stream()
                .map(tab -> ((CodeArea) tab.getContent().lookup("#sqlEditor")).getText()).collect(Collectors.toList()));
    }

    /** An item of the context menu that is showing. */
    private Node menuItem(String text) {
        return lookup(".context-menu .label").match(hasText(text)).query();
    }

    private Node tabHeader(String title) {
        return lookup(".tab-label").match(hasText(title)).query();
    }

    /** The node with this id in the selected tab's query editor. */
    private Node inTab(String id) {
        return onFx(() -> tabPane().getSelectionModel().getSelectedItem().getContent().lookup(id));
    }

    private <T> T inTab(String id, Class<T> type) {
        return type.cast(inTab(id));
    }

    private CodeArea editor() {
        return inTab("#sqlEditor", CodeArea.class);
    }

    private TableView<?> results() {
        return inTab("#resultTable", TableView.class);
    }

    /** Clicks into the editor, which drops its placeholder, and puts the SQL in as a paste would. */
    private void setSql(String sql) {
        clickOn(editor());
        interact(() -> editor().replaceText(sql));
    }

    private void runSql(String sql) throws Exception {
        setSql(sql);
        clickOn(inTab("#btnExecute"));
        waitForResult();
    }

    private String runForError(String sql) throws Exception {
        runSql(sql);
        Label error = inTab("#lblErrorDisplay", Label.class);
        waitUntil(error::isVisible);
        return error.getText().trim();
    }

    private void waitForResult() throws Exception {
        waitUntil(() -> !inTab("#loadingIndicator", Node.class).isVisible());
        WaitForAsyncUtils.waitForFxEvents();
    }

    /** Checks the parameter dialog's names, fills in the value and presses OK. */
    private void answerParameters(List<String> names, String value) throws Exception {
        waitForVisible(".dialog-pane .text-field");
        assertEquals(names, lookup(".dialog-pane .label").queryAllAs(Label.class).stream()
                .map(Label::getText).filter(text -> text.endsWith(":")).collect(Collectors.toList()));
        clickOn(lookup(".dialog-pane .text-field").<Node>query()).push(KeyCode.CONTROL, KeyCode.A);
        if (value.isEmpty()) {
            push(KeyCode.DELETE);
        } else {
            write(value);
        }
        clickOn(lookup(".dialog-pane .button").match(hasText("OK")).<Node>query());
        refocus();
    }

    private List<String> columnTitles() {
        return results().getColumns().stream().map(column -> {
            Node graphic = column.getGraphic();
            return ((Label) (graphic instanceof Label ? graphic : ((HBox) graphic).getChildren().get(0))).getText();
        }).collect(Collectors.toList());
    }

    private String cell(int row, int column) {
        return String.valueOf(results().getColumns().get(column).getCellData(row));
    }

    /** The shown values of a result column, in the table's current order. */
    private List<String> column(int column) {
        int rows = results().getItems().size();
        return IntStream.range(0, rows).mapToObj(row -> cell(row, column)).collect(Collectors.toList());
    }

    /** The ascending (0) or descending (1) arrow in a result column's header. */
    private Node sortArrow(int column, int arrow) {
        HBox header = (HBox) results().getColumns().get(column).getGraphic();
        return ((HBox) header.getChildren().get(1)).getChildren().get(arrow);
    }

    private String clipboard() {
        return onFx(() -> Clipboard.getSystemClipboard().getString());
    }

    /** The editor's suggestions, in the one plain Popup that it shows. */
    private List<String> suggestions() {
        return lookup(".list-view").match((ListView<?> list) -> list.getScene().getWindow() instanceof Popup
                && list.getScene().getWindow().isShowing()).tryQueryAs(ListView.class)
                .map(list -> List.<String>copyOf(list.getItems())).orElse(List.of());
    }

    private int queriesCounted() {
        LicenseService licence = new LicenseService();
        licence.loadLicense();
        return licence.getCurrentLicense().getQueryCount();
    }

    /**
     * Pastes a path into the location field of the native (GTK) file dialog that the last click
     * opened, then presses Enter. The dialog is no JavaFX window, so the keys go through the system
     * robot to the window under the pointer, the dialog centred on the main window.
     */
    private void pasteInFileDialog(String path) {
        interact(() -> Clipboard.getSystemClipboard().setContent(Map.of(DataFormat.PLAIN_TEXT, path)));
        sleep(2, TimeUnit.SECONDS);
        moveTo(stage.getX() + stage.getWidth() / 2, stage.getY() + stage.getHeight() / 2);
        Pointer display = Xlib.X.XOpenDisplay(null);
        Xlib.X.XSetInputFocus(display, new NativeLong(1), 1, new NativeLong(0));
        Xlib.X.XCloseDisplay(display);
        for (KeyCode key : List.of(KeyCode.L, KeyCode.A, KeyCode.V)) {
            push(KeyCode.CONTROL, key);
            sleep(300);
        }
        push(KeyCode.ENTER);
        sleep(1, TimeUnit.SECONDS);
        refocus();
    }

    /**
     * Gives the keyboard back to the topmost window, as a window manager would once a dialog has
     * closed; without it, the main window's menus and lists would close as they open.
     */
    private void refocus() {
        interact(() -> Window.getWindows().stream().filter(window -> !(window instanceof PopupWindow))
                .reduce((earlier, later) -> later).ifPresent(Window::requestFocus));
    }

    private List<String> selectorNames() {
        ComboBox<Connection> selector = lookup("#cmbGlobalConnection").queryComboBox();
        return selector.getItems().stream().map(Connection::getName).collect(Collectors.toList());
    }

    private Label label(String query) {
        return lookup(query).queryAs(Label.class);
    }

    /**
     * The Xlib call that gives the keyboard to whichever window is under the pointer (PointerRoot),
     * as a window manager would when the user clicks into the native file dialog. Xvfb has no
     * window manager here.
     */
    interface Xlib extends Library {
        Xlib X = Native.load("libX11.so.6", Xlib.class);

        Pointer XOpenDisplay(String name);

        int XSetInputFocus(Pointer display, NativeLong window, int revertTo, NativeLong time);

        int XCloseDisplay(Pointer display);
    }

    /**
     * Waits until the query matches a node that the robot can click: a new window holds its nodes
     * before it has a place and a size, and a click sent before then finds no visible node.
     */
    private void waitForVisible(String query) throws Exception {
        waitUntil(() -> lookup(query).match(NodeQueryUtils.isVisible()).tryQuery().filter(node ->
                node.getLayoutBounds().getWidth() > 0 && !Double.isNaN(node.getScene().getWindow().getX())).isPresent());
        WaitForAsyncUtils.waitForFxEvents();
    }

    /** Runs the call on the FX thread, which owns the nodes and the clipboard, and returns its result. */
    private static <T> T onFx(Callable<T> call) {
        return WaitForAsyncUtils.waitForAsyncFx(20_000, call);
    }

    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, condition);
    }
}
