// Stand-in for the analytics SDK's configuration interface (the maker's SDK is not served).
package com.zoho.apptics.core;

/** The configuration that the analytics SDK reads, one String getter a setting. */
public interface AppticsDataProcessor {
    String getAppticsZak();
    String getAppticsBaseUrl();
    String getAppticsAppId();
    String getAppticsBgSync();
    String getAppticsMode();
    String getAppticsShowLogs();
    String getAppticsDefaultState();
    String getAppticsAnonymityType();
    String getAppticsAaid();
    String getAppticsApid();
    String getAppticsRsaKey();
    String getAppticsMapId();
    String getAppticsFrameworkId();
    String getAppticsAppVersionId();
    String getAppticsAppReleaseVersionId();
    String getAppticsPlatformId();
    String getAppticsPortalId();
    String getAppticsProjectId();
}
