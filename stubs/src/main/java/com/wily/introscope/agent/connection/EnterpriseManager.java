// Stand-in for the Introscope agent's API (the agent and its Enterprise Manager can't be had here), written from how this extension calls it.
package com.wily.introscope.agent.connection;

import com.wily.introscope.spec.server.appmap.remotehttp.RemoteHttpResponse;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The Enterprise Manager the agent is connected to: keeps each request it
 * receives ({method, path, body}) in order, and answers with the code that a
 * caller set, 200 by default.
 */
public class EnterpriseManager {

    private final List<String[]> requests = new CopyOnWriteArrayList<String[]>();

    private volatile int httpCode = 200;

    private volatile String reasonPhrase = "OK";

    /** The Enterprise Manager is its own post office here. */
    public EnterpriseManager getPostOffice() {
        return this;
    }

    public void setResponse(int httpCode, String reasonPhrase) {
        this.httpCode = httpCode;
        this.reasonPhrase = reasonPhrase;
    }

    public RemoteHttpResponse receive(String method, String path, String body) {
        requests.add(new String[] { method, path, body });
        return new RemoteHttpResponse(httpCode, reasonPhrase, null);
    }

    public List<String[]> getRequests() {
        return requests;
    }
}
