/*
 * A crash report's field values, iterated in ReportField declaration order.
 */
package com.evvera.jacra;

import java.util.EnumMap;

public class CrashReportData extends EnumMap<ReportField, String> {

    public CrashReportData() {
        super(ReportField.class);
    }
}
