// Stand-in for the Introscope agent's API (the agent and its Enterprise Manager can't be had here), written from how this extension calls it.
package com.wily.util.properties.hot;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

/** Applies the agent profile's values to the properties added to it, and a later change of the profile too. */
public class ConfigurationManager {

    private final Properties profile;

    private final List<ConfigurationProperty> properties = new CopyOnWriteArrayList<ConfigurationProperty>();

    public ConfigurationManager(Properties profile) {
        this.profile = profile;
    }

    public void add(ConfigurationProperty property) {
        properties.add(property);
        property.apply(profile.getProperty(property.getKey()));
    }

    /** The agent's hot reload of a changed profile value. */
    public void setProperty(String key, String value) {
        profile.setProperty(key, value);
        for (ConfigurationProperty property : properties) {
            if (property.getKey().equals(key)) {
                property.apply(value);
            }
        }
    }
}
