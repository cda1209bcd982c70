// Stand-in for the Introscope agent's API (the agent and its Enterprise Manager can't be had here), written from how this extension calls it.
package com.wily.introscope.spec.server.appmap.remotehttp;

public class RemoteHttpResponse {

    private final int httpCode;

    private final String reasonPhrase;

    private final byte[] responseBody;

    public RemoteHttpResponse(int httpCode, String reasonPhrase, byte[] responseBody) {
        this.httpCode = httpCode;
        this.reasonPhrase = reasonPhrase;
        this.responseBody = responseBody;
    }

    public int getHttpCode() {
        return httpCode;
    }

    public String getReasonPhrase() {
        return reasonPhrase;
    }

    public byte[] getResponseBody() {
        return responseBody;
    }
}
