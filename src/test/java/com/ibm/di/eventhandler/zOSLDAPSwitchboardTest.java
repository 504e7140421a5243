/*
 * Starts an in-memory LDAP server with a changelog, writes a settings file and starts the handler
 * through Main.start, with a Recorder as the parent that keeps every printed line. The helpers
 * poll until the stored change number reaches a given value, stop the handler and pull the
 * targetDN out of each event line. The interceptor adds entries while the handler is running, to
 * model changes that arrive mid-poll. It must be set before startServer, which reads it into the
 * server config, and startServer must come before start, which needs the listen port.
 */
package com.ibm.di.eventhandler;

import static org.junit.jupiter.api.Assertions.*;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the handler through the program's start and parent against an in-memory changelog server. */
class zOSLDAPSwitchboardTest {

    /** The program's parent, keeping what it prints. */
    static class Recorder extends Main {
        /**
         * The handler thread appends while the test thread reads, so the list must be safe for
         * concurrent use.
         */
        final List<String> lines = new CopyOnWriteArrayList<>();

        /**
         * Main routes started, stopped and event messages through logmsg, and Switchboard sends
         * its debug output here too, so all of them are caught.
         */
        public void logmsg(String message) {
            lines.add(message);
        }
    }

    private static final String PEOPLE = "ou=people,dc=example,dc=com";
    private static final String ALICE = "cn=alice," + PEOPLE;
    private static final String BOB = "cn=bob," + PEOPLE;

    @TempDir
    Path dir;
    private InMemoryDirectoryServer server;
    private final List<String> accessLog = new CopyOnWriteArrayList<>();
    private Recorder parent = new Recorder();
    private InMemoryOperationInterceptor interceptor;

    /**
     * Each add or modify makes one changelog entry, so change numbers follow the order of dns: for
     * example "dc=example,dc=com" is 1, PEOPLE is 2 and ALICE is 3. Turning off the schema lets
     * bare entries in.
     */
    private void startServer(int maxChangeLogEntries, String... dns) throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        config.addAdditionalBindCredentials("cn=Directory Manager", "secret");
        config.setMaxChangeLogEntries(maxChangeLogEntries);
        config.setSchema(null);
        if (interceptor != null)
            config.addInMemoryOperationInterceptor(interceptor);
        config.setAccessLogHandler(new StreamHandler() {
            public void publish(LogRecord record) {
                accessLog.add(record.getMessage());
            }
        });
        server = new InMemoryDirectoryServer(config);
        server.startListening();
        add(dns);
    }

    private void add(String... dns) throws Exception {
        // The RDN becomes the entry's only attribute besides objectClass, so "cn=alice,..." gives
        // "cn: alice".
        for (String dn : dns)
            server.add("dn: " + dn, "objectClass: top", dn.substring(0, dn.indexOf(',')).replace("=", ": "));
    }

    /** Adds entries when the handler looks up this change number, after it has read the server's last one. */
    private void addOnLookup(long changeNumber, BooleanSupplier when, String... dns) {
        // This only sets the field; it takes effect when startServer runs after it.
        interceptor = new InMemoryOperationInterceptor() {
            public void processSearchRequest(InMemoryInterceptedSearchRequest request) {
                // Fires on the handler's read of that one change number, and only while when
                // holds, so the new entries get the next change numbers.
                if (request.getRequest().getBaseDN().equalsIgnoreCase("changenumber=" + changeNumber + ",cn=changelog")
                        && when.getAsBoolean())
                    try {
                        add(dns);
                    } catch (Exception e) {
                        // processSearchRequest cannot throw checked exceptions, so they are
                        // wrapped.
                        throw new IllegalStateException(e);
                    }
            }
        };
    }

    @AfterEach
    void stopServer() {
        // Passing true also closes open connections.
        server.shutDown(true);
    }

    /** Writes a settings file, the defaults overridden by later lines key=value, and starts the program on it. */
    private Switchboard start(String... overrides) throws Exception {
        // Properties.load keeps the last value of a repeated key, so overrides appended after the
        // defaults win.
        String settings = String.join("\n", "ldapUrl=ldap://localhost:" + server.getListenPort(),
                "ldapUsername=cn=Directory Manager", "ldapPassword=secret", "ldapSearchBase=cn=changelog",
                "ldapEventBase=" + PEOPLE, "ldapSearchScope=subtree", "pollInterval=1", "debug=true",
                "ldapChangeNumberFileName=" + dir.resolve("changenumber.properties"), "ldapInitialChangeNumber=0")
                + "\n" + String.join("\n", overrides);
        // writeString returns the file's path, which is handed straight to the program.
        return parent.start(Files.writeString(dir.resolve("handler.properties"), settings).toString());
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times at 20 ms, about 10 seconds; the final assert fails if the
        // condition never held.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
            Thread.sleep(20);
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Returns -1 while the file is missing or unreadable, so await just keeps polling.
     */
    private long storedChangeNumber() {
        try {
            Properties p = new Properties();
            p.load(new StringReader(Files.readString(dir.resolve("changenumber.properties"))));
            return Long.parseLong(p.getProperty("changenumber"));
        } catch (Exception e) {
            return -1;
        }
    }

    /** Runs a handler until it has stepped to this change number, stops it and returns the targetDNs it printed. */
    private List<String> deliveredUpTo(long changeNumber, String... overrides) throws Exception {
        // parent is reused across runs, so only this run's lines are kept.
        parent.lines.clear();
        Switchboard handler = start(overrides);
        await(() -> storedChangeNumber() == changeNumber);
        parent.stop(handler);
        return events();
    }

    private List<String> events() {
        // (?s) lets .* span newlines; the rest of the line after "targetDN: " is kept.
        return parent.lines.stream().filter(l -> l.startsWith("Event: "))
                .map(l -> l.replaceAll("(?s).*targetDN: ([^\n]*).*", "$1")).collect(Collectors.toList());
    }

    private boolean printed(String text) {
        return parent.lines.stream().anyMatch(l -> l.contains(text));
    }

    @Test
    void startsFromSettingsFile() throws Exception {
        startServer(100);
        Switchboard handler = start();
        await(() -> printed("Event handler started, version 2.1"));
        await(() -> printed("[debug] Last change number on the server: 0"));
        parent.stop(handler);
    }

    @Test
    void deliversChangesInOrderWithTheirAttributes() throws Exception {
        // Changes run: 1 the base, 2 PEOPLE, 3 ALICE, 4 the modify, then BOB is added on lookup of
        // 5. Change 1 lies outside ldapEventBase, so four events are expected.
        addOnLookup(5, () -> true, BOB);
        startServer(100, "dc=example,dc=com", PEOPLE, ALICE);
        server.modify("dn: " + ALICE, "changetype: modify", "replace: sn", "sn: Smith");
        assertEquals(List.of(PEOPLE, ALICE, ALICE, BOB), deliveredUpTo(5));
        assertTrue(printed("changeNumber: 4"));
        assertTrue(printed("changeType: modify"));
    }

    @Test
    void keepsToTheSearchScopeIgnoringCaseAndSpacesAfterCommas() throws Exception {
        String grandchild = "cn=x," + ALICE;
        // ou=groups becomes change 5 and lies outside the event base, so it must not show up.
        startServer(100, "dc=example,dc=com", PEOPLE, ALICE, grandchild, "ou=groups,dc=example,dc=com");
        String base = "ldapEventBase=OU=People,  DC=example, dc=com";
        assertEquals(List.of(PEOPLE, ALICE, grandchild), deliveredUpTo(5, base));
        // Deleting the stored number makes the next run start again from ldapInitialChangeNumber.
        Files.delete(dir.resolve("changenumber.properties"));
        // Onelevel keeps direct children only, so the grandchild, two levels down, drops out.
        assertEquals(List.of(ALICE), deliveredUpTo(5, base, "ldapSearchScope=onelevel"));
        Files.delete(dir.resolve("changenumber.properties"));
        assertEquals(List.of(PEOPLE), deliveredUpTo(5, base, "ldapSearchScope=BASE"));
    }

    @Test
    void resumesWhereItLeftOff() throws Exception {
        startServer(100, "dc=example,dc=com", PEOPLE, ALICE);
        // Starting after 2 means only change 3 (ALICE) is delivered.
        assertEquals(List.of(ALICE), deliveredUpTo(3, "ldapInitialChangeNumber=2"));
        add(BOB);
        // The stored 3 wins over the initial 2, so only BOB, change 4, comes.
        assertEquals(List.of(BOB), deliveredUpTo(4, "ldapInitialChangeNumber=2"));

        // An empty value should end the run with an error and exit code 1.
        Files.writeString(dir.resolve("changenumber.properties"), "changenumber=\n");
        start().join(10000);
        assertTrue(printed("There is no changenumber value in the properties file"));
        assertEquals(1, parent.exitCode());
    }

    @Test
    void stepsOverGaps() throws Exception {
        // The changelog keeps only the last 2 of 4 changes, so 1 and 2 are gone and only 3 and 4
        // are delivered.
        startServer(2, "dc=example,dc=com", PEOPLE, ALICE, BOB);
        assertEquals(List.of(ALICE, BOB), deliveredUpTo(4));
        assertTrue(printed("[debug] The changelog entry after change number 0 is missing"));
    }

    @Test
    void waitsAndPollsAgain() throws Exception {
        // The entries appear only after the handler has reported an empty changelog, so the event
        // proves it polled again.
        addOnLookup(1, () -> printed("[debug] There are no changelog entries on the server."), "dc=example,dc=com", PEOPLE);
        startServer(100);
        Switchboard handler = start();
        await(() -> events().equals(List.of(PEOPLE)));
        parent.stop(handler);
    }

    @Test
    void stopsCleanly() throws Exception {
        startServer(100);
        Switchboard handler = start();
        await(() -> printed("[debug] Last change number on the server: 0"));
        parent.stop(handler);
        assertTrue(printed("Event handler stopped with no error"));
        assertEquals(0, parent.exitCode());
        // An UNBIND in the server's access log shows the connection was closed on stop.
        await(() -> accessLog.stream().anyMatch(l -> l.contains("UNBIND REQUEST")));
    }

    @Test
    void reportsFailures() throws Exception {
        startServer(100);
        // Nothing listens on port 1, so the connect fails before the handler reports a start.
        start("ldapUrl=ldap://localhost:1").join(10000);
        assertTrue(printed("Error running the event handler: javax.naming.CommunicationException"));
        assertFalse(printed("Event handler started"));
        assertEquals(1, parent.exitCode());

        // The old parent still holds the first failure, which would fix the exit code at 1.
        parent = new Recorder();
        Switchboard handler = start();
        await(() -> printed("Event handler started"));
        // The server goes away under a running handler, which should stop with a naming error.
        server.shutDown(true);
        handler.join(10000);
        assertTrue(printed("Error while listening for changes: javax.naming."));
        assertTrue(printed("Event handler stopped with error: javax.naming."));
        assertEquals(1, parent.exitCode());
    }

    @Test
    void debugMessagesAreFilledInFromTheBundle() throws Exception {
        startServer(100, "dc=example,dc=com", PEOPLE, ALICE);
        // Both invalid values should fall back to defaults and not stop delivery.
        assertEquals(List.of(PEOPLE, ALICE), deliveredUpTo(3, "pollInterval=soon", "ldapSearchScope=sideways"));
        assertTrue(printed("[debug] pollInterval was not a valid integer; 60 seconds is used."));
        assertTrue(printed("[debug] Invalid value for ldapSearchScope; subtree is used."));
        assertTrue(printed("[debug] Got a changelog entry within the search scope: change number 3."));
        // No unfilled placeholder or raw bundle key may reach the output.
        assertFalse(printed("{0}") || printed("EVENTHANDLER."));
    }
}
