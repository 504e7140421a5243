package com.ibm.di.connector;

import com.ibm.di.config.interfaces.ConnectorConfig;
import com.ibm.di.config.interfaces.RawConnectorConfig;
import com.ibm.di.entry.Entry;
import com.ibm.di.server.SearchCriteria;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.ldap.InitialLdapContext;

/** Connects to an LDAP server through JNDI and reads its entries. */
public class LDAPConnector {

    private final RawConnectorConfig params;
    private InitialLdapContext ctx;

    public LDAPConnector(ConnectorConfig config) {
        params = config.getConnectionConfig();
    }

    public void setParam(String name, String value) {
        params.setParameter(name, value);
    }

    /** Opens the LDAP context from the parameters ldapUrl, ldapUsername and ldapPassword. */
    public void initialize(Object unused) throws Exception {
        Hashtable<String, String> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, params.getParameter("ldapUrl"));
        env.put(Context.SECURITY_PRINCIPAL, params.getParameter("ldapUsername"));
        env.put(Context.SECURITY_CREDENTIALS, params.getParameter("ldapPassword"));
        ctx = new InitialLdapContext(env, null);
    }

    public InitialLdapContext getLdapContext() {
        return ctx;
    }

    /**
     * Reads the entry whose DN is the value of the criteria; the only search used is by $dn with
     * match 61 (=).
     *
     * @return the entry, or null when the server has no such entry
     */
    public Entry findEntry(SearchCriteria criteria) throws Exception {
        Attributes attributes;
        try {
            attributes = ctx.getAttributes(criteria.value);
        } catch (NameNotFoundException e) {
            return null;
        }
        Entry entry = new Entry();
        NamingEnumeration<? extends Attribute> all = attributes.getAll();
        while (all.hasMore()) {
            Attribute attribute = all.next();
            for (int i = 0; i < attribute.size(); i++)
                entry.addAttributeValue(attribute.getID(), String.valueOf(attribute.get(i)));
        }
        return entry;
    }
}
