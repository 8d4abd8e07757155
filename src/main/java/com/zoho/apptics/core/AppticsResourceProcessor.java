/*
 * Supplies fixed configuration values through the AppticsDataProcessor interface. Each getter
 * returns a string literal and takes no input, so the class holds no state and its methods can be
 * called in any order. Flags and numeric settings are returned as text because every method in the
 * interface returns String.
 */
package com.zoho.apptics.core;

/**
 * Nothing is read from resources, files or the device at runtime, so changing any setting means
 * editing the literal in its getter.
 */
public class AppticsResourceProcessor implements AppticsDataProcessor {
    @Override
    public String getAppticsZak() {
        return "YOUR_APPTICS_ZAK";
    }

    @Override
    public String getAppticsBaseUrl() {
        return "https://sdk-apptics.zoho.in";
    }

    @Override
    public String getAppticsAppId() {
        return "YOUR_APPTICS_APP_ID";
    }

    @Override
    public String getAppticsBgSync() {
        // The flag is the text "true" rather than a boolean, so any reader has to convert it.
        return "true";
    }

    @Override
    public String getAppticsMode() {
        return "1";
    }

    @Override
    public String getAppticsShowLogs() {
        return "true";
    }

    @Override
    public String getAppticsDefaultState() {
        return "1";
    }

    @Override
    public String getAppticsAnonymityType() {
        return "1";
    }

    @Override
    public String getAppticsAaid() {
        return "YOUR_APPTICS_AAID";
    }

    @Override
    public String getAppticsApid() {
        return "YOUR_APPTICS_APID";
    }

    @Override
    public String getAppticsRsaKey() {
        // The key is one continuous literal, so edits must keep it whole on a single line.
        return "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAsIhFzyFQw2AddvmC54M2yH2IjSKZPnlhZ7T6CvSWgCmMLu8LydTMPA/Q5QdWvWDcJSV9ctleyqp3zSszvCldGSMgKPtzELP/l9YjipSki2KYhkxFTFVtP/CFByChFdhVXdU8Qap7icPYBkUYV7EWnnGAixIKo32mZGSNUalh3Y5WX/d6jIWKGvg4BwFnWbY2A8eVizIlus7gCcShUl1QIgXWyBN7axsLA1Ook6z2hkS+jZuyRBLJu2BAK7+IahHYt6o82lhy6tu7pL75j8T4ONMwsOPGEEzmzsaCITBUIkwanQHhCDzupBnMjz3RLZ4G2byh5YTFOeT+qEzsUISaRQIDAQAB";
    }

    @Override
    public String getAppticsMapId() {
        return "YOUR_APPTICS_MAP_ID";
    }

    @Override
    public String getAppticsFrameworkId() {
        return "5882";
    }

    @Override
    public String getAppticsAppVersionId() {
        return "YOUR_APPTICS_APP_VERSION_ID";
    }

    @Override
    public String getAppticsAppReleaseVersionId() {
        return "YOUR_APPTICS_APP_RELEASE_VERSION_ID";
    }

    /**
     * Numeric identifiers like this one are plain strings, so nothing here checks their format or
     * range.
     */
    @Override
    public String getAppticsPlatformId() {
        return "4";
    }

    @Override
    public String getAppticsPortalId() {
        return "YOUR_APPTICS_PORTAL_ID";
    }

    @Override
    public String getAppticsProjectId() {
        return "YOUR_APPTICS_PROJECT_ID";
    }
}
