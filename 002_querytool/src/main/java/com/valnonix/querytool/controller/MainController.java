/*
 * Runs the main window: a global connection selector decides which query tabs the tab pane shows,
 * while every tab stays tracked by connection ID and each connection remembers its last selected
 * tab. Each tab stores its QueryEditorController in userData, and menu actions, license refresh,
 * session save and cleanup all reach the editor through it. Modal dialogs manage connections and
 * licenses; after each one closes, state is reconciled by disposing tabs of deleted connections
 * and refreshing the view. Within this class the selector is filled by loadConnections and the
 * connection manager path, so refreshView and restoreQueryTab see no connections until one of them
 * has run.
 */
package com.valnonix.querytool.controller;

import com.valnonix.querytool.model.Connection;
import com.valnonix.querytool.service.ConnectionService;
import com.valnonix.querytool.service.ExportService;
import com.valnonix.querytool.service.LicenseService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.ToolBar;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.StackPane;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main Application Controller
 * Manages main window, tabs, menu actions, and coordinates between components
 */
public class MainController {
    
    /**
     * Static so the static error helpers at the end of the class can log without an instance.
     */
    public static final Logger logger = LoggerFactory.getLogger(MainController.class);

    
    /**
     * Used to reach the scene for the Ctrl+N shortcut and the stage that handleExit closes.
     */
    @FXML private MenuBar menuBar;
    
    // File Menu
    @FXML private MenuItem menuFileOpenSQL;
    @FXML private MenuItem menuFileSave;
    @FXML private MenuItem menuFileSaveAs;
    @FXML private MenuItem menuFileNewConnection;
    @FXML private MenuItem menuFileExit;
    
    // Edit Menu
    @FXML private MenuItem menuEditNewQuery;
    @FXML private MenuItem menuEditFind;
    @FXML private MenuItem menuEditReplace;
    
    // Help Menu
    @FXML private MenuItem menuHelpAbout;
    @FXML private MenuItem menuHelpActivate;
    
    @FXML private ToolBar toolBar;
    @FXML private Button btnNewConnection;
    @FXML private Button btnNewQuery;
    @FXML private TabPane queryTabPane;
    @FXML private Label statusLabel;
    
    // License Status Label
    @FXML private Label lblTrialStatus;
    

    /**
     * Shown in place of the tab pane while the selector holds no connections.
     */
    @FXML private StackPane welcomeScreen;
    @FXML private Button btnWelcomeNewConnection;
    
    /**
     * Its selected item supplies the connection ID that every tab-tracking step keys on.
     */
    @FXML public ComboBox<Connection> cmbGlobalConnection;
    
    /**
     * Created in initialize; the same instances are passed to the connection manager and to each
     * query editor, so all of them work against one service object.
     */
    public   ConnectionService connectionService;
    public  ExportService exportService;
    
    /**
     * Not created here; it stays null until assigned from outside, and updateLicenseStatus and the
     * Activate menu check for that.
     */
    public  LicenseService licenseService;
    
    /**
     * Holds every tab of every connection, including tabs not currently shown; the pane only ever
     * displays the list of the selected connection.
     */
    private Map<String, List<Tab>> tabsByConnection = new HashMap<>();

    /**
     * Last selected tab per connection ID, read when switching back to that connection.
     */
    private Map<String, Tab> selectedTabByConnection = new HashMap<>();
    
    
    /**
     * Initialize controller
     */
    @FXML
    public void initialize() {
        logger.info("Initializing main controller");
        

        // Services must exist before any handler below can run, because tab and manager code hand
        // them on.
        connectionService = new ConnectionService();
        exportService = new ExportService();
        
        // Listen to selection change to remember the last active tab PER CONNECTION
        queryTabPane.getSelectionModel().selectedItemProperty().addListener((obs, oldTab, newTab) -> {
            // Recorded only while a connection is chosen; since the ID comes from the selector's
            // current value, tab selections made during a switch are filed under the new
            // connection.
            if (newTab != null && cmbGlobalConnection.getValue() != null) {
                String id = cmbGlobalConnection.getValue().getId();
                selectedTabByConnection.put(id, newTab);
            }
        });
        

        menuFileOpenSQL.setOnAction(e -> handleOpenSQL());
        menuFileSave.setOnAction(e -> handleSave());
        menuFileSaveAs.setOnAction(e -> handleSaveAs());
        menuFileNewConnection.setOnAction(e -> openConnectionManager());
        menuFileExit.setOnAction(e -> handleExit());
        

        menuEditNewQuery.setOnAction(e -> openNewQueryTab());
        menuEditFind.setOnAction(e -> handleFind());
        menuEditReplace.setOnAction(e -> handleReplace());
        
        // Help Menu
        menuHelpAbout.setOnAction(e -> handleHelpAbout());
        menuHelpActivate.setOnAction(e -> {
            if (licenseService != null) {
                licenseService.isTrialExpired();
            }
            showLicenseDialog();
        });
        
        // Toolbar buttons
        btnNewConnection.setOnAction(e -> openConnectionManager());
        btnNewQuery.setOnAction(e -> openNewQueryTab());
        
        // Global Shortcuts
        menuBar.sceneProperty().addListener((obs, oldScene, newScene) -> {
            // The handler is attached once the menu bar is placed in a scene; setOnKeyPressed
            // replaces any earlier scene-level key handler.
            if (newScene != null) {
                newScene.setOnKeyPressed(event -> {
                    if (event.isControlDown() && event.getCode() == KeyCode.N) {
                        openNewQueryTab();
                        event.consume();
                    }
                });
            }
        });
        

        btnWelcomeNewConnection.setOnAction(e -> openConnectionManager());

        setStatus("Ready");
    }

    /**
     * Switches between the welcome screen and the tab pane by whether the selector holds any
     * connection, and enables New Query only when one exists. With connections present it opens a
     * first tab when the selected connection has none, so the pane is not left empty. It ends by
     * refreshing the license label, which also updates every editor's execute state.
     */
    public final void refreshView() {
        boolean hasConnections = !cmbGlobalConnection.getItems().isEmpty();
        
        if (!hasConnections) {
            // Show welcome screen, hide tabs
            welcomeScreen.setVisible(true);
            // Visible and managed are set together so a hidden node also gives up its layout
            // space.
            welcomeScreen.setManaged(true);
            queryTabPane.setVisible(false);
            queryTabPane.setManaged(false);
            
            // Disable New Query button and menu item until a connection exists
            btnNewQuery.setDisable(true);
            menuEditNewQuery.setDisable(true);
        } else {
            // Hide welcome screen, show tabs
            welcomeScreen.setVisible(false);
            welcomeScreen.setManaged(false);
            queryTabPane.setVisible(true);
            queryTabPane.setManaged(true);
            
            // Enable New Query button and menu item
            btnNewQuery.setDisable(false);
            menuEditNewQuery.setDisable(false);
            
            // Only open a tab if there is a selected connection and no tabs for it
            Connection currentSelected = cmbGlobalConnection.getSelectionModel().getSelectedItem();
            // Without a selection nothing is opened, since openNewQueryTab would then show a No
            // Connection Selected alert.
            if (currentSelected != null) {
                List<Tab> tabs = tabsByConnection.get(currentSelected.getId());
                if (tabs == null || tabs.isEmpty()) {
                    openNewQueryTab();
                }
            }
        }
        // Update license status in UI
        updateLicenseStatus();
    }
    
    /**
     * Update license status label in bottom status bar
     */
    private void updateLicenseStatus() {
        // Both the service and the label are required; if either is missing nothing is updated,
        // the editors included.
        if (licenseService == null || lblTrialStatus == null) return;
        
        com.valnonix.querytool.model.LicenseInfo license = licenseService.getCurrentLicense();
        
        // Three states: a paid license, colored by the last remote check; an expired trial;
        // otherwise an active trial. A paid license is tested first, so it wins even when the
        // trial has run out.
        if (license != null && license.isPaid()) {
            // Paid license status
            com.valnonix.querytool.service.LicenseService.RemoteValidationResult remoteResult = licenseService.getLastRemoteResult();
            
            if (remoteResult != null) {
                if (remoteResult.isValid()) {
                    String statusText = "License Active";
                    // The end date is appended only when present and non-empty, giving "License
                    // Active — Valid till " followed by the date.
                    if (remoteResult.getEndDate() != null && !remoteResult.getEndDate().isEmpty()) {
                        statusText += " — Valid till " + remoteResult.getEndDate();
                    }
                    lblTrialStatus.setText(statusText);
                    lblTrialStatus.setStyle("-fx-text-fill: #27AE60; -fx-font-weight: bold;");
                } else if (remoteResult.isCommunicationError()) {
                    // Remote check could not be completed
                    lblTrialStatus.setText("License Active");
                    // Amber instead of green, so a paid license whose remote check could not
                    // finish still reads as active.
                    lblTrialStatus.setStyle("-fx-text-fill: #F39C12; -fx-font-weight: bold;");
                } else {
                    // Remote validation failed (e.g. ended)
                    String statusText = remoteResult.getMessage();
                    if (remoteResult.getEndDate() != null && !remoteResult.getEndDate().isEmpty()) {
                        statusText += " — Ended on " + remoteResult.getEndDate();
                    }
                    lblTrialStatus.setText(statusText);
                    lblTrialStatus.setStyle("-fx-text-fill: #E74C3C; -fx-font-weight: bold;");
                    
                    // Show popup if not already shown
                    if (!licenseService.isTrialExpiredPopupShown()) {
                        // The flag is set before scheduling because showLicenseDialog calls
                        // updateLicenseStatus again after closing; the set flag keeps that call
                        // from queuing a second dialog. runLater lets this label update finish
                        // before the modal dialog blocks.
                        licenseService.setTrialExpiredPopupShown(true);
                        javafx.application.Platform.runLater(this::showLicenseDialog);
                    }
                }
            } else {
                // With no remote result recorded the label is plain green "License Active" without
                // bold.
                lblTrialStatus.setText("License Active");
                lblTrialStatus.setStyle("-fx-text-fill: #27AE60;");
            }
            
            // Paid states rely on inline styles only, so the trial style classes are removed to
            // keep their stylesheet rules from mixing in.
            lblTrialStatus.getStyleClass().removeAll("trial-status-label", "trial-expired-label");
        } else if (licenseService.isTrialExpired()) {
            // Trial Expired
            lblTrialStatus.setText("Trial Expired – Activate License to Continue");
            lblTrialStatus.setStyle("-fx-text-fill: #E74C3C; -fx-font-weight: bold;");
            lblTrialStatus.getStyleClass().removeAll("trial-status-label");
            // Added only when absent, because a node's style class list accepts duplicates.
            if (!lblTrialStatus.getStyleClass().contains("trial-expired-label")) {
                lblTrialStatus.getStyleClass().add("trial-expired-label");
            }
            
            // Show popup if not already shown
            if (!licenseService.isTrialExpiredPopupShown()) {
                // The same popup flag covers both the paid and the trial branch.
                licenseService.setTrialExpiredPopupShown(true);
                javafx.application.Platform.runLater(this::showLicenseDialog);
            }
        } else {
            // Active Trial
            lblTrialStatus.setText("Free Trial Active");
            // Clearing the inline style lets the trial-status-label class supply the whole look.
            lblTrialStatus.setStyle("");
            lblTrialStatus.getStyleClass().removeAll("trial-expired-label");
            if (!lblTrialStatus.getStyleClass().contains("trial-status-label")) {
                lblTrialStatus.getStyleClass().add("trial-status-label");
            }
        }
        
        // Propagate to all editors
        for (List<Tab> tabs : tabsByConnection.values()) {
            // Walks the tabs of every connection, not just the visible ones, so hidden editors
            // also pick up the new license state.
            for (Tab tab : tabs) {
                Object data = tab.getUserData();
                if (data instanceof QueryEditorController) {
                    ((QueryEditorController) data).updateExecuteState();
                }
            }
        }
    }
    
    /**
     * Show License Activation Dialog
     */
    private void showLicenseDialog() {
        // Loads the license dialog, hands it the license service (possibly null) and blocks until
        // it closes; afterwards the label and view are refreshed so an activation takes effect at
        // once. Any failure, such as a missing FXML or a pane not yet placed in a window, is
        // logged and shown as an alert.
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/LicenseDialog.fxml"));
            Parent page = loader.load();
            LicenseController controller = loader.getController();
            controller.setLicenseService(licenseService);
            controller.refreshStatus();
            
            Stage dialogStage = new Stage();
            dialogStage.setTitle("Fusion Studio");
            // A missing icon is only logged; the dialog still opens.
            try { dialogStage.getIcons().add(new javafx.scene.image.Image(getClass().getResourceAsStream("/icons/app-icon.png"))); } catch (Exception e) { logger.warn("Failed to load icon for license dialog"); }
            dialogStage.initModality(Modality.APPLICATION_MODAL);
            // The owner is the main window, so the tab pane must already be in a scene; otherwise
            // getScene() is null and the catch below handles it.
            dialogStage.initOwner(queryTabPane.getScene().getWindow());
            Scene scene = new Scene(page);
            dialogStage.setScene(scene);
            dialogStage.setResizable(false);
            dialogStage.showAndWait();
            
            // Refresh UI after activation/dialog close
            updateLicenseStatus();
            refreshView();
        } catch (Exception e) {
            logger.error("Failed to show license dialog", e);
            showErrorAlert("System Error", "Could not load license activation window.");
        }
    }
    
    /**
     * Load connections into global selector
     */
    public final void loadConnections() {
        // Fills the selector from the service and installs the name converter and the switch
        // listener. The selection itself is not changed here, so tabs appear only once something
        // selects a connection.
        List<Connection> connections = connectionService.getAllConnections();
        cmbGlobalConnection.setItems(FXCollections.observableArrayList(connections));
        
        cmbGlobalConnection.setConverter(new ConnectionStringConverter());
        
        // Handle selection change logic
        cmbGlobalConnection.getSelectionModel().selectedItemProperty().addListener(
            (obs, oldVal, newVal) -> {
                if (newVal != null) {
                    String id = newVal.getId();
                    // The list returned here is the same object each tab's close handler captured,
                    // so closed tabs have already dropped out of it.
                    List<Tab> tabs = tabsByConnection.computeIfAbsent(id, k -> new ArrayList<>());
                    // Read before setAll, whose own selection change is recorded under this id.
                    Tab rememberedTab = selectedTabByConnection.get(id);
                    // setAll swaps the pane's contents for this connection's tabs; the previous
                    // connection's tabs stay alive in the map and are not disposed.
                    queryTabPane.getTabs().setAll(tabs);
                    
                    if (tabs.isEmpty()) {
                        // Automatically open a tab if none exist for the connection
                        openNewQueryTab();
                    } else {
                        // Try to select the last used tab for this connection
                        if (rememberedTab != null && tabs.contains(rememberedTab)) {
                            // The remembered tab is used only while it is still in the list,
                            // because closing a tab removes it from the list but not from
                            // selectedTabByConnection.
                            queryTabPane.getSelectionModel().select(rememberedTab);
                        } else {
                            queryTabPane.getSelectionModel().select(0);
                        }
                    }

                    setStatus("Switched to connection: " + newVal.getName());
                } else {
                    // With no selection the pane is emptied, but every tab stays tracked in the
                    // map.
                    queryTabPane.getTabs().clear();
                }
            }
        );
    }
    
    /**
     * Open connection manager dialog
     */
    @FXML
    private void openConnectionManager() {
        // Opens the connection manager modally, then reconciles with what it saved: tabs of
        // connections that no longer exist are disposed and forgotten, the selector is reloaded,
        // the previous selection is restored by ID where possible and the view is refreshed. Only
        // an IOException from loading is turned into an alert.
        try {
            logger.info("Opening connection manager");
            
            FXMLLoader loader = new FXMLLoader(
                    getClass().getResource("/fxml/ConnectionManager.fxml"));
            Scene scene = new Scene(loader.load(), 800, 600);
            scene.getStylesheets().add(getClass().getResource("/css/styles.css").toExternalForm());
            
            ConnectionManagerController controller = 
                    loader.getController();

                    // The manager is given this controller's service instance before
                    // refreshConnections loads its list.
                    controller.connectionService = this.connectionService;
                    controller.refreshConnections();
            
            Stage dialogStage = new Stage();
            dialogStage.setTitle("Fusion Studio");
            try { dialogStage.getIcons().add(new javafx.scene.image.Image(getClass().getResourceAsStream("/icons/app-icon.png"))); } catch (Exception e) { logger.warn("Failed to load icon for Connection Manager: {}", e.getMessage()); }
            dialogStage.setScene(scene);
            dialogStage.initModality(Modality.APPLICATION_MODAL);
            // showAndWait blocks here until the manager closes, so everything below reads the
            // service after the user's changes.
            dialogStage.showAndWait();
            
            // Reload connections and reconcile state with deletions made in the manager
            logger.info("Refreshing global connections list");
            
            // Save current selection before refresh
            Connection selectedBefore = cmbGlobalConnection.getSelectionModel().getSelectedItem();

            
            // Refresh data
            List<Connection> dbConnections = connectionService.getAllConnections();
            // IDs still returned by the service decide which tracked tabs survive.
            Set<String> dbIds = dbConnections.stream()
                    .map(Connection::getId)
                    .collect(Collectors.toSet());
            
            // Cleanup orphaned tabs from memory map
            Iterator<Map.Entry<String, List<Tab>>> it = tabsByConnection.entrySet().iterator();

            // Entries are removed through the iterator, since removing from the map while looping
            // over its entry set would throw ConcurrentModificationException.
            while (it.hasNext()) {
                Map.Entry<String, List<Tab>> entry = it.next();
                String id = entry.getKey();
                if (!dbIds.contains(id)) {
                    logger.info("Cleaning up {} orphaned tabs for deleted connection ID: {}", entry.getValue().size(), id);
                    // Each orphaned editor's dispose() is called before its tab is dropped.
                    for (Tab tab : entry.getValue()) {
                        Object userData = tab.getUserData();
                        if (userData instanceof QueryEditorController) {
                            ((QueryEditorController) userData).dispose();
                        }
                    }
                    // Only the selected connection's tabs are in the pane; removeAll ignores tabs
                    // that are not there.
                    queryTabPane.getTabs().removeAll(entry.getValue());
                    it.remove();
                }
            }
            
            // Remembered selections of deleted connections are dropped too, so neither map keeps a
            // dead ID.
            selectedTabByConnection.keySet().removeIf(id -> !dbIds.contains(id));

            
            // Update UI component
            cmbGlobalConnection.setItems(FXCollections.observableArrayList(dbConnections));
            
            // Restore selection after items are set
            boolean selectedFound = false;
            // The previous selection is matched by ID rather than by object, so a reloaded
            // Connection with the same ID still counts; selecting it fires the switch listener if
            // the selected item changes.
            if (selectedBefore != null) {
                for (Connection c : dbConnections) {
                    if (c.getId().equals(selectedBefore.getId())) {
                        cmbGlobalConnection.getSelectionModel().select(c);
                        selectedFound = true;
                        break;
                    }
                }
            }
            
            // If previous selection was deleted, fallback to first one
            if (!selectedFound && !dbConnections.isEmpty()) {
                // Example: with A selected and A deleted, the first remaining connection is
                // selected; with none left nothing is selected and refreshView shows the welcome
                // screen.
                cmbGlobalConnection.getSelectionModel().select(0);
            }

            // refreshView opens a tab if the now-selected connection has none and toggles the
            // welcome screen.
            refreshView();
            if (!selectedFound) {
                setStatus("Connections refreshed");
            }

            
            setStatus("Connection manager closed");
            
        } catch (java.io.IOException e) {
            logger.error("Failed to open connection manager", e);
            showErrorAlert("Failed to open connection manager", e.getMessage());
        }
    }
    
    /**
     * Open new query tab for currently selected connection
     */
    @FXML
    private void openNewQueryTab() {
        // Creates an editor tab for the selected connection, or shows an alert and stops when none
        // is selected. The tab gets a free auto title, a close handler that disposes the editor
        // and untracks the tab, the shared services, callbacks that keep the title in step with
        // the file name and dirty state, and the context menu; it is then tracked, shown and
        // selected.
        try {
            Connection conn = cmbGlobalConnection.getSelectionModel().getSelectedItem();
            if (conn == null) {
                showErrorAlert("No Connection Selected", 
                    "Please select a connection before creating a query tab.");
                return;
            }
            
            logger.info("Opening new query tab for connection: {}", conn.getName());
            
            // Load query editor FXML
            FXMLLoader loader = new FXMLLoader(
                    getClass().getResource("/fxml/QueryEditor.fxml"));

            String connId = conn.getId();
            // The title is picked before the tab is tracked, so it only has to avoid titles
            // already in use for this connection.
            String title = nextTabTitle(connId);
            // load() must run before getController() below, which returns null until the FXML has
            // been loaded.
            Tab tab = new Tab(title, loader.load());
            tab.setClosable(true);
            
            // Tabs are tracked per connection ID
            List<Tab> connTabs = tabsByConnection.computeIfAbsent(connId, k -> new ArrayList<>());
            
            // Add close handler
            tab.setOnClosed(e -> {
                Object data = tab.getUserData();
                if (data instanceof QueryEditorController) {
                    ((QueryEditorController) data).dispose();
                    logger.debug("Cleaned up resources for closed tab: {}", tab.getText());
                }
                // Removing from the captured list keeps tabsByConnection in step with tabs the
                // user closes.
                connTabs.remove(tab);  // Remove from stored list
            });
            
            // Initialize controller
            QueryEditorController controller = 
                    loader.getController();

            // The editor shares this controller's services, reports status to the status bar and
            // refreshes the license label when its trial check reports expiry.
            controller.configure(this.connectionService, this.exportService, this.licenseService);
            controller.connection = conn;
            controller.statusListener = this::setStatus;
            controller.onTrialExpired = this::updateLicenseStatus;
            // userData is how the rest of the class finds the editor: active-editor lookup,
            // session save, disposal and license refresh all read it.
            tab.setUserData(controller);
            attachContextMenu(tab);
            
            // Set up callbacks for tab title sync and dirty tracking
            controller.fileNameListener = newName -> {
                if (newName != null && !newName.isEmpty()) {
                    // Example: "report.SQL" becomes "report"; the test ignores case and the last
                    // four characters are cut.
                    if (newName.toLowerCase().endsWith(".sql")) {
                        newName = newName.substring(0, newName.length() - 4);
                    }
                    String currentTitle = tab.getText();
                    // A leading '*' marks unsaved changes and is kept across a file rename.
                    if (currentTitle.startsWith("*")) {
                        tab.setText("*" + newName);
                    } else {
                        tab.setText(newName);
                    }
                    setStatus("Tab renamed to: " + newName);
                }
            };
            
            controller.dirtyListener = dirty -> {
                String currentTitle = tab.getText();
                // '*' is added or removed only when needed, so repeated dirty or clean calls are
                // harmless; e.g. "Tab 2" marked dirty becomes "*Tab 2", and marked clean again
                // becomes "Tab 2".
                if (dirty) {
                    if (!currentTitle.startsWith("*")) {
                        tab.setText("*" + currentTitle);
                    }
                } else {
                    if (currentTitle.startsWith("*")) {
                        tab.setText(currentTitle.substring(1));
                    }
                }
            };
            
            // Add to memory tracking and current tabs
            connTabs.add(tab);
            // The tab is tracked before it is shown and selected; selecting it fires the pane
            // listener, which records it as this connection's last used tab.
            queryTabPane.getTabs().add(tab);
            queryTabPane.getSelectionModel().select(tab);

            setStatus("New query tab opened: " + title);
            
        } catch (java.io.IOException e) {
            logger.error("Failed to open query tab", e);
            showErrorAlert("Failed to open query tab", e.getMessage());
        }
    }
    
    /**
     * Generate the next auto tab title for a connection (e.g. Tab 1, Tab 2).
     */
    private String nextTabTitle(String connId) {
        // Returns the smallest "Tab n" not used by this connection's tabs, treating a '*'-prefixed
        // title as taken. Example: tabs "Tab 1", "*Tab 3" and "Notes" give "Tab 2". The loop ends
        // because the list is finite. As a side effect an unknown ID gets an empty list entry.
        List<Tab> connTabs = tabsByConnection.computeIfAbsent(connId, k -> new ArrayList<>());
        int idx = 1;
        while (true) {
            String candidate = "Tab " + idx;
            boolean exists = connTabs.stream()
                    .anyMatch(t -> t.getText().equals(candidate) || t.getText().equals("*" + candidate));
            if (!exists) {
                return candidate;
            }
            idx++;
        }
    }
    
    /**
     * Restore a query tab with saved content and connection
     */
    public final void restoreQueryTab(String title, String sql, Connection connection) {
        // Rebuilds one saved tab for a connection that need not be the selected one, with the same
        // close handler, services, callbacks and context menu as openNewQueryTab plus the saved
        // SQL. connection must not be null, since its ID is read first.
        try {
            String finalTitle = title;
            // Defensive title check
            List<Tab> connTabs = tabsByConnection.computeIfAbsent(connection.getId(), k -> new ArrayList<>());
            // A clash with an existing plain or dirty title falls back to nextTabTitle; e.g.
            // restoring "Tab 1" twice names the second tab "Tab 2" when that is free.
            boolean exists = connTabs.stream().anyMatch(t -> t.getText().equals(title) || t.getText().equals("*" + title));
            if (exists) {
                finalTitle = nextTabTitle(connection.getId());
            }
            
            logger.debug("Restoring query tab with title: {} for connection: {}", finalTitle, connection.getName());
            

            FXMLLoader loader = new FXMLLoader(
                    getClass().getResource("/fxml/QueryEditor.fxml"));
            
            Tab tab = new Tab(finalTitle, loader.load());
            tab.setClosable(true);
            
            // Set up close handler for resource cleanup
            tab.setOnClosed(e -> {
                Object data = tab.getUserData();
                if (data instanceof QueryEditorController) {
                    ((QueryEditorController) data).dispose();
                    logger.debug("Cleaned up resources for closed tab: {}", tab.getText());
                }
                connTabs.remove(tab);  // Remove from stored list
            });
            
            // Initialize controller with saved connection and content
            QueryEditorController controller = loader.getController();
            controller.configure(this.connectionService, this.exportService, this.licenseService);
            controller.connection = connection;
            controller.statusListener = this::setStatus;
            controller.onTrialExpired = this::updateLicenseStatus;
            
            // A null sql leaves the editor empty; otherwise the text is loaded and highlighting is
            // recomputed for it.
            if (sql != null) {
                controller.sqlEditor.replaceText(sql);
                controller.refreshHighlighting();
            }
            
            tab.setUserData(controller);
            attachContextMenu(tab);
            
            // Set up callbacks for tab title sync and dirty tracking
            controller.fileNameListener = newName -> {
                if (newName != null && !newName.isEmpty()) {
                    if (newName.toLowerCase().endsWith(".sql")) {
                        newName = newName.substring(0, newName.length() - 4);
                    }
                    String currentTitle = tab.getText();
                    if (currentTitle.startsWith("*")) {
                        tab.setText("*" + newName);
                    } else {
                        tab.setText(newName);
                    }
                }
            };
            
            controller.dirtyListener = dirty -> {
                String currentTitle = tab.getText();
                if (dirty) {
                    if (!currentTitle.startsWith("*")) {
                        tab.setText("*" + currentTitle);
                    }
                } else {
                    if (currentTitle.startsWith("*")) {
                        tab.setText(currentTitle.substring(1));
                    }
                }
            };
            
            // Add to tracking list
            connTabs.add(tab);
            
            // Add to current view if it matches selected connection
            Connection selected = cmbGlobalConnection.getSelectionModel().getSelectedItem();
            // A tab for another connection stays only in the map and appears when that connection
            // is selected, through the switch listener's setAll.
            if (selected != null && selected.getId().equals(connection.getId())) {
                queryTabPane.getTabs().add(tab);
            }
            
        } catch (java.io.IOException e) {
            // No alert here, unlike openNewQueryTab; the saved tab is simply not restored.
            logger.error("Failed to open query tab with content", e);
        }
    }
    

    /**
     * The File and Edit actions act on the selected tab's editor and do nothing when no editor tab
     * is selected.
     */
    @FXML
    private void handleOpenSQL() {
        QueryEditorController controller = getActiveEditor();
        if (controller != null) {
            controller.open();
        }
    }
    
    @FXML
    private void handleSave() {
        QueryEditorController controller = getActiveEditor();
        if (controller != null) {
            controller.save();
        }
    }
    
    @FXML
    private void handleSaveAs() {
        QueryEditorController controller = getActiveEditor();
        if (controller != null) {
            controller.saveAs();
        }
    }
    
    @FXML
    private void handleFind() {
        QueryEditorController controller = getActiveEditor();
        if (controller != null) {
            controller.handleFind();
        }
    }
    
    @FXML
    private void handleReplace() {
        QueryEditorController controller = getActiveEditor();
        if (controller != null) {
            controller.handleReplace();
        }
    }

    
    /**
     * Attach custom context menu to tab
     */
    private void attachContextMenu(Tab tab) {
        // Each tab gets its own menu whose actions close it, close the other visible tabs, or
        // rename it.
        javafx.scene.control.ContextMenu menu = new javafx.scene.control.ContextMenu();
        menu.setStyle("-fx-background-color: white; -fx-padding: 5; -fx-border-color: #dee2e6; -fx-border-radius: 4;");
        
        MenuItem close = new MenuItem("Close");
        close.setOnAction(e -> {
            // The onClosed handler is called directly so a menu close disposes the editor and
            // untracks the tab as the tab's own close handling does; the handlers set here ignore
            // the null event.
            if (tab.getOnClosed() != null) tab.getOnClosed().handle(null);
            queryTabPane.getTabs().remove(tab);
        });
        
        MenuItem closeOthers = new MenuItem("Close Others");
        closeOthers.setOnAction(e -> {
            // The pane's tabs are copied first so the handlers run over a stable list; only the
            // current connection's tabs are in the pane, so tabs of other connections are
            // untouched.
            List<Tab> others = new ArrayList<>(queryTabPane.getTabs());
            others.remove(tab);
            for (Tab other : others) {
                if (other.getOnClosed() != null) other.getOnClosed().handle(null);
            }
            // retainAll with a one-element list leaves exactly this tab in the pane.
            queryTabPane.getTabs().retainAll(List.of(tab));
        });
        
        MenuItem rename = new MenuItem("Rename");
        rename.setOnAction(e -> {
            String currentTitle = tab.getText();
            // The '*' is removed for editing and put back afterwards, so a manual rename keeps the
            // dirty mark; input is trimmed and blank input is ignored.
            boolean dirty = currentTitle.startsWith("*");
            String nameOnly = dirty ? currentTitle.substring(1) : currentTitle;
            
            javafx.scene.control.TextInputDialog dialog = new javafx.scene.control.TextInputDialog(nameOnly);
            dialog.setTitle("Fusion Studio");
            dialog.setHeaderText("Enter new name for the tab:");
            dialog.setContentText("Name:");
            
            // Add icon
            Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
            // A missing icon is ignored and the dialog still opens.
            try {
                stage.getIcons().add(new javafx.scene.image.Image(getClass().getResourceAsStream("/icons/app-icon.png")));
            } catch (Exception ex) {}
            
            dialog.showAndWait().ifPresent(name -> {
                if (!name.trim().isEmpty()) {
                    String newTitle = name.trim();
                    tab.setText(dirty ? "*" + newTitle : newTitle);
                    setStatus("Tab renamed manually to: " + newTitle);
                }
            });
        });
        
        menu.getItems().addAll(close, closeOthers, new javafx.scene.control.SeparatorMenuItem(), rename);
        tab.setContextMenu(menu);
    }
    
    /**
     * Get the active query editor controller
     */
    private QueryEditorController getActiveEditor() {
        // Returns the selected tab's editor from its userData, or null when no tab is selected or
        // the tab holds no editor.
        Tab selectedTab = 
            queryTabPane.getSelectionModel().getSelectedItem();
        if (selectedTab != null && selectedTab.getUserData() instanceof QueryEditorController) {
            return (QueryEditorController) selectedTab.getUserData();
        }
        return null;
    }
    
    /**
     * Exit the application
     */
    @FXML
    private void handleExit() {
        // The session is saved before the stage closes, while the tabs and editors still hold
        // their text.
        logger.info("Exiting application");

        // Save session before closing
        saveSession();
        
        Stage stage = (Stage) menuBar.getScene().getWindow();
        stage.close();
    }
    
    /**
     * Save current tabs for all connections and the last active selection
     */
    public final void saveSession() {
        // Saves every tracked tab of every connection, not just the visible ones, with any '*'
        // stripped and the connection stored by name. Connections are visited in HashMap iteration
        // order, which is unspecified; within one connection the tabs keep their list order.
        // Failures are logged and never thrown.
        try {
            List<com.valnonix.querytool.util.SessionManager.TabSession> sessions = new ArrayList<>();
            
            for (Map.Entry<String, List<Tab>> entry : tabsByConnection.entrySet()) {
                String connId = entry.getKey();
                
                // Resolve connection name from ID
                Optional<Connection> connOpt = cmbGlobalConnection.getItems().stream()
                    .filter(c -> c.getId().equals(connId))
                    .findFirst();
                
                // Skip tabs whose connection no longer exists
                if (connOpt.isEmpty()) {
                    logger.warn("Skipping save for tabs of connection ID {} as it no longer exists", connId);
                    continue;
                }
                String connName = connOpt.get().getName();
                
                for (Tab tab : entry.getValue()) {
                    String title = tab.getText();
                    // Strip the '*' if present
                    if (title.startsWith("*")) {
                        title = title.substring(1);
                    }
                    
                    Object data = tab.getUserData();
                    // Tabs without an editor in userData are skipped.
                    if (data instanceof QueryEditorController) {
                        QueryEditorController controller = (QueryEditorController) data;
                        String sql = controller.sqlEditor.getText();
                        
                        com.valnonix.querytool.util.SessionManager.TabSession session = 
                            new com.valnonix.querytool.util.SessionManager.TabSession(title, sql);
                        session.setConnectionName(connName);
                        sessions.add(session);
                    }
                }
            }
            
            // The saved index is the selected position in the pane, which holds only the current
            // connection's tabs, or -1 when nothing is selected; it is not an index into the
            // sessions list.
            int lastIndex = queryTabPane.getSelectionModel().getSelectedIndex();
            com.valnonix.querytool.util.SessionManager.saveSession(sessions, lastIndex);
            logger.info("Session saved: {} tabs", sessions.size());
        } catch (Exception e) {
            logger.error("Failed to save session", e);
        }
    }

    
    /**
     * Show About Dialog (Modern Custom Layout)
     */
    @FXML
    private void handleHelpAbout() {
        // Builds the About dialog from a custom layout with a Terms button and an OK button, and
        // blocks until it closes.
        javafx.scene.control.Dialog<Void> dialog = new javafx.scene.control.Dialog<>();
        dialog.setTitle("Fusion Studio");
        dialog.setHeaderText(null);
        
        // Add icon to dialog stage
        try {
            Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
            stage.getIcons().add(new javafx.scene.image.Image(getClass().getResourceAsStream("/icons/app-icon.png")));
        } catch (Exception e) {}
        
        // Construct Custom Layout VBox
        javafx.scene.layout.VBox content = new javafx.scene.layout.VBox(15);
        content.setAlignment(javafx.geometry.Pos.CENTER);
        content.setPadding(new javafx.geometry.Insets(25));
        content.setStyle("-fx-background-color: white;");
        
        // App Icon
        javafx.scene.image.ImageView logo = new javafx.scene.image.ImageView();
        try {
            // A missing icon leaves the logo empty instead of stopping the dialog.
            logo.setImage(new javafx.scene.image.Image(getClass().getResourceAsStream("/icons/app-icon.png")));
            logo.setFitWidth(64);
            logo.setFitHeight(64);
        } catch (Exception e) {}
        
        // Titles
        Label lTitle = new Label("Fusion Studio");
        lTitle.setStyle("-fx-font-size: 20px; -fx-font-weight: bold; -fx-text-fill: #2C3E50;");
        
        Label lVer = new Label("Version 1.0");
        lVer.setStyle("-fx-font-size: 13px; -fx-text-fill: #5A6C7D;");
        
        Label lDesc = new Label("Production-grade SQL Tool for Oracle Fusion Cloud");
        lDesc.setStyle("-fx-font-size: 13px; -fx-text-fill: #5A6C7D; -fx-font-style: italic;");
        lDesc.setWrapText(true); // Enable wrapping to prevent cutoff
        lDesc.setTextAlignment(javafx.scene.text.TextAlignment.CENTER);
        
        Label lCopy = new Label("© 2026 Example Software Co.");
        lCopy.setStyle("-fx-font-size: 12px; -fx-text-fill: #95A5A6;");
        
        // Buttons layout
        javafx.scene.layout.HBox buttonsBox = new javafx.scene.layout.HBox(15);
        buttonsBox.setAlignment(javafx.geometry.Pos.CENTER);
        
        Button btnTerms = new Button("Terms & Conditions");
        btnTerms.setStyle("-fx-cursor: hand;");
        btnTerms.getStyleClass().add("button");
        btnTerms.setOnAction(e -> {
            try {
                // The relative path resolves against the working directory; only when no file is
                // found there is the bundled copy extracted.
                java.io.File termsFile = new java.io.File("Fusion Studio Terms and Conditions.rtf");
                
                if (!termsFile.exists()) {
                    try (java.io.InputStream is = getClass().getResourceAsStream("/docs/TermsAndConditions.rtf")) {
                        // A missing resource is raised as an exception so the outer catch shows a
                        // single error dialog.
                        if (is == null) throw new java.io.FileNotFoundException("Terms & Conditions resource not found.");
                        // The copy goes to a temp file that is deleted when the JVM exits, because
                        // Desktop.open needs a file on disk.
                        termsFile = java.io.File.createTempFile("Fusion_Studio_Terms_and_Conditions_", ".rtf");
                        termsFile.deleteOnExit();
                        try (java.io.OutputStream os = new java.io.FileOutputStream(termsFile)) {
                            byte[] buffer = new byte[4096];
                            int bytesRead;
                            // read returns -1 at end of stream, and only the bytesRead bytes of
                            // each 4096-byte buffer are written.
                            while ((bytesRead = is.read(buffer)) != -1) {
                                os.write(buffer, 0, bytesRead);
                            }
                        }
                    }
                }
                
                // Opening uses AWT Desktop, which some platforms lack. It runs on a thread of its
                // own: on Linux it waits for GTK's lock, which the JavaFX thread holds, so on that
                // thread it would never return. A failure is shown back on the JavaFX thread.
                if (java.awt.Desktop.isDesktopSupported()) {
                    // An effectively final copy is needed for the lambda, since termsFile may be
                    // reassigned above.
                    java.io.File fileToOpen = termsFile;
                    new Thread(() -> {
                        try {
                            java.awt.Desktop.getDesktop().open(fileToOpen);
                        } catch (Exception ex) {
                            javafx.application.Platform.runLater(() -> showTermsError(ex));
                        }
                    }).start();
                } else {
                    showErrorAlert("System Viewer Error", "System default viewer not supported. Please locate the 'Fusion Studio Terms and Conditions.rtf' file in the installation directory.");
                }
            } catch (Exception ex) {
                showTermsError(ex);
            }
        });
        
        Button btnOk = new Button("OK");
        btnOk.setStyle("-fx-cursor: hand; -fx-min-width: 80px;");
        btnOk.getStyleClass().add("primary-button");
        btnOk.setOnAction(e -> dialog.close());
        
        buttonsBox.getChildren().addAll(btnTerms, btnOk);
        
        content.getChildren().addAll(logo, lTitle, lVer, lDesc, lCopy, buttonsBox);
        
        dialog.getDialogPane().setContent(content);
        dialog.getDialogPane().getStylesheets().add(getClass().getResource("/css/styles.css").toExternalForm());
        // A JavaFX Dialog closes from its window's close control only when it has a cancel-type
        // button, so CLOSE is added even though it is hidden below.
        dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
        
        // Hide the default closing button since we have a custom OK button
        Button closeButton = (Button) dialog.getDialogPane().lookupButton(ButtonType.CLOSE);
        if (closeButton != null) {
            closeButton.setVisible(false);
            closeButton.setManaged(false);
        }
        
        dialog.showAndWait();
    }
    
    /**
     * Update status bar
     */
    public void setStatus(String message) {
        // The null check lets any caller, including editor status callbacks, report status even if
        // the label was not injected.
        if (statusLabel != null) {
            statusLabel.setText(message);
        }
    }
    
    /**
     * Logs a failure to copy or open the Terms & Conditions and shows it; on the JavaFX thread.
     */
    private static void showTermsError(Exception ex) {
        // Static so the runLater callback from the background Terms thread can use it without a
        // controller reference.
        logger.error("Failed to open Terms & Conditions", ex);
        showErrorAlert("Error Opening Terms", "Could not open the Terms & Conditions: " + ex.getMessage());
    }
    
    /**
     * Show error alert
     */
    private static void showErrorAlert(String header, String content) {
        // Blocks until dismissed; every error alert in this class carries the application title.
        javafx.scene.control.Alert alert = 
            new javafx.scene.control.Alert(javafx.scene.control.Alert.AlertType.ERROR);
        alert.setTitle("Fusion Studio");
        alert.setHeaderText(header);
        alert.setContentText(content);
        alert.showAndWait();
    }
}
