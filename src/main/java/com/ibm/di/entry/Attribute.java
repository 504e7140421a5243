package com.ibm.di.entry;

import java.util.ArrayList;
import java.util.List;

/** A named attribute of an entry, with its values. */
public class Attribute {

    private final String name;
    private final List<String> values = new ArrayList<>();

    public Attribute(String name) {
        this.name = name;
    }

    public void addValue(String value) {
        values.add(value);
    }

    /** @return the first value, or null when there is none */
    public String getValue() {
        return values.isEmpty() ? null : values.get(0);
    }

    public String toString() {
        return name + ": " + String.join(", ", values);
    }
}
