// Stand-in for the Introscope agent's API (the agent and its Enterprise Manager can't be had here), written from how this extension calls it.
package com.wily.util.heartbeat;

public interface ITimestampedRunnable {

    void ITimestampedRunnable_execute(long timestamp);
}
