// Stand-in for the Introscope agent's API (the agent and its Enterprise Manager can't be had here), written from how this extension calls it.
package com.wily.introscope.agent;

import com.wily.introscope.spec.server.transactiontrace.TransactionComponentData;

public interface IEventListener {

    void noticeEvent(TransactionComponentData event);
}
