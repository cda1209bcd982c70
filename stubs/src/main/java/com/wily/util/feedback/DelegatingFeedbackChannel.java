// Stand-in for the Introscope agent's API (the agent and its Enterprise Manager can't be had here), written from how this extension calls it.
package com.wily.util.feedback;

/** Hands each message on to another channel, marked with its module's name. */
public class DelegatingFeedbackChannel implements IModuleFeedbackChannel {

    private final IModuleFeedbackChannel delegate;

    private final String prefix;

    public DelegatingFeedbackChannel(IModuleFeedbackChannel delegate, Module module) {
        this.delegate = delegate;
        this.prefix = "[" + module.getName() + "] ";
    }

    public boolean isInfoEnabled(Module module) {
        return delegate.isInfoEnabled(module);
    }

    public boolean isDebugEnabled(Module module) {
        return delegate.isDebugEnabled(module);
    }

    public void info(Object message) {
        delegate.info(prefix + message);
    }

    public void warn(Object message) {
        delegate.warn(prefix + message);
    }

    public void debug(Object message) {
        delegate.debug(prefix + message);
    }

    public void debug(Object message, Throwable throwable) {
        delegate.debug(prefix + message, throwable);
    }

    public void error(Object message) {
        delegate.error(prefix + message);
    }

    public void error(Object message, Throwable throwable) {
        delegate.error(prefix + message, throwable);
    }
}
