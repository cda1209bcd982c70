// Stand-in for the Introscope agent's API (the agent and its Enterprise Manager can't be had here), written from how this extension calls it.
package com.wily.introscope.spec.server.appmap.remotehttp;

import com.wily.introscope.agent.connection.EnterpriseManager;

import java.util.Map;

/** Sends HTTP calls to the Enterprise Manager over the agent's connection. */
public class RemoteHttpCallClient {

    private final EnterpriseManager postOffice;

    public RemoteHttpCallClient(EnterpriseManager postOffice) {
        this.postOffice = postOffice;
    }

    public RemoteHttpResponse doPost(String path, String body, Map headers) {
        return postOffice.receive("POST", path, body);
    }

    public RemoteHttpResponse doPatch(String path, String body, Map headers) {
        return postOffice.receive("PATCH", path, body);
    }
}
