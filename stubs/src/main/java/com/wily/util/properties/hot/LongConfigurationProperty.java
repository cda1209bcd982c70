// Stand-in for the Introscope agent's API (the agent and its Enterprise Manager can't be had here), written from how this extension calls it.
package com.wily.util.properties.hot;

import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.Module;

/** Only the key and the default are used here; the other arguments are taken as the extension passes them. */
public abstract class LongConfigurationProperty extends ConfigurationProperty {

    public LongConfigurationProperty(String key, long defaultValue, String description, Object option,
                                     boolean firstFlag, boolean secondFlag, IModuleFeedbackChannel feedback,
                                     Module module, Object localizer) {
        super(key, Long.valueOf(defaultValue));
    }

    protected Object convert(String profileValue) {
        return Long.valueOf(profileValue);
    }
}
