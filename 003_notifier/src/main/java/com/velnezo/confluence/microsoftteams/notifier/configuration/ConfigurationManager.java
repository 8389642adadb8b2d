/*
 * Stores one plugin-wide configuration object as a JSON string under a fixed key in the global
 * Bandana context, and reads it back. Writes serialise the object with Gson. Reads deserialise it
 * into Configuration and fall back to a new default instance whenever reading or parsing fails.
 * Both directions use the same key and context, so a write replaces what a later read returns.
 */
package com.velnezo.confluence.microsoftteams.notifier.configuration;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.gson.Gson;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ConfigurationManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigurationManager.class);
    private static final String BANDANA_KEY = "com.velnezo.confluence.microsoftteams.notifier.configuration";
    private final BandanaManager bandanaManager;

    @Inject
    public ConfigurationManager(@ComponentImport BandanaManager bandanaManager) {
        this.bandanaManager = bandanaManager;
    }

    public Configuration readConfiguration() {
        return readBandanaValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, Configuration.class, new Configuration());
    }

    public void writeConfiguration(Configuration configuration) {
        writeBandanaValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, configuration);
    }

    private void writeBandanaValue(ConfluenceBandanaContext bandanaContext, Object value) {
        // Each call builds its own Gson instance, so reads and writes share no serializer state.
        final String configurationJson = new Gson().toJson(value);
        bandanaManager.setValue(bandanaContext, BANDANA_KEY, configurationJson);
        LOGGER.info("Wrote configuration {}", bandanaContext.getContextKey());
    }

    private <T> T readBandanaValue(ConfluenceBandanaContext bandanaContext, Class<T> targetClass, T defaultValue) {
        Object fromBandana = bandanaManager.getValue(bandanaContext, BANDANA_KEY, false);
        LOGGER.info("Read configuration {}.", bandanaContext.getContextKey());
        // If nothing is stored, calling toString on the null value throws. That, and any Gson
        // parse error, lands in the catch, which returns the default passed in; for
        // readConfiguration that default is a fresh Configuration.
        try {
            return new Gson().fromJson(fromBandana.toString(), targetClass);
        } catch (Exception e) {
            LOGGER.info("Using default configuration for {}.", targetClass);
            return defaultValue;
        }

    }
}
