package com.evvera.jacra;

/**
 * The fields of a crash report; each is sent under its name.
 */
public enum ReportField {
    REPORT_ID,
    APP_VERSION_CODE,
    APP_VERSION_NAME,
    STACK_TRACE,
    CONFIGURATION,
    SYSTEM_PROPERTIES,
    SETTINGS_SYSTEM,
    APPLICATION_LOG,
    IS_SILENT
}
