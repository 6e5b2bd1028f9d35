/*
 * Serializable, mutable holder of licensing state: install and last-run dates, a query counter,
 * limits that default to 30 trial days and 1500 queries, the license type and key, and a machine
 * fingerprint. Fields are set and read only through plain accessors, with no validation. isTrial
 * and isPaid derive the license kind from the type string, ignoring case.
 */
package com.valnonix.querytool.model;

import java.io.Serializable;
import java.time.LocalDate;

/**
 * Holds licensing state.
 */
public class LicenseInfo implements Serializable {

    /**
     * An explicit version keeps serialized copies readable after compatible field changes; change
     * it only when the serialized form breaks.
     */
    private static final long serialVersionUID = 1L;

    /** Install date */
    private LocalDate installDate;

    /** Date of the most recent run */
    private LocalDate lastRunDate;

    /** Number of queries counted */
    private int queryCount;

    // ---- Limit configuration ----------------------------------------------

    /** Number of days the trial is valid */
    private int trialDaysLimit = 30;

    /** Maximum number of queries allowed */
    private int maxQueriesLimit = 1500;

    /**
     * License type: TRIAL | PAID
     * Default is TRIAL.
     */
    private String licenseType = "TRIAL";

    /** License key */
    private String licenseKey = "";

    /** Fingerprint of this machine */
    private String machineFingerprint;

    // ---- Getters & Setters ------------------------------------------------

    public LocalDate getInstallDate()            { return installDate; }
    /**
     * installDate and lastRunDate start null in a new instance until these setters run.
     */
    public void setInstallDate(LocalDate d)      { this.installDate = d; }

    public LocalDate getLastRunDate()            { return lastRunDate; }
    public void setLastRunDate(LocalDate d)      { this.lastRunDate = d; }

    public int getQueryCount()                   { return queryCount; }
    /**
     * Stored as given, with no range check; this class never compares it to maxQueriesLimit.
     */
    public void setQueryCount(int queryCount)    { this.queryCount = queryCount; }

    public int getTrialDaysLimit()               { return trialDaysLimit; }
    public void setTrialDaysLimit(int days)      { this.trialDaysLimit = days; }

    public int getMaxQueriesLimit()              { return maxQueriesLimit; }
    public void setMaxQueriesLimit(int max)      { this.maxQueriesLimit = max; }

    public String getLicenseType()               { return licenseType; }
    /**
     * Any string is accepted; a value other than TRIAL or PAID, in any case, makes both isTrial
     * and isPaid false, and null does the same.
     */
    public void setLicenseType(String type)      { this.licenseType = type; }

    public String getLicenseKey()                { return licenseKey; }
    public void setLicenseKey(String key)        { this.licenseKey = key; }

    public String getMachineFingerprint()        { return machineFingerprint; }
    public void setMachineFingerprint(String fp) { this.machineFingerprint = fp; }

    /**
     * The comparison ignores case, so "trial" and "Trial" both count as TRIAL.
     */
    public boolean isTrial()                     { return "TRIAL".equalsIgnoreCase(licenseType); }
    public boolean isPaid()                      { return "PAID".equalsIgnoreCase(licenseType); }
}
