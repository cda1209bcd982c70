// Stand-in for the Introscope agent's API (the agent and its Enterprise Manager can't be had here), written from how this extension calls it.
package com.wily.util.properties.hot;

/** A property of the agent profile whose value is handed to set(Object) at once and on each change. */
public abstract class ConfigurationProperty {

    private final String key;

    private final Object defaultValue;

    protected ConfigurationProperty(String key, Object defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public String getKey() {
        return key;
    }

    void apply(String profileValue) {
        set(profileValue == null ? defaultValue : convert(profileValue.trim()));
    }

    protected abstract Object convert(String profileValue);

    public abstract void set(Object value);
}
