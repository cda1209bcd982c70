// Stand-in for the Introscope agent's API (the agent and its Enterprise Manager can't be had here), written from how this extension calls it.
package com.wily.introscope.agent.service;

import com.wily.introscope.agent.IAgent;

import java.util.Map;

public interface IDynamicService {

    void IAgentService_startService(IAgent agent, Map parameterMap) throws Exception;

    int IAgentService_getServiceVersion();

    void IAgentService_stopService(IAgent agent) throws Exception;
}
