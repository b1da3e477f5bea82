package com.welvitro.collaborator;

import java.util.Date;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Forwards the records of the Java logging that the libraries' commons-logging writes to into the
 * platform log, each as a {@link FormattedStatus} that already holds its header line. Only the
 * project's own loggers are forwarded, not the JDK's (its HTTP client logs the request headers).
 */
public class CommonsLoggingBridge extends Handler {

    /**
     * A status whose message already starts with its own header.
     */
    public static class FormattedStatus extends Status {
        public FormattedStatus(int severity, String message, Throwable exception) {
            super(severity, Collaborator.ID, IStatus.OK, message, exception);
        }
    }

    @Override
    public void publish(LogRecord record) {
        // isLoggable applies the handler's level and filter; a record without a logger name is
        // dropped too.
        if (!isLoggable(record) || !StringUtils.startsWith(record.getLoggerName(), "com.welvitro")) {
            return;
        }
        // SEVERE and up become ERROR, WARNING stays WARNING, and every lower level becomes INFO.
        int severity = record.getLevel().intValue() >= Level.SEVERE.intValue() ? IStatus.ERROR
                : record.getLevel().intValue() >= Level.WARNING.intValue() ? IStatus.WARNING : IStatus.INFO;
        String header = record.getLevel() + ": " + new Date(record.getMillis()) + ": " + record.getLoggerName();
        Collaborator.log(new FormattedStatus(severity, header + System.lineSeparator() + record.getMessage(),
                record.getThrown()));
    }

    /**
     * Nothing is buffered, so there is nothing to flush or release.
     */
    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }
}
