// Stand-in for the Introscope agent's API (the agent and its Enterprise Manager can't be had here), written from how this extension calls it.
package com.wily.util.properties.hot;

import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.Module;

public abstract class BooleanConfigurationProperty extends ConfigurationProperty {

    public BooleanConfigurationProperty(String key, Boolean defaultValue, IModuleFeedbackChannel feedback,
                                        Module module, Object localizer) {
        super(key, defaultValue);
    }

    protected Object convert(String profileValue) {
        return Boolean.valueOf(profileValue);
    }
}
