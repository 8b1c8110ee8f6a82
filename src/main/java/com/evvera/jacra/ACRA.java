/*
 * Installs a process-wide uncaught-exception handler that turns a throwable into a crash report
 * and sends it with an HTTP PUT as JSON, then halts the JVM with status 1. The report holds the
 * cause chain's stack traces, the app version, system properties, optional configuration and log
 * lines, and a network interface dump. init must run before anything is reported; until then
 * silent reports are dropped. Collectors, the report filter and the logging flag are static
 * settings read at report time. Silent reports take the same build and send path but leave the
 * process running.
 */
package com.evvera.jacra;

import com.evvera.common.utils.NetworkInfo;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

public class ACRA {

    private final static Logger log = Logger.getLogger(ACRA.class.getName());

    public static final boolean DEV_LOGGING = true;

    private static CrashReportHandler exceptionHandler;
    private static LogCollector logCollector;
    private static ConfigurationCollector configurationCollector;

    /**
     * Volatile because it is read by whichever thread reaches the handler while other threads may
     * toggle it.
     */
    private static volatile boolean isLoggingEnabled = true;
    
    public static void setErrorReportFilter(ErrorReportFilter errorReportFilter) {
        ACRA.errorReportFilter = errorReportFilter;
    }

    private static ErrorReportFilter errorReportFilter;

    public static void setLoggingEnabled(boolean enabled) {
        isLoggingEnabled = enabled;
    }

    public static void setLogCollector(LogCollector collector) {
        logCollector = collector;
    }

    public static void setConfigurationCollector(ConfigurationCollector collector) {
        configurationCollector = collector;
    }

    /**
     * Each property becomes one key=value line; 2048 is only the builder's starting capacity,
     * which grows as needed.
     */
    public static String getSystemProperties() {
		StringBuilder b = new StringBuilder(2048);
		for (Map.Entry<Object,Object> entry : System.getProperties().entrySet())	{
			b.append(entry.getKey());
			b.append("=");
			b.append(entry.getValue());
			b.append("\n");
		}
		return b.toString();
    }

	private static class CrashReportHandler implements Thread.UncaughtExceptionHandler {

		HttpSender sender;
		String appVersionName;
		int appVersionCode;

		public CrashReportHandler(String url, String login, String password, String appVersionName, int appVersionCode) {
			sender = new HttpSender(HttpSender.Method.PUT, HttpSender.Type.JSON, url, login, password, null);
			this.appVersionName = appVersionName;
			this.appVersionCode = appVersionCode;
		}


		@Override
		public void uncaughtException(Thread t, Throwable e) {

			// The report is built before the filter runs, so the stack trace is logged even when
			// the filter rejects the report.
			CrashReportData crashReport = buildCrashReport(e, isLoggingEnabled);

			if (shouldReport(e)) {
                try {
                    sender.send(crashReport);
                } catch (ReportSenderException ex) {

                    if (isLoggingEnabled) {
                        log.severe("could not send crash report: " + ex);
                    }
                }
            }

            if (isLoggingEnabled) {
                log.severe("exiting server on uncaught exception...");
            }
			// halt skips shutdown hooks, so log handlers are reset here first; the exit status is
			// 1 whether or not the send succeeded.
			LogManager.getLogManager().reset();
			Runtime.getRuntime().halt(1);
		}

		private CrashReportData buildCrashReport(Throwable e, boolean logStackTrace) {
			CrashReportData report = new CrashReportData();
			Throwable next = e;
			final Writer result = new StringWriter();
			final PrintWriter printWriter = new PrintWriter(result);

			// Each throwable in the cause chain is printed in turn after the top one: for A caused
			// by B caused by C, the text holds A's full printout, then B's, then C's.
			e.printStackTrace(printWriter);
			while ((next = next.getCause()) != null) {
				next.printStackTrace(printWriter);
			}

			if (logStackTrace) {
				log.severe("\n\nStack trace:\n" + result.toString());
			}

			String reportId = UUID.randomUUID().toString();
			report.put(ReportField.REPORT_ID, reportId);
			report.put(ReportField.STACK_TRACE, result.toString());
			report.put(ReportField.APP_VERSION_NAME, appVersionName);
			report.put(ReportField.APP_VERSION_CODE, String.valueOf(appVersionCode));
			report.put(ReportField.SYSTEM_PROPERTIES, getSystemProperties());

			String config = null;
			if (configurationCollector != null) {
				config = configurationCollector.getConfiguration();
			}

			// A missing collector and a null configuration both store an empty string, so
			// CONFIGURATION is always present, unlike APPLICATION_LOG, which is omitted without a
			// collector.
			if (config == null) {
				config = "";
			}

			report.put(ReportField.CONFIGURATION, config);

			report.put(ReportField.SETTINGS_SYSTEM, NetworkInfo.dumpNetworkInterfaces());

			if (logCollector != null) {
				Collection<String> lines = logCollector.getLogLines();
				// Lines are joined with no separator, so lines without their own line ending run
				// together.
				report.put(ReportField.APPLICATION_LOG, StringUtils.join(lines, ""));
			}

			printWriter.close();

			return report;
		}

        /**
         * Logs only the message, not the trace, and nothing while logging is off. IS_SILENT is set
         * only on reports that pass the filter.
         */
        public void reportSilentException(Throwable e) {

			if (isLoggingEnabled && e.getMessage() != null) {
				log.info(e.getMessage());
			}

            CrashReportData crashReport = buildCrashReport(e, false);

            if (shouldReport(e)) {
                crashReport.put(ReportField.IS_SILENT, "true");
                try {
                    sender.send(crashReport);
                } catch (ReportSenderException ex) {

                    if (isLoggingEnabled) {
                        log.warning("could not send silent exception report: " + ex);
                    }
                }
            } 
        }

        /**
         * Without a filter every throwable is reported.
         */
        private boolean shouldReport(Throwable e) {
            if (errorReportFilter == null) {
                return true;
            }      
            
            return errorReportFilter.shouldReport(e);
        }
    }


    public interface LogCollector {
        Collection<String> getLogLines();
    }

    public interface ErrorReportFilter {
        boolean shouldReport(Throwable e);
    }

	public static void init(String url, String login, String password, String appVersionName, int appVersionCode) {
		exceptionHandler = new CrashReportHandler(url, login, password, appVersionName, appVersionCode);
		Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
	}


    /**
     * Logging is switched off globally for the call and switched back on even if reporting throws;
     * since the flag is shared, other threads also log nothing meanwhile, and it ends true even if
     * it was false before.
     */
    public static void handleSilentExceptionNoLog(Throwable e) {
        setLoggingEnabled(false);
        try {
            handleSilentException(e);
        } finally {
            setLoggingEnabled(true);
        }
    }

    /**
     * Build and submit a silent exception report.
     *
     * @param e the silent exception
     */
	public static void handleSilentException(Throwable e) {
		// Before init nothing is built or sent.
		if (exceptionHandler == null) {
            return;            
        }

        exceptionHandler.reportSilentException(e);
	}

	public interface ConfigurationCollector {
		String getConfiguration();
	}

    public static boolean isLoggingEnabled() {
        return isLoggingEnabled;
    }
}
