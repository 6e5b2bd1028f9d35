/*
 * Controls the license dialog, offering a free trial or remote key activation through
 * licenseService, which must be set with setLicenseService before the buttons act. refreshStatus
 * reads the current license and shows one of three states: none, paid or trial. Start Trial is
 * hidden or disabled once a trial exists. Trial start runs on the application thread and closes
 * the dialog at once. Activation runs on a new thread and posts its result back with
 * Platform.runLater. The public activated flag becomes true only when a trial starts or activation
 * succeeds, before the dialog closes.
 */
package com.valnonix.querytool.controller;

import com.valnonix.querytool.model.LicenseInfo;
import com.valnonix.querytool.service.LicenseService;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseController {

    private static final Logger log = LoggerFactory.getLogger(LicenseController.class);

    @FXML
    private Label lblStatusHeader;
    @FXML
    private Label lblError;

    @FXML
    private TextField txtLicenseKey;
    @FXML
    private TextField txtDomain;

    @FXML
    private Button btnStartTrial;
    @FXML
    private Button btnActivate;

    private LicenseService licenseService;
    /**
     * Stays false if the dialog is closed any other way, such as the window's own close control.
     */
    public boolean activated = false;

    @FXML
    public void initialize() {
        // Without a service the click does nothing, and the buttons stay enabled.
        btnStartTrial.setOnAction(e -> {
            if (licenseService != null) {
                // Disable buttons to prevent double-click
                btnStartTrial.setDisable(true);
                btnActivate.setDisable(true);

                // Call start trial synchronously
                log.info("Starting trial from UI...");
                // Runs on the application thread, so the dialog is unresponsive until startTrial
                // returns. The buttons are not re-enabled, because the dialog closes next.
                licenseService.startTrial();
                activated = true;

                // Close window directly
                closeDialog();
            }
        });

        // Activate the license key remotely
        btnActivate.setOnAction(e -> {
            String key = txtLicenseKey.getText().trim();
            String domain = txtDomain.getText().trim();

            // Both values are trimmed first, so whitespace-only input counts as empty and no
            // thread is started.
            if (key.isEmpty() || domain.isEmpty()) {
                showLicenseError("License Key and Domain Name are both required.");
                return;
            }

            // UI Loading State
            btnStartTrial.setDisable(true);
            btnActivate.setDisable(true);
            // Saved so that both failure paths can restore the label after it reads Activating....
            String originalText = btnActivate.getText();
            btnActivate.setText("Activating...");
            // Hidden and unmanaged, so the old error takes no layout space while the call runs.
            lblError.setVisible(false);
            lblError.setManaged(false);

            // Start Background Thread
            new Thread(() -> {
                try {
                    log.info("[UI] Initiating remote activation call...");
                    // The remote call stays off the application thread. Its result goes through
                    // runLater because controls may only be changed on that thread.
                    LicenseService.ActivationResult result = licenseService.activateLicenseRemotely(key, domain);

                    // Update UI on JavaFX Thread
                    Platform.runLater(() -> {
                        if (result.isSuccess()) {
                            log.info("[UI] Activation success reported by service.");
                            activated = true;

                            // Show Alert before closing
                            Alert alert = new Alert(Alert.AlertType.INFORMATION);
                            // Owned by the license window so it stays in front of it. The dialog
                            // closes only after the user dismisses this alert.
                            alert.initOwner(btnActivate.getScene().getWindow());
                            alert.setTitle("Fusion Studio");
                            alert.setHeaderText("Activation Successful");
                            alert.setContentText("License activated successfully.");
                            alert.showAndWait();

                            closeDialog();
                        } else {
                            log.warn("[UI] Activation failed: {}", result.getMessage());
                            showLicenseError(result.getMessage());
                            // Reset button state
                            btnActivate.setDisable(false);
                            btnActivate.setText(originalText);
                            refreshStatus(); // Re-enable trial if still eligible
                        }
                    });

                } catch (Exception ex) {
                    log.error("[UI] Error during activation process", ex);
                    // Any exception, including one from the service, lands here and shows a
                    // generic message. The details go only to the log.
                    Platform.runLater(() -> {
                        showLicenseError("An internal error occurred. Please try again.");
                        btnActivate.setDisable(false);
                        btnActivate.setText(originalText);
                        refreshStatus();
                    });
                }
            }).start();
        });
    }

    public final void setLicenseService(LicenseService licenseService) {
        this.licenseService = licenseService;
        refreshStatus();
    }

    /**
     * Does nothing until a service is set. It never touches Activate, which stays as the caller
     * left it.
     */
    public final void refreshStatus() {
        if (licenseService == null)
            return;

        LicenseInfo info = licenseService.getCurrentLicense();

        if (info == null) {
            // State 1: No License (Trial available)
            lblStatusHeader.setText("Start your Free Trial:");
            btnStartTrial.setDisable(false);
            btnStartTrial.setVisible(true);
            btnStartTrial.setManaged(true);
        } else if (info.isPaid()) {
            // State 3: Active License
            btnStartTrial.setDisable(true);
            btnStartTrial.setVisible(false);
            btnStartTrial.setManaged(false);

            // Check if we have a specific error message from startup validation
            com.valnonix.querytool.service.LicenseService.RemoteValidationResult remote = licenseService
                    .getLastRemoteResult();

            // A paid license whose last remote check failed shows that check's message in red. A
            // missing or passing check shows Active License in green.
            if (remote != null && !remote.isValid()) {
                lblStatusHeader.setText(remote.getMessage());
                lblStatusHeader.setStyle("-fx-text-fill: #E74C3C; -fx-font-weight: bold;");
            } else {
                lblStatusHeader.setText("Active License");
                lblStatusHeader.setStyle("-fx-text-fill: #27AE60; -fx-font-weight: bold;");
            }
        } else {
            // State 2: Trial
            btnStartTrial.setDisable(true); // Can't start another
            // An expired trial hides Start Trial entirely. A running trial leaves it visible but
            // disabled.
            if (licenseService.isTrialExpired()) {
                lblStatusHeader.setText("Free Trial Expired");
                lblStatusHeader.setStyle("-fx-text-fill: #E74C3C; -fx-font-weight: bold;");
                btnStartTrial.setVisible(false); // Hide start trial button if expired
                btnStartTrial.setManaged(false);
                // Activate button remains visible/enabled
            } else {
                lblStatusHeader.setText("Free Trial Active");
                lblStatusHeader.setStyle("-fx-text-fill: #27AE60; -fx-font-weight: bold;");
            }
        }
    }

    private void showLicenseError(String message) {
        lblError.setText(message);
        // Making the label managed again gives it layout space, undoing the hide done when
        // activation starts.
        lblError.setVisible(true);
        lblError.setManaged(true);
    }

    private void closeDialog() {
        // Both scene and window are checked, so calling this before the dialog is shown only logs
        // a warning.
        if (btnActivate.getScene() != null && btnActivate.getScene().getWindow() != null) {
            javafx.stage.Stage stage = (javafx.stage.Stage) btnActivate.getScene().getWindow();
            log.info("Closing license dialog...");
            stage.close();
        } else {
            log.warn("Could not find window to close license dialog.");
        }
    }
}
