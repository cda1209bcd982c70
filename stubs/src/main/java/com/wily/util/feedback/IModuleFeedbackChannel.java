// Stand-in for the Introscope agent's API (the agent and its Enterprise Manager can't be had here), written from how this extension calls it.
package com.wily.util.feedback;

public interface IModuleFeedbackChannel {

    boolean isInfoEnabled(Module module);

    boolean isDebugEnabled(Module module);

    void info(Object message);

    void warn(Object message);

    void debug(Object message);

    void debug(Object message, Throwable throwable);

    void error(Object message);

    void error(Object message, Throwable throwable);
}
