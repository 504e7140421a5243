package com.ibm.di.function;

import com.ibm.di.config.interfaces.ConnectorConfig;

/** Creates and loads connectors at run time. */
public class SystemFunctions {

    /** @return a new, empty connector configuration */
    public static ConnectorConfig createRuntimeConnector() {
        return new ConnectorConfig();
    }

    /**
     * @return a new connector of the class named by the connectorType parameter, holding
     *         this configuration
     */
    public static Object loadConnector(ConnectorConfig config) throws Exception {
        String type = config.getConnectionConfig().getParameter("connectorType");
        return Class.forName(type).getConstructor(ConnectorConfig.class).newInstance(config);
    }
}
