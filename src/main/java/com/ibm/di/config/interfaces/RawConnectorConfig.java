package com.ibm.di.config.interfaces;

import java.util.Properties;

/** The parameters of a component, such as a connector or an event handler, by name. */
public class RawConnectorConfig extends Properties {

    public void setParameter(String name, String value) {
        setProperty(name, value);
    }

    public String getParameter(String name) {
        return getProperty(name);
    }
}
