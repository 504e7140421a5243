package com.ibm.di.config.interfaces;

/** Works on configuration objects. */
public class MetamergeConfigFactory {

    /** Copies every parameter of from into to. */
    public static void copyObject(RawConnectorConfig from, RawConnectorConfig to) {
        to.putAll(from);
    }
}
