package com.ibm.di.entry;

import java.util.Map;
import java.util.TreeMap;

/** An entry or an event: attributes by name, the names compared ignoring case as in LDAP. */
public class Entry {

    private final Map<String, Attribute> attributes = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    /** Adds a value to the named attribute, which is created when it is new. */
    public void addAttributeValue(String name, String value) {
        attributes.computeIfAbsent(name, Attribute::new).addValue(value);
    }

    public Attribute getAttribute(String name) {
        return attributes.get(name);
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("Entry");
        for (Attribute attribute : attributes.values())
            sb.append("\n  ").append(attribute);
        return sb.toString();
    }
}
