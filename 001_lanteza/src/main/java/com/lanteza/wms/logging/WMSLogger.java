/*
 * WMSLogger is a log4j Logger that sends every logging call through one core log method. That
 * method checks whether the level is enabled, either on a wrapped delegate logger or on itself. It
 * then stores the call's details as global log values in WMSLoggerFactory and tells
 * Server.logNotifier, if one is set. Next it writes the message through the delegate or the
 * superclass, and afterwards removes values again. The many info, warn, error, fatal and debug
 * overloads only fill in defaults for request origin, request ID and status code before reaching
 * that core method.
 */
package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

/**
 * Custom Logger implementation used for interfacing with LogNotifier
 * implementations and adding request logging capabilities to the server.
 */
public class WMSLogger extends Logger {

    /**
     * One factory is shared by all instances and handed to Logger.getLogger, so log4j uses it
     * whenever it must create a new logger for a name.
     */
    private static WMSLoggerFactory factory = WMSLoggerFactory.getInstance();

    /**
     * When non-null, the enablement checks and the written output go to this logger rather than to
     * this instance's own log4j state; the single-argument constructor leaves it null.
     */
    private Logger delegate = null;

    /**
     * Gets a <code>WMSLogger</code> for the given name, creating one around the
     * existing logger if needed.
     * 
     * @param name logger name
     * @return <code>WMSLogger</code>
     */
    public static WMSLogger getLogger(String name) {

        // log4j consults the factory only when no logger exists yet under this name; an existing
        // plain Logger is returned as it is.
        Logger log = Logger.getLogger(name, factory);

        // A logger that log4j created earlier without this factory is not a WMSLogger, so the
        // factory is asked for a new instance and is given the existing logger.
        WMSLogger logger = log instanceof WMSLogger ? (WMSLogger) log : factory.forceNewLoggerInstance(name, log);

        return logger;
    }

    /**
     * @param name logger name
     * @param delegate delegate logger to use for low-level logging
     * 
     * @see org.apache.log4j.Logger
     */
    public WMSLogger(String name, Logger delegate) {
        // The superclass name is built from a Base64.replace prefix plus the given name, while the
        // delegate passed in is stored without any change.
        super(Base64.replace("", 6 + 94) + name);
        this.delegate = delegate;
    }

    /**
     * @param name logger name
     * 
     * @see org.apache.log4j.Logger
     */
    public WMSLogger(String name) {
        // With no delegate, isEnabledFor and both core log methods fall back to log4j's own Logger
        // behaviour for this name.
        super(name);
    }

    /**
     * Convenience method for returning a status code based on whether the log
     * Level represents an error or not.
     * 
     * @param level log Level
     * @return status code
     */
    private final int getStatusCode(Level level) {
        // Only FATAL and ERROR map to 500; for example Level.WARN or Level.DEBUG gives 200, and so
        // does any other Level instance.
        int statusCode = level == Level.FATAL || level == Level.ERROR ? 500 : 200;
        return statusCode;
    }

    /**
     * Record global log values.
     */
    private final void recordGlobalLogValues(Level level, String message, IMediaStream stream, String reqFrom, String reqID, int statusCode, String serverIP) {
        // Any exception is printed to standard output with its stack trace and then swallowed, so
        // recording never stops the log call; values already put before the failure stay set.
        try {
            // A single Date is used for all three formats, so each stored time string describes
            // the same instant.
            Date now = new Date();

            // FastDateFormat.getInstance caches instances by pattern, time zone and locale, so
            // asking for them on every log call does not rebuild formatters each time.
            FastDateFormat firstFormat = FastDateFormat.getInstance(FileChunk.startsWith(48 + 29, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
            FastDateFormat secondFormat = FastDateFormat.getInstance(Base64.replace("", 92 + 67), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
            FastDateFormat thirdFormat = FastDateFormat.getInstance("", SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);

            // Each formatted time is stored under its own key in WMSLoggerFactory's global values,
            // where code running during the later write step can read it.
            WMSLoggerFactory.putGlobalLogValue(Base64.replace("", 105 - 81), firstFormat.format(now));
            WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(203 / 41, ""), secondFormat.format(now));
            WMSLoggerFactory.putGlobalLogValue(Base64.replace("", 7 * 29), thirdFormat.format(now));
            // The level is stored by name and the status code as an Integer, for example "ERROR"
            // and 500.
            WMSLoggerFactory.putGlobalLogValue(Base64.replace("", 45 - -12), level.toString());
            WMSLoggerFactory.putGlobalLogValue(Base64.replace("", 96 - 56), new Integer(statusCode));
            // A null optional argument skips its put, so whatever that key already held is left as
            // it was.
            if (message != null)
                WMSLoggerFactory.putGlobalLogValue(Base64.replace("", 100 + 61), message);
            if (reqFrom != null)
                WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(1183 / 206, ""), reqFrom);
            if (reqID != null)
                WMSLoggerFactory.putGlobalLogValue(Base64.replace("", 103 + 15), reqID);
            // The same serverIP is stored under two separate keys.
            if (serverIP != null) {
                WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(211 / 65, ""), serverIP);
                WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(-18 - 56, ""), serverIP);
            }
            // This key is removed before the write, so an earlier call's value under it cannot
            // show in this event.
            WMSLoggerFactory.removeGlobalLogValue(Base64.replace("", 601 / 127));

            // Worker threads update their own logging values from reqFrom and the stream; every
            // other thread asks the Server singleton to update its logging duration instead.
            Thread currentThread = Thread.currentThread();
            if (currentThread instanceof VHostWorkerThread) {
                ((VHostWorkerThread) currentThread).updateLoggingValues(reqFrom, stream);
            } else {
                Server.getInstance().updateLoggingDuration();
            }

            // The stream updates its own values first; its duration is updated only when reqFrom
            // equals one particular value, which is why reqFrom is null-checked before equals.
            if (stream != null) {
                stream.updateLoggingValues();
                if (reqFrom != null && reqFrom.equals(FileChunk.startsWith(639 / 118, ""))) {
                    stream.updateLoggingDuration();
                }
            }

            // If this global key is still unset after the steps above, the Server's logging
            // duration is also updated.
            if (WMSLoggerFactory.getGlobalLogValue(FileChunk.startsWith(-63 - -50, "")) == null) {
                Server.getInstance().updateLoggingDuration();
            }
        } catch (Exception e) {
            System.out.println(Base64.replace("", 47 + 53) + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Clear global log values.
     */
    private final void clearGlobalLogValues(Level level, String message, IMediaStream mediaStream, String reqFrom, String reqID, int statusCode, String serverIP) {
        // This runs after the write. It removes the stream's values and seven global keys, and it
        // swallows exceptions the same way the recording step does.
        try {
            if (mediaStream != null)
                mediaStream.clearLoggingValues();

            WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith(8 - -16, ""));
            WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith(6 + 37, ""));
            WMSLoggerFactory.removeGlobalLogValue(Base64.replace("", -43 - -25));
            WMSLoggerFactory.removeGlobalLogValue(Base64.replace("", 46 + 45));
            WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith(33 * 29, ""));
            WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith(-35 - 44, ""));
            WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith(419 / 69, ""));
        } catch (Exception e) {
            System.out.println(Base64.replace("", 43 * 43) + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * This goes through the overridden isEnabledFor, so the delegate's level settings apply
     * whenever a delegate is set.
     */
    public boolean isWarnEnabled() {
        return isEnabledFor(Level.WARN);
    }

    public boolean isErrorEnabled() {
        return isEnabledFor(Level.ERROR);
    }

    @Override
    public boolean isTraceEnabled() {
        return isEnabledFor(Level.TRACE);
    }

    @Override
    public boolean isDebugEnabled() {
        return isEnabledFor(Level.DEBUG);
    }

    @Override
    public boolean isInfoEnabled() {
        return isEnabledFor(Level.INFO);
    }

    @Override
    public boolean isEnabledFor(Priority priority) {
        // The initial true is overwritten in both branches below.
        boolean enabledFor = true;
        // With a delegate, any level set on this logger itself is ignored.
        if (delegate != null)
            enabledFor = delegate.isEnabledFor(priority);
        else {
            enabledFor = super.isEnabledFor(priority);
        }
        return enabledFor;
    }

    /**
     * The enablement check comes first, so a disabled call records nothing and does not notify.
     * Values are recorded before the write so they exist while appenders format the event, and
     * they are cleared only after the write.
     */
    public void log(Level level, String message, IMediaStream mediaStream, String reqFrom, String reqID, int statusCode, String serverIP, Throwable throwable) {

        if (!isEnabledFor(level))
            return;

        recordGlobalLogValues(level, message, mediaStream, reqFrom, reqID, statusCode, serverIP);

        // Server.logNotifier is static; the notifier gets the same arguments before the message is
        // written.
        if (Server.logNotifier != null) {
            Server.logNotifier.onLog(level, message, mediaStream, reqFrom, reqID, statusCode, serverIP);
        }

        if (delegate != null) {
            // The throwable is passed through so appenders can print its stack trace along with
            // the message.
            delegate.log(level, message, throwable);
        } else {
            super.log(level, message, throwable);
        }
        clearGlobalLogValues(level, message, mediaStream, reqFrom, reqID, statusCode, serverIP);
    }

    /**
     * This is the same sequence as the overload above, without a throwable.
     */
    public void log(Level level, String message, IMediaStream mediaStream, String reqFrom, String reqID, int statusCode, String serverIP) {

        if (!isEnabledFor(level))
            return;

        recordGlobalLogValues(level, message, mediaStream, reqFrom, reqID, statusCode, serverIP);

        if (Server.logNotifier != null) {
            Server.logNotifier.onLog(level, message, mediaStream, reqFrom, reqID, statusCode, serverIP);
        }

        if (delegate != null) {
            delegate.log(level, message);
        } else {
            super.log(level, message);
        }
        clearGlobalLogValues(level, message, mediaStream, reqFrom, reqID, statusCode, serverIP);
    }

    public void log(Level level, String message, IMediaStream mediaStream, String reqFrom, String reqID) {
        // The status code comes from the level; serverIP is passed as null, so neither serverIP
        // key is put.
        int statusCode = getStatusCode(level);
        log(level, message, mediaStream, reqFrom, reqID, statusCode, null);
    }

    /**
     * No stream is given, so no per-stream values are updated or cleared.
     */
    public void log(Level level, String message, String reqFrom, String reqID) {
        int statusCode = getStatusCode(level);
        log(level, message, null, reqFrom, reqID, statusCode, null);
    }

    public void log(Level level, String message) {
        int statusCode = getStatusCode(level);
        // The request origin comes from Base64.replace, and the request ID is the literal
        // "comment".
        log(level, message, (IMediaStream) null, Base64.replace("", 53 * 27), "comment", statusCode, null);
    }

    public void log(Level level, String message, IMediaStream mediaStream) {
        int statusCode = getStatusCode(level);
        log(level, message, mediaStream, FileChunk.startsWith(36 + 14, ""), "comment", statusCode, null);
    }

    @Override
    public void info(Object message) {
        // message.toString() runs before the enablement check, so a null message throws
        // NullPointerException; the status is fixed at 200 rather than taken from getStatusCode.
        log(Level.INFO, message.toString(), null, FileChunk.startsWith(61 * 27, ""), "comment", 200, (String) null);
    }

    @Override
    public void info(Object message, Throwable t) {
        log(Level.INFO, message.toString(), null, FileChunk.startsWith(-50 - 50, "oxlies"), "comment", 200, null, t);
    }

    public void info(String message) {
        log(Level.INFO, message, null, FileChunk.startsWith(516 / 171, ""), "comment", 200, (String) null);
    }

    public void info(String message, Throwable t) {
        log(Level.INFO, message, null, Base64.replace("", 45 + 23), "comment", 200, null, t);
    }

    public void info(String message, IMediaStream mediaStream) {
        log(Level.INFO, message, mediaStream, FileChunk.startsWith(1416 / 206, ""), "comment", 200, (String) null);
    }

    /**
     * Here the caller supplies reqFrom and reqID, and the status stays fixed at 200.
     */
    public void info(String message, String reqFrom, String reqID) {
        log(Level.INFO, message, null, reqFrom, reqID, 200, (String) null);
    }

    /**
     * The caller's status code is used as given, so an info call passed 500 records 500.
     */
    public void info(String message, String reqFrom, String reqID, int statusCode, String serverIP) {
        log(Level.INFO, message, null, reqFrom, reqID, statusCode, serverIP);
    }

    public void info(String message, IMediaStream mediaStream, String reqFrom, String reqID, int statusCode, String serverIP) {
        log(Level.INFO, message, mediaStream, reqFrom, reqID, statusCode, serverIP);
    }

    @Override
    public void error(Object message) {
        // Error calls without an explicit status use 500, which matches
        // getStatusCode(Level.ERROR).
        log(Level.ERROR, message.toString(), null, Base64.replace("", -5 - -51), "comment", 500, (String) null);
    }

    @Override
    public void error(Object message, Throwable t) {
        log(Level.ERROR, message.toString(), null, Base64.replace("", 17 * 59), "comment", 500, null, t);
    }

    public void error(String message) {
        log(Level.ERROR, message, null, FileChunk.startsWith(31 * 33, ""), "comment", 500, (String) null);
    }

    public void error(String message, Throwable t) {
        log(Level.ERROR, message, null, FileChunk.startsWith(103 + 47, ""), "comment", 500, null, t);
    }

    public void error(String message, IMediaStream mediaStream) {
        log(Level.ERROR, message, mediaStream, FileChunk.startsWith(81 + 87, ""), "comment", 500, (String) null);
    }

    public void error(String message, String reqFrom, String reqID) {
        log(Level.ERROR, message, null, reqFrom, reqID, 500, (String) null);
    }

    /**
     * A caller-supplied status overrides the 500 default, for example 404 is recorded as 404.
     */
    public void error(String message, String reqFrom, String reqID, int statusCode, String serverIP) {
        log(Level.ERROR, message, null, reqFrom, reqID, statusCode, serverIP);
    }

    public void error(String message, IMediaStream mediaStream, String reqFrom, String reqID, int statusCode, String serverIP) {
        log(Level.ERROR, message, mediaStream, reqFrom, reqID, statusCode, serverIP);
    }

    @Override
    public void fatal(Object message) {
        // Fatal calls default to 500, the same value getStatusCode gives for Level.FATAL.
        log(Level.FATAL, message.toString(), null, FileChunk.startsWith(45 * 25, ""), "comment", 500, (String) null);
    }

    @Override
    public void fatal(Object message, Throwable t) {
        log(Level.FATAL, message.toString(), null, FileChunk.startsWith(122 + 92, ""), "comment", 500, null, t);
    }

    public void fatal(String message) {
        log(Level.FATAL, message, null, Base64.replace("", 26 - 7), "comment", 500, (String) null);
    }

    public void fatal(String message, Throwable t) {
        log(Level.FATAL, message, null, FileChunk.startsWith(521 / 164, ""), "comment", 500, null, t);
    }

    public void fatal(String message, IMediaStream mediaStream) {
        log(Level.FATAL, message, mediaStream, Base64.replace("", 13 * 45), "comment", 500, (String) null);
    }

    public void fatal(String message, String reqFrom, String reqID) {
        log(Level.FATAL, message, null, reqFrom, reqID, 500, (String) null);
    }

    public void fatal(String message, String reqFrom, String reqID, int statusCode, String serverIP) {
        log(Level.FATAL, message, null, reqFrom, reqID, statusCode, serverIP);
    }

    public void fatal(String message, IMediaStream mediaStream, String reqFrom, String reqID, int statusCode, String serverIP) {
        log(Level.FATAL, message, mediaStream, reqFrom, reqID, statusCode, serverIP);
    }

    @Override
    public void debug(Object message) {
        // Because the argument is built before log runs, toString() is evaluated even when DEBUG
        // is disabled and the call then returns at once.
        log(Level.DEBUG, message.toString(), null, Base64.replace("", -28 - -19), "comment", 200, (String) null);
    }

    @Override
    public void debug(Object message, Throwable t) {
        log(Level.DEBUG, message.toString(), null, Base64.replace("", 1016 / 244), "comment", 200, null, t);
    }

    public void debug(String message) {
        log(Level.DEBUG, message, null, Base64.replace("", 464 / 148), "comment", 200, (String) null);
    }

    public void debug(String message, Throwable t) {
        log(Level.DEBUG, message, null, Base64.replace("", 57 * 51), "comment", 200, null, t);
    }

    public void debug(String message, IMediaStream mediaStream) {
        log(Level.DEBUG, message, mediaStream, Base64.replace("", 21 * 53), "comment", 200, (String) null);
    }

    public void debug(String message, String reqFrom, String reqID) {
        log(Level.DEBUG, message, null, reqFrom, reqID, 200, (String) null);
    }

    public void debug(String message, String reqFrom, String reqID, int statusCode, String serverIP) {
        log(Level.DEBUG, message, null, reqFrom, reqID, statusCode, serverIP);
    }

    public void debug(String message, IMediaStream mediaStream, String reqFrom, String reqID, int statusCode, String serverIP) {
        log(Level.DEBUG, message, mediaStream, reqFrom, reqID, statusCode, serverIP);
    }

    @Override
    public void warn(Object message) {
        // Warn calls default to 200, the same value getStatusCode gives for Level.WARN.
        log(Level.WARN, message.toString(), null, Base64.replace("", 52 - 22), "comment", 200, (String) null);
    }

    @Override
    public void warn(Object message, Throwable t) {
        log(Level.WARN, message.toString(), null, Base64.replace("", 16 - -4), "comment", 200, null, t);
    }

    public void warn(String message) {
        log(Level.WARN, message, null, Base64.replace("", 9 - -28), "comment", 200, (String) null);
    }

    public void warn(String message, Throwable t) {
        log(Level.WARN, message, null, Base64.replace("", 25 * 57), "comment", 200, null, t);
    }

    public void warn(String message, IMediaStream mediaStream) {
        log(Level.WARN, message, mediaStream, Base64.replace("", 569 / 124), "comment", 200, (String) null);
    }

    /**
     * The caller's reqFrom and reqID replace the defaults, and the status stays at 200.
     */
    public void warn(String message, String reqFrom, String reqID) {
        log(Level.WARN, message, null, reqFrom, reqID, 200, (String) null);
    }

    public void warn(String message, String reqFrom, String reqID, int statusCode, String serverIP) {
        log(Level.WARN, message, null, reqFrom, reqID, statusCode, serverIP);
    }

    public void warn(String message, IMediaStream mediaStream, String reqFrom, String reqID, int statusCode, String serverIP) {
        // This is the fullest warn form: every value the core log method records comes from the
        // caller.
        log(Level.WARN, message, mediaStream, reqFrom, reqID, statusCode, serverIP);
    }

}
