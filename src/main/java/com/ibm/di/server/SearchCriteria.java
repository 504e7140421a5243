package com.ibm.di.server;

/** One condition of a search: an attribute name ($dn for the entry's DN), a match operator and a value. */
public class SearchCriteria {

    public final String name;
    public final int match;
    public final String value;

    public SearchCriteria(String name, int match, String value) {
        this.name = name;
        this.match = match;
        this.value = value;
    }
}
