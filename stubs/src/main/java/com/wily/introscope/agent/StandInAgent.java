// Stand-in for the Introscope agent (the host program, which can't be had here): an agent built from an agent
// profile that does the agent's part for this extension, and a main that starts the extension as the agent would.
package com.wily.introscope.agent;

import com.ca.apm.agent.attribute.extension.services.AgentAttributeDecoratorService;
import com.wily.introscope.agent.connection.EnterpriseManager;
import com.wily.introscope.agent.connection.IsengardServerConnectionManager;
import com.wily.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.Module;
import com.wily.util.properties.hot.ConfigurationManager;
import com.wily.util.resource.IResource;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInAgent implements IAgent {

    private final File profile;

    private final Properties properties = new Properties();

    private final ConfigurationManager configurationManager = new ConfigurationManager(properties);

    private final IsengardServerConnectionManager connection = new IsengardServerConnectionManager();

    private final List<IEventListener> postProcessors = new CopyOnWriteArrayList<IEventListener>();

    /** Prints each message with its level. */
    private final IModuleFeedbackChannel feedback = new IModuleFeedbackChannel() {

        private void print(String level, Object message, Throwable throwable) {
            System.out.println(level + " " + message);
            if (throwable != null) {
                throwable.printStackTrace(System.out);
            }
        }

        public boolean isInfoEnabled(Module module) {
            return true;
        }

        public boolean isDebugEnabled(Module module) {
            return false;
        }

        public void info(Object message) {
            print("[INFO]", message, null);
        }

        public void warn(Object message) {
            print("[WARN]", message, null);
        }

        public void debug(Object message) {
            print("[DEBUG]", message, null);
        }

        public void debug(Object message, Throwable throwable) {
            print("[DEBUG]", message, throwable);
        }

        public void error(Object message) {
            print("[ERROR]", message, null);
        }

        public void error(Object message, Throwable throwable) {
            print("[ERROR]", message, throwable);
        }
    };

    public StandInAgent(String profilePath) throws IOException {
        profile = new File(profilePath).getAbsoluteFile();
        Reader reader = new FileReader(profile);
        try {
            properties.load(reader);
        }
        finally {
            reader.close();
        }
    }

    public IModuleFeedbackChannel IAgent_getModuleFeedback() {
        return feedback;
    }

    public ConfigurationManager IAgent_getConfigurationManager() {
        return configurationManager;
    }

    public Object IAgent_getStringLocalizer() {
        return null;
    }

    public Properties IAgent_getIndexedProperties() {
        return properties;
    }

    public IResource IAgent_getConfigurationResource() {
        return new IResource() {

            public boolean IResource_isFileResource() {
                return true;
            }

            public String IResource_getLocation() {
                return profile.getPath();
            }
        };
    }

    public String[] IAgent_getHostProcessAgentTriplet() {
        return new String[] { properties.getProperty("introscope.agent.hostName", "localhost"),
            properties.getProperty("introscope.agent.customProcessName", "Java"),
            properties.getProperty("introscope.agent.agentName", "Agent") };
    }

    public IsengardServerConnectionManager IAgent_getIsengardServerConnection() {
        return connection;
    }

    public void addTransactionTraceEventPostProcessor(IEventListener postProcessor) {
        postProcessors.add(postProcessor);
    }

    /** The agent's part when a transaction trace completes: each post-processor notices the event. */
    public void completeTrace(TransactionComponentData event) {
        for (IEventListener postProcessor : postProcessors) {
            postProcessor.noticeEvent(event);
        }
    }

    /** Starts the extension with the agent profile given as the first argument. */
    public static void main(String[] args) throws Exception {
        StandInAgent agent = new StandInAgent(args[0]);
        AgentAttributeDecoratorService service = new AgentAttributeDecoratorService();
        service.IAgentService_startService(agent, new HashMap<String, String>());
        EnterpriseManager enterpriseManager = new EnterpriseManager();
        agent.IAgent_getIsengardServerConnection().connect(enterpriseManager);

        TransactionComponentData event = new TransactionComponentData("Frontends|Apps|Shop|URLs|Default", false);
        event.setParameterValue("Application Name", "Shop");
        agent.completeTrace(event);
        System.out.println("Trace event parameters: " + event.getParameters());

        service.run();
        for (String[] request : enterpriseManager.getRequests()) {
            System.out.println("Enterprise Manager received: " + request[0] + " " + request[1] + " " + request[2]);
        }
        service.IAgentService_stopService(agent);
    }
}
