/*
 * A JavaFX controller that lets a user browse two catalog servers side by side, download one
 * object to a local file, copy one object from a source folder into a target folder, and delete
 * objects. Choosing a connection builds a tree with two top-level roots. Each folder loads its
 * children from `catalogService` only when first expanded. Selection listeners on both trees feed
 * `updateButtonState`, which decides whether Download and Migrate are enabled. Each server
 * operation decrypts the stored password inside a background `Task`, and the task's success and
 * failure handlers update `lblStatus` and `progressBar` on the FX thread. The field `migrateTask`
 * holds the current migration so that it can be cancelled.
 */
package com.valnonix.querytool.controller;

import com.valnonix.querytool.model.CatalogObject;
import com.valnonix.querytool.model.Connection;
import com.valnonix.querytool.service.BIPublisherCatalogService;
import com.valnonix.querytool.service.ConnectionService;
import com.valnonix.querytool.util.CredentialEncryption;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.cell.TreeItemPropertyValueFactory;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.StringConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no state of its own apart from the injected controls, the shared service and the last
 * migration task; the trees themselves carry the loaded catalog data.
 */
public class BIPublisherMigratorController {
    private static final Logger LOG = LoggerFactory.getLogger(BIPublisherMigratorController.class);

    /**
     * These combos are package-private, while most other controls are private; the converter built
     * in `initialize` shows each connection by name.
     */
    @FXML ComboBox<Connection> cmbSourceConnection;
    @FXML ComboBox<Connection> cmbTargetConnection;

    @FXML private Button btnRefresh;
    @FXML private Button btnDownload;
    @FXML private Button btnMigrate;

    @FXML private TreeTableView<CatalogObject> sourceTreeTable;
    @FXML private TreeTableView<CatalogObject> targetTreeTable;

    @FXML private Label lblStatus;
    @FXML private ProgressBar progressBar;

    /**
     * The only task kept in a field, because `handleMigrate` and the popup's Cancel button must
     * both reach it to test `isRunning` and cancel it; each new migration overwrites it.
     */
    private Task<Void> migrateTask;

    ConnectionService connectionService;
    /**
     * One service instance is shared by every background task, so a folder load, a download, a
     * migration and a delete may call it at the same time from different threads.
     */
    BIPublisherCatalogService catalogService = new BIPublisherCatalogService();
    
    @FXML private Button btnDeleteSource;
    @FXML private Button btnDeleteTarget;

    @FXML private ContextMenu sourceContextMenu;
    @FXML private ContextMenu targetContextMenu;

    public void initialize() {
        LOG.info("Initializing BI Publisher Migrator Controller");
        
        // Setup Combo Boxes converters
        StringConverter<Connection> converter = new StringConverter<>() {
            @Override public String toString(Connection connection) {
                return connection == null ? "Select Connection..." : connection.getName();
            }
            @Override public Connection fromString(String s) { return null; }
        };
        cmbSourceConnection.setConverter(converter);
        cmbTargetConnection.setConverter(converter);

        // Every action on a combo rebuilds that tree from scratch through `loadRoot`, discarding
        // any folders already expanded on that side.
        cmbSourceConnection.setOnAction(e -> loadRoot(cmbSourceConnection.getValue(), sourceTreeTable, "Source"));
        cmbTargetConnection.setOnAction(e -> loadRoot(cmbTargetConnection.getValue(), targetTreeTable, "Target"));
        
        // The listeners ignore the old and new values and simply recompute everything, because the
        // allowed buttons depend on both trees' selections together.
        sourceTreeTable.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            updateButtonState();
        });
        targetTreeTable.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            updateButtonState();
        });
    }

    /**
     * Checks run in a fixed order and stop at the first failing rule: no source selection, then a
     * source folder, then no target selection, then a target that is not a folder. For example, a
     * report on the left with a folder on the right reaches the end and enables Migrate.
     */
    private void updateButtonState() {
        TreeItem<CatalogObject> sourceItem = sourceTreeTable.getSelectionModel().getSelectedItem();
        TreeItem<CatalogObject> targetItem = targetTreeTable.getSelectionModel().getSelectedItem();

        // Each delete button depends only on its own tree. The null checks let the FXML omit these
        // buttons; `btnMigrate` and `lblStatus` are not checked, so they must be injected.
        if (btnDeleteSource != null) btnDeleteSource.setDisable(sourceItem == null);
        if (btnDeleteTarget != null) btnDeleteTarget.setDisable(targetItem == null);

        if (sourceItem == null) {
            btnMigrate.setDisable(true);
            if (btnDownload != null) btnDownload.setDisable(true);
            lblStatus.setText("Ready.");
            return;
        }
        
        CatalogObject sourceObj = sourceItem.getValue();
        if (sourceObj.isFolder()) {
            btnMigrate.setDisable(true);
            if (btnDownload != null) btnDownload.setDisable(true);
            lblStatus.setText("Error: Please select a specific Report or Data Model. Entire folders cannot be migrated or downloaded.");
            return;
        }

        // Download needs only a non-folder source, so it is enabled before the target is even
        // looked at.
        if (btnDownload != null) btnDownload.setDisable(false);

        if (targetItem == null) {
            btnMigrate.setDisable(true);
            lblStatus.setText("Status: Source object '" + sourceObj.getName() + "' selected. Please select a destination Folder in the Target Environment.");
            return;
        }

        CatalogObject targetObj = targetItem.getValue();
        if (!targetObj.isFolder()) {
            btnMigrate.setDisable(true);
            lblStatus.setText("Error: Target selection must be a Folder. You selected a " + targetObj.getTypeName() + ".");
            return;
        }

        btnMigrate.setDisable(false);
        // The target username is needed only to render the path under My Folders. With no target
        // connection, the path falls through to the Shared Folders form.
        Connection targetConn = cmbTargetConnection.getValue();
        String targetUser = targetConn != null ? targetConn.getUsername() : null;
        String targetPathDisplay = toDisplayPath(targetObj.getAbsolutePath(), targetUser);
        lblStatus.setText("Ready to migrate '" + sourceObj.getName() + "' to '" + targetPathDisplay + "'.");
    }

    /** Maps a raw BIP path to a human-friendly display label.
     *  /~username → "My Folders", /~username/subfolder → "My Folders/subfolder",
     *  / (shared root) → "Shared Folders", other absolute paths get a "Shared Folders" prefix
     *  unless they already start with "/Shared Folders". */
    private static String toDisplayPath(String absolutePath, String connectionUsername) {
        // For user "user1": "/~user1/Sales" becomes "My Folders/Sales". "/~USER1/x" also becomes
        // "My Folders/x" because the match ignores case and the cut uses the prefix length.
        // "/~user1x" has no slash after the prefix, so it becomes "Shared Folders/~user1x".
        // "/Finance" becomes "Shared Folders/Finance".
        if (absolutePath == null) return "";
        if (absolutePath.equals("/")) return "Shared Folders";
        if (connectionUsername != null && !connectionUsername.isEmpty()) {
            String myPrefix = "/~" + connectionUsername;
            if (absolutePath.equalsIgnoreCase(myPrefix)) return "My Folders";
            if (absolutePath.toLowerCase().startsWith(myPrefix.toLowerCase() + "/")) {
                return "My Folders" + absolutePath.substring(myPrefix.length());
            }
        }
        if (absolutePath.startsWith("/Shared Folders")) return absolutePath;
        if (absolutePath.startsWith("/")) return "Shared Folders" + absolutePath;
        // A path that does not start with "/" is returned unchanged.
        return absolutePath;
    }

    /**
     * Builds only the two top-level nodes; no server request is made until one of them is
     * expanded.
     */
    private void loadRoot(Connection conn, TreeTableView<CatalogObject> treeTable, String envName) {
        if (conn == null || treeTable == null) return;

        // The unchecked casts assume the first three columns are String columns in the order name,
        // type and extension. The property names must match `CatalogObject`'s getters or
        // properties, otherwise the cells stay empty.
        if (treeTable != null && treeTable.getColumns().size() >= 3) {
            TreeTableColumn<CatalogObject, String> nameCol = (TreeTableColumn<CatalogObject, String>) treeTable.getColumns().get(0);
            TreeTableColumn<CatalogObject, String> typeCol = (TreeTableColumn<CatalogObject, String>) treeTable.getColumns().get(1);
            TreeTableColumn<CatalogObject, String> extCol  = (TreeTableColumn<CatalogObject, String>) treeTable.getColumns().get(2);

            nameCol.setCellValueFactory(new TreeItemPropertyValueFactory<>("name"));
            typeCol.setCellValueFactory(new TreeItemPropertyValueFactory<>("typeName"));
            extCol.setCellValueFactory(new TreeItemPropertyValueFactory<>("extension"));

            treeTable.setShowRoot(false);
        }

        // Create a hidden master root
        CatalogObject virtualRootObj = new CatalogObject("/", "Root", CatalogObject.TYPE_FOLDER, "Folder", "", "", "");
        TreeItem<CatalogObject> virtualRoot = new TreeItem<>(virtualRootObj);
        treeTable.setRoot(virtualRoot);

        // Shared Folders is the root of /
        CatalogObject sharedRootObj = new CatalogObject("/", "Shared Folders", CatalogObject.TYPE_FOLDER, "Folder", "", "", "");
        // Shared Folders and the hidden root share the path "/"; only this node gets a placeholder
        // child and an expand listener.
        TreeItem<CatalogObject> sharedNode = createTreeItem(sharedRootObj, conn);

        // My Folders is the root of /~username
        CatalogObject myRootObj = new CatalogObject("/~" + conn.getUsername(), "My Folders", CatalogObject.TYPE_FOLDER, "Folder", "", "", "");
        TreeItem<CatalogObject> myFoldersNode = createTreeItem(myRootObj, conn);

        // Put My Folders at top, Shared Folders at bottom
        virtualRoot.getChildren().addAll(myFoldersNode, sharedNode);

        // Reports success even though the server has not been contacted yet; connection errors
        // first surface in `loadChildren`.
        lblStatus.setText(envName + " connection established. Ready to browse.");
    }

    /**
     * Every item in both trees is created here, so subfolders returned by the server are also
     * lazy.
     */
    private TreeItem<CatalogObject> createTreeItem(CatalogObject obj, Connection conn) {
        TreeItem<CatalogObject> item = new TreeItem<>(obj);
        // Add a dummy child to make it expandable if it's a folder
        if (obj.isFolder()) {
            // This single placeholder child makes the folder show an expand arrow before its real
            // contents are known.
            item.getChildren().add(new TreeItem<>(new CatalogObject("", "Loading...", 0, "", "", "", "")));
            
            item.expandedProperty().addListener((obs, wasExpanded, isExpanded) -> {
                // The load runs only while the sole child is the placeholder. After a load, an
                // empty folder or an error row fails this test, so collapsing and re-expanding
                // does not fetch again; only `handleRefresh`, a reload of the parent, or a new
                // connection choice does.
                if (isExpanded && item.getChildren().size() == 1 && 
                    item.getChildren().get(0).getValue().getName().equals("Loading...")) {
                    loadChildren(item, conn);
                }
            });
        }
        return item;
    }

    /**
     * Called from the expand listener, after a successful migration and after a delete. Each call
     * replaces all children of `parentItem` with a fresh listing.
     */
    private void loadChildren(TreeItem<CatalogObject> parentItem, Connection conn) {
        String path = parentItem.getValue().getAbsolutePath();
        String displayPath = toDisplayPath(path, conn != null ? conn.getUsername() : null);
        lblStatus.setText("Loading contents of " + displayPath + "...");
        // A progress of -1.0 makes the bar indeterminate until one of the handlers sets it back.
        progressBar.setProgress(-1.0);

        Task<List<CatalogObject>> loadTask = new Task<>() {
            @Override
            protected List<CatalogObject> call() {
                // Decrypting inside `call` keeps it off the FX thread, and any exception from it
                // lands in `onFailed` like a server error.
                String password = CredentialEncryption.decrypt(conn.getEncryptedPassword());
                return catalogService.getFolderContents(conn, password, path);
            }
        };

        // Clearing removes the placeholder, so the expand listener will not fire a second load for
        // this folder.
        loadTask.setOnSucceeded(e -> {
            parentItem.getChildren().clear();
            List<CatalogObject> objects = loadTask.getValue();
            for (CatalogObject obj : objects) {
                parentItem.getChildren().add(createTreeItem(obj, conn));
            }
            lblStatus.setText("Loaded " + objects.size() + " items.");
            progressBar.setProgress(0.0);
        });

        loadTask.setOnFailed(e -> {
            parentItem.getChildren().clear();
            // The error row replaces the placeholder, which leaves the folder expandable but stops
            // automatic retries.
            parentItem.getChildren().add(new TreeItem<>(new CatalogObject("", "Error loading folder", 0, "Error", "", "", "")));
            Throwable ex = loadTask.getException();
            // When the message is null, `toString` supplies the exception class name instead, so
            // the text tests below still have something to match.
            String errMsg = ex.getMessage() != null ? ex.getMessage() : ex.toString();

            // The first match wins, so a message containing both "401" and "timed out" is reported
            // as an authentication failure. "401", "UnknownHost" and "Connection refused" are
            // compared case-sensitively; the timeout words are not. For example, "Read timed out"
            // shows the timeout dialog.
            if (errMsg.toLowerCase().contains("invalid username or password") || errMsg.contains("401")) {
                showError("Connection Failed",
                    "Invalid username or password for the selected Fusion connection.\n\n" +
                    "Please verify your connection details in Connection Manager and try again.");
                lblStatus.setText("Authentication failed.");
            } else if (errMsg.toLowerCase().contains("timeout") || errMsg.toLowerCase().contains("timed out")) {
                showError("Connection Timeout",
                    "The connection to the Oracle BI Publisher server timed out.\n\n" +
                    "Please check your network connection and verify the Fusion URL.");
                lblStatus.setText("Connection timed out.");
            } else if (errMsg.contains("UnknownHost") || errMsg.contains("Connection refused")) {
                showError("Network Error",
                    "Unable to reach the server. Please verify the Fusion URL and your network connection.");
                lblStatus.setText("Network error.");
            } else {
                showError("Error Loading Folder",
                    "An unexpected error occurred while communicating with BI Publisher.\n\nPlease try again later.");
                lblStatus.setText("Failed to load folder contents.");
            }
            progressBar.setProgress(0.0);
            LOG.error("Failed to load folder: " + path, ex);
        });

        // A plain new thread is started per load, so expanding several folders quickly runs
        // several requests in parallel.
        new Thread(loadTask).start();
    }

    /**
     * Reloads each side that has a connection, which collapses everything already expanded on that
     * side.
     */
    @FXML
    private void handleRefresh() {
        if (cmbSourceConnection.getValue() != null) {
            loadRoot(cmbSourceConnection.getValue(), sourceTreeTable, "Source");
        }
        if (cmbTargetConnection.getValue() != null) {
            loadRoot(cmbTargetConnection.getValue(), targetTreeTable, "Target");
        }
    }

    /**
     * Derives the saved file's extension from the object's type and path, asks for a file, then
     * downloads in the background.
     */
    @FXML
    private void handleDownload() {
        TreeItem<CatalogObject> sourceItem = sourceTreeTable.getSelectionModel().getSelectedItem();
        if (sourceItem == null) return;
        
        CatalogObject sourceObj = sourceItem.getValue();
        Connection sourceConn = cmbSourceConnection.getValue();
        String sourcePath = sourceObj.getAbsolutePath();
        
        String sourceExt = "";
        // `lastDot > 0` ignores a dot at index 0. The extension keeps its dot and is lower-cased,
        // for example ".xdo".
        int lastDot = sourcePath.lastIndexOf('.');
        if (lastDot > 0) {
            sourceExt = sourcePath.substring(lastDot).toLowerCase();
        }
        
        String downloadExt = ".xdmz";
        // `&&` binds tighter than `||`, so this reads as (type name contains "report") or the path
        // ends in .xdo or .xdoz. Anything else, such as type "Data Model" with path ".xdm", keeps
        // ".xdmz".
        if (sourceObj.getTypeName() != null && sourceObj.getTypeName().toLowerCase().contains("report") || sourceExt.equals(".xdo") || sourceExt.equals(".xdoz")) {
            downloadExt = ".xdoz";
        }
        
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Save Object As");
        String initialFileName = sourceObj.getName();
        // Only the last extension is dropped: "Sales.xdo" becomes "Sales", and the file name then
        // becomes "Sales.xdoz".
        if (initialFileName.contains(".")) {
            initialFileName = initialFileName.substring(0, initialFileName.lastIndexOf('.'));
        }
        fileChooser.setInitialFileName(initialFileName + downloadExt);
        
        if (downloadExt.equals(".xdmz")) {
            fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("BI Data Model (*.xdmz)", "*.xdmz"));
        } else {
            fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("BI Report (*.xdoz)", "*.xdoz"));
        }
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("All Files", "*.*"));
        
        // The dialog blocks until it is closed and returns null on cancel, in which case nothing
        // has been changed.
        File file = fileChooser.showSaveDialog(btnDownload.getScene().getWindow());
        if (file == null) return;
        
        // Both buttons stay disabled until a handler calls `updateButtonState`, which recomputes
        // them from the current selections rather than restoring the old states.
        btnDownload.setDisable(true);
        btnMigrate.setDisable(true);
        lblStatus.setText("Downloading '" + sourceObj.getName() + "'...");
        progressBar.setProgress(-1.0);
        
        Task<Void> downloadTask = new Task<>() {
            @Override
            protected Void call() throws Exception {
                String password = CredentialEncryption.decrypt(sourceConn.getEncryptedPassword());
                
                updateMessage("Downloading data from server...");
                String base64Content = catalogService.downloadObjectByPath(sourceConn, password, sourcePath);
                
                updateMessage("Saving file locally...");
                // Malformed Base64 throws here and goes to `onFailed`. `Files.write` creates the
                // file or truncates an existing one.
                byte[] bytes = java.util.Base64.getDecoder().decode(base64Content);
                java.nio.file.Files.write(file.toPath(), bytes);
                return null;
            }
        };
        
        downloadTask.setOnSucceeded(e -> {
            lblStatus.setText("Successfully downloaded to " + file.getAbsolutePath());
            // Success leaves the bar full, while failure resets it to zero.
            progressBar.setProgress(1.0);
            updateButtonState();
        });
        
        downloadTask.setOnFailed(e -> {
            lblStatus.setText("Download failed.");
            progressBar.setProgress(0.0);
            Throwable ex = downloadTask.getException();
            LOG.error("Download failed", ex);
            
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("Download Error");
            alert.setHeaderText(null);
            alert.setContentText("Failed to download the object: " + ex.getMessage());
            alert.showAndWait();
            
            updateButtonState();
        });
        
        new Thread(downloadTask).start();
    }

    /**
     * Copies one object from the source server into the selected target folder through a download
     * followed by an upload, shown in a modal popup.
     */
    @FXML
    private void handleMigrate() {
        // A second call while a migration is running cancels it instead of starting another one.
        if (migrateTask != null && migrateTask.isRunning()) {
            migrateTask.cancel(true);
            lblStatus.setText("Migration cancelled by user.");
            resetMigrateButton();
            return;
        }

        TreeItem<CatalogObject> sourceItem = sourceTreeTable.getSelectionModel().getSelectedItem();
        TreeItem<CatalogObject> targetItem = targetTreeTable.getSelectionModel().getSelectedItem();

        // Relies on `updateButtonState` having enabled the button only for a non-folder source and
        // a folder target; those rules are not checked again here.
        if (sourceItem == null || targetItem == null) return;

        CatalogObject sourceObj = sourceItem.getValue();
        CatalogObject targetObj = targetItem.getValue();
        
        Connection sourceConn = cmbSourceConnection.getValue();
        Connection targetConn = cmbTargetConnection.getValue();
        
        String sourcePath = sourceObj.getAbsolutePath();
        String sourceName = sourceObj.getName();
        
        // Extract the extension from the filename (xdm, xdo, etc)
        String fileExt = "";
        // The dot must come after the last slash, so a dotted folder name is ignored. For example,
        // "/Finance/Sales.xdo" gives "xdo", which the next step maps to "xdoz".
        int lastDotIndex = sourcePath.lastIndexOf('.');
        int lastSlashIndex = sourcePath.lastIndexOf('/');
        if (lastDotIndex > 0 && lastDotIndex > lastSlashIndex) {
            fileExt = sourcePath.substring(lastDotIndex + 1);
        }
        
        // Map to the compressed object type code
        if (fileExt.equalsIgnoreCase("xdm")) {
            fileExt = "xdmz";
        } else if (fileExt.equalsIgnoreCase("xdo")) {
            fileExt = "xdoz";
        }
        
        // Only paths without an extension fall back to the type name; an unrecognised type leaves
        // the extension empty, and the check below rejects it.
        if (fileExt.isEmpty()) {
            if ("Report".equalsIgnoreCase(sourceObj.getTypeName())) {
                fileExt = "xdoz"; // Default to compressed report
            } else if ("Data Model".equalsIgnoreCase(sourceObj.getTypeName())) {
                fileExt = "xdmz"; // Default to compressed data model
            }
        }
        
        // The test is case-insensitive, but `objectType` keeps the case found in the path.
        final List<String> supportedExts = Arrays.asList("xdmz", "xdoz", "xsbz", "xssz", "xdrz");
        if (!supportedExts.contains(fileExt.toLowerCase())) {
            showError("Unsupported Object Type",
                "Migration is supported only for Data Models, Reports. Please select a supported object type and try again.");
            return;
        }

        final String objectType = fileExt;
        
        String targetFolderPath = targetObj.getAbsolutePath();
        String targetFullPath;
        // Examples: "/" plus "Sales.xdo" gives "/Sales.xdo", and "/Finance" plus "Sales.xdo" gives
        // "/Finance/Sales.xdo".
        if (targetFolderPath.endsWith("/")) {
            targetFullPath = targetFolderPath + sourceName;
        } else {
            targetFullPath = targetFolderPath + "/" + sourceName;
        }

        lblStatus.setText("Starting migration of " + sourceName + "...");
        
        // Modal popup showing migration progress
        Stage popupStage = new Stage(StageStyle.UNDECORATED);
        popupStage.initModality(Modality.APPLICATION_MODAL);
        popupStage.initOwner(btnMigrate.getScene().getWindow());
        
        VBox popupLayout = new VBox(20);
        popupLayout.setAlignment(Pos.CENTER);
        popupLayout.setPadding(new Insets(30));
        popupLayout.setStyle("-fx-background-color: white; -fx-border-color: #cccccc; -fx-border-width: 1; -fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.4), 10, 0, 0, 0);");
        
        ProgressIndicator popupIndicator = new ProgressIndicator();
        Label popupLabel = new Label("Starting migration...");
        popupLabel.setStyle("-fx-font-size: 14px; -fx-text-fill: #333333;");
        Button cancelBtn = new Button("Cancel");
        cancelBtn.getStyleClass().add("danger-button");
        
        popupLayout.getChildren().addAll(popupIndicator, popupLabel, cancelBtn);
        
        Scene popupScene = new Scene(popupLayout, 350, 200);
        popupStage.setScene(popupScene);
        
        migrateTask = new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                updateMessage("Decrypting credentials...");
                String sourcePassword = CredentialEncryption.decrypt(sourceConn.getEncryptedPassword());
                String targetPassword = CredentialEncryption.decrypt(targetConn.getEncryptedPassword());
                
                // Cancellation is checked only between steps. A cancel during a service call stops
                // the run only when that call returns or responds to the interrupt from
                // `cancel(true)`.
                if (isCancelled()) return null;
                
                updateMessage("Downloading from Source...");
                String base64Content = catalogService.downloadObjectByPath(sourceConn, sourcePassword, sourcePath);
                
                if (isCancelled()) return null;
                
                updateMessage("Uploading to Target...");
                // The upload uses the target connection with the path built from the target folder
                // and the source object's name.
                catalogService.uploadObjectByPath(targetConn, targetPassword, targetFullPath, objectType, base64Content);
                
                return null;
            }
        };
        
        // Setup popup cancel actions
        cancelBtn.setOnAction(e -> {
            if (migrateTask != null && migrateTask.isRunning()) {
                migrateTask.cancel(true);
            }
            popupStage.close();
            lblStatus.setText("Migration cancelled by user.");
            resetMigrateButton();
        });
        
        // Bind main UI message and popup label
        migrateTask.messageProperty().addListener((obs, oldMsg, newMsg) -> Platform.runLater(() -> {
            lblStatus.setText(newMsg);
            popupLabel.setText(newMsg);
        }));
        
        // The alert blocks this handler until it is dismissed. After that, the target folder is
        // reloaded so the new object appears.
        migrateTask.setOnSucceeded(e -> {
            popupStage.close();
            lblStatus.setText("Successfully migrated '" + sourceName + "' to Target!");
            
            String successMsg = "Successfully migrated '" + sourceName + "' to Target environment.";
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            alert.setTitle("Migration Complete");
            alert.setHeaderText(null);
            alert.setContentText(successMsg);
            alert.showAndWait();
            
            resetMigrateButton();
            
            // Refresh target
            loadChildren(targetItem, targetConn);
        });
        
        migrateTask.setOnFailed(e -> {
            popupStage.close();
            Throwable ex = migrateTask.getException();
            LOG.error("Migration failed", ex);
            
            String exMsg = ex.getMessage();
            // A server message with this phrase gets the same dialog as the local extension check;
            // any other failure shows its raw message.
            if (exMsg != null && exMsg.contains("unsupported Report Object's type")) {
                showError(
                    "Unsupported Object Type",
                    "Migration is supported only for Data Models, Reports. Please select a supported object type and try again.");
            } else {
                showError("Migration Failed", "An error occurred during migration:\n\n" + (exMsg != null ? exMsg : "Unknown error"));
            }

            lblStatus.setText("Migration failed.");
            resetMigrateButton();
        });
        
        popupStage.show();
        new Thread(migrateTask).start();
    }

    /**
     * Restores the label and style classes but not the disabled state. The `contains` check stops
     * the style class list from collecting duplicate entries.
     */
    private void resetMigrateButton() {
        btnMigrate.setText("Migrate");
        btnMigrate.getStyleClass().remove("danger-button");
        if (!btnMigrate.getStyleClass().contains("success-button")) {
            btnMigrate.getStyleClass().add("success-button");
        }
        progressBar.setProgress(0.0);
    }

    /**
     * Both buttons share one routine; the flag picks the tree and the connection combo.
     */
    @FXML private void handleDeleteSource() { deleteSelected(true); }
    @FXML private void handleDeleteTarget() { deleteSelected(false); }

    /**
     * No folder check is made here, so any selected item, folder or not, can be deleted after
     * confirmation.
     */
    private void deleteSelected(boolean isSource) {
        TreeTableView<CatalogObject> tree = isSource ? sourceTreeTable : targetTreeTable;
        ComboBox<Connection> cmb = isSource ? cmbSourceConnection : cmbTargetConnection;
        TreeItem<CatalogObject> item = tree.getSelectionModel().getSelectedItem();
        Connection conn = cmb.getValue();

        if (item == null || conn == null) return;
        CatalogObject obj = item.getValue();
        String connName = conn.getName();

        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
        confirm.setTitle("Confirm Deletion");
        confirm.setHeaderText("Delete " + obj.getTypeName());
        confirm.setContentText("Are you sure you want to permanently delete the " + obj.getTypeName() + " \"" + obj.getName() + "\" from \"" + connName + "\"?\n\nThis action cannot be undone.");

        java.util.Optional<javafx.scene.control.ButtonType> result = confirm.showAndWait();
        // Closing the dialog or choosing Cancel yields something other than OK, so nothing is
        // deleted.
        if (result.isPresent() && result.get() == javafx.scene.control.ButtonType.OK) {
            lblStatus.setText("Deleting " + obj.getName() + "...");
            progressBar.setProgress(-1.0);
            
            Task<Void> deleteTask = new Task<>() {
                @Override
                protected Void call() throws Exception {
                    String password = CredentialEncryption.decrypt(conn.getEncryptedPassword());
                    // The path is read from the item captured before the dialog, so a selection
                    // change during the delete does not change its target.
                    catalogService.deleteObject(conn, password, obj.getAbsolutePath());
                    return null;
                }
            };
            
            deleteTask.setOnSucceeded(e -> {
                lblStatus.setText("Successfully deleted " + obj.getName());
                progressBar.setProgress(1.0);
                // Refresh parent or root
                if (item.getParent() != null && item.getParent().getValue() != null) {
                    loadChildren(item.getParent(), conn);
                } else {
                    loadRoot(conn, tree, isSource ? "Source" : "Target");
                }
            });
            
            deleteTask.setOnFailed(e -> {
                Throwable ex = deleteTask.getException();
                LOG.error("Delete failed", ex);
                lblStatus.setText("Failed to delete " + obj.getName());
                progressBar.setProgress(0.0);
                
                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.setTitle("Delete Failed");
                alert.setHeaderText(null);
                // Unlike folder loads, delete failures show the raw exception message rather than
                // a classified one.
                alert.setContentText("An error occurred while deleting the object:\n\n" + (ex.getMessage() != null ? ex.getMessage() : "Unknown error"));
                alert.showAndWait();
            });
            
            new Thread(deleteTask).start();
        }
    }

    /**
     * Blocks the calling FX handler until the user dismisses the dialog.
     */
    private static void showError(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }
}
