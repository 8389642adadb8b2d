/*
 * Holds one list of channel settings, created once and returned as the same list, so callers
 * change its entries directly.
 */
package com.velnezo.confluence.microsoftteams.notifier.configuration;

import java.util.ArrayList;
import java.util.List;

public class Configuration {
    private final List<ChannelConfiguration> configurations = new ArrayList<>();

    public List<ChannelConfiguration> getConfigurations() {
        return configurations;
    }
}
