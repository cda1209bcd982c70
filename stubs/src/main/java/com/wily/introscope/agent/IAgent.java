// Stand-in for the Introscope agent's API (the agent and its Enterprise Manager can't be had here), written from how this extension calls it.
package com.wily.introscope.agent;

import com.wily.introscope.agent.connection.IsengardServerConnectionManager;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.properties.hot.ConfigurationManager;
import com.wily.util.resource.IResource;

import java.util.Properties;

public interface IAgent {

    IModuleFeedbackChannel IAgent_getModuleFeedback();

    ConfigurationManager IAgent_getConfigurationManager();

    /** The agent's string localizer; the extension only passes it on. */
    Object IAgent_getStringLocalizer();

    Properties IAgent_getIndexedProperties();

    IResource IAgent_getConfigurationResource();

    String[] IAgent_getHostProcessAgentTriplet();

    IsengardServerConnectionManager IAgent_getIsengardServerConnection();

    void addTransactionTraceEventPostProcessor(IEventListener postProcessor);
}
