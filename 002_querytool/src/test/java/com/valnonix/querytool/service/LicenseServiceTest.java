/*
 * Tests trial handling in LicenseService. Each test first deletes the licence file and builds a
 * new service, so loadLicense starts with nothing saved. startTrial creates trial state, and the
 * tests change it through the LicenseInfo returned by getCurrentLicense. isTrialExpired and
 * validate then read that same object. The last test points activation at a StandInServer through
 * the licensing.url system property and clears the property afterwards.
 */
package com.valnonix.querytool.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valnonix.querytool.model.LicenseInfo;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

/**
 * The trial licence: its saved state and the limits that end it.
 */
class LicenseServiceTest {

    private LicenseService service;

    @BeforeEach
    void noLicence() throws Exception {
        // The Windows licence path is a file name in the working directory on other systems.
        Files.deleteIfExists(Paths.get("C:\\ProgramData\\FusionStudio\\license.dat"));
        // Built after the delete so that no state carries over from an earlier test.
        service = new LicenseService();
    }

    @Test
    void startedTrialIsSavedAndItsCountKept() {
        // No licence file exists yet, so loading returns false.
        assertFalse(service.loadLicense());
        service.startTrial();
        service.incrementQueryCount();

        // A second service reads what startTrial and incrementQueryCount saved; a count of 1 shows
        // the increment was written as well.
        LicenseService reloaded = new LicenseService();
        assertTrue(reloaded.loadLicense());
        LicenseInfo info = reloaded.getCurrentLicense();
        assertTrue(info.isTrial());
        assertEquals(1, info.getQueryCount());
        assertEquals(LocalDate.now(), info.getInstallDate());
        assertTrue(reloaded.validate().isValid());
    }

    @Test
    void trialExpiresAtQueryLimitAndPastDayLimit() {
        service.startTrial();
        LicenseInfo info = service.getCurrentLicense();

        // One below the limit the trial is still active, and reaching the limit exactly expires
        // it.
        info.setQueryCount(info.getMaxQueriesLimit() - 1);
        assertFalse(service.isTrialExpired());
        info.setQueryCount(info.getMaxQueriesLimit());
        assertTrue(service.isTrialExpired());
        assertFalse(service.validate().isValid());

        info.setQueryCount(0);
        // An install date exactly trialDaysLimit days ago is still within the trial; one more day
        // expires it.
        info.setInstallDate(LocalDate.now().minusDays(info.getTrialDaysLimit()));
        assertFalse(service.isTrialExpired());
        info.setInstallDate(LocalDate.now().minusDays(info.getTrialDaysLimit() + 1));
        assertTrue(service.isTrialExpired());
        assertFalse(service.validate().isValid());
    }

    @Test
    void validateRefusesAClockSetBack() {
        service.startTrial();
        // A last-run date one day in the future is taken to mean the clock was set back.
        service.getCurrentLicense().setLastRunDate(LocalDate.now().plusDays(1));

        LicenseService.ValidationResult result = service.validate();

        assertFalse(result.isValid());
        assertEquals("System clock tampering detected.", result.getMessage());
    }

    @Test
    void activationIsRefusedByTheLicenceServer() throws Exception {
        StandInServer standIn = StandInServer.start(0);
        // Activation takes its server URL from this property, which the finally block clears so
        // that no other test inherits it.
        System.setProperty("licensing.url", standIn.url());
        try {
            service.startTrial();
            LicenseService.ActivationResult result = service.activateLicenseRemotely("ABCD-1234", "example.com");

            assertFalse(result.isSuccess());
            assertEquals("Invalid license key. Please check and try again.", result.getMessage());
            // A refused activation leaves the trial in place and does not mark the licence as
            // paid.
            assertTrue(service.getCurrentLicense().isTrial());
            assertFalse(service.getCurrentLicense().isPaid());
        } finally {
            System.clearProperty("licensing.url");
            standIn.stop();
        }
    }
}
