/*
 * Launches the JavaFX desktop query tool. start first checks the license, possibly through a modal
 * activation dialog, and exits the platform if that check fails. Once past it, start loads the
 * main FXML view, hands services to the controller, loads connections and replays saved query tabs
 * against connections matched by name. It then builds the scene, maximizes the stage, and hooks
 * the window's close request to save the session. The license service field is shared by start,
 * the license check and the dialog.
 */
package com.valnonix.querytool;

import com.valnonix.querytool.controller.LicenseController;
import com.valnonix.querytool.controller.MainController;
import com.valnonix.querytool.model.Connection;
import com.valnonix.querytool.service.ConnectionService;
import com.valnonix.querytool.service.ExportService;
import com.valnonix.querytool.service.LicenseService;
import com.valnonix.querytool.util.SessionManager;

import java.util.HashMap;
import java.util.Map;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main application class for Fusion Studio.
 */
public class FusionQueryToolApp extends Application {

    private static final Logger logger = LoggerFactory.getLogger(FusionQueryToolApp.class);
    private static final String APP_TITLE = "Fusion Studio";
    /**
     * Initial scene size passed to the Scene constructor; the stage is maximized before it is
     * shown.
     */
    private static final int DEFAULT_WIDTH = 1400;
    private static final int DEFAULT_HEIGHT = 900;

    /**
     * Created at the top of start and reused by checkLicense, the license dialog and the main
     * controller, so all of them work on the same loaded license.
     */
    private LicenseService licenseService;

    @Override
    public void start(Stage primaryStage) {
        try {
            logger.info("Starting Fusion Studio");

            // Check license first
            licenseService = new LicenseService();
            // False means no license loaded and the dialog closed without activation, so the app
            // exits before any main view is built.
            if (!checkLicense(primaryStage)) {
                logger.info("Application closing due to license requirements.");
                Platform.exit();
                return;
            }

            // Load FXML
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/MainView.fxml"));
            Parent root = fxmlLoader.load();

            // Set up services (passed to controller)
            MainController controller = fxmlLoader.getController();
            // The services exist only after fxmlLoader.load(), so the controller's FXML
            // initialization runs without them; its fields are set below, and only then is
            // loadConnections called.
            ConnectionService connectionService = new ConnectionService();
            ExportService exportService = new ExportService();

            // Store services in controller
            controller.connectionService = connectionService;
            controller.exportService = exportService;
            controller.licenseService = licenseService;

            // Initialize controller
            controller.loadConnections();

            // Restore previous session
            try {
                // Session restore has its own try, so an unreadable session is only logged and
                // startup continues; the finally block still refreshes the view.
                SessionManager.SessionData session = SessionManager.loadSession();
                if (session != null && !session.getTabs().isEmpty()) {
                    MainController.logger.info("Restoring session: {} tabs", session.getTabs().size());
                    String lastConnectionName = null;

                    // Keyed by connection name, so if two connections share a name, the one later
                    // in the combo list wins.
                    Map<String, Connection> connectionMap = new HashMap<>();
                    for (Connection c : controller.cmbGlobalConnection.getItems()) {
                        connectionMap.put(c.getName(), c);
                    }

                    // Get the default/first connection to use as fallback
                    Connection defaultConnection = controller.cmbGlobalConnection.getItems().isEmpty()
                            ? null
                            : controller.cmbGlobalConnection.getItems().get(0);

                    // Example: connections [dev, prod] and saved tabs A on "prod" and B on "gone":
                    // A opens on prod, B falls back to dev, and the last connection name becomes
                    // "dev".
                    for (SessionManager.TabSession tab : session.getTabs()) {
                        Connection conn = connectionMap.get(tab.getConnectionName());

                        // If connection not found, use default connection instead
                        if (conn == null && defaultConnection != null) {
                            MainController.logger.warn("Connection '{}' not found for tab '{}', falling back to '{}'",
                                    tab.getConnectionName(), tab.getTitle(), defaultConnection.getName());
                            conn = defaultConnection;
                        }

                        if (conn != null) {
                            controller.restoreQueryTab(tab.getTitle(), tab.getSqlContent(), conn);
                            lastConnectionName = conn.getName();
                        } else {
                            // This branch is reached only when the combo list is empty, because
                            // any missing connection has otherwise been replaced by the default.
                            MainController.logger.warn("Skipping tab '{}' because no connections are available", tab.getTitle());
                        }
                    }

                    // Selects the connection of the last restored tab, looked up again by name in
                    // the map.
                    if (lastConnectionName != null) {
                        Connection lastConn = connectionMap.get(lastConnectionName);
                        controller.cmbGlobalConnection.getSelectionModel().select(lastConn);
                    }

                    MainController.logger.info("Session restored successfully");
                } else {
                    MainController.logger.info("No previous session found");
                }
            } catch (Exception e) {
                MainController.logger.error("Failed to restore session", e);
            } finally {
                controller.refreshView();
            }
            controller.refreshView();

            // Create scene
            Scene scene = new Scene(root, DEFAULT_WIDTH, DEFAULT_HEIGHT);

            // Load CSS
            scene.getStylesheets().add(getClass().getResource("/css/styles.css").toExternalForm());

            primaryStage.setTitle(APP_TITLE);
            primaryStage.setScene(scene);
            primaryStage.setMinWidth(1000);
            primaryStage.setMinHeight(600);

            // Start maximized (full screen without fullscreen mode)
            primaryStage.setMaximized(true);

            // Set app icon if available
            try {
                // getResourceAsStream yields null for a missing icon, and the Image constructor
                // then throws; the catch lets startup go on without an icon.
                Image icon = new Image(getClass().getResourceAsStream("/icons/app-icon.png"));
                primaryStage.getIcons().add(icon);
                logger.info("Application icon loaded successfully");
            } catch (Exception e) {
                logger.warn("Application icon not found: {}", e.getMessage());
            }

            // Handle close request
            primaryStage.setOnCloseRequest(event -> {
                // Saves the open tabs on close; a failure is only logged, so it does not block the
                // window from closing.
                logger.info("Window close requested, saving session");
                try {
                    controller.saveSession();
                } catch (Exception e) {
                    logger.error("Failed to save session on close", e);
                }
            });

            primaryStage.show();

            logger.info("Application started successfully");

        } catch (Exception e) {
            logger.error("Failed to start application", e);
            // Rethrown unchecked so the JavaFX launch reports the startup failure instead of
            // leaving no window.
            throw new RuntimeException("Failed to start application", e);
        }
    }

    @Override
    public void stop() {
        logger.info("Application shutting down");
    }

    /**
     * Returns true as soon as a license loads, after local validation and, for paid licenses, a
     * remote handshake; the dialog is shown only when loading fails.
     */
    private boolean checkLicense(Stage primaryStage) {
        if (!licenseService.loadLicense()) {
            return showLicenseDialog(primaryStage, false);
        } else {
            licenseService.validate();
            // If it's a paid license, perform the remote handshake
            if (licenseService.getCurrentLicense().isPaid()) {
                logger.info("Paid license detected, performing remote validation handshake...");
                licenseService.validateLicenseRemotely();
            }
            return true;
        }
    }

    /**
     * Opens the license dialog as an application-modal utility window owned by the main stage. It
     * returns the controller's activated flag once the dialog closes, and false if the dialog
     * cannot be loaded.
     */
    private boolean showLicenseDialog(Stage primaryStage, boolean isNagHint) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/LicenseDialog.fxml"));
            Parent root = loader.load();
            LicenseController controller = loader.getController();
            controller.setLicenseService(licenseService);
            controller.refreshStatus();
            Stage licenseStage = new Stage();
            licenseStage.setTitle(APP_TITLE);
            licenseStage.initModality(javafx.stage.Modality.APPLICATION_MODAL);
            licenseStage.initStyle(StageStyle.UTILITY);
            licenseStage.initOwner(primaryStage);
            licenseStage.setScene(new Scene(root));
            licenseStage.setResizable(false);
            licenseStage.setAlwaysOnTop(true);
            try {
                Image icon = new Image(getClass().getResourceAsStream("/icons/app-icon.png"));
                licenseStage.getIcons().add(icon);
            } catch (Exception ignored) {
            }
            // Blocks until the dialog closes, so activated is read only after the user has
            // finished with it.
            licenseStage.showAndWait();
            return controller.activated;
        } catch (Exception e) {
            logger.error("Failed to show license dialog", e);
            return false;
        }
    }

    /**
     * Hands control to JavaFX, which constructs the application and calls start on the UI thread.
     */
    public static void main(String[] args) {
        launch(args);
    }
}
