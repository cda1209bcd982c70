// Stand-in for the Introscope agent's API (the agent and its Enterprise Manager can't be had here), written from how this extension calls it.
package com.wily.introscope.agent.connection;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The agent's connection to an Enterprise Manager: tells its observers when it goes up or down. */
public class IsengardServerConnectionManager {

    private final List<IServerConnectionNotification> observers =
        new CopyOnWriteArrayList<IServerConnectionNotification>();

    private volatile EnterpriseManager connectedServer;

    public void addConnectionObserver(IServerConnectionNotification observer) {
        observers.add(observer);
    }

    public EnterpriseManager getConnectedServer() {
        return connectedServer;
    }

    public void connect(EnterpriseManager server) {
        connectedServer = server;
        for (IServerConnectionNotification observer : observers) {
            observer.connectionUp();
        }
    }

    public void disconnect() {
        connectedServer = null;
        for (IServerConnectionNotification observer : observers) {
            observer.connectionDown();
        }
    }
}
