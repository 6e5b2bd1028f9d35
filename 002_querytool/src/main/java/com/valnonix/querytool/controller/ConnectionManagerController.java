/*
 * Drives a dialog for listing, adding, editing, testing and deleting saved connections, keeping a
 * table, an edit form and the buttons in step. Selecting a row copies it into the form, and
 * selectedConnection decides whether a save adds a connection or updates one. The Connect button
 * is turned on only by a successful Test, and any form edit turns it off again. Test and Connect
 * run their remote calls on new background threads while setLoading locks the form. Their Task
 * callbacks, which JavaFX runs on the application thread, then save through connectionService,
 * reload the table and clear the form.
 */
package com.valnonix.querytool.controller;

import com.valnonix.querytool.model.Connection;
import com.valnonix.querytool.service.BIPublisherCatalogService;
import com.valnonix.querytool.service.ConnectionService;
import com.valnonix.querytool.util.CredentialEncryption;

import java.time.format.DateTimeFormatter;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionManagerController {

    private static final Logger log = LoggerFactory.getLogger(ConnectionManagerController.class);
    /**
     * Renders creation times to the minute, so 09:05:59 shows as 09:05. The pattern also sorts
     * correctly as plain text.
     */
    private static final DateTimeFormatter createdFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    // Table components
    @FXML
    private TableView<Connection> connectionTable;
    @FXML
    private TableColumn<Connection, String> colName;
    @FXML
    private TableColumn<Connection, String> colUrl;
    @FXML
    private TableColumn<Connection, String> colUsername;
    @FXML
    private TableColumn<Connection, String> colCreated;

    // Form fields
    @FXML
    private TextField txtName;
    @FXML
    private TextField txtUrl;
    @FXML
    private TextField txtUsername;
    @FXML
    private PasswordField txtPassword;

    // Buttons
    @FXML
    private Button btnNew;
    @FXML
    private Button btnDelete;
    @FXML
    private Button btnTest;
    @FXML
    private Button btnConnect;
    @FXML
    private Button btnClose;

    // Loading overlay
    @FXML
    private VBox loadingOverlay;
    @FXML
    private Label loadingTitle;
    @FXML
    private Label loadingStatus;

    /**
     * Package-private and never assigned here, so it must be set before refreshConnections or any
     * button handler runs. Every load, save, test and delete goes through it.
     */
    ConnectionService connectionService;
    /**
     * Holds the list last loaded from connectionService. refreshConnections swaps in a new list
     * rather than editing this one.
     */
    private ObservableList<Connection> connections;

    /**
     * Mirrors the table selection through the listener in initialize. Null means the form
     * describes a new connection. Non-null means saves update this row's id, and a blank password
     * keeps the stored one.
     */
    private Connection selectedConnection;

    /**
     * Runs once after FXML injection. Binds each column to a getter, wires the selection listener
     * that fills the form, and makes every text edit disable Connect, so Connect can only follow a
     * Test of exactly the values shown.
     */
    @FXML
    public void initialize() {
        log.info("Initializing connection manager controller");

        // Setup table columns
        colName.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getName()));

        colUrl.setCellValueFactory(
                data -> new SimpleStringProperty(data.getValue().getFusionUrl()));

        colUsername.setCellValueFactory(
                data -> new SimpleStringProperty(data.getValue().getUsername()));

        colCreated.setCellValueFactory(
                data -> new SimpleStringProperty(
                        data.getValue().getCreatedAt().format(createdFormatter)));

        // Table selection listener
        connectionTable.getSelectionModel().selectedItemProperty().addListener((obs, old, newValue) -> {
            // Set first so that clearForm, called below when the selection empties, and later
            // handlers all see the new state.
            selectedConnection = newValue;
            if (newValue != null) {
                // Load connection into form
                txtName.setText(newValue.getName());
                txtUrl.setText(newValue.getFusionUrl());
                txtUsername.setText(newValue.getUsername());
                // The stored password is never shown, and an empty field means keep it. Setting
                // the texts above also fires the form listeners, so picking a row disables Connect
                // until it is tested.
                txtPassword.clear();
                btnDelete.setDisable(false);
            } else {
                // Also reached when clearForm itself clears the selection. The nested clearForm
                // finds nothing selected, so it ends without firing this listener again.
                clearForm();
                btnDelete.setDisable(true);
            }
        });

        // Listen to form changes to disable Connect button
        txtName.textProperty().addListener((obs, old, newVal) -> btnConnect.setDisable(true));
        txtUrl.textProperty().addListener((obs, old, newVal) -> btnConnect.setDisable(true));
        txtUsername.textProperty().addListener((obs, old, newVal) -> btnConnect.setDisable(true));
        txtPassword.textProperty().addListener((obs, old, newVal) -> btnConnect.setDisable(true));

        // Nothing is selected at start, so Delete is off, and Connect waits for a successful Test.
        btnDelete.setDisable(true);
        btnConnect.setDisable(true); // Initial state
    }

    /**
     * Replaces the whole list, which drops any table selection. Callers clear the form afterwards
     * so the form and selection agree. The rows are redrawn too, because an update changes the
     * same Connection objects in place.
     */
    final void refreshConnections() {
        connections = FXCollections.observableArrayList(connectionService.getAllConnections());
        connectionTable.setItems(connections);
        connectionTable.refresh();
    }

    @FXML
    private void handleNew() {
        // Clearing also drops the table selection, which turns the next Connect into an add.
        clearForm();
        log.info("Form cleared for new connection");
    }

    @FXML
    private void handleConnect() {
        // When editing, the password may be blank here. For a new connection validateForm has
        // already demanded one.
        if (!validateForm()) {
            return;
        }

        String name = txtName.getText().trim();
        String url = txtUrl.getText().trim();
        String username = txtUsername.getText().trim();
        String enteredPassword = txtPassword.getText();

        // Use entered password, OR fallback to stored password in edit mode
        String password = enteredPassword;

        // Editing with a blank password: the upload check still needs a real password, so the
        // stored one is decrypted just for this call. The save below does not store it again.
        if (password.isEmpty() && selectedConnection != null) {
            try {
                password = connectionService.getDecryptedPassword(selectedConnection);
            } catch (Exception e) {
                log.error("Failed to decrypt existing password", e);
                showError("Could not verify existing password. Please re-enter your password.");
                return;
            }
        }

        // Catches a stored password that decrypts to null or empty. For new connections
        // validateForm has already blocked the empty case.
        if (password == null || password.isEmpty()) {
            showWarning("Password is required to establish connection.");
            return;
        }

        // Copied into an effectively final variable so the Task's call() can capture it.
        final String taskPassword = password;

        // Temporary connection object used for the upload check
        Connection conn = new Connection();
        // Only name, URL and username are set. The password goes to uploadObject separately, and
        // nothing is saved unless the upload returns normally.
        conn.setName(name);
        conn.setFusionUrl(url);
        conn.setUsername(username);

        // Disables the table and every field, so selectedConnection and the form cannot change
        // before a callback reads them.
        setLoading(true, "Connecting...", "Please wait while we establish connection to Fusion Cloud");

        Task<Void> uploadTask = new Task<Void>() {
            @Override
            protected Void call() {
                // Runs on the background thread. Any exception thrown here fails the Task and
                // routes to setOnFailed, so nothing is saved.
                new BIPublisherCatalogService().uploadObject(conn, taskPassword);
                return null;
            }
        };

        // JavaFX runs this on the application thread after call() returns, so it may touch
        // controls and show alerts.
        uploadTask.setOnSucceeded(event -> {
            // Turning loading off re-enables every button, including Connect and Delete, before
            // the save runs.
            setLoading(false, null, null);
            try {
                // Determine if we are adding new or updating existing
                if (selectedConnection == null) {
                    // enteredPassword is non-empty here, because validateForm requires a password
                    // when nothing is selected.
                    connectionService.addConnection(name, url, username, enteredPassword);
                    log.info("Connection added via Connect: {}", name);
                } else {
                    // Update existing
                    // If password was empty, we pass null to keep existing encrypted password
                    String passwordToSave = enteredPassword.isEmpty() ? null : enteredPassword;
                    connectionService.updateConnection(
                            selectedConnection.getId(), name, url, username, passwordToSave);
                    log.info("Connection updated via Connect: {}", name);
                }

                refreshConnections();
                clearForm();

                log.info("Connection saved successfully: {}", name);
                // The alert comes last, so the table and form already show the saved state while
                // it is open.
                showInfo("✓ Connection established and saved successfully\n\nYou can now use this connection to execute queries.");

            } catch (Exception e) {
                log.error("Failed to save connection", e);
                // The upload already succeeded, so reaching this means the connection works but
                // was not stored.
                showError(e.getMessage());
            }
        });

        uploadTask.setOnFailed(event -> {
            setLoading(false, null, null);
            Throwable exc = uploadTask.getException();
            log.error("Connection setup failed", exc);
            // An exception without a message falls back to fixed text, so the alert is never
            // blank.
            String msg = exc.getMessage();
            if (msg == null) {
                msg = "Unknown error occurred";
            }
            showError(msg);
        });

        // A fresh thread is started per click. The disabled controls keep a second upload from
        // starting while one runs.
        Thread uploadThread = new Thread(uploadTask);
        uploadThread.start();
    }

    @FXML
    private void handleUpdate() {
        // Update applies only to an existing row. Unlike Connect, it saves without any remote
        // check.
        if (selectedConnection == null) {
            showWarning("Please select a connection to update");
            return;
        }

        if (!validateForm()) {
            return;
        }

        try {
            // Read before clearForm empties the field, for the log line below. Unlike the saved
            // name, it is not trimmed.
            String connectionName = txtName.getText();
            // Saves the trimmed fields. A blank password is passed as null, the same keep-existing
            // signal handleConnect uses.
            connectionService.updateConnection(
                    selectedConnection.getId(),
                    txtName.getText().trim(),
                    txtUrl.getText().trim(),
                    txtUsername.getText().trim(),
                    txtPassword.getText().isEmpty() ? null : txtPassword.getText());

            refreshConnections();
            clearForm();

            showInfo("Connection updated successfully");
            log.info("Connection updated: {}", connectionName);

        } catch (Exception e) {
            log.error("Failed to update connection", e);
            showError(e.getMessage());
        }
    }

    @FXML
    private void handleDelete() {
        if (selectedConnection == null) {
            showWarning("Please select a connection to delete");
            return;
        }

        // Uses custom Delete and Cancel buttons, so the check below compares against deleteBtn
        // rather than ButtonType.OK.
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
        confirm.setTitle("Fusion Studio");
        confirm.setHeaderText(null);
        confirm.setContentText(
                "This will permanently remove the connection and all associated query tabs.\nThis action cannot be undone.");
        ButtonType deleteBtn = new ButtonType("Delete", ButtonBar.ButtonData.OK_DONE);
        ButtonType cancelBtn = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);
        confirm.getButtonTypes().setAll(deleteBtn, cancelBtn);
        // Safe Icon Load
        try {
            // The icon is optional. Any failure here, such as the resource not being found, is
            // logged and the dialog still opens.
            Stage stage = (Stage) confirm.getDialogPane().getScene().getWindow();
            Image appIcon = new Image(getClass().getResourceAsStream("/icons/app-icon.png"));
            stage.getIcons().add(appIcon);
        } catch (Exception e) {
            log.warn("Failed to load icon for delete dialog: {}", e.getMessage());
        }

        // showAndWait blocks until the dialog closes. Only deleteBtn deletes; Cancel or closing
        // the window leaves everything as it was.
        confirm.showAndWait()
                .ifPresent(response -> {
                    if (response == deleteBtn) {
                        try {
                            // The name is read before clearForm, which sets selectedConnection to
                            // null.
                            String connectionName = selectedConnection.getName();
                            connectionService.deleteConnection(selectedConnection.getId());
                            refreshConnections();
                            clearForm();

                            showInfo("Connection deleted successfully");
                            log.info("Connection deleted: {}", connectionName);

                        } catch (Exception e) {
                            log.error("Failed to delete connection", e);
                            showError(e.getMessage());
                        }
                    }
                });
    }

    @FXML
    private void handleTest() {
        // Unlike validateForm, Test always needs a typed password, even when editing, because it
        // checks only the entered credentials.
        if (txtName.getText().trim().isEmpty()
                || txtUrl.getText().trim().isEmpty()
                || txtUsername.getText().trim().isEmpty()
                || txtPassword.getText().isEmpty()) {
            showWarning("Please fill in all required fields including password before testing");
            // A failed precheck also turns Connect off, so an earlier successful test cannot carry
            // over.
            btnConnect.setDisable(true);
            return;
        }

        String url = txtUrl.getText().trim();
        String username = txtUsername.getText().trim();
        String password = txtPassword.getText();

        log.info("Testing connection to: {}", url);

        // Show loading overlay
        setLoading(true,
                "Testing Connection",
                "Verifying credentials with Oracle Fusion Cloud...");

        // Run test in background
        Task<ConnectionService.TestResult> testTask = new Task<ConnectionService.TestResult>() {
            @Override
            protected ConnectionService.TestResult call() {
                // testConnection takes a Connection, so the typed values go into a throwaway one
                // with the password stored encrypted. The encryption also runs on the background
                // thread.
                Connection tempConn = new Connection();
                tempConn.setFusionUrl(url);
                tempConn.setUsername(username);
                tempConn.setEncryptedPassword(CredentialEncryption.encrypt(password));

                return connectionService.testConnection(tempConn);
            }
        };

        testTask.setOnSucceeded(event -> {
            // setLoading(false) turns Connect on for both outcomes, so each branch below sets it
            // explicitly.
            setLoading(false, null, null);

            ConnectionService.TestResult result = testTask.getValue();

            if (result.isSuccess()) {
                log.info("Connection test SUCCESSFUL");
                showInfo("Connection tested successfully");
                // The only place Connect is enabled for use. It stays on until a form field
                // changes.
                btnConnect.setDisable(false);
            } else {
                // Test FAILED - show error AND disable Connect
                log.warn("Connection test FAILED: {}", result.getMessage());
                showError(result.getMessage());
                btnConnect.setDisable(true);
            }
        });

        testTask.setOnFailed(event -> {
            setLoading(false, null, null);

            // Reached when call() throws, for example from encrypt or testConnection, rather than
            // returning a failed result.
            Throwable exception = testTask.getException();
            log.error("Connection test threw exception", exception);

            // Test EXCEPTION - show error AND disable Connect
            showError("Error: " + exception.getMessage() +
                    "\n\nPlease check:\n" +
                    "• Fusion URL is correct\n" +
                    "• Username and password are valid\n" +
                    "• Network connectivity");
            btnConnect.setDisable(true);
        });

        Thread testThread = new Thread(testTask);
        testThread.start();
    }

    @FXML
    private void handleClose() {
        // Closes whatever window hosts this dialog's scene.
        Stage stage = (Stage) btnClose.getScene().getWindow();
        stage.close();
    }

    /**
     * Checks the fields in order and stops at the first gap, so only one warning shows. For
     * example, a blank name and a blank URL report just the name.
     */
    private boolean validateForm() {
        if (txtName.getText().trim().isEmpty()) {
            showWarning("Connection name is required");
            return false;
        }

        if (txtUrl.getText().trim().isEmpty()) {
            showWarning("Fusion URL is required");
            return false;
        }

        if (txtUsername.getText().trim().isEmpty()) {
            showWarning("Username is required");
            return false;
        }

        // Password is ONLY required when adding a NEW connection
        if (selectedConnection == null && txtPassword.getText().isEmpty()) {
            showWarning("Password is required for new connections");
            return false;
        }

        return true;
    }

    private void clearForm() {
        txtName.clear();
        txtUrl.clear();
        txtUsername.clear();
        txtPassword.clear();
        // If a row was selected, this fires the selection listener, which calls clearForm again
        // and disables Delete. The explicit null below covers the case where nothing was selected.
        connectionTable.getSelectionModel().clearSelection();
        selectedConnection = null;
    }

    private void setLoading(boolean loading, String title, String status) {
        // When loading is false, the labels keep their old text, since the overlay is hidden
        // anyway.
        loadingOverlay.setVisible(loading);

        if (loading) {
            loadingTitle.setText(title);
            loadingStatus.setText(status);
        }

        // Disable all controls during loading
        btnTest.setDisable(loading);
        btnConnect.setDisable(loading);
        btnNew.setDisable(loading);
        btnDelete.setDisable(loading);
        btnClose.setDisable(loading);
        connectionTable.setDisable(loading);
        txtName.setDisable(loading);
        txtUrl.setDisable(loading);
        txtUsername.setDisable(loading);
        txtPassword.setDisable(loading);
    }

    // Alert helpers
    private static void showInfo(String message) {
        // showAndWait blocks the caller until the user dismisses the alert, so code after any show
        // call runs only afterwards.
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle("Fusion Studio");
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }

    private static void showWarning(String message) {
        Alert alert = new Alert(Alert.AlertType.WARNING);
        alert.setTitle("Fusion Studio");
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }

    private static void showError(String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle("Fusion Studio");
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }
}
