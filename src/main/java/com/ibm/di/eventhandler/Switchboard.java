package com.ibm.di.eventhandler;

import com.ibm.di.config.interfaces.ConnectorConfig;
import com.ibm.di.entry.Entry;

import java.util.Properties;

/**
 * The base of event handlers. Each handler runs in a thread of its own, reads its settings from
 * its configuration and tells its parent what happens.
 */
public abstract class Switchboard extends Thread {

    private final ConnectorConfig configuration = new ConnectorConfig();
    private Main parent;
    private volatile boolean exitRequested;

    /** Hands the handler its settings and the parent that starts it. */
    public void setup(Properties settings, Main parent) {
        configuration.getConnectionConfig().putAll(settings);
        this.parent = parent;
    }

    /** Asks the handler to stop, and wakes it when it waits. */
    public void requestExit() {
        exitRequested = true;
        interrupt();
    }

    public boolean exitRequested() {
        return exitRequested;
    }

    public ConnectorConfig getConfiguration() {
        return configuration;
    }

    public Object getParam(String name) {
        return configuration.getConnectionConfig().getParameter(name);
    }

    public Main getParent() {
        return parent;
    }

    public boolean getDebug() {
        return Boolean.parseBoolean((String) getParam("debug"));
    }

    public void debug(String message) {
        parent.logmsg("[debug] " + message);
    }

    public void logmsg(String message) {
        parent.logmsg(message);
    }

    public void threadStarted(Switchboard handler, Object info) {
        parent.threadStarted(handler, info);
    }

    public void threadStopped(Switchboard handler, Object info, Exception error) {
        parent.threadStopped(handler, info, error);
    }

    public void dispatchEvent(Entry event) {
        parent.dispatchEvent(event);
    }

    /** Ends the handler with this error. The JVM goes on; the parent's exit code shows the error. */
    public void exitProcess(Exception error) {
        parent.failure = error;
    }

    /** The base holds nothing to release. */
    public void close() {
    }

    public abstract String getVersion();
}
