package com.ibm.di.eventhandler;

import com.ibm.di.entry.Entry;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Starts the zOS LDAP event handler with the settings file named by its first argument and is
 * its parent: prints what the handler tells, and stops it on Ctrl-C.
 */
public class Main {

    /** The error the handler ended with, or null. */
    Exception failure;

    public static void main(String[] args) throws Exception {
        Main parent = new Main();
        Switchboard handler = parent.start(args[0]);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            parent.stop(handler);
            Runtime.getRuntime().halt(parent.exitCode());
        }));
        handler.join();
        System.exit(parent.exitCode());
    }

    /** Starts a handler with the settings in this file. */
    public Switchboard start(String settingsFile) throws IOException {
        Properties settings = new Properties();
        try (FileInputStream in = new FileInputStream(settingsFile)) {
            settings.load(in);
        }
        Switchboard handler = new zOSLDAPSwitchboard();
        handler.setup(settings, this);
        handler.start();
        return handler;
    }

    /** Asks the handler to stop and waits until it has. */
    public void stop(Switchboard handler) {
        handler.requestExit();
        try {
            handler.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public int exitCode() {
        return failure == null ? 0 : 1;
    }

    public void logmsg(String message) {
        System.out.println(message);
    }

    public void threadStarted(Switchboard handler, Object info) {
        logmsg("Event handler started, version " + handler.getVersion());
    }

    public void threadStopped(Switchboard handler, Object info, Exception error) {
        logmsg(error == null ? "Event handler stopped with no error" : "Event handler stopped with error: " + error);
    }

    public void dispatchEvent(Entry event) {
        logmsg("Event: " + event);
    }
}
