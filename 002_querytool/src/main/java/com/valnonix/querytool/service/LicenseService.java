/*
 * Keeps a per-machine license record in an AES-encrypted, Java-serialized file under the
 * program-data directory and decides whether the tool may run. A caller first uses loadLicense, or
 * startTrial when no file exists. Both leave the record in the license field, which the other
 * methods read and which saveLicense writes back after each change. validate and isTrialExpired
 * apply the trial limits stored in the record. validateLicenseRemotely and activateLicenseRemotely
 * post JSON to the licensing server with a bearer token from OAuthTokenService, and the latest
 * remote outcome is kept in lastRemoteResult for later reads.
 */
package com.valnonix.querytool.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valnonix.querytool.exception.OAuthException;
import com.valnonix.querytool.model.LicenseInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseService {
    private static final Logger logger = LoggerFactory.getLogger(LicenseService.class);

    private static final String LICENSE_DIR = "C:\\ProgramData\\FusionStudio";
    /**
     * Lives inside LICENSE_DIR, which the constructor creates so that the first save has a
     * directory to write into.
     */
    private static final String LICENSE_FILE = "C:\\ProgramData\\FusionStudio\\license.dat";
    /**
     * The AES key bytes come from this string via getBytes, and AES accepts only 16, 24 or 32 key
     * bytes, so a change of length makes every load and save fail, and any change of content makes
     * existing license files unreadable.
     */
    private static final String SECRET_KEY = "CHANGE_ME_16BYTE";
    /**
     * This and MAX_TRIAL_QUERIES are copied into a new record by startTrial; validation reads the
     * limits from the record, so changing them affects only trials started afterwards.
     */
    private static final int TRIAL_DAYS = 30;
    private static final int MAX_TRIAL_QUERIES = 1500;
    private static final String License_API = "https://licensing.example/ords/admin/license/validate";
    private static final String ACTIVATION_API = "https://licensing.example/ords/admin/license/activate";

    /**
     * Null until loadLicense succeeds, startTrial runs or an activation succeeds; the public
     * methods treat null as "no license" rather than failing.
     */
    private LicenseInfo license;
    /**
     * Held only in memory and never persisted, so it starts false for each new instance.
     */
    private boolean trialExpiredPopupShown = false;

    private final OAuthTokenService tokenService = new OAuthTokenService();
    private static final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Admits LicenseInfo plus classes directly in java.lang, java.time and java.util, and the
     * trailing !* rejects everything else, so a file containing any other class fails to
     * deserialize and loadLicense returns false.
     */
    private static final ObjectInputFilter LICENSE_FILTER = ObjectInputFilter.Config.createFilter(
            LicenseInfo.class.getName() + ";java.lang.*;java.time.*;java.util.*;!*");

    /**
     * Written by both remote methods; stays null until one of them has produced a result.
     */
    private RemoteValidationResult lastRemoteResult;

    /**
     * A failure to create the directory is only logged, and later saves then fail and log on their
     * own.
     */
    public LicenseService() {
        // Ensure directory exists
        try {
            Path dir = Paths.get(LICENSE_DIR);
            if (!Files.exists(dir)) {
                Files.createDirectories(dir);
            }
        } catch (IOException e) {
            logger.error("Failed to create license directory", e);
        }
    }

    /**
     * Returns true only when the file exists, decrypts with SECRET_KEY and deserializes into a
     * LicenseInfo. A wrong key, corrupt bytes, a filter rejection or a cast failure all end in the
     * catch, which logs and returns false.
     */
    public boolean loadLicense() {
        File file = new File(LICENSE_FILE);
        if (!file.exists()) {
            logger.info("License file not found.");
            return false;
        }

        try {
            byte[] encrypted = Files.readAllBytes(file.toPath());
            // AES Decryption
            SecretKeySpec key = new SecretKeySpec(SECRET_KEY.getBytes(), "AES");
            Cipher cipher = Cipher.getInstance("AES");
            // Must use the same key and transformation as saveLicense, or files written there
            // cannot be read back here.
            cipher.init(Cipher.DECRYPT_MODE, key);
            byte[] data = cipher.doFinal(encrypted);

            try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data))) {
                // The filter has to be installed before readObject, because it is consulted as
                // each class in the stream is resolved.
                ois.setObjectInputFilter(LICENSE_FILTER);
                license = (LicenseInfo) ois.readObject();
                logger.info("License loaded successfully. Type: {}, Queries: {}", license.getLicenseType(), license.getQueryCount());
            }
            return true;
        } catch (Exception e) {
            logger.error("Failed to load or decrypt license file", e);
            return false;
        }
    }

    /**
     * Replaces any existing record, paid or not, with a fresh trial dated today, and writes it to
     * disk at once.
     */
    public void startTrial() {
        license = new LicenseInfo();
        license.setInstallDate(LocalDate.now());
        license.setLastRunDate(LocalDate.now());
        license.setQueryCount(0);
        license.setTrialDaysLimit(TRIAL_DAYS);
        license.setMaxQueriesLimit(MAX_TRIAL_QUERIES);
        license.setLicenseType("TRIAL");
        // Binds the trial to this machine and user; validate recomputes the value and rejects the
        // record if it differs.
        String fingerprint = generateMachineFingerprint();
        logger.info("MachineFingerprint: {}", fingerprint);
        license.setMachineFingerprint(fingerprint);
        saveLicense();
        logger.info("New trial started.");
    }

    /**
     * Does nothing without a record. Otherwise it serializes the whole LicenseInfo, encrypts it
     * and overwrites the file. Failures are only logged, so the in-memory record can then be ahead
     * of what is on disk.
     */
    public void saveLicense() {
        if (license == null)
            return;
        try {
            // Simple serialization to byte array
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
                oos.writeObject(license);
            }
            byte[] data = bos.toByteArray();
            // AES Encryption
            SecretKeySpec key = new SecretKeySpec(SECRET_KEY.getBytes(), "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] encrypted = cipher.doFinal(data);

            Files.write(Paths.get(LICENSE_FILE), encrypted);
            logger.debug("License file saved.");
        } catch (Exception e) {
            logger.error("Failed to save license file", e);
        }
    }

    /**
     * The checks run in a fixed order: fingerprint, clock rollback, then recording today's date,
     * then paid status, then trial days and queries. Because lastRunDate is advanced only after
     * the first two checks pass, a rejected run does not move it forward, and a paid license
     * returns before any trial limit is looked at.
     */
    public ValidationResult validate() {
        if (license == null) {
            return new ValidationResult(false, "No license found.");
        }

        // 1. Machine check
        String fingerprint = generateMachineFingerprint();
        if (!fingerprint.equals(license.getMachineFingerprint())) {
            logger.warn("Machine fingerprint mismatch!");
            return new ValidationResult(false, "License is invalid for this computer.");
        }

        LocalDate today = LocalDate.now();

        // 2. Clock tampering check
        if (today.isBefore(license.getLastRunDate())) {
            logger.warn("System clock rollback detected!");
            return new ValidationResult(false, "System clock tampering detected.");
        }
        // Saving here on every validation makes lastRunDate the latest date ever seen, which is
        // what the rollback check compares against next time.
        license.setLastRunDate(today);
        saveLicense();

        // 3. Paid check
        if (license.isPaid()) {
            return new ValidationResult(true, "Active License");
        }

        // 4. Trial limits
        logger.info("Checking Trial Limits: Current Queries: {} / Max: {}",
                license.getQueryCount(), license.getMaxQueriesLimit());
        // DAYS.between counts whole days. With a 30-day limit, 30 days after install gives 30,
        // which is not over the limit and still passes, while day 31 expires.
        long daysUsed = ChronoUnit.DAYS.between(license.getInstallDate(), today);
        if (daysUsed > license.getTrialDaysLimit()) {
            return new ValidationResult(false,
                    "Free Trial Expired (" + license.getTrialDaysLimit() + " days limit reached).");
        }

        // With a limit of 1500, a count of 1499 passes and 1500 fails.
        if (license.getQueryCount() >= license.getMaxQueriesLimit()) {
            return new ValidationResult(false,
                    "Free Trial Expired (" + license.getMaxQueriesLimit() + " queries limit reached).");
        }

        return new ValidationResult(true, "Trial Active");
    }

    /**
     * Checks if the trial specifically allows execution.
     * Returns true if expired (no paid license, days over the trial day limit
     * OR queries at or over the query limit).
     */
    public boolean isTrialExpired() {
        // A missing record is reported as not expired here, whereas validate reports it as
        // invalid.
        if (license == null)
            return false;

        // A paid license never expires here
        if (license.isPaid())
            return false;

        // Check Days
        LocalDate today = LocalDate.now();
        // Applies the same day and query rules as validate but skips the fingerprint and clock
        // checks and saves nothing, so calling it does not change state.
        long daysUsed = ChronoUnit.DAYS.between(license.getInstallDate(), today);
        if (daysUsed > license.getTrialDaysLimit()) {
            return true;
        }

        // Check Queries
        if (license.getQueryCount() >= license.getMaxQueriesLimit()) {
            return true;
        }

        return false;
    }

    public boolean isTrialExpiredPopupShown() {
        return trialExpiredPopupShown;
    }

    /**
     * Only stored here; within this class the value is read only by isTrialExpiredPopupShown.
     */
    public void setTrialExpiredPopupShown(boolean shown) {
        this.trialExpiredPopupShown = shown;
    }

    /**
     * Each increment is saved immediately, so the count on disk keeps up with every query; without
     * a record nothing is counted.
     */
    public void incrementQueryCount() {
        if (license != null) {
            license.setQueryCount(license.getQueryCount() + 1);
            saveLicense();
        }
    }

    /**
     * Performs a remote validation check against the cloud API.
     */
    public RemoteValidationResult validateLicenseRemotely() {
        // Returns before touching lastRemoteResult, so an earlier remote result stays readable
        // through getLastRemoteResult.
        if (license == null || !license.isPaid()) {
            return new RemoteValidationResult(false, "INTERNAL_ERROR", "Local license state is invalid.");
        }

        logger.info("[VALIDATE] Starting remote validation for key: {}", license.getLicenseKey());

        try {
            // An OAuthException thrown while getting the token lands in the final catch and yields
            // INTERNAL_ERROR, not CONNECTION_FAILED.
            String token = tokenService.getAccessToken();
            if (token == null) {
                logger.error("[VALIDATE] Failed to obtain OAuth token.");
                lastRemoteResult = new RemoteValidationResult(false, "CONNECTION_FAILED",
                        "Failed to connect to authentication server.");
                return lastRemoteResult;
            }

            Map<String, String> payload = new HashMap<>();
            payload.put("licenseKey", license.getLicenseKey());
            // Sends the fingerprint stored in the record rather than a freshly computed one.
            payload.put("machineFingerprint", license.getMachineFingerprint());

            String requestBody = objectMapper.writeValueAsString(payload);
            logger.info("[VALIDATE] Requesting validation from: {}", OAuthTokenService.licensingUrl(License_API));

            try (CloseableHttpClient client = HttpClients.createDefault()) {
                HttpPost request = new HttpPost(OAuthTokenService.licensingUrl(License_API));
                request.setHeader("Authorization", "Bearer " + token);
                request.setHeader("Content-Type", "application/json");
                request.setEntity(new StringEntity(requestBody, StandardCharsets.UTF_8));

                // The handler turns the reply into a result; any status other than 200 becomes
                // INTERNAL_ERROR carrying the HTTP code.
                RemoteValidationResult result = client.execute(request, response -> {
                    int status = response.getCode();
                    String body = EntityUtils.toString(response.getEntity());
                    logger.debug("[VALIDATE] Server responded: {} -> {}", status, body);

                    if (status != 200) {
                        return new RemoteValidationResult(false, "INTERNAL_ERROR", "Server returned HTTP " + status);
                    }

                    // path never returns null, so an absent status field falls through to the
                    // default branch instead of throwing.
                    JsonNode root = objectMapper.readTree(body);
                    String serverStatus = root.path("status").asText();
                    String endDate = root.path("endDate").asText();

                    logger.info("[VALIDATE] Server status: {}, End Date: {}", serverStatus, endDate);

                    // Only VALID_LICENSE yields valid=true. VALID_LICENSE and LICENSE_EXPIRED
                    // carry the server's end date, while the other cases use the three-argument
                    // constructor and get an empty end date.
                    switch (serverStatus) {
                        case "VALID_LICENSE":
                            return new RemoteValidationResult(true, serverStatus, "License Active", endDate);
                        case "LICENSE_EXPIRED":
                            return new RemoteValidationResult(false, serverStatus, "License Expired", endDate);
                        case "INVALID_LICENSE":
                            return new RemoteValidationResult(false, serverStatus, "License Validation Failed");
                        case "MACHINE_MISMATCH":
                            return new RemoteValidationResult(false, serverStatus, "This license is already activated on another system.");
                        case "LICENSE_REVOKED":
                            return new RemoteValidationResult(false, serverStatus, "Your license has been revoked.");
                        default:
                            return new RemoteValidationResult(false, "INTERNAL_ERROR", "Remote validation failed: " + serverStatus);
                    }
                });
                lastRemoteResult = result;
                return result;
            }
        } catch (Exception e) {
            logger.error("[VALIDATE] Exception during remote validation", e);
            lastRemoteResult = new RemoteValidationResult(false, "INTERNAL_ERROR", "Communication error during validation.");
            return lastRemoteResult;
        }
    }

    public RemoteValidationResult getLastRemoteResult() {
        return lastRemoteResult;
    }

    /**
     * Sends the caller's key and domain, with the stored fingerprint when a record has one and a
     * newly computed one otherwise. Only LICENSE_ACTIVATED changes local state: the record is
     * promoted to PAID, saved, and lastRemoteResult is set to valid.
     */
    public ActivationResult activateLicenseRemotely(String licenseKey, String domainName) {
        logger.info("[ACTIVATION] Starting remote activation for key: {} and domain: {}", licenseKey, domainName);

        try {
            String token = tokenService.getAccessToken();
            if (token == null) {
                logger.error("[ACTIVATION] Failed to obtain OAuth token.");
                return new ActivationResult(false, "Failed to connect to authentication server.");
            }
            logger.debug("[ACTIVATION] OAuth token obtained successfully.");

            String fingerprint = (license != null && license.getMachineFingerprint() != null)
                    ? license.getMachineFingerprint()
                    : generateMachineFingerprint();

            Map<String, String> payload = new HashMap<>();
            payload.put("licenseKey", licenseKey);
            payload.put("machineFingerprint", fingerprint);
            payload.put("domainName", domainName);

            String requestBody = objectMapper.writeValueAsString(payload);
            logger.info("[ACTIVATION] Sending request to: {}", OAuthTokenService.licensingUrl(ACTIVATION_API));
            logger.debug("[ACTIVATION] Payload: {}", requestBody);

            try (CloseableHttpClient client = HttpClients.createDefault()) {
                HttpPost request = new HttpPost(OAuthTokenService.licensingUrl(ACTIVATION_API));
                request.setHeader("Authorization", "Bearer " + token);
                request.setHeader("Content-Type", "application/json");
                request.setEntity(new StringEntity(requestBody, StandardCharsets.UTF_8));

                return client.execute(request, response -> {
                    int status = response.getCode();
                    String body = EntityUtils.toString(response.getEntity());
                    logger.info("[ACTIVATION] Server responded with status: {}", status);
                    logger.debug("[ACTIVATION] Response Body: {}", body);

                    if (status == 200) {
                        JsonNode root = objectMapper.readTree(body);
                        String apiStatus = root.path("status").asText();
                        logger.info("[ACTIVATION] Activation status from server: {}", apiStatus);

                        switch (apiStatus) {
                            case "LICENSE_ACTIVATED":
                                // Without a record a new one is created with today's install date;
                                // its query count and limits stay as LicenseInfo constructs them.
                                if (license == null) {
                                    license = new LicenseInfo();
                                    license.setInstallDate(LocalDate.now());
                                }
                                license.setLicenseType("PAID");
                                license.setLicenseKey(licenseKey);
                                license.setMachineFingerprint(fingerprint);
                                license.setLastRunDate(LocalDate.now());
                                saveLicense();

                                logger.info("[ACTIVATION] SUCCESS: License updated to PAID locally.");
                                // Lets getLastRemoteResult report an active license straight after
                                // activation, without a separate validation request.
                                lastRemoteResult = new RemoteValidationResult(true, "VALID_LICENSE", "License Active");
                                return new ActivationResult(true, "License activated successfully.");
                            case "INVALID_DOMAIN":
                                logger.warn("[ACTIVATION] Domain mismatch for key: {}", licenseKey);
                                return new ActivationResult(false, "This license key is not valid for the specified domain.");
                            case "LICENSE_ALREADY_USED":
                                return new ActivationResult(false, "License already used on another machine.");
                            case "LICENSE_REVOKED":
                                return new ActivationResult(false, "License has been revoked. Please contact support.");
                            case "LICENSE_KEY_NOT_FOUND":
                                return new ActivationResult(false, "Invalid license key. Please check and try again.");
                            default:
                                logger.warn("[ACTIVATION] Unknown status received: {}", apiStatus);
                                return new ActivationResult(false, "Activation failed: " + apiStatus);
                        }
                    }
                    // Reached for every status other than 200.
                    logger.error("[ACTIVATION] API call failed with status code: {}", status);
                    return new ActivationResult(false, "Server communication error (HTTP " + status + ").");
                });
            }
        } catch (OAuthException e) {
            logger.error("[ACTIVATION] OAuth error during activation", e);
            return new ActivationResult(false, "Authentication failed: " + e.getMessage());
        } catch (Exception e) {
            logger.error("[ACTIVATION] Unexpected error during activation", e);
            return new ActivationResult(false, "An unexpected error occurred during activation: " + e.getMessage());
        }
    }

    public LicenseInfo getCurrentLicense() {
        return license;
    }

    /**
     * Joins the OS name, the architecture, the user name and the COMPUTERNAME and
     * PROCESSOR_IDENTIFIER environment variables, hashes them with SHA-256 and Base64-encodes the
     * 32-byte digest into 44 characters. A change to any one of these inputs makes validate reject
     * the stored license.
     */
    private static String generateMachineFingerprint() {
        try {
            // String concatenation turns a missing property or variable into the text "null", so
            // the value is still computed where those variables are not set.
            String info = System.getProperty("os.name") +
                    System.getProperty("os.arch") +
                    System.getProperty("user.name") +
                    System.getenv("COMPUTERNAME") +
                    System.getenv("PROCESSOR_IDENTIFIER");

            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] hash = md.digest(info.getBytes());
            return Base64.getEncoder().encodeToString(hash);
        } catch (Exception e) {
            logger.error("Failed to generate machine fingerprint", e);
            // Every machine that reaches this branch produces the same fingerprint.
            return "UNKNOWN_FINGERPRINT";
        }
    }

    public static class ActivationResult {
        private final boolean success;
        private final String message;

        public ActivationResult(boolean success, String message) {
            this.success = success;
            this.message = message;
        }
        public boolean isSuccess() {
            return success;
        }
        public String getMessage() {
            return message;
        }
    }

    public static class ValidationResult {
        private final boolean valid;
        private final String message;

        public ValidationResult(boolean valid, String message) {
            this.valid = valid;
            this.message = message;
        }
        public boolean isValid() {
            return valid;
        }
        public String getMessage() {
            return message;
        }
    }

    public static class RemoteValidationResult {
        private final boolean valid;
        private final String status;
        private final String message;
        private final String endDate;

        /**
         * Uses an empty end date for results that carry no date.
         */
        public RemoteValidationResult(boolean valid, String status, String message) {
            this(valid, status, message, "");
        }

        public RemoteValidationResult(boolean valid, String status, String message, String endDate) {
            this.valid = valid;
            this.status = status;
            this.message = message;
            this.endDate = endDate;
        }

        public boolean isValid() {
            return valid;
        }

        /**
         * True for both INTERNAL_ERROR and CONNECTION_FAILED. LicenseService also uses
         * INTERNAL_ERROR for non-200 replies, unknown server statuses and a missing local paid
         * license, so true does not only mean the network failed.
         */
        public boolean isCommunicationError() {
            return "INTERNAL_ERROR".equals(status) || "CONNECTION_FAILED".equals(status);
        }

        public String getStatus() {
            return status;
        }

        public String getMessage() {
            return message;
        }

        public String getEndDate() {
            return endDate;
        }
    }
}
