package com.ibm.di.eventhandler;

import com.ibm.di.config.interfaces.ConnectorConfig;
import com.ibm.di.config.interfaces.MetamergeConfigFactory;
import com.ibm.di.config.interfaces.RawConnectorConfig;
import com.ibm.di.connector.LDAPConnector;
import com.ibm.di.entry.Entry;
import com.ibm.di.function.SystemFunctions;
import com.ibm.di.function.UserFunctions;
import com.ibm.di.server.ResourceHash;
import com.ibm.di.server.SearchCriteria;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Properties;

import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.InitialLdapContext;

/**
 * Listens for changelog entries on IBM zSeries LDAP instances.
 * Change log entries are fetched one change number at a time; entries whose
 * target DN lies within the configured search scope of the event base are
 * dispatched as events. The last processed change number is kept in a
 * properties file so processing resumes where it left off.
 */
public class zOSLDAPSwitchboard extends Switchboard {

    // --------------------------------------
    // ---------- Constants -----------------
    // --------------------------------------

    private static final String COPYRIGHT =
            "Licensed Materials - Property of IBM \n" +
            "(c) Copyright IBM Corp. 2003, 2006     All Rights Reserved. \n" +
            "US Government Users Restricted Rights - Use, duplication or \n" +
            "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n";

    private static final String PROPERTIES_FILE = "zosldapeventhandler";
    private String id = "IBM zOS LDAP Event Handler";
    private InitialLdapContext ctx;
    private LDAPConnector conn;

    /** the LDAP path to the changelog suffix. **/
    private String serverChangelogSuffix;

    /** the LDAP path to the changelog for this eventhandler. **/
    private String eventSuffix;
    private int searchScope;

    /** Used for tracking which change we are currently at **/
    private String changeNumberFileName;
    private File changeNumberFile;
    private long changeNumberIndex;

    /**
     * The duration between polls, for each iteration in the main loop.
     */
    private int pollInterval;

    /** The ResourceHash which holds all the localisable resources for this module. **/
    private static ResourceHash sResHash = null;

    // Class initialization
    static {
        sResHash = new ResourceHash(PROPERTIES_FILE);
    }

    public void run() {
        try {
            this.initListener();

            // Notify the parent that we've started successfully.
            Exception thrown = null;

            // The parent is told of a successful start only after initListener has succeeded. A
            // failure there goes to the outer handler instead.
            threadStarted(this, null);

            try {
                while (!exitRequested()) {
                    // Sit in a loop, double-checking if there's anything to process when we first start up
                    while (true) {
                        // The server's last number is read before the fetch. An entry added while
                        // the scan runs and fetched beyond it is still dispatched.
                        long serverLastChangeNumber = getServerLastChangeNumber();

                        // fetch the next change log entry within the search scope
                        Entry event = getNextChangeLogEntry();

                        long nextChangeNumber = getChangeNumberIndex();
                        boolean exitLoop = false;

                        if (event == null && serverLastChangeNumber == 0L) {
                            if (getDebug())
                                debug(sResHash.getString("EVENTHANDLER.ZOSLDAP.THERE.ARE.NO.CHANGELOG.ENTRIES"));
                            exitLoop = true;
                        } else {
                            // nextChangeNumber is read after the fetch, so it already counts every
                            // entry the fetch stepped over. Once it passes the server's last
                            // number with nothing fetched, all entries present at the time of the
                            // snapshot have been consumed.
                            if (event == null && nextChangeNumber > serverLastChangeNumber) {
                                if (getDebug()) {
                                    debug(sResHash.getString("EVENTHANDLER.ZOSLDAP.GOT.TO.THE.END.OF.THE.CURRENT.LIST"));
                                    debug(sResHash.getString("EVENTHANDLER.ZOSLDAP.WILL.WAIT.FOR", String.valueOf(pollInterval / 1000)));
                                }
                                exitLoop = true;
                            } else {
                                if (event != null) {
                                    // process the event
                                    if (getDebug())
                                        debug(sResHash.getString("EVENTHANDLER.ZOSLDAP.GOT.AN.ENTRY.WE.CARE.ABOUT", String.valueOf(nextChangeNumber)));
                                    // The index already points at this entry, so a restart after
                                    // dispatch does not deliver it again.
                                    dispatchEvent(event);

                                    // on exit request, wait one poll interval and leave the inner loop
                                    if (exitRequested())
                                        exitLoop = true;
                                } else if (nextChangeNumber < serverLastChangeNumber) {
                                    // Increment the stored value to the next changenumber so we don't keep scanning for a changenumber that was deleted, for example.
                                    incrementChangeNumber();
                                    if (getDebug()) {
                                        debug(sResHash.getString("EVENTHANDLER.ZOSLDAP.REACHED.EMPTY.CHANGELOG.NUMBER.CONTINUE", String.valueOf(nextChangeNumber)));
                                    }
                                } else
                                    exitLoop = true;
                            }
                        }

                        if (exitLoop) {
                            // nothing more to process for now, so take a break...
                            Thread.sleep(pollInterval);
                            // Leaving the inner loop returns control to the outer loop, which
                            // checks for an exit request after every sleep.
                            break;
                        }
                    }
                }

            } catch (Exception exc) {
                // An exception raised after an exit request is treated as part of shutdown and is
                // not reported.
                if (!exitRequested()) {
                    thrown = exc;
                    exitProcess(thrown);
                    logmsg(sResHash.getString("EVENTHANDLER.ZOSLDAP.ERROR.WHILE.LISTENING.FOR.CHANGES", exc.toString()));
                }
            } finally {
                // threadStopped runs on both normal exit and failure, and receives the exception
                // only when it was reported.
                threadStopped(this, null, thrown);
            }
        } catch (Exception exc) {
            getParent().logmsg(sResHash.getString("EVENTHANDLER.ZOSLDAP.RUN.EXC", exc.toString()));
            exitProcess(exc);
        } finally {
            // The LDAP context is closed however run ends.
            close();
        }
    }

    public void close() {
        try {
            if (ctx != null)
                ctx.close();
        } catch (Exception e) {
            logmsg(sResHash.getString("EVENTHANDLER.ZOSLDAP.CLOSE.EXC", e.getMessage()));
        }
        // super.close runs even when closing the context failed.
        super.close();
    }

    public void initListener() throws Exception {

        ConnectorConfig connectorConfig = SystemFunctions.createRuntimeConnector();
        RawConnectorConfig rawConfig = connectorConfig.getConnectionConfig();

        // copy the event handler's connection config into the runtime connector
        MetamergeConfigFactory.copyObject(getConfiguration().getConnectionConfig(), rawConfig);

        // force the runtime connector to be an LDAP connector
        rawConfig.setParameter("connectorType", "com.ibm.di.connector.LDAPConnector");

        conn = (LDAPConnector) SystemFunctions.loadConnector(connectorConfig);
        // The connector searches below the changelog suffix, not the event base. Scope filtering
        // against the event base happens per entry.
        conn.setParam("ldapSearchBase", (String) getParam("ldapSearchBase"));
        conn.initialize(null);
        ctx = conn.getLdapContext();

        serverChangelogSuffix = (String) getParam("ldapSearchBase");
        eventSuffix = (String) getParam("ldapEventBase");

        changeNumberFileName = (String) getParam("ldapChangeNumberFileName");
        String ldapInitialChangeNumber = (String) getParam("ldapInitialChangeNumber");
        String pollIntervalStr = (String) getParam("pollInterval");

        String sScope = (String) getParam("ldapSearchScope");
        // A missing value, "subtree" or an unrecognised value all lead to subtree scope. Only an
        // unrecognised value is reported in debug output.
        if ( (sScope != null) && !sScope.equalsIgnoreCase("subtree")) {
            if (sScope.equalsIgnoreCase("onelevel"))
                searchScope = SearchControls.ONELEVEL_SCOPE;
            else if (sScope.equalsIgnoreCase("base")) // only needed for event suffix
                searchScope = SearchControls.OBJECT_SCOPE;
            else {
                searchScope = SearchControls.SUBTREE_SCOPE;
                if (getDebug()) {
                    debug(sResHash.getString("EVENTHANDLER.ZOSLDAP.INVALID.VALUE.FOR.SEARCH.SCOPE"));
                }
            }
        } else {
            searchScope = SearchControls.SUBTREE_SCOPE;
        }

        try {
            // The parameter is in seconds. A missing or non-numeric value makes parseInt throw
            // NumberFormatException, so 60 seconds is used.
            pollInterval = Integer.parseInt(pollIntervalStr);
            pollInterval *= 1000;
        } catch (NumberFormatException nfe) {
            pollInterval = 60000;

            if (getDebug())
                debug(sResHash.getString("EVENTHANDLER.ZOSLDAP.POLL.INTERVAL.WAS.NOT.A.VALID.INTEGER"));

        }

        // ChangeNumbers
        // Open the properties file specified and fetch the changenumber value if it exists so we know where we left off last time, or start at the begining			
        String fileChangeNumber = null;
        try // to load the file
        {
            changeNumberFile = new File(changeNumberFileName);

            Properties changeProp = new Properties();
            FileInputStream fis = new FileInputStream(changeNumberFile);
            changeProp.load(new BufferedInputStream(fis));
            fis.close();
            fileChangeNumber = changeProp.getProperty("changenumber");

            if ( (fileChangeNumber == null) || (fileChangeNumber.length() == 0))
                throw new Exception(sResHash.getString("EVENTHANDLER.ZOSLDAP.THERE.IS.NO.CHANGENUMBER.VALUE.IN.THE.PROPERTIES.FILE", changeNumberFileName));
        } catch (FileNotFoundException fnfe) // no file, so use the initial value
        {
            // Only a missing file falls back to the initial change number. A file without a
            // changenumber value stops startup. A null or non-numeric value makes parseLong throw.
            fileChangeNumber = ldapInitialChangeNumber;
        }
        this.changeNumberIndex = Long.parseLong(fileChangeNumber);
    }

    /**
     * Finds and returns the next change log entry whose target DN is within the search scope,
     * or null if no further change log entry is found.
     * 
     * @return the next change log entry in scope or null if there are none
     */
    private synchronized Entry getNextChangeLogEntry() throws Exception
    {
        // Each found entry moves the stored index forward, even when it is out of scope. Skipped
        // entries are therefore never looked at again, even after a restart. A missing change
        // number returns null without moving the index.
        while (true) {
            // carry on looking for entries from where we left off, until we get a change entry which is within the search scope we want
            long nextChangeNumberIndex = getChangeNumberIndex() + 1;
            String newDN = "changenumber=" + nextChangeNumberIndex + "," + serverChangelogSuffix;
            Entry cle = conn.findEntry(new SearchCriteria("$dn", 61, newDN));
			
            if (cle == null) {
                return null; // if we got nothing back it is because there are no more entries to process (no longer found)
            } else {
                incrementChangeNumber(); // if we get an entry then we increase the number for next time around, whether we use it or not
                String targetDn = cle.getAttribute("targetdn").getValue(); // which object this change applies to.
                if (compareSearchScope(searchScope, eventSuffix, targetDn)) // if it's within the search scope we want, return it; else carry on and fetch another entry.
                    return cle;
            }
        }
    }
	
    /** Increases the current change number by one and stores it in the change number file **/
    private synchronized long incrementChangeNumber() throws Exception {
        // The file is rewritten on every step, so a restart resumes after the last entry that was
        // fetched.
        this.changeNumberIndex = changeNumberIndex + 1;
        Properties incProp = new Properties();
        FileOutputStream fos = new FileOutputStream(changeNumberFile);

        incProp.setProperty("changenumber", this.changeNumberIndex + "");
        incProp.store(fos, "This is the last value used for syncronization from the server");
        fos.close();

        return this.changeNumberIndex;
    }

    private synchronized long getChangeNumberIndex() {
        return this.changeNumberIndex;
    }

    /** return the last change number on the server**/
    private synchronized long getServerLastChangeNumber() throws Exception {
        long result = 0;
        // The empty DN addresses the root DSE. A missing lastchangenumber attribute leaves 0,
        // which the run loop treats as an empty changelog.
        Attributes attrs = ctx.getAttributes("");
		
        if (null != attrs) {
            Attribute attr = attrs.get("lastchangenumber");
			
            if (null != attr) {
                result = Long.parseLong(attr.get().toString());

                if (this.getDebug()) {
                    debug(sResHash.getString("EVENTHANDLER.ZOSLDAP.LASTCHANGENUMBER", String.valueOf(result)));
                }
            }
        }
        return result;
    }

    /**
     * Removes any spaces after commas in @{param s} to allow for LDAP.
     */
    private String removeSpacesAfterCommas(String s) {
        StringBuffer sb = new StringBuffer(s.length());
        // Starting as ',' drops leading spaces too. Because last changes only when a character is
        // kept, a run of spaces after a comma is removed in full. For example, "cn=a,  o=b"
        // becomes "cn=a,o=b". Spaces anywhere else are kept.
        char last = ',';
		
        for (int i = 0 ; i < s.length(); i++) {
            // only add the char if it's not a space after a comma
            if ( (s.charAt(i) != ' ') || (last != ',')) {
                sb.append(s.charAt(i));
                last = s.charAt(i);
            }
        }
        return sb.toString();
    }

    /**
     * Compares 2 DNs based on the scopeToCheck, the scope we need, and the differences
     * between the 2.
     * 
     * @return true if the targetDn is within the scope indicated.
     */
    private boolean compareSearchScope(int scopeToCheck, String eventDn, String targetDn)
    {
        // normalize both DNs by removing spaces after commas
        eventDn = removeSpacesAfterCommas(eventDn);
        targetDn = removeSpacesAfterCommas(targetDn);
		
        boolean result = false;
		
        switch (scopeToCheck) {
        case SearchControls.SUBTREE_SCOPE:

            // if the target DN ends with the event DN at an RDN boundary then the target DN is in the subtree of the event DN
            if (UserFunctions.endsWithIC("," + targetDn, "," + eventDn) || eventDn.length() == 0) {
                result = true;
            }
			
            break;

        case SearchControls.ONELEVEL_SCOPE:
            // if the target DN ends with the event DN at an RDN boundary, count the commas in the leading part of the target DN
            if (UserFunctions.endsWithIC("," + targetDn, "," + eventDn)) {
                // The prefix keeps the comma that joins it to the event DN. For a target
                // "cn=x,ou=p,o=b" and an event base "ou=p,o=b", the prefix is "cn=x," with one
                // comma, so the target is a direct child. A grandchild has two commas. The base
                // itself leaves an empty prefix with zero commas and is excluded.
                String matchingRDNs = targetDn.substring(0, targetDn.length() - eventDn.length());

                int commaCount = 0;
                for (int i = 0; i < matchingRDNs.length(); i++) {
                    if (matchingRDNs.charAt(i) == ',') {
                        commaCount++;
                    }
                }
				
                // if the difference between the eventDN and the targetDN is only one RDN then the targetDN must be the eventDNs children
                if (commaCount == 1) {
                    result = true;
                }
            }
            break;

        case SearchControls.OBJECT_SCOPE:
            if (targetDn.equalsIgnoreCase(eventDn)) {
                result = true;
            }
            break;
        }
		
        return result;
    }

    public String getVersion() {
        return "2.1-di6.1.1 1.15 2006/09/21";
    }

}
