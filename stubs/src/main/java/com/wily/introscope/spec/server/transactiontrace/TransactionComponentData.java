// Stand-in for the Introscope agent's API (the agent and its Enterprise Manager can't be had here), written from how this extension calls it.
package com.wily.introscope.spec.server.transactiontrace;

import java.util.Map;
import java.util.TreeMap;

/** One component of a transaction trace: its resource name and parameters. */
public class TransactionComponentData {

    private final String resource;

    private final boolean servlet;

    private final Map<String, String> parameters = new TreeMap<String, String>();

    public TransactionComponentData(String resource, boolean servlet) {
        this.resource = resource;
        this.servlet = servlet;
    }

    public String getResource() {
        return resource;
    }

    public boolean isServlet() {
        return servlet;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }

    public void setParameterValue(String key, String value) {
        parameters.put(key, value);
    }
}
