package com.ibm.di.config.interfaces;

/** The configuration of a connector or an event handler; its connection config holds its parameters. */
public class ConnectorConfig {

    private final RawConnectorConfig connectionConfig = new RawConnectorConfig();

    public RawConnectorConfig getConnectionConfig() {
        return connectionConfig;
    }
}
