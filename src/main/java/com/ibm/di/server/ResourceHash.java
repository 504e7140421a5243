package com.ibm.di.server;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/** The localisable messages of a module, read from its resource bundle. */
public class ResourceHash {

    private final ResourceBundle bundle;

    public ResourceHash(String bundleName) {
        bundle = ResourceBundle.getBundle(bundleName);
    }

    public String getString(String key) {
        return bundle.getString(key);
    }

    /** @return the message with value put in for {0} */
    public String getString(String key, String value) {
        return MessageFormat.format(bundle.getString(key), value);
    }
}
